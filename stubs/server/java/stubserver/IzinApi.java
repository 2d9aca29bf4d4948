/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Permission requests (izin): duration in working days, own list, submit, edit, delete
 *, detail, approve/reject by the approver roles, the izin[] items of
 * semua-pengajuan and the approved days behind sisa_izin.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Json;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

public final class IzinApi {

    /** The types the app offers, as it sends them (the display labels of IzinFormFragment). */
    static final List<String> JENIS = List.of("SPPD", "Dinas Dalam Kota", "Sakit Surat Dokter", "Sakit", "Melahirkan",
            "Berduka", "Menikah", "Pribadi", "Dinas", "Khitanan", "Pulang Cepat", "Berangkat Telat", "Haji", "Umroh", "Lainnya");

    /** One request; status is pending, approved or rejected; updater the NIP of who processed it. */
    public static final class Izin {
        public final int id;
        public final String nip;
        public LocalDate mulai, selesai;
        public String jenis, keterangan, status = "pending", updater;

        Izin(int id, String nip) {
            this.id = id;
            this.nip = nip;
        }
    }

    private final Store store;
    private final List<Izin> requests = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    IzinApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.post("/api/pegawai/izin-hitung-durasi", this::hitungDurasi);
        r.get("/api/pegawai/izin", this::ownList);
        r.post("/api/pegawai/izin", q -> save(q, null));
        r.add("PUT", "/api/pegawai/izin/{id}", q -> save(q, own(q)));
        r.get("/api/pegawai/izin/{id}", this::detail);
        r.delete("/api/pegawai/izin/{id}", this::deleteOwn);
        r.delete("/api/{role:admin|it}/izin/{id}", this::delete);
        r.post("/api/{role:admin|it|sdm|manager|supervisor}/approve-izin/{id}", q -> process(q, "approved"));
        r.post("/api/{role:admin|it|sdm|manager|supervisor}/reject-izin/{id}", q -> process(q, "rejected"));
    }

    // ---------------------------------------------------------------- for other areas

    /** Working days (Monday to Friday) from start to end, inclusive; empty when end is before start. */
    static List<LocalDate> workingDays(LocalDate start, LocalDate end) {
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY) {
                days.add(d);
            }
        }
        return days;
    }

    /** Stores a new pending request (also used by tests to set up preconditions). */
    public synchronized Izin add(String nip, LocalDate mulai, LocalDate selesai, String jenis, String keterangan) {
        Izin i = new Izin(nextId++, nip);
        i.mulai = mulai;
        i.selesai = selesai;
        i.jenis = jenis;
        i.keterangan = keterangan == null ? "" : keterangan;
        requests.add(i);
        return i;
    }

    /** Approved days of the user in the year. */
    public int approvedDays(String nip, int year) {
        return (int) approvedDates(nip).stream().filter(d -> d.getYear() == year).count();
    }

    /** The working days covered by the user's approved requests, in order. */
    public List<LocalDate> approvedDates(String nip) {
        return requests.stream().filter(i -> i.nip.equalsIgnoreCase(nip) && i.status.equals("approved"))
                .flatMap(i -> workingDays(i.mulai, i.selesai).stream()).distinct().sorted().toList();
    }

    /** The item array of /api/{role}/semua-pengajuan[-divisi] for the users in scope, newest first. */
    public JsonArray items(Predicate<Store.User> scope) {
        JsonArray a = new JsonArray();
        newestFirst().filter(i -> scope.test(store.user(i.nip))).forEach(i -> a.add(json(i)));
        return a;
    }

    // ---------------------------------------------------------------- endpoints

    private Response hitungDurasi(Request q) {
        List<LocalDate> days;
        try {
            days = workingDays(LocalDate.parse(q.field("start")), LocalDate.parse(q.field("end")));
        } catch (DateTimeParseException | NullPointerException e) {
            days = List.of();
        }
        return Response.ok(Json.obj("durasi", days.size(), "tanggal", Json.arr(days)));
    }

    private Response ownList(Request q) {
        JsonArray a = new JsonArray();
        newestFirst().filter(i -> i.nip.equals(q.user.nip)).forEach(i -> a.add(json(i)));
        return Response.ok(Json.obj("izin", a));
    }

    private Response save(Request q, Izin existing) {
        LocalDate mulai, selesai;
        try {
            mulai = LocalDate.parse(q.field("tanggal_mulai"));
            selesai = LocalDate.parse(q.field("tanggal_selesai"));
        } catch (DateTimeParseException | NullPointerException e) {
            throw new Fail(422, "Tanggal mulai dan tanggal selesai wajib diisi (yyyy-MM-dd)");
        }
        if (selesai.isBefore(mulai)) {
            throw new Fail(422, "Tanggal selesai tidak boleh sebelum tanggal mulai");
        }
        if (workingDays(mulai, selesai).isEmpty()) {
            throw new Fail(422, "Tidak ada hari kerja pada tanggal yang dipilih");
        }
        if (!JENIS.contains(q.field("jenis"))) {
            throw new Fail(422, "Jenis izin tidak dikenal");
        }
        String jenis = q.field("jenis"), ket = q.field("keterangan");
        Izin i = existing;
        if (i == null) {
            i = add(q.user.nip, mulai, selesai, jenis, ket);
            for (String atasan : q.user.atasan) {
                store.notify(atasan, "Pengajuan izin baru", q.user.namaLengkap + " mengajukan izin " + i.jenis + " tanggal "
                        + i.mulai + " s/d " + i.selesai, "izin", "/izin/detail/" + i.id);
            }
        } else {
            i.mulai = mulai;
            i.selesai = selesai;
            i.jenis = jenis;
            i.keterangan = ket == null ? "" : ket;
        }
        return Response.json(existing == null ? 201 : 200, Json.obj("message",
                existing == null ? "Pengajuan izin berhasil" : "Izin berhasil diupdate", "izin", json(i)));
    }

    private Response detail(Request q) {
        return Response.ok(Json.obj("izin", json(visible(q))));
    }

    private Response deleteOwn(Request q) {
        return remove(own(q));
    }

    private Response delete(Request q) {
        return remove(find(q));
    }

    private Response process(Request q, String status) {
        Izin i = visible(q);
        if (!i.status.equals("pending")) {
            throw new Fail(422, "Izin sudah diproses");
        }
        i.status = status;
        i.updater = q.user.nip;
        String hasil = status.equals("approved") ? "disetujui" : "ditolak";
        store.notify(i.nip, "Izin " + hasil, "Pengajuan izin " + i.jenis + " tanggal " + i.mulai + " s/d " + i.selesai + " "
                + hasil + " oleh " + q.user.namaLengkap, "izin", "/izin/detail/" + i.id);
        return Response.ok(Json.obj("message", "Izin " + hasil, "izin", json(i)));
    }

    // ---------------------------------------------------------------- helpers

    private Stream<Izin> newestFirst() {
        return requests.stream().sorted(Comparator.comparingInt((Izin i) -> i.id).reversed());
    }

    private Izin find(Request q) {
        for (Izin i : requests) {
            if (String.valueOf(i.id).equals(q.param("id"))) {
                return i;
            }
        }
        throw new Fail(404, "Data izin tidak ditemukan");
    }

    /** A request of a user in the caller's scope (Store.scope). */
    private Izin visible(Request q) {
        Izin i = find(q);
        if (!store.scope(q.user).test(store.user(i.nip))) {
            throw new Fail(404, "Data izin tidak ditemukan");
        }
        return i;
    }

    /** The caller's own request, still pending. */
    private Izin own(Request q) {
        Izin i = find(q);
        if (!i.nip.equals(q.user.nip)) {
            throw new Fail(404, "Data izin tidak ditemukan");
        }
        if (!i.status.equals("pending")) {
            throw new Fail(422, "Izin yang sudah diproses tidak bisa diubah atau dihapus");
        }
        return i;
    }

    private Response remove(Izin i) {
        requests.remove(i);
        store.removeNotifications(n -> ("/izin/detail/" + i.id).equals(n.link));
        return Response.ok(Json.obj("message", "Izin berhasil dihapus"));
    }

    private JsonObject json(Izin i) {
        Store.User u = store.user(i.nip);
        Store.User up = i.updater == null ? null : store.user(i.updater);
        JsonObject o = Json.obj("izin_id", i.id, "tanggal_mulai", i.mulai.toString(), "tanggal_selesai", i.selesai.toString(),
                "jenis", i.jenis, "keterangan", i.keterangan, "status", i.status, "jumlah", workingDays(i.mulai, i.selesai).size(),
                "files", null, "lampiran", null, "updater", up == null ? null : Json.obj("nama_lengkap", up.namaLengkap),
                "user", store.userJson(u));
        return store.putFlatUser(o, u);
    }
}
