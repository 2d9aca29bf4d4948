/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Manual attendance requests (absen manual); skeleton, filled in a later issue.
 */
package stubserver;

import com.google.gson.JsonArray;

import java.util.function.Predicate;

import stubserver.StubServer.Router;

final class AbsenManualApi {

    private final Store store;

    AbsenManualApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
    }

    /** The item array of /api/{role}/semua-pengajuan[-divisi] for the users in scope (filled in a later issue). */
    JsonArray items(Predicate<Store.User> scope) {
        return new JsonArray();
    }
}
