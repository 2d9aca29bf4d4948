/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Announcements (info); skeleton, filled in a later issue.
 */
package stubserver;

import stubserver.StubServer.Router;

final class InfoApi {

    private final Store store;

    InfoApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
    }
}
