/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Check-in records and what the dashboards read around them: server time, jam kerja,
 * lokasi, the check-in itself, today's in/out, today's list of the caller's scope
 * and the counters.
 */
package stubserver;

import com.google.gson.JsonArray;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Json;
import stubserver.StubServer.Part;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

public final class AbsenApi {

    /** One check-in (tipe "in") or check-out ("out"); radius is the GPS accuracy the app sends; foto a stored file path or null. */
    public record Absen(int id, String nip, LocalDate tanggal, LocalTime jam, String tipe, int lokasiId, double lat, double lng,
                        double radius, Integer jamKerjaId, String foto) {
    }

    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    private final Store store;
    private final List<Absen> records = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    AbsenApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.get("/api/server-time", q -> Response.ok(Json.obj("datetime", store.now().format(SERVER_TIME))));
        r.get("/api/jam-kerja-list", this::jamKerjaList);
        r.get("/api/lokasi/{id}", this::lokasi);
        r.get("/api/pegawai/absen-today", this::absenToday);
        r.get("/api/pegawai/summary", this::pegawaiSummary);
        r.get("/api/pegawai/cuti-summary", this::cutiSummary);
        r.get("/api/{role:admin|it|sdm|manager|supervisor}/summary", this::teamSummary);
        r.post("/api/absen", this::absen);
        r.get("/api/{role:admin|it|sdm|manager|supervisor|pegawai}/absen-today-all", this::absenTodayAll);
    }

    // ---------------------------------------------------------------- records (used by other areas)

    /** Stores a record. */
    public synchronized Absen add(String nip, LocalDate tanggal, LocalTime jam, String tipe, int lokasiId, double lat, double lng,
                                  double radius, Integer jamKerjaId, String foto) {
        Absen a = new Absen(nextId++, nip, tanggal, jam, tipe, lokasiId, lat, lng, radius, jamKerjaId, foto);
        records.add(a);
        return a;
    }

    /** For tests: a record on any date, at the user's own location and jam kerja, without a photo. */
    public Absen addRecord(String nip, LocalDate tanggal, LocalTime jam, String tipe) {
        Store.User u = store.user(nip);
        Store.Lokasi l = store.lokasi(u.lokasiId);
        return add(u.nip, tanggal, jam, tipe, u.lokasiId, l.lat(), l.lng(), 10, u.jamKerjaId, null);
    }

    /** All records, oldest first. */
    public List<Absen> records() {
        return records.stream().sorted(Comparator.comparing(Absen::tanggal).thenComparing(Absen::jam).thenComparingInt(Absen::id)).toList();
    }

    /** The user's records, oldest first. */
    public List<Absen> records(String nip) {
        return records().stream().filter(a -> a.nip().equalsIgnoreCase(nip)).toList();
    }

    /** The first check-in of the day, or null. */
    public LocalTime jamIn(String nip, LocalDate tanggal) {
        return records(nip).stream().filter(a -> a.tanggal().equals(tanggal) && a.tipe().equals("in"))
                .map(Absen::jam).findFirst().orElse(null);
    }

    /** The last check-out of the day, or null. */
    public LocalTime jamOut(String nip, LocalDate tanggal) {
        return records(nip).stream().filter(a -> a.tanggal().equals(tanggal) && a.tipe().equals("out"))
                .map(Absen::jam).reduce((a, b) -> b).orElse(null);
    }

    /** Days of the month on which the user checked in. */
    public int daysWithIn(String nip, YearMonth month) {
        return (int) records(nip).stream().filter(a -> a.tipe().equals("in") && YearMonth.from(a.tanggal()).equals(month))
                .map(Absen::tanggal).distinct().count();
    }

    // ---------------------------------------------------------------- endpoints

    private Response jamKerjaList(Request q) {
        String kind = q.query("status_shift");
        boolean known = "shift".equals(kind) || "non-shift".equals(kind);
        JsonArray data = new JsonArray();
        store.jamKerja.stream().filter(j -> !known || j.statusShift().equals(kind)).forEach(j -> data.add(j.toJson()));
        return Response.ok(Json.obj("data", data));
    }

    private Response lokasi(Request q) {
        Store.Lokasi l = null;
        try {
            l = store.lokasi(Integer.parseInt(q.param("id")));
        } catch (NumberFormatException ignored) {
            // not a number: unknown
        }
        if (l == null) {
            return Response.message(404, "Lokasi tidak ditemukan");
        }
        return Response.ok(Json.obj("id", l.id(), "nama", l.nama(), "lat", l.lat(), "lng", l.lng(), "radius", l.radius(),
                "koordinat_tambahan", l.koordinatTambahan().deepCopy()));
    }

    private Response absenToday(Request q) {
        LocalDate today = store.today();
        LocalTime in = jamIn(q.user.nip, today);
        LocalTime out = jamOut(q.user.nip, today);
        return Response.ok(Json.obj("in", in == null ? null : in.format(Store.TIME), "out", out == null ? null : out.format(Store.TIME)));
    }

    private Response pegawaiSummary(Request q) {
        String nip = q.user.nip;
        int year = store.today().getYear();
        return Response.ok(Json.obj("data", Json.obj(
                "sisa_cuti", store.jatahCuti - store.cuti.approvedDays(nip, year),
                "sisa_izin", store.jatahIzin - store.izin.approvedDays(nip, year),
                "total_absen", daysWithIn(nip, YearMonth.from(store.today())))));
    }

    private Response cutiSummary(Request q) {
        int used = store.cuti.approvedDays(q.user.nip, store.today().getYear());
        return Response.ok(Json.obj("cuti_terpakai", used, "sisa_cuti", store.jatahCuti - used));
    }

    private Response teamSummary(Request q) {
        List<Store.User> team = store.users(store.scope(q.user));
        LocalDate today = store.today();
        int hadir = (int) team.stream().filter(u -> jamIn(u.nip, today) != null).count();
        return Response.ok(Json.obj("total_pegawai", team.size(), "total_hadir", hadir, "total_belum_absen", team.size() - hadir));
    }

    /** POST /api/absen: an IN or OUT of the caller at the server's time; one IN a day, no OUT before the IN. */
    private Response absen(Request q) {
        Store.User u = q.user;
        String tipe = q.field("tipe");
        if (!"in".equals(tipe) && !"out".equals(tipe)) {
            throw new Fail(422, "Tipe absen harus in atau out");
        }
        Store.JamKerja jk = store.jamKerja((int) number(q, "jam_kerja_id"));
        if (jk == null) {
            throw new Fail(422, "Jam kerja tidak ditemukan");
        }
        int lokasiId = (int) number(q, "lokasi_id");
        if (store.lokasi(lokasiId) == null) {
            throw new Fail(422, "Lokasi tidak ditemukan");
        }
        double lat = number(q, "latitude"), lng = number(q, "longitude");
        LocalDate today = store.today();
        LocalTime jam = store.now().toLocalTime().withNano(0);
        LocalTime in = jamIn(u.nip, today);
        if (tipe.equals("in") && in != null) {
            throw new Fail(422, "Anda sudah absen masuk hari ini pukul " + in.format(Store.TIME));
        }
        if (tipe.equals("out") && in == null) {
            throw new Fail(422, "Anda belum absen masuk hari ini");
        }
        Part foto = q.part("foto");
        String path = foto == null || foto.bytes().length == 0 ? null
                : store.putFile("absen/" + u.nip + "/" + today + "-" + tipe + "-" + jam.toSecondOfDay() + ".jpg", foto.bytes());
        double accuracy = q.field("radius") == null ? 0 : number(q, "radius");
        add(u.nip, today, jam, tipe, lokasiId, lat, lng, accuracy, jk.id(), path);
        String label = tipe.equals("in") ? "masuk" : "pulang";
        return Response.ok(Json.obj("message", "Absen " + label + " berhasil pukul " + jam.format(Store.TIME)));
    }

    /** A required numeric form field, or 422. */
    private static double number(Request q, String name) {
        try {
            return Double.parseDouble(q.field(name).trim());
        } catch (RuntimeException e) {
            throw new Fail(422, "Field " + name + " tidak valid");
        }
    }

    /** GET .../absen-today-all: a bare array, one row per user in the caller's scope, with today's in/out. */
    private Response absenTodayAll(Request q) {
        LocalDate today = store.today();
        JsonArray rows = new JsonArray();
        for (Store.User u : store.users(store.scope(q.user))) {
            LocalTime in = jamIn(u.nip, today), out = jamOut(u.nip, today);
            rows.add(Json.obj("nama", u.namaLengkap, "nip", u.nip, "divisi", store.divisiNama(u), "jabatan", store.jabatanNama(u),
                    "lokasi", store.lokasiNama(u), "jam_in", in == null ? null : in.format(Store.TIME),
                    "jam_out", out == null ? null : out.format(Store.TIME)));
        }
        return Response.ok(rows);
    }
}
