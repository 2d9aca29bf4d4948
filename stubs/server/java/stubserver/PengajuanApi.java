/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * All requests of the caller's scope in one answer: absen manual, cuti and izin.
 */
package stubserver;

import java.util.function.Predicate;

import stubserver.StubServer.Json;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.StubServer.Router;

final class PengajuanApi {

    private final Store store;

    PengajuanApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.get("/api/{role:admin|it|sdm}/semua-pengajuan", this::semua);
        r.get("/api/{role:manager|supervisor}/semua-pengajuan-divisi", this::semua);
    }

    /** Everyone for admin/it/sdm, the caller's division for manager/supervisor (Store.scope). */
    private Response semua(Request q) {
        Predicate<Store.User> scope = store.scope(q.user);
        return Response.ok(Json.obj("absen_manual", store.absenManual.items(scope), "cuti", store.cuti.items(scope),
                "izin", store.izin.items(scope)));
    }
}
