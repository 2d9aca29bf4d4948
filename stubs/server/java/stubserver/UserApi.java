/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * User list, master data and device reset; skeleton, filled in a later issue.
 */
package stubserver;

import stubserver.StubServer.Router;

final class UserApi {

    private final Store store;

    UserApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
    }
}
