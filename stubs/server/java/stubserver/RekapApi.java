/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Attendance recap (per day: present from the check-ins, late against the shift's start,
 * approved izin/cuti, approved overtime, absent on past working days with nothing) and the log of
 * the raw check-ins with their photos, for the users in the caller's scope.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.AbsenApi.Absen;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Json;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

final class RekapApi {

    private static final String[] HARI = {"Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu"};

    private final Store store;

    RekapApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.get("/api/rekap-absen", this::rekap);
        r.get("/api/log-absen", this::log);
    }

    // ---------------------------------------------------------------- endpoints

    /** GET /api/rekap-absen: one item per user with the month's day rows, the status counters and the totals. */
    private Response rekap(Request q) {
        YearMonth month = month(q);
        JsonArray data = new JsonArray();
        users(q).forEach(u -> data.add(rekap(u, month)));
        return Response.ok(Json.obj("data", data));
    }

    /** GET /api/log-absen: the users with check-ins in the month, each with its IN/OUT records and photo URLs. */
    private Response log(Request q) {
        YearMonth month = month(q);
        JsonArray data = new JsonArray();
        for (Store.User u : users(q)) {
            List<Absen> records = store.absen.records(u.nip).stream().filter(a -> YearMonth.from(a.tanggal()).equals(month)).toList();
            if (records.isEmpty()) {
                continue;
            }
            JsonArray logs = new JsonArray();
            for (Absen a : records) {
                logs.add(Json.obj("tanggal", a.tanggal().toString(), "waktu", a.jam().format(Store.TIME),
                        "status", a.tipe().toUpperCase(), "tipe", tipe(a), "shift", shift(a.jamKerjaId(), u),
                        "foto", store.fileUrl(a.foto())));
            }
            data.add(Json.obj("user", store.userJson(u), "count_in", records.stream().filter(a -> a.tipe().equals("in")).count(),
                    "count_out", records.stream().filter(a -> a.tipe().equals("out")).count(), "logs", logs));
        }
        return Response.ok(Json.obj("data", data));
    }

    // ---------------------------------------------------------------- helpers

    /** The month of the query's bulan (1-12) and tahun, else 422. */
    private static YearMonth month(Request q) {
        try {
            return YearMonth.of(Integer.parseInt(q.query("tahun").trim()), Integer.parseInt(q.query("bulan").trim()));
        } catch (RuntimeException e) {
            throw new Fail(422, "Bulan dan tahun tidak valid");
        }
    }

    /** The users in the caller's scope that match the query's divisi, lokasi, nip and search filters. */
    private List<Store.User> users(Request q) {
        String divisi = q.query("divisi"), lokasi = q.query("lokasi"), nip = q.query("nip"), search = q.query("search");
        return store.users(store.scope(q.user).and(u -> (blank(divisi) || divisi.trim().equals(String.valueOf(u.divisiId)))
                && (blank(lokasi) || lokasi.trim().equals(String.valueOf(u.lokasiId)))
                && (blank(nip) || u.nip.equalsIgnoreCase(nip.trim()))
                && (blank(search) || (u.nip + " " + u.namaLengkap).toLowerCase().contains(search.trim().toLowerCase()))));
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** The recap of one user: a row per day with a status, counters and totals. */
    private JsonObject rekap(Store.User u, YearMonth month) {
        List<LocalDate> cuti = store.cuti.approvedDates(u.nip), izin = store.izin.approvedDates(u.nip);
        Map<LocalDate, Double> lembur = store.lembur.approvedHours(u.nip);
        Map<String, Integer> counter = new LinkedHashMap<>();
        for (String s : new String[]{"Hadir", "Izin", "Cuti", "Alpa", "DTL1", "Lembur"}) {
            counter.put(s, 0);
        }
        long kerja = 0, kurang = 0, telat = 0;
        double lemburJam = 0;
        JsonArray rows = new JsonArray();
        List<Absen> records = store.absen.records(u.nip);
        for (LocalDate d = month.atDay(1); !d.isAfter(month.atEndOfMonth()); d = d.plusDays(1)) {
            LocalDate day = d;
            Double jamLembur = lembur.get(day);
            if (jamLembur != null) {
                counter.merge("Lembur", 1, Integer::sum);
                lemburJam += jamLembur;
            }
            Absen in = records.stream().filter(a -> a.tanggal().equals(day) && a.tipe().equals("in"))
                    .findFirst().orElse(null);
            boolean kerjaHari = day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
            String status = in != null ? "Hadir" : cuti.contains(day) ? "Cuti" : izin.contains(day) ? "Izin"
                    : kerjaHari && day.isBefore(store.today()) ? "Alpa" : null;
            if (status == null) {
                continue;
            }
            counter.merge(status, 1, Integer::sum);
            JsonObject row = Json.obj("tgl", day.toString(), "hari", HARI[day.getDayOfWeek().getValue() - 1], "masuk", "-",
                    "pulang", "-", "terlambat", "-", "kurang_jam", "-", "shift", shift(u.jamKerjaId, u), "jumlah_jam", "-",
                    "status", status, "keterangan", switch (status) {
                        case "Cuti" -> "Cuti disetujui";
                        case "Izin" -> "Izin disetujui";
                        case "Alpa" -> "Tanpa keterangan";
                        default -> "Tepat waktu";
                    }, "tipeAbsen", "-");
            if (in != null) {
                Store.JamKerja jk = store.jamKerja(in.jamKerjaId() != null ? in.jamKerjaId() : u.jamKerjaId);
                LocalTime out = store.absen.jamOut(u.nip, day);
                row.addProperty("masuk", in.jam().format(Store.TIME));
                row.addProperty("shift", shift(in.jamKerjaId(), u));
                row.addProperty("tipeAbsen", tipe(in));
                long late = jk == null ? 0 : minutes(LocalTime.parse(jk.jamMasuk()), in.jam());
                if (late > 0) {
                    telat += late;
                    counter.merge("DTL1", 1, Integer::sum);
                    row.addProperty("terlambat", hhmm(late));
                    row.addProperty("keterangan", "Terlambat " + late + " menit");
                }
                if (out != null) {
                    long worked = Math.max(0, minutes(in.jam(), out));
                    kerja += worked;
                    row.addProperty("pulang", out.format(Store.TIME));
                    row.addProperty("jumlah_jam", hhmm(worked));
                    long kurangHari = jk == null ? 0 : minutes(LocalTime.parse(jk.jamMasuk()), LocalTime.parse(jk.jamPulang())) - worked;
                    if (kurangHari > 0) {
                        kurang += kurangHari;
                        row.addProperty("kurang_jam", hhmm(kurangHari));
                    }
                } else {
                    row.addProperty("keterangan", row.get("keterangan").getAsString() + ", tanpa absen pulang");
                }
            }
            if (jamLembur != null) {
                row.addProperty("keterangan", row.get("keterangan").getAsString() + ", lembur " + jamLembur + " jam");
            }
            rows.add(row);
        }
        JsonObject statusCounter = new JsonObject();
        counter.forEach(statusCounter::addProperty);
        return Json.obj("user", store.userJson(u), "rows", rows, "statusCounter", statusCounter,
                "totalJamKerjaDisplay", durasi(kerja), "totalKurangJamDisplay", durasi(kurang),
                "totalTerlambatDisplay", durasi(telat), "totalLemburJam", Math.round(lemburJam));
    }

    /** "Manual" for a record written by an approved manual-attendance request, else "Mobile" (the app's check-in). */
    private String tipe(Absen a) {
        boolean manual = store.absenManual.requests().stream().anyMatch(p -> p.nip.equalsIgnoreCase(a.nip())
                && "approved".equals(p.status) && a.tanggal().equals(p.tanggal)
                && a.jam().equals(a.tipe().equals("in") ? p.jamMasuk : p.jamPulang));
        return manual ? "Manual" : "Mobile";
    }

    private String shift(Integer jamKerjaId, Store.User u) {
        Store.JamKerja jk = store.jamKerja(jamKerjaId != null ? jamKerjaId : u.jamKerjaId);
        return jk == null ? "-" : jk.namaShift();
    }

    private static long minutes(LocalTime from, LocalTime to) {
        return Duration.between(from.withSecond(0), to.withSecond(0)).toMinutes();
    }

    /** 80 minutes as "01:20". */
    private static String hhmm(long minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /** 80 minutes as "1 jam 20 menit". */
    private static String durasi(long minutes) {
        return minutes / 60 + " jam " + minutes % 60 + " menit";
    }
}
