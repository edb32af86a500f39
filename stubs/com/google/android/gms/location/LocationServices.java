// Stand-in for Play services' com.google.android.gms.location.LocationServices (fused location and
// settings can't run here): gives the clients that hand on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
