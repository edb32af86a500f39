// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderClient (fused
// location can't run here): hands on to Android's LocationManager, so locations of the host's
// providers (Robolectric's ShadowLocationManager in tests) reach the app. Updates are asked of
// every provider but the passive one (the passive one alone for PRIORITY_PASSIVE).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Callbacks registered through any client of the process, with their platform listener. */
    private static final Map<LocationCallback, android.location.LocationListener> registered =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of the host's providers; null when there is none. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || isNewer(location, newest))) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    private static boolean isNewer(Location location, Location than) {
        int byClock = Long.compare(location.getElapsedRealtimeNanos(), than.getElapsedRealtimeNanos());
        return byClock != 0 ? byClock > 0 : location.getTime() > than.getTime();
    }

    /** Replaces an earlier registration of the same callback; SecurityException without location permission. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        List<String> providers = new ArrayList<>();
        for (String provider : locationManager.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)
                    == (request.getPriority() == Priority.PRIORITY_PASSIVE)) {
                providers.add(provider);
            }
        }
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, request.getMinUpdateIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), listener, looper);
        }
        registered.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = registered.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
