/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Notifications of the caller: list, mark read, delete; they are created through
 * Store.notify by the other areas.
 */
package stubserver;

import com.google.gson.JsonArray;

import java.time.ZoneOffset;
import java.util.List;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Json;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

final class NotifikasiApi {

    private final Store store;

    NotifikasiApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.get("/api/notifikasi", this::list);
        r.post("/api/notifikasi/baca-semua", q -> {
            store.notifications(q.user.nip).forEach(n -> n.read = true);
            return done("Semua notifikasi ditandai dibaca");
        });
        r.post("/api/notifikasi/baca/{id}", q -> {
            own(q).read = true;
            return done("Notifikasi ditandai dibaca");
        });
        r.delete("/api/notifikasi/hapus-semua", q -> {
            store.removeNotifications(n -> n.nip.equalsIgnoreCase(q.user.nip));
            return done("Semua notifikasi dihapus");
        });
        r.delete("/api/notifikasi/hapus/{id}", q -> {
            Store.Notifikasi n = own(q);
            store.removeNotifications(o -> o == n);
            return done("Notifikasi dihapus");
        });
    }

    /** The caller's notification with the path id; another user's counts as not found. */
    private Store.Notifikasi own(Request q) {
        return store.notifications(q.user.nip).stream().filter(n -> String.valueOf(n.id).equals(q.param("id")))
                .findFirst().orElseThrow(() -> new Fail(404, "Notifikasi tidak ditemukan"));
    }

    private static Response done(String message) {
        return Response.ok(Json.obj("success", true, "message", message));
    }

    private Response list(Request q) {
        List<Store.Notifikasi> mine = store.notifications(q.user.nip);
        JsonArray data = new JsonArray();
        for (Store.Notifikasi n : mine) {
            data.add(Json.obj("notifikasi_id", n.id, "nama", n.title, "keterangan", n.keterangan, "link", n.link,
                    "tipe", n.tipe, "is_read", n.read ? 1 : 0,
                    "created_at", n.createdAt.atOffset(ZoneOffset.UTC).format(Store.DATE_TIME)));
        }
        return Response.ok(Json.obj("data", data, "unread", mine.stream().filter(n -> !n.read).count()));
    }
}
