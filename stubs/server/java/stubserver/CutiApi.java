/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Leave requests (cuti): the quota, the working-day count, the own list, submit, edit,
 * detail and delete, approve/reject per role, and for other areas the approved
 * days and dates and the items of semua-pengajuan[-divisi].
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Json;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

public final class CutiApi {

    /** The kinds the form offers (CutiFormFragment.jenisValue). */
    public static final List<String> JENIS = List.of("tahunan", "besar", "melahirkan", "pribadi", "lainnya");

    /** One leave request; status pending, approved or rejected; approverNip set once processed. */
    public static final class Cuti {
        public final int id;
        public final String nip;
        public LocalDate mulai, selesai;
        public String jenis, keterangan, status = "pending", approverNip;

        Cuti(int id, String nip) {
            this.id = id;
            this.nip = nip;
        }

        /** The working days (Mon-Fri) of the request. */
        public List<LocalDate> tanggal() {
            return workingDays(mulai, selesai);
        }
    }

    private final Store store;
    private final List<Cuti> records = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    CutiApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.get("/api/pegawai/hak-cuti", this::hakCuti);
        r.post("/api/pegawai/cuti-hitung-durasi", this::hitungDurasi);
        r.get("/api/pegawai/cuti", q -> Response.ok(Json.obj("cuti", items(u -> u.nip.equals(q.user.nip)))));
        r.post("/api/pegawai/cuti", this::create);
        r.add("PUT", "/api/pegawai/cuti/{id}", this::update);
        r.get("/api/pegawai/cuti/{id}", q -> Response.ok(Json.obj("cuti", item(find(q, store.scope(q.user))))));
        r.delete("/api/pegawai/cuti/{id}", this::delete);
        r.delete("/api/{role:admin|it}/cuti/{id}", this::delete);
        r.post("/api/{role:admin|it|sdm|manager|supervisor}/approve-cuti/{id}", q -> decide(q, "approved"));
        r.post("/api/{role:admin|it|sdm|manager|supervisor}/reject-cuti/{id}", q -> decide(q, "rejected"));
    }

    // ---------------------------------------------------------------- used by other areas and tests

    /** Stores a pending request as the submit does, without checks or notifications. */
    public synchronized Cuti add(String nip, LocalDate mulai, LocalDate selesai, String jenis, String keterangan) {
        Cuti c = new Cuti(nextId++, nip);
        c.mulai = mulai;
        c.selesai = selesai;
        c.jenis = jenis;
        c.keterangan = keterangan;
        records.add(c);
        return c;
    }

    /** All requests, newest first. */
    public List<Cuti> records() {
        return records.stream().sorted(Comparator.comparingInt((Cuti c) -> c.id).reversed()).toList();
    }

    /** The approved working dates of the user, oldest first, each once. */
    public List<LocalDate> approvedDates(String nip) {
        return records.stream().filter(c -> c.nip.equalsIgnoreCase(nip) && c.status.equals("approved"))
                .flatMap(c -> c.tanggal().stream()).distinct().sorted().toList();
    }

    /** Approved days of the user in the year. */
    public int approvedDays(String nip, int year) {
        return (int) approvedDates(nip).stream().filter(d -> d.getYear() == year).count();
    }

    /** The item array of the lists (own list, semua-pengajuan[-divisi]) for the users in scope, newest first. */
    public JsonArray items(Predicate<Store.User> scope) {
        JsonArray a = new JsonArray();
        records().stream().filter(c -> scope.test(store.user(c.nip))).forEach(c -> a.add(item(c)));
        return a;
    }

    static List<LocalDate> workingDays(LocalDate from, LocalDate to) {
        return from.datesUntil(to.plusDays(1))
                .filter(d -> d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY).toList();
    }

    // ---------------------------------------------------------------- endpoints

    private Response hakCuti(Request q) {
        int year = store.today().getYear();
        return Response.ok(Json.obj("data", Json.obj("jumlah", sisa(q.user.nip, year), "jumlah_awal", store.jatahCuti,
                "periode_mulai", year + "-01-01", "periode_selesai", year + "-12-31")));
    }

    private Response hitungDurasi(Request q) {
        LocalDate start = date(q.field("start")), end = date(q.field("end"));
        if (start == null || end == null || end.isBefore(start)) {
            return Response.json(422, Json.obj("message", "Tanggal tidak valid", "durasi", 0, "tanggal", new JsonArray()));
        }
        List<LocalDate> days = workingDays(start, end);
        return Response.ok(Json.obj("durasi", days.size(), "tanggal", Json.arr(days)));
    }

    private Response create(Request q) {
        Cuti f = new Cuti(0, q.user.nip);
        fill(f, q);
        Cuti c = add(f.nip, f.mulai, f.selesai, f.jenis, f.keterangan);
        Store.User u = q.user;
        for (String atasan : u.atasan) {
            store.notify(atasan, "Pengajuan Cuti", u.namaLengkap + " mengajukan cuti " + c.jenis + " " + c.mulai + " s/d "
                    + c.selesai + " (" + c.tanggal().size() + " hari)", "cuti", "/cuti/detail/" + c.id);
        }
        return Response.json(201, Json.obj("message", "Pengajuan cuti berhasil dikirim", "cuti", item(c)));
    }

    private Response update(Request q) {
        Cuti c = find(q, u -> u.nip.equals(q.user.nip));
        pendingOnly(c, "diubah");
        fill(c, q);
        return Response.ok(Json.obj("message", "Cuti berhasil diupdate", "cuti", item(c)));
    }

    /** Own pending requests through /api/pegawai/cuti/{id} (any role), any request of admin and it. */
    private Response delete(Request q) {
        boolean own = q.param("role") == null;
        Cuti c = find(q, own ? u -> u.nip.equals(q.user.nip) : store.scope(q.user));
        if (own) {
            pendingOnly(c, "dihapus");
        }
        records.remove(c);
        store.removeNotifications(n -> ("/cuti/detail/" + c.id).equals(n.link));
        return Response.ok(Json.obj("message", "Cuti berhasil dihapus"));
    }

    /** Admin, it and sdm decide for everyone, manager and supervisor for their division. */
    private Response decide(Request q, String status) {
        Cuti c = find(q, store.scope(q.user));
        if (!c.status.equals("pending")) {
            throw new Fail(422, "Pengajuan cuti sudah diproses");
        }
        if (status.equals("approved") && c.tanggal().size() > sisa(c.nip, c.mulai.getYear())) {
            throw new Fail(422, "Jumlah hari melebihi sisa cuti pegawai");
        }
        c.status = status;
        c.approverNip = q.user.nip;
        String hasil = status.equals("approved") ? "disetujui" : "ditolak";
        store.notify(c.nip, "Cuti " + (status.equals("approved") ? "Disetujui" : "Ditolak"), "Pengajuan cuti Anda " + c.mulai
                + " s/d " + c.selesai + " " + hasil + " oleh " + q.user.namaLengkap, "cuti", "/cuti/detail/" + c.id);
        return Response.ok(Json.obj("message", "Cuti berhasil " + hasil, "cuti", item(c)));
    }

    // ---------------------------------------------------------------- helpers

    /** The request of the path's id whose owner is in scope, else 404. */
    private Cuti find(Request q, Predicate<Store.User> scope) {
        for (Cuti c : records) {
            if (String.valueOf(c.id).equals(q.param("id")) && scope.test(store.user(c.nip))) {
                return c;
            }
        }
        throw new Fail(404, "Data cuti tidak ditemukan");
    }

    private static void pendingOnly(Cuti c, String aksi) {
        if (!c.status.equals("pending")) {
            throw new Fail(422, "Pengajuan cuti yang sudah diproses tidak dapat " + aksi);
        }
    }

    /** Checks the submitted fields and sets them on the request. */
    private void fill(Cuti c, Request q) {
        LocalDate mulai = date(q.field("tanggal_mulai")), selesai = date(q.field("tanggal_selesai"));
        String jenis = q.field("jenis"), keterangan = q.field("keterangan");
        if (mulai == null || selesai == null) {
            throw new Fail(422, "Tanggal mulai dan tanggal selesai wajib diisi (yyyy-MM-dd)");
        }
        if (selesai.isBefore(mulai)) {
            throw new Fail(422, "Tanggal selesai tidak boleh sebelum tanggal mulai");
        }
        if (!JENIS.contains(jenis)) {
            throw new Fail(422, "Jenis cuti tidak valid");
        }
        int days = workingDays(mulai, selesai).size();
        if (days == 0) {
            throw new Fail(422, "Tidak ada hari kerja pada rentang tanggal tersebut");
        }
        if (days > sisa(c.nip, mulai.getYear())) {
            throw new Fail(422, "Jumlah hari melebihi sisa cuti");
        }
        c.mulai = mulai;
        c.selesai = selesai;
        c.jenis = jenis;
        c.keterangan = keterangan == null ? "" : keterangan;
    }

    /** The yearly allowance less the approved days of that year. */
    private int sisa(String nip, int year) {
        return store.jatahCuti - approvedDays(nip, year);
    }

    private static LocalDate date(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** A request as the app reads it: CutiModel fields, the nested user, approver{nama_lengkap} or null. */
    private JsonObject item(Cuti c) {
        Store.User u = store.user(c.nip);
        Store.User approver = c.approverNip == null ? null : store.user(c.approverNip);
        JsonObject o = Json.obj("cuti_id", c.id);
        store.putFlatUser(o, u);
        o.add("user", store.userJson(u));
        o.addProperty("tanggal_mulai", c.mulai.toString());
        o.addProperty("tanggal_selesai", c.selesai.toString());
        o.addProperty("jenis", c.jenis);
        o.addProperty("keterangan", c.keterangan);
        o.addProperty("status", c.status);
        o.addProperty("jumlah", c.tanggal().size());
        o.add("approver", approver == null ? null : Json.obj("nama_lengkap", approver.namaLengkap));
        return o;
    }
}
