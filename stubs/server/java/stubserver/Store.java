/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * The in-memory state shared by all areas: seed data, users and master data, tokens, the clock
 * (Asia/Jakarta), stored files, notifications, and the area objects for cross-area questions.
 * The server runs one request at a time under this object's lock.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import stubserver.StubServer.Json;

public final class Store {

    public static final ZoneId ZONE = ZoneId.of("Asia/Jakarta");
    /** Base of the URLs the app loads files from (Glide, ACTION_VIEW). */
    public static final String STORAGE_URL = "https://attendance.example/storage/";
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public record Divisi(int id, String nama) {
    }

    public record Jabatan(int id, String nama) {
    }

    public record Lokasi(int id, String nama, double lat, double lng, double radius, JsonArray koordinatTambahan) {
    }

    public record JamKerja(int id, String namaShift, String jamMasuk, String jamPulang, String statusShift) {
        public JsonObject toJson() {
            return Json.obj("id", id, "nama_shift", namaShift, "jam_masuk", jamMasuk, "jam_pulang", jamPulang,
                    "status_shift", statusShift);
        }
    }

    /** A user of the seed data; the mutable fields change through the API. */
    public static final class User {
        public String nip, username, password, namaLengkap, email;
        public int roleId, divisiId, jabatanId, lokasiId;
        public Integer jamKerjaId;
        public String statusShift, tempatLahir, tanggalLahir, jenisKelamin, telp, alamat, status;
        public List<String> atasan = new ArrayList<>();
        /** Salary components for the payslip, e.g. gaji_pokok, tunjangan_*, potongan_*. */
        public JsonObject gaji = new JsonObject();
        public String deviceId, fcmToken;
        /** Stored file path of the avatar (see Store.file), or null. */
        public String avatar;

        /** Path segment / prefs name of the role: admin, it, sdm, manager, supervisor or pegawai. */
        public String role() {
            return switch (roleId) {
                case 1 -> "admin";
                case 2 -> "it";
                case 3 -> "sdm";
                case 4 -> "manager";
                case 5 -> "supervisor";
                default -> "pegawai";
            };
        }

        /** Display name of the role. */
        public String roleNama() {
            return switch (roleId) {
                case 1 -> "Admin";
                case 2 -> "IT";
                case 3 -> "SDM";
                case 4 -> "Manager";
                case 5 -> "Supervisor";
                default -> "Pegawai";
            };
        }
    }

    /** A notification of one user. */
    public static final class Notifikasi {
        public final int id;
        public final String nip, title, keterangan, tipe, link;
        public final Instant createdAt;
        public boolean read;

        Notifikasi(int id, String nip, String title, String keterangan, String tipe, String link, Instant createdAt) {
            this.id = id;
            this.nip = nip;
            this.title = title;
            this.keterangan = keterangan;
            this.tipe = tipe;
            this.link = link;
            this.createdAt = createdAt;
        }
    }

    private final JsonObject seed;
    public final String corp;
    public final int jatahCuti, jatahIzin;
    public final List<Divisi> divisi = new ArrayList<>();
    public final List<Jabatan> jabatan = new ArrayList<>();
    public final List<Lokasi> lokasi = new ArrayList<>();
    public final List<JamKerja> jamKerja = new ArrayList<>();
    public final List<User> users = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Notifikasi> notifications = new CopyOnWriteArrayList<>();
    private int nextNotifikasiId = 1;
    private final SecureRandom random = new SecureRandom();
    private volatile Clock clock = Clock.system(ZONE);

    // The areas, for questions across areas (e.g. approved cuti days in the attendance summary).
    public final AuthApi auth;
    public final AbsenApi absen;
    public final AbsenManualApi absenManual;
    public final CutiApi cuti;
    public final IzinApi izin;
    public final LemburApi lembur;
    public final InfoApi info;
    public final NotifikasiApi notifikasi;
    public final SlipGajiApi slipGaji;
    public final UserApi userApi;
    public final RekapApi rekap;
    public final PengajuanApi pengajuan;

