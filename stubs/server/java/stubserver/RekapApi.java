/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Attendance recap and log (rekap-absen, log-absen); skeleton, filled in a later issue.
 */
package stubserver;

import stubserver.StubServer.Router;

final class RekapApi {

    private final Store store;

    RekapApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
    }
}
