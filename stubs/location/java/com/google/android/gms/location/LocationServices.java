/*
 * Stand-in for Google Play services' fused location (a host app that Robolectric lacks). Only the
 * members that BottomSheetAbsen calls; positions come from android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
