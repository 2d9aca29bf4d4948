/*
 * Stand-in for Google Play services' fused location (a host app that Robolectric lacks). Only the
 * members that BottomSheetAbsen calls.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
