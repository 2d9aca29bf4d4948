/*
 * Stand-in for Google Play services' fused location (a host app that Robolectric lacks). Only the
 * members that BottomSheetAbsen calls.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
