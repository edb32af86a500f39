/*
 * Handles the result of a one-shot location task. A successful, non-null Location goes to the
 * service's onLocationChanged. A failure becomes a local broadcast carrying event code 17, status
 * code -1 and the exception message.
 */
package app.location;

import android.content.Intent;
import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives data from getting the current location's position.
 */
public final class LocationFetchListener implements OnSuccessListener, OnFailureListener {
    /**
     * A handler to the service receiving notifications of location updates.
     */
    private final LocationUpdateService service;

    public LocationFetchListener(@NonNull LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        LocationUpdateService service = this.service;
        // A plain task failure has no status code of its own, so -1 is sent. The message extra is
        // null when the exception carries no message.
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 17).putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_code", -1).putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_msg", e.getMessage()));
    }

    @Override
    public void onSuccess(Object result) {
        // The listener is registered with the raw type, so the result arrives as Object and is
        // cast; a result of any other type would throw ClassCastException here.
        Location location = (Location) result;
        // A null result is dropped silently: the service is not told and no broadcast is sent.
        if (location != null) {
            service.onLocationChanged(location);
        }
    }
}
