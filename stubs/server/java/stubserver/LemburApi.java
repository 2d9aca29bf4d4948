/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Overtime requests (lembur); skeleton, filled in a later issue.
 */
package stubserver;

import stubserver.StubServer.Router;

final class LemburApi {

    private final Store store;

    LemburApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
    }
}