    Store(Path dataFile) throws IOException {
        seed = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        corp = seed.get("corp").getAsString();
        jatahCuti = seed.get("jatah_cuti").getAsInt();
        jatahIzin = seed.get("jatah_izin").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("divisi")) {
            JsonObject o = e.getAsJsonObject();
            divisi.add(new Divisi(o.get("id").getAsInt(), o.get("nama").getAsString()));
        }
        for (JsonElement e : seed.getAsJsonArray("jabatan")) {
            JsonObject o = e.getAsJsonObject();
            jabatan.add(new Jabatan(o.get("id").getAsInt(), o.get("nama").getAsString()));
        }
        for (JsonElement e : seed.getAsJsonArray("lokasi")) {
            JsonObject o = e.getAsJsonObject();
            lokasi.add(new Lokasi(o.get("lokasi_id").getAsInt(), o.get("lokasi_nama").getAsString(), o.get("lat").getAsDouble(),
                    o.get("lng").getAsDouble(), o.get("radius").getAsDouble(), o.getAsJsonArray("koordinat_tambahan").deepCopy()));
        }
        for (JsonElement e : seed.getAsJsonArray("jam_kerja")) {
            JsonObject o = e.getAsJsonObject();
            jamKerja.add(new JamKerja(o.get("id").getAsInt(), o.get("nama_shift").getAsString(), o.get("jam_masuk").getAsString(),
                    o.get("jam_pulang").getAsString(), o.get("status_shift").getAsString()));
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.add(parseUser(e.getAsJsonObject()));
        }
        auth = new AuthApi(this);
        absen = new AbsenApi(this);
        absenManual = new AbsenManualApi(this);
        cuti = new CutiApi(this);
        izin = new IzinApi(this);
        lembur = new LemburApi(this);
        info = new InfoApi(this);
        notifikasi = new NotifikasiApi(this);
        slipGaji = new SlipGajiApi(this);
        userApi = new UserApi(this);
        rekap = new RekapApi(this);
        pengajuan = new PengajuanApi(this);
    }

    private static User parseUser(JsonObject o) {
        User u = new User();
        u.nip = str(o, "nip");
        u.username = str(o, "username");
        u.password = str(o, "password");
        u.namaLengkap = str(o, "nama_lengkap");
        u.email = str(o, "email");
        u.roleId = o.get("role_id").getAsInt();
        u.divisiId = o.get("divisi_id").getAsInt();
        u.jabatanId = o.get("jabatan_id").getAsInt();
        u.lokasiId = o.get("lokasi_id").getAsInt();
        u.jamKerjaId = o.has("jam_kerja_id") && !o.get("jam_kerja_id").isJsonNull() ? o.get("jam_kerja_id").getAsInt() : null;
        u.statusShift = str(o, "status_shift");
        u.tempatLahir = str(o, "tempat_lahir");
        u.tanggalLahir = str(o, "tanggal_lahir");
        u.jenisKelamin = str(o, "jenis_kelamin");
        u.telp = str(o, "telp");
        u.alamat = str(o, "alamat");
        u.status = str(o, "status");
        if (o.has("atasan")) {
            o.getAsJsonArray("atasan").forEach(a -> u.atasan.add(a.getAsString()));
        }
        if (o.has("gaji")) {
            u.gaji = o.getAsJsonObject("gaji").deepCopy();
        }
        u.deviceId = str(o, "device_id");
        u.avatar = str(o, "avatar");
        return u;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The parsed data file, for areas that seed their own state (e.g. "info"). */
    public JsonObject seed() {
        return seed;
    }

    // ---------------------------------------------------------------- users and master data

    /** The user with this NIP (case-insensitive), or null. */
    public User user(String nip) {
        for (User u : users) {
            if (u.nip.equalsIgnoreCase(nip == null ? "" : nip.trim())) {
                return u;
            }
        }
        return null;
    }

    /** The user with this NIP or username (case-insensitive), or null. */
    public User userByLogin(String login) {
        String s = login == null ? "" : login.trim();
        for (User u : users) {
            if (u.nip.equalsIgnoreCase(s) || (u.username != null && u.username.equalsIgnoreCase(s))) {
                return u;
            }
        }
        return null;
    }

    public List<User> users(Predicate<User> filter) {
        return users.stream().filter(filter).toList();
    }

    /** Whom a caller sees: everyone for admin/it/sdm, the own division for manager/supervisor, else only self. */
    public Predicate<User> scope(User caller) {
        return switch (caller.role()) {
            case "admin", "it", "sdm" -> u -> true;
            case "manager", "supervisor" -> u -> u.divisiId == caller.divisiId;
            default -> u -> u.nip.equals(caller.nip);
        };
    }

    public Divisi divisi(int id) {
        return divisi.stream().filter(d -> d.id() == id).findFirst().orElse(null);
    }

    public Jabatan jabatan(int id) {
        return jabatan.stream().filter(j -> j.id() == id).findFirst().orElse(null);
    }

    public Lokasi lokasi(int id) {
        return lokasi.stream().filter(l -> l.id() == id).findFirst().orElse(null);
    }

    public JamKerja jamKerja(Integer id) {
        return id == null ? null : jamKerja.stream().filter(j -> j.id() == id).findFirst().orElse(null);
    }

    public String divisiNama(User u) {
        Divisi d = divisi(u.divisiId);
        return d == null ? "-" : d.nama();
    }

    public String jabatanNama(User u) {
        Jabatan j = jabatan(u.jabatanId);
        return j == null ? "-" : j.nama();
    }

    public String lokasiNama(User u) {
        Lokasi l = lokasi(u.lokasiId);
        return l == null ? "-" : l.nama();
    }

    /** The nested user fragment of request items: {nip, nama_lengkap, divisi{id,nama}, jabatan{id,nama}, lokasi{lokasi_id,lokasi_nama}, status_shift}. */
    public JsonObject userJson(User u) {
        return Json.obj("nip", u.nip, "nama_lengkap", u.namaLengkap,
                "divisi", Json.obj("id", u.divisiId, "nama", divisiNama(u)),
                "jabatan", Json.obj("id", u.jabatanId, "nama", jabatanNama(u)),
                "lokasi", Json.obj("lokasi_id", u.lokasiId, "lokasi_nama", lokasiNama(u)),
                "status_shift", u.statusShift == null ? "-" : u.statusShift);
    }

    /** Adds the flat user fields nip, nama_lengkap, divisi_nama, jabatan_nama, lokasi_nama to an item. */
    public JsonObject putFlatUser(JsonObject item, User u) {
        item.addProperty("nip", u.nip);
        item.addProperty("nama_lengkap", u.namaLengkap);
        item.addProperty("divisi_nama", divisiNama(u));
        item.addProperty("jabatan_nama", jabatanNama(u));
        item.addProperty("lokasi_nama", lokasiNama(u));
        return item;
    }

    // ---------------------------------------------------------------- tokens

    /** Issues a new random token for the user. */
    public String issueToken(User u) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, u.nip);
        return token;
    }

    public User userByToken(String token) {
        String nip = token == null || token.isEmpty() ? null : tokens.get(token);
        return nip == null ? null : user(nip);
    }

    // ---------------------------------------------------------------- clock

    /** Tests may fix the time (e.g. Clock.fixed(instant, Store.ZONE)). */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    public Instant instant() {
        return clock.instant();
    }

    public LocalDateTime now() {
        return LocalDateTime.ofInstant(clock.instant(), ZONE);
    }

    public LocalDate today() {
        return now().toLocalDate();
    }

    // ---------------------------------------------------------------- files (served under /storage/)

    /** Keeps a file under a relative path such as "avatars/PEG001.jpg" and returns the path. */
    public String putFile(String path, byte[] bytes) {
        files.put(path, bytes);
        return path;
    }

    public byte[] file(String path) {
        return files.get(path);
    }

    /** Absolute URL of a stored file, or null for a null path. */
    public String fileUrl(String path) {
        return path == null ? null : STORAGE_URL + path;
    }

    // ---------------------------------------------------------------- notifications

    /** Creates a notification for the user with this NIP. */
    public synchronized Notifikasi notify(String nip, String title, String keterangan, String tipe, String link) {
        Notifikasi n = new Notifikasi(nextNotifikasiId++, nip, title, keterangan, tipe, link, instant());
        notifications.add(n);
        return n;
    }

    /** The user's notifications, newest first. */
    public List<Notifikasi> notifications(String nip) {
        return notifications.stream().filter(n -> n.nip.equalsIgnoreCase(nip))
                .sorted(Comparator.comparing((Notifikasi n) -> n.createdAt).thenComparingInt(n -> n.id).reversed())
                .toList();
    }

    public void removeNotifications(Predicate<Notifikasi> which) {
        notifications.removeIf(which);
    }
}
