/*
 * Reacts to the outcome of a location settings check for one LocationRequest. On success the
 * service starts updates with that request at once. On failure the GPS provider is checked
 * directly: if it is enabled, updates start anyway. Otherwise an ApiException becomes a local
 * broadcast with event code 22, its status code and its message, plus the resolution PendingIntent
 * when a resolution is required.
 */
package app.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the result of a location settings check and starts location updates when possible.
 */
public final class LocationSettingsListener implements OnSuccessListener, OnFailureListener {
    /**
     * A handler to the service receiving updates from the location manager.
     */
    private final LocationUpdateService service;
    /**
     * Location requirements for determining if the device has tracking location capabilities.
     */
    private final LocationRequest request;

    public LocationSettingsListener(@NonNull LocationUpdateService service, @NonNull LocationRequest request) {
        this.service = service;
        this.request = request;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        LocationUpdateService service = this.service;
        // If the system LocationManager cannot be obtained, the failure ends here with no
        // broadcast and no updates started.
        LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // A failed settings check is overridden whenever GPS itself is enabled, so tracking
            // still starts with the same request and no error is broadcast.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                service.startLocationUpdates(request);
            } else {
                // Exceptions other than ApiException carry no status code and are dropped without
                // any broadcast, even while GPS is off.
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    // The intent is built before the status branch so that both branches send the
                    // same action and the same extras, differing only in the optional pending
                    // intent.
                    Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
                    int status = apiException.getStatusCode();
                    String message = apiException.getMessage();
                    if (status == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            // The finally block sends the broadcast even if reading the resolution
                            // throws, so receivers still get the status code and message, only
                            // without the pending intent. A resolution-required status that is not
                            // a ResolvableApiException is sent the same way.
                            if (e instanceof ResolvableApiException) {
                                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_pending_intent", ((ResolvableApiException) e).getResolution());
                            }
                        } finally {
                            LocalBroadcastManager.getInstance(service).sendBroadcast(intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 22).putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_code", status).putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_msg", message));
                        }
                    } else {
                        // Any other status code gives the same event 22 broadcast, but it never
                        // carries a pending intent.
                        LocalBroadcastManager.getInstance(service).sendBroadcast(intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 22).putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_code", status).putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_msg", message));
                    }
                }
            }
        }
    }

    @Override
    public void onSuccess(Object locationSettingsResponse) {
        // The response is only cast and never read; reaching onSuccess is enough to start updates
        // with the stored request.
        @SuppressWarnings("unused")
        LocationSettingsResponse response = (LocationSettingsResponse) locationSettingsResponse;
        service.startLocationUpdates(request);
    }
}
