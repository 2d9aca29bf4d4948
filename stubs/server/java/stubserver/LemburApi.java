/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Overtime requests (lembur): the own list, submit, edit and delete, the detail under
 * /overtime/, the approver lists and approve/reject.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Json;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

public final class LemburApi {

    /** One overtime request; status is pending, approved or rejected, updatedBy the NIP of who decided it. */
    public static final class Lembur {
        public final int id;
        public final String nip;
        public String overtime, keterangan, status = "pending", updatedBy;
        public LocalDateTime mulai, selesai;

        Lembur(int id, String nip) {
            this.id = id;
            this.nip = nip;
        }

        /** Hours between start and end, e.g. 17:00 to 20:00 gives 3.0. */
        public double jam() {
            return Math.round(Duration.between(mulai, selesai).toMinutes() / 60.0 * 100) / 100.0;
        }
    }

    private static final Comparator<Lembur> NEWEST = Comparator.comparingInt((Lembur l) -> l.id).reversed();
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    private final Store store;
    private final List<Lembur> records = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    LemburApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.get("/api/pegawai/lembur", q -> list(u -> u.nip.equals(q.user.nip)));
        r.post("/api/pegawai/lembur", this::submit);
        r.add("PUT", "/api/pegawai/lembur/{id}", this::update);
        r.delete("/api/pegawai/lembur/{id}", this::deleteOwn);
        r.get("/api/pegawai/overtime/{id}", q -> Response.ok(Json.obj("lembur", json(find(q)))));
        r.get("/api/{role:admin|it|sdm}/lembur-all", q -> list(store.scope(q.user)));
        r.get("/api/{role:manager|supervisor}/lembur", q -> list(store.scope(q.user)));
        r.post("/api/{role:admin|it|sdm|manager|supervisor}/approve-lembur/{id}", q -> decide(q, "approved"));
        r.post("/api/{role:admin|it|sdm|manager|supervisor}/reject-lembur/{id}", q -> decide(q, "rejected"));
        r.delete("/api/{role:admin|it}/lembur/{id}", q -> delete(find(q)));
    }

    // ---------------------------------------------------------------- records (used by other areas)

    /** Stores a pending request and notifies the requester's atasan. */
    public synchronized Lembur add(String nip, String overtime, LocalDateTime mulai, LocalDateTime selesai, String keterangan) {
        Lembur l = new Lembur(nextId++, nip);
        set(l, overtime, mulai, selesai, keterangan);
        records.add(l);
        Store.User u = store.user(nip);
        for (String atasan : u.atasan) {
            store.notify(atasan, "Pengajuan Lembur", u.namaLengkap + " mengajukan lembur tanggal " + mulai.toLocalDate()
                    + " (" + l.jam() + " jam)", "lembur", "/lembur/detail/" + l.id);
        }
        return l;
    }

    /** The user's requests, newest first. */
    public List<Lembur> records(String nip) {
        return records.stream().filter(l -> l.nip.equalsIgnoreCase(nip)).sorted(NEWEST).toList();
    }

    /** The approved overtime hours of the user per date (the start date of each request). */
    public Map<LocalDate, Double> approvedHours(String nip) {
        Map<LocalDate, Double> hours = new TreeMap<>();
        records(nip).stream().filter(l -> l.status.equals("approved"))
                .forEach(l -> hours.merge(l.mulai.toLocalDate(), l.jam(), Double::sum));
        return hours;
    }

    // ---------------------------------------------------------------- endpoints

    private Response list(Predicate<Store.User> scope) {
        JsonArray items = new JsonArray();
        records.stream().filter(l -> visible(l, scope)).sorted(NEWEST).forEach(l -> items.add(json(l)));
        return Response.ok(Json.obj("lembur", items));
    }

    private Response submit(Request q) {
        LocalDateTime[] range = range(q);
        Lembur l = add(q.user.nip, q.field("overtime").trim(), range[0], range[1], q.field("keterangan"));
        return Response.json(201, Json.obj("message", "Pengajuan lembur berhasil dikirim", "lembur", json(l)));
    }

    private Response update(Request q) {
        Lembur l = own(q, "diubah");
        LocalDateTime[] range = range(q);
        set(l, q.field("overtime").trim(), range[0], range[1], q.field("keterangan"));
        return Response.ok(Json.obj("message", "Lembur berhasil diupdate", "lembur", json(l)));
    }

    private Response deleteOwn(Request q) {
        return delete(own(q, "dihapus"));
    }

    private Response delete(Lembur l) {
        records.remove(l);
        store.removeNotifications(n -> "lembur".equals(n.tipe) && ("/lembur/detail/" + l.id).equals(n.link));
        return Response.ok(Json.obj("message", "Lembur berhasil dihapus"));
    }

    private Response decide(Request q, String status) {
        Lembur l = find(q);
        if (!l.status.equals("pending")) {
            throw new Fail(422, "Pengajuan lembur sudah diproses");
        }
        l.status = status;
        l.updatedBy = q.user.nip;
        String hasil = status.equals("approved") ? "disetujui" : "ditolak";
        store.notify(l.nip, "Lembur " + (status.equals("approved") ? "Disetujui" : "Ditolak"), "Pengajuan lembur Anda tanggal "
                + l.mulai.toLocalDate() + " " + hasil + " oleh " + q.user.namaLengkap, "lembur", "/lembur/detail/" + l.id);
        return Response.ok(Json.obj("message", "Lembur berhasil " + hasil, "lembur", json(l)));
    }

    // ---------------------------------------------------------------- helpers

    /** The request of the path id among the users the caller sees (Store.scope), else 404. */
    private Lembur find(Request q) {
        Predicate<Store.User> scope = store.scope(q.user);
        return records.stream().filter(l -> String.valueOf(l.id).equals(q.param("id")) && visible(l, scope))
                .findFirst().orElseThrow(() -> new Fail(404, "Data lembur tidak ditemukan"));
    }

    /** The caller's own request of the path id, while it is still pending. */
    private Lembur own(Request q, String aksi) {
        Lembur l = records.stream().filter(o -> String.valueOf(o.id).equals(q.param("id")) && o.nip.equals(q.user.nip))
                .findFirst().orElseThrow(() -> new Fail(404, "Data lembur tidak ditemukan"));
        if (!l.status.equals("pending")) {
            throw new Fail(422, "Lembur yang sudah diproses tidak dapat " + aksi);
        }
        return l;
    }

    /** Start and end from tanggal_in/jam_in and tanggal_out (default tanggal_in)/jam_out; the end must come after the start. */
    private static LocalDateTime[] range(Request q) {
        String overtime = q.field("overtime"), tanggalIn = q.field("tanggal_in"), tanggalOut = q.field("tanggal_out");
        String jamIn = q.field("jam_in"), jamOut = q.field("jam_out");
        if (blank(overtime) || blank(tanggalIn) || blank(jamIn) || blank(jamOut)) {
            throw new Fail(422, "Judul, tanggal dan jam lembur wajib diisi");
        }
        try {
            LocalDateTime mulai = LocalDate.parse(tanggalIn.trim()).atTime(LocalTime.parse(jamIn.trim()));
            LocalDateTime selesai = LocalDate.parse(blank(tanggalOut) ? tanggalIn.trim() : tanggalOut.trim()).atTime(LocalTime.parse(jamOut.trim()));
            if (!selesai.isAfter(mulai)) {
                throw new Fail(422, "Jam selesai harus setelah jam mulai");
            }
            return new LocalDateTime[] {mulai, selesai};
        } catch (DateTimeParseException e) {
            throw new Fail(422, "Format tanggal (yyyy-MM-dd) atau jam (HH:mm) tidak valid");
        }
    }

    private static void set(Lembur l, String overtime, LocalDateTime mulai, LocalDateTime selesai, String keterangan) {
        l.overtime = overtime;
        l.mulai = mulai;
        l.selesai = selesai;
        l.keterangan = keterangan == null ? "" : keterangan;
    }

    private boolean visible(Lembur l, Predicate<Store.User> scope) {
        Store.User u = store.user(l.nip);
        return u != null && scope.test(u);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** The lembur item: flat fields for the own list (Gson LemburModel), user{…} and updater{…} for the other screens. */
    private JsonObject json(Lembur l) {
        Store.User u = store.user(l.nip);
        JsonObject o = Json.obj("overtime_id", l.id, "overtime", l.overtime, "tanggal_in", l.mulai.toLocalDate().toString(),
                "tanggal_out", l.selesai.toLocalDate().toString(), "jam_in", l.mulai.format(HH_MM), "jam_out", l.selesai.format(HH_MM),
                "jumlah_jam", l.jam(), "keterangan", l.keterangan, "status", l.status, "created_by", l.nip, "updated_by", l.updatedBy,
                "user", store.userJson(u));
        store.putFlatUser(o, u);
        Store.User updater = store.user(l.updatedBy);
        if (updater != null) {
            o.add("updater", Json.obj("nip", updater.nip, "nama_lengkap", updater.namaLengkap));
        }
        return o;
    }
}
