/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Payslips (slip gaji) computed from the user's salary components in the data file, for each
 * month from the user's tanggal_masuk up to the current month, and their PDF download.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Json;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

final class SlipGajiApi {

    private static final Locale ID = new Locale("id", "ID");
    /** Keys of a slip that are not salary components. */
    private static final Set<String> HEADER = Set.of("id", "nip", "nama_lengkap", "divisi", "jabatan", "lokasi", "corp", "bulan",
            "total_potongan", "total_gaji");
    private static final Pattern SLIP_ID = Pattern.compile("(.+)-(\\d{4}-\\d{2})");

    private final Store store;

    SlipGajiApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.get("/api/slip-gaji", this::list);
        r.get("/slip-gaji/download/{id}", this::download);
    }

    private Response list(Request q) {
        YearMonth bulan = YearMonth.from(store.today());
        if (q.query("bulan") != null) {
            try {
                bulan = YearMonth.parse(q.query("bulan"));
            } catch (DateTimeParseException e) {
                return Response.message(422, "Format bulan harus yyyy-MM");
            }
        }
        JsonObject slip = slip(q.user, bulan);
        JsonArray data = new JsonArray();
        JsonArray fields = new JsonArray();
        if (slip != null) {
            data.add(slip);
            slip.keySet().stream().filter(k -> !k.equals("id")).forEach(fields::add);
        }
        return Response.ok(Json.obj("data", data, "fields", fields));
    }

    private Response download(Request q) {
        Matcher m = SLIP_ID.matcher(q.param("id"));
        Store.User owner = m.matches() ? store.user(m.group(1)) : null;
        JsonObject slip = owner == null ? null : slip(owner, YearMonth.parse(m.group(2)));
        if (slip == null) {
            return Response.message(404, "Slip gaji tidak ditemukan");
        }
        if (owner != q.user) {
            return Response.message(403, "Slip gaji ini bukan milik Anda");
        }
        return Response.bytes(pdf(slip), "application/pdf");
    }

    /** The user's slip of that month, or null outside tanggal_masuk .. current month. */
    private JsonObject slip(Store.User u, YearMonth bulan) {
        String masuk = tanggalMasuk(u);
        if (masuk == null || u.gaji.size() == 0 || bulan.isBefore(YearMonth.from(LocalDate.parse(masuk)))
                || bulan.isAfter(YearMonth.from(store.today()))) {
            return null;
        }
        JsonObject s = Json.obj("id", u.nip + "-" + bulan, "nip", u.nip, "nama_lengkap", u.namaLengkap,
                "divisi", store.divisiNama(u), "jabatan", store.jabatanNama(u), "lokasi", store.lokasiNama(u),
                "corp", store.corp, "bulan", bulan.toString());
        long pendapatan = 0;
        long potongan = 0;
        for (Map.Entry<String, JsonElement> c : u.gaji.entrySet()) {
            long value = c.getValue().getAsLong();
            s.addProperty(c.getKey(), value);
            if (c.getKey().startsWith("potongan_")) {
                potongan += value;
            } else {
                pendapatan += value;
            }
        }
        s.addProperty("total_potongan", potongan);
        s.addProperty("total_gaji", pendapatan - potongan);
        return s;
    }

    /** The user's start date from the data file, or null. */
    private String tanggalMasuk(Store.User u) {
        for (JsonElement e : store.seed().getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("nip").getAsString().equals(u.nip) && o.has("tanggal_masuk")) {
                return o.get("tanggal_masuk").getAsString();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- PDF

    /** A one-page PDF (Helvetica text lines) of the slip. */
    private static byte[] pdf(JsonObject s) {
        List<String> lines = new ArrayList<>(List.of("SLIP GAJI", s.get("corp").getAsString(),
                "Periode: " + YearMonth.parse(s.get("bulan").getAsString()).format(DateTimeFormatter.ofPattern("MMMM yyyy", ID)), "",
                "NIP: " + s.get("nip").getAsString(), "Nama: " + s.get("nama_lengkap").getAsString(),
                "Divisi: " + s.get("divisi").getAsString(), "Jabatan: " + s.get("jabatan").getAsString(), "", "Pendapatan"));
        List<String> potongan = new ArrayList<>(List.of("", "Potongan"));
        for (String key : s.keySet()) {
            if (key.startsWith("potongan_")) {
                potongan.add("  " + label(key) + ": " + rupiah(s, key));
            } else if (!HEADER.contains(key)) {
                lines.add("  " + label(key) + ": " + rupiah(s, key));
            }
        }
        lines.addAll(potongan);
        lines.addAll(List.of("  Total Potongan: " + rupiah(s, "total_potongan"), "", "Gaji Bersih: " + rupiah(s, "total_gaji")));

        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 56 780 Td\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** "tunjangan_jabatan" -> "Tunjangan Jabatan". */
    private static String label(String key) {
        StringBuilder b = new StringBuilder();
        for (String w : key.split("_")) {
            b.append(b.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    private static String rupiah(JsonObject s, String key) {
        return "Rp " + String.format(ID, "%,d", s.get(key).getAsLong());
    }
}
