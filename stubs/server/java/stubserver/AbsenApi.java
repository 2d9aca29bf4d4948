/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Check-in records and what the dashboards read around them: server time (E07), jam kerja (E09),
 * lokasi (E08), today's in/out (E11) and the counters (E05, E06, E12).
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

import stubserver.StubServer.Json;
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
}
