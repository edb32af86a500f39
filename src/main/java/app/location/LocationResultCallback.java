/*
 * Passes the most recent fix from each batch of location results to the service's
 * onLocationChanged, the same method the one-shot fetch in LocationFetchListener feeds.
 */
package app.location;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

/**
 * Observes results of location data.
 */
public final class LocationResultCallback extends LocationCallback {
    /**
     * A handler to the service tracking the current device location.
     */
    private final LocationUpdateService service;

    public LocationResultCallback(@NonNull LocationUpdateService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        // Only the last location of a batch is forwarded. Earlier locations in the same result are
        // never passed on, and neither is a null last location.
        Location lastLocation = locationResult.getLastLocation();
        if (lastLocation != null) {
            service.onLocationChanged(lastLocation);
        }
    }
}
