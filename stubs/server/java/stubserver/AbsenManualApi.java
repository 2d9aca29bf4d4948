/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Manual attendance requests (absen manual): the own list and the form's pre-fill, create and
 * edit with an optional proof file, detail for every role, delete,
 * approve / reject and the items of semua-pengajuan[-divisi].
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Json;
import stubserver.StubServer.Part;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

public final class AbsenManualApi {

    /** One request; a time is null when the mode leaves it out; fileBukti is a stored file path or null. */
    public static final class Pengajuan {
        public final int id;
        public final String nip;
        public LocalDate tanggal;
        public LocalTime jamMasuk, jamPulang;
        public String mode, alasan, fileBukti, status = "pending", updaterNip;
        public Integer jamKerjaId;
        public final LocalDateTime createdAt;

        Pengajuan(int id, String nip, LocalDateTime createdAt) {
            this.id = id;
            this.nip = nip;
            this.createdAt = createdAt;
        }
    }

    private final Store store;
    private final List<Pengajuan> requests = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    AbsenManualApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.get("/api/pegawai/absen-manual", this::own);
        r.post("/api/pegawai/absen-manual", q -> save(q, null));
        r.get("/api/pegawai/absen-manual/{id}", q -> Response.ok(Json.obj("absen_manual", json(visible(q)))));
        r.post("/api/pegawai/absen-manual/{id}", q -> save(q, visible(q)));
        r.delete("/api/pegawai/absen-manual/{id}", this::delete);
        r.delete("/api/{role:admin|it}/absen-manual/{id}", this::delete);
        r.post("/api/{role:admin|it|sdm|manager|supervisor}/approve-absen-manual/{id}", q -> decide(q, "approved"));
        r.post("/api/{role:admin|it|sdm|manager|supervisor}/reject-absen-manual/{id}", q -> decide(q, "rejected"));
    }

    /** All requests, newest first. */
    public List<Pengajuan> requests() {
        return requests.stream().sorted(Comparator.comparing((Pengajuan p) -> p.tanggal).thenComparingInt(p -> p.id).reversed()).toList();
    }

    /** For tests: a pending in-out request of the user. */
    public Pengajuan add(String nip, LocalDate tanggal, String jamMasuk, String jamPulang, String alasan) {
        Pengajuan p = new Pengajuan(nextId++, nip, store.now());
        p.tanggal = tanggal;
        p.jamMasuk = LocalTime.parse(jamMasuk);
        p.jamPulang = LocalTime.parse(jamPulang);
        p.mode = "in-out";
        p.alasan = alasan;
        p.jamKerjaId = store.user(nip).jamKerjaId;
        requests.add(p);
        return p;
    }

    /** The item array of /api/{role}/semua-pengajuan[-divisi] for the users in scope. */
    JsonArray items(Predicate<Store.User> scope) {
        JsonArray a = new JsonArray();
        requests().stream().filter(p -> inScope(scope, p)).forEach(p -> a.add(json(p)));
        return a;
    }

    // ---------------------------------------------------------------- endpoints

    /** GET /api/pegawai/absen-manual: the caller's own requests; with ?tanggal= only that day's, plus that day's check-in record. */
    private Response own(Request q) {
        String nip = q.user.nip;
        LocalDate tanggal = q.query("tanggal") == null ? null : date(q.query("tanggal"));
        JsonArray a = new JsonArray();
        requests().stream().filter(p -> p.nip.equals(nip) && (tanggal == null || p.tanggal.equals(tanggal))).forEach(p -> a.add(json(p)));
        JsonObject body = Json.obj("absen_manual", a);
        if (tanggal != null) {
            AbsenApi.Absen first = store.absen.records(nip).stream().filter(r -> r.tanggal().equals(tanggal)).findFirst().orElse(null);
            body.add("absen_harian", first == null ? null : Json.obj("jam_masuk", time(store.absen.jamIn(nip, tanggal)),
                    "jam_pulang", time(store.absen.jamOut(nip, tanggal)),
                    "jam_kerja_id", first.jamKerjaId() == null ? null : String.valueOf(first.jamKerjaId())));
        }
        return Response.ok(body);
    }

    /** POST /api/pegawai/absen-manual (edit null) and .../{id} (only the own pending request); the times the mode asks for. */
    private Response save(Request q, Pengajuan edit) {
        if (edit != null && (!edit.nip.equals(q.user.nip) || !edit.status.equals("pending"))) {
            throw new Fail(403, "Hanya pengajuan pending milik sendiri yang bisa diubah");
        }
        LocalDate tanggal = date(q.field("tanggal"));
        String mode = q.field("mode") == null ? "in-out" : q.field("mode");
        if (!List.of("in", "out", "in-out").contains(mode)) {
            throw new Fail(422, "Mode tidak valid");
        }
        LocalTime masuk = mode.equals("out") ? null : time(q.field("jam_masuk"), "Jam masuk");
        LocalTime pulang = mode.equals("in") ? null : time(q.field("jam_pulang"), "Jam pulang");
        String alasan = q.field("alasan") == null ? "" : q.field("alasan").trim();
        if (alasan.isEmpty()) {
            throw new Fail(422, "Alasan harus diisi");
        }
        Store.JamKerja jamKerja = null;
        try {
            jamKerja = store.jamKerja(Integer.valueOf(q.field("jam_kerja_id")));
        } catch (NumberFormatException ignored) {
            // not a number: unknown
        }
        if (jamKerja == null) {
            throw new Fail(422, "Jam kerja tidak valid");
        }
        if (requests.stream().anyMatch(o -> o != edit && o.nip.equals(q.user.nip) && o.tanggal.equals(tanggal) && !o.status.equals("rejected"))) {
            throw new Fail(422, "Pengajuan absen manual untuk tanggal ini sudah ada");
        }
        boolean baru = edit == null;
        Pengajuan p = baru ? new Pengajuan(nextId++, q.user.nip, store.now()) : edit;
        p.tanggal = tanggal;
        p.mode = mode;
        p.jamMasuk = masuk;
        p.jamPulang = pulang;
        p.alasan = alasan;
        p.jamKerjaId = jamKerja.id();
        Part file = q.part("file_bukti");
        if (file != null && file.filename() != null && file.bytes().length > 0) {
            p.fileBukti = store.putFile("absen_manual/" + p.id + "_" + file.filename().replaceAll("[^A-Za-z0-9._-]", "_"), file.bytes());
        }
        if (baru) {
            requests.add(p);
            for (String atasan : q.user.atasan) {
                store.notify(atasan, "Pengajuan Absen Manual", q.user.namaLengkap + " mengajukan absen manual tanggal " + tanggal,
                        "absen-manual", "/absen-manual/detail/" + p.id);
            }
        }
        return Response.json(baru ? 201 : 200, Json.obj("message", baru ? "Pengajuan berhasil dikirim" : "Pengajuan berhasil diubah",
                "absen_manual", json(p)));
    }

    /** DELETE .../absen-manual/{id}: admin and it delete any request; through the pegawai path only the own pending one. */
    private Response delete(Request q) {
        Pengajuan p = visible(q);
        boolean admin = q.param("role") != null;
        if (!admin && (!p.nip.equals(q.user.nip) || !p.status.equals("pending"))) {
            throw new Fail(403, "Hanya pengajuan pending milik sendiri yang bisa dihapus");
        }
        requests.remove(p);
        return Response.message(200, "Pengajuan dihapus");
    }

    /** approve-/reject-absen-manual/{id}: one step from pending; the requester is told, and an approval writes the attendance. */
    private Response decide(Request q, String status) {
        Pengajuan p = visible(q);
        if (!p.status.equals("pending")) {
            throw new Fail(422, "Pengajuan sudah diproses");
        }
        p.status = status;
        p.updaterNip = q.user.nip;
        boolean approved = status.equals("approved");
        if (approved) {
            Store.User u = store.user(p.nip);
            Store.Lokasi l = store.lokasi(u.lokasiId);
            if (p.jamMasuk != null) {
                store.absen.add(u.nip, p.tanggal, p.jamMasuk, "in", u.lokasiId, l.lat(), l.lng(), 0, p.jamKerjaId, null);
            }
            if (p.jamPulang != null) {
                store.absen.add(u.nip, p.tanggal, p.jamPulang, "out", u.lokasiId, l.lat(), l.lng(), 0, p.jamKerjaId, null);
            }
        }
        store.notify(p.nip, approved ? "Absen Manual Disetujui" : "Absen Manual Ditolak", "Pengajuan absen manual tanggal " + p.tanggal
                + (approved ? " disetujui oleh " : " ditolak oleh ") + q.user.namaLengkap, "absen-manual", "/absen-manual/detail/" + p.id);
        return Response.ok(Json.obj("message", approved ? "Pengajuan disetujui" : "Pengajuan ditolak", "absen_manual", json(p)));
    }

    // ---------------------------------------------------------------- helpers

    /** The request of the {id} path parameter if the caller's scope (Store.scope) holds its owner, else 404. */
    private Pengajuan visible(Request q) {
        Predicate<Store.User> scope = store.scope(q.user);
        return requests.stream().filter(p -> String.valueOf(p.id).equals(q.param("id")) && inScope(scope, p)).findFirst()
                .orElseThrow(() -> new Fail(404, "Pengajuan absen manual tidak ditemukan"));
    }

    private boolean inScope(Predicate<Store.User> scope, Pengajuan p) {
        Store.User u = store.user(p.nip);
        return u != null && scope.test(u);
    }

    /** Flat user fields for the own list (AbsenModel), the nested user for the other screens. */
    private JsonObject json(Pengajuan p) {
        Store.User u = store.user(p.nip);
        Store.User updater = p.updaterNip == null ? null : store.user(p.updaterNip);
        JsonObject o = Json.obj("absen_manual_id", p.id, "tanggal", p.tanggal.toString(), "jam_masuk", time(p.jamMasuk),
                "jam_pulang", time(p.jamPulang), "mode", p.mode, "alasan", p.alasan, "status", p.status,
                "jam_kerja_id", p.jamKerjaId == null ? null : String.valueOf(p.jamKerjaId), "file_bukti", store.fileUrl(p.fileBukti),
                "user", store.userJson(u), "updater", updater == null ? null : Json.obj("nip", updater.nip, "nama_lengkap", updater.namaLengkap),
                "updater_nama", updater == null ? null : updater.namaLengkap, "created_at", p.createdAt.format(Store.DATE_TIME));
        return store.putFlatUser(o, u);
    }

    private static String time(LocalTime t) {
        return t == null ? null : t.format(Store.TIME);
    }

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s == null ? "" : s.trim());
        } catch (DateTimeParseException e) {
            throw new Fail(422, "Tanggal tidak valid");
        }
    }

    private static LocalTime time(String s, String label) {
        if (s == null || s.isBlank()) {
            throw new Fail(422, label + " harus diisi");
        }
        try {
            return LocalTime.parse(s.trim());
        } catch (DateTimeParseException e) {
            throw new Fail(422, label + " tidak valid");
        }
    }
}
