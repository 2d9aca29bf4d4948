/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Announcements (info) from the data file's "info"; public, no token needed.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

final class InfoApi {

    private final List<JsonObject> items = new ArrayList<>();

    InfoApi(Store store) {
        for (JsonElement e : store.seed().getAsJsonArray("info")) {
            // Null members are left out: the app's optString turns a JSON null into the text "null".
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().stream().filter(m -> !m.getValue().isJsonNull())
                    .forEach(m -> o.add(m.getKey(), m.getValue().deepCopy()));
            // The data file gives the publish time in WIB, which the app reads as created_at_wib.
            o.addProperty("created_at_wib", o.get("created_at").getAsString());
            items.add(o);
        }
        items.sort(Comparator.comparing((JsonObject o) -> o.get("created_at").getAsString()).reversed());
    }

    void register(Router r) {
        r.get("/api/info", q -> {
            JsonArray list = new JsonArray();
            items.forEach(list::add);
            return Response.ok(list);
        });
        r.get("/api/info/{id}", this::detail);
    }

    private Response detail(Request q) {
        return items.stream().filter(o -> o.get("info_id").getAsString().equals(q.param("id"))).findFirst()
                .map(Response::ok).orElse(Response.message(404, "Info tidak ditemukan"));
    }
}
