/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Payslips (slip gaji) and their PDF download; skeleton, filled in a later issue.
 */
package stubserver;

import stubserver.StubServer.Router;

final class SlipGajiApi {

    private final Store store;

    SlipGajiApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
    }
}
