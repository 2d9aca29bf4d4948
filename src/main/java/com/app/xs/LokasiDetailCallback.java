/*
 * Callback for a location detail lookup: it receives a LokasiModel on success and a message on
 * failure.
 */
package com.app.xs;

public interface LokasiDetailCallback {
    void onSukses(LokasiModel lokasi);
    void onFailed(String msg);
}
