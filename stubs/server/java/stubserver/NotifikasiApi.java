/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Notifications of the caller (E47); they are created through Store.notify by the other areas.
 */
package stubserver;

import com.google.gson.JsonArray;

import java.time.ZoneOffset;
import java.util.List;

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
