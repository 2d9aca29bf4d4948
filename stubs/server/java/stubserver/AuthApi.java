/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Login with device binding, the dashboard profile, the profile screen, the avatar
 * upload and the stored files under /storage/.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URLConnection;

import stubserver.StubServer.Json;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

final class AuthApi {

    private final Store store;
    private int nextAvatar = 1;

    AuthApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.post("/api/login", this::login);
        r.get("/api/profile", this::profile);
        r.get("/api/pegawai/profile", this::pegawaiProfile);
        r.post("/api/pegawai/update-avatar", this::updateAvatar);
        r.get("/storage/**", this::storage);
    }

    private Response login(Request q) {
        Store.User u = store.userByLogin(q.field("user"));
        String password = q.field("password");
        if (u == null || password == null || !u.password.equals(password.trim())) {
            return Response.message(401, "NIP/Username atau password salah");
        }
        String deviceId = q.field("device_id");
        if (deviceId != null && !deviceId.isBlank()) {
            if (u.deviceId == null) {
                u.deviceId = deviceId;
            } else if (!u.deviceId.equals(deviceId)) {
                return Response.message(403, "Akun sudah terdaftar di perangkat lain. Hubungi admin untuk reset device.");
            }
        }
        String fcmToken = q.field("fcm_token");
        if (fcmToken != null) {
            u.fcmToken = fcmToken;
        }
        JsonObject user = Json.obj("role_id", String.valueOf(u.roleId), "nama_lengkap", u.namaLengkap, "nip", u.nip,
                "divisi_id", String.valueOf(u.divisiId));
        if (u.avatar != null) {
            user.addProperty("avatar", u.avatar);
        }
        user.addProperty("divisi", store.divisiNama(u));
        user.addProperty("jabatan_id", String.valueOf(u.jabatanId));
        user.addProperty("jabatan", store.jabatanNama(u));
        user.addProperty("lokasi_id", String.valueOf(u.lokasiId));
        user.addProperty("lokasi", store.lokasiNama(u));
        user.addProperty("status_shift", nz(u.statusShift));
        user.add("jadwal", JsonNull.INSTANCE);
        return Response.ok(Json.obj("token", store.issueToken(u), "user", user));
    }

    /** GET /api/profile: flat strings. */
    private Response profile(Request q) {
        Store.User u = q.user;
        JsonObject p = Json.obj("nip", u.nip, "nama_lengkap", u.namaLengkap, "corp", store.corp,
                "divisi", store.divisiNama(u), "jabatan", store.jabatanNama(u),
                "lokasi_id", String.valueOf(u.lokasiId), "lokasi", store.lokasiNama(u), "status_shift", nz(u.statusShift));
        Store.JamKerja jk = store.jamKerja(u.jamKerjaId);
        if (jk != null) {
            p.addProperty("jam_kerja", jk.namaShift());
            p.addProperty("jam_kerja_id", String.valueOf(jk.id()));
        }
        if (u.avatar != null) {
            p.addProperty("avatar_url", store.fileUrl(u.avatar));
        }
        return Response.ok(p);
    }

    /** GET /api/pegawai/profile: scalars as strings, master data as nested objects, atasan1..4 and the team. */
    private Response pegawaiProfile(Request q) {
        Store.User u = q.user;
        JsonObject p = Json.obj("nip", u.nip, "nama_lengkap", u.namaLengkap, "email", nz(u.email), "corp", store.corp,
                "tempat_lahir", nz(u.tempatLahir), "tanggal_lahir", nz(u.tanggalLahir), "jenis_kelamin", nz(u.jenisKelamin),
                "telp", nz(u.telp), "alamat", nz(u.alamat), "status_shift", nz(u.statusShift), "status", nz(u.status));
        if (u.avatar != null) {
            p.addProperty("avatar", u.avatar);
        }
        p.add("divisi", Json.obj("id", u.divisiId, "nama", store.divisiNama(u)));
        p.add("jabatan", Json.obj("id", u.jabatanId, "nama", store.jabatanNama(u)));
        p.add("lokasi", Json.obj("lokasi_id", u.lokasiId, "lokasi_nama", store.lokasiNama(u)));
        p.add("role", Json.obj("id", u.roleId, "nama", u.roleNama()));
        Store.JamKerja jk = store.jamKerja(u.jamKerjaId);
        if (jk != null) {
            p.add("jam_kerja", Json.obj("id", jk.id(), "nama_shift", jk.namaShift(), "jam_masuk", jk.jamMasuk(),
                    "jam_pulang", jk.jamPulang()));
        }
        int i = 1;
        for (String nip : u.atasan) {
            Store.User a = store.user(nip);
            if (a != null && i <= 4) {
                p.add("atasan" + i++, person(a));
            }
        }
        JsonArray team = new JsonArray();
        store.users(o -> o.divisiId == u.divisiId && o != u).forEach(o -> team.add(person(o)));
        p.add("team", team);
        return Response.ok(p);
    }

    /** POST /api/pegawai/update-avatar: multipart "avatar" (JPEG), stored under a new name each time so the URL changes. */
    private Response updateAvatar(Request q) {
        StubServer.Part part = q.part("avatar");
        byte[] b = part == null ? new byte[0] : part.bytes();
        if (b.length < 2 || b[0] != (byte) 0xFF || b[1] != (byte) 0xD8) {
            return Response.json(422, Json.obj("success", false, "message", "Avatar harus berupa gambar JPG"));
        }
        q.user.avatar = store.putFile("avatars/" + q.user.nip + "_" + nextAvatar++ + ".jpg", b);
        return Response.ok(Json.obj("success", true, "message", "Foto profil berhasil diupdate",
                "avatar_url", store.fileUrl(q.user.avatar)));
    }

    private static JsonObject person(Store.User u) {
        return Json.obj("nama_lengkap", u.namaLengkap, "nip", u.nip, "role", Json.obj("nama", u.roleNama()));
    }

    private Response storage(Request q) {
        byte[] bytes = store.file(q.param("path"));
        if (bytes == null) {
            return Response.message(404, "File tidak ditemukan");
        }
        String type = URLConnection.guessContentTypeFromName(q.param("path"));
        return Response.bytes(bytes, type == null ? "application/octet-stream" : type);
    }

    private static String nz(String s) {
        return s == null ? "-" : s;
    }
}
