/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * Leave requests (cuti); skeleton, filled in a later issue.
 */
package stubserver;

import com.google.gson.JsonArray;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Predicate;

import stubserver.StubServer.Router;

final class CutiApi {

    private final Store store;

    CutiApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
    }

    /** Approved days of the user in the year (filled in a later issue). */
    int approvedDays(String nip, int year) {
        return 0;
    }

    /** The approved dates of the user (filled in a later issue). */
    List<LocalDate> approvedDates(String nip) {
        return List.of();
    }

    /** The item array of /api/{role}/semua-pengajuan[-divisi] for the users in scope (filled in a later issue). */
    JsonArray items(Predicate<Store.User> scope) {
        return new JsonArray();
    }
}
