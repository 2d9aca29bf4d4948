/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Master data, the user list of the caller's scope with its filters and the device reset
 * by admin, it or sdm, which frees the login's device binding (AuthApi) for a new device.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Json;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

final class UserApi {

    private final Store store;

    UserApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.get("/api/user/master-data", this::masterData);
        r.get("/api/users", this::users);
        r.post("/api/user/{nip}/reset-device", this::resetDevice);
    }

    private Response masterData(Request q) {
        JsonArray divisi = new JsonArray(), jabatan = new JsonArray(), lokasi = new JsonArray();
        store.divisi.forEach(d -> divisi.add(Json.obj("id", d.id(), "nama", d.nama())));
        store.jabatan.forEach(j -> jabatan.add(Json.obj("id", j.id(), "nama", j.nama())));
        store.lokasi.forEach(l -> lokasi.add(Json.obj("lokasi_id", l.id(), "lokasi_nama", l.nama())));
        return Response.ok(Json.obj("divisi", divisi, "jabatan", jabatan, "lokasi", lokasi));
    }

    /** The users in the caller's scope, filtered by divisi_id, jabatan_id, lokasi_id and a search in nip, name and username. */
    private Response users(Request q) {
        String divisi = q.query("divisi_id"), jabatan = q.query("jabatan_id"), lokasi = q.query("lokasi_id"), search = q.query("search");
        List<Store.User> users = store.users(store.scope(q.user).and(u -> matches(divisi, u.divisiId) && matches(jabatan, u.jabatanId)
                && matches(lokasi, u.lokasiId) && (search == null || search.isBlank()
                || (u.nip + " " + u.namaLengkap + " " + u.username).toLowerCase().contains(search.trim().toLowerCase()))));
        JsonArray data = new JsonArray();
        for (Store.User u : users) {
            JsonObject o = store.userJson(u);
            Store.JamKerja jk = store.jamKerja(u.jamKerjaId);
            o.add("role", Json.obj("id", u.roleId, "nama", u.roleNama()));
            o.addProperty("status", u.status == null ? "-" : u.status);
            o.add("jam_kerja", jk == null ? null : Json.obj("id", jk.id(), "nama_shift", jk.namaShift()));
            o.addProperty("device_id", u.deviceId);
            data.add(o);
        }
        return Response.ok(Json.obj("data", data));
    }

    private static boolean matches(String filter, int id) {
        return filter == null || filter.isBlank() || filter.trim().equals(String.valueOf(id));
    }

    /** POST /api/user/{nip}/reset-device: clears the stored device id so the user's next login binds the device it comes from. */
    private Response resetDevice(Request q) {
        if (!List.of("admin", "it", "sdm").contains(q.user.role())) {
            throw new Fail(403, "Hanya admin, IT dan SDM yang dapat mereset device");
        }
        Store.User u = store.user(q.param("nip"));
        if (u == null) {
            throw new Fail(404, "Pegawai tidak ditemukan");
        }
        u.deviceId = null;
        return Response.ok(Json.obj("message", "Device ID " + u.namaLengkap + " berhasil direset"));
    }
}
