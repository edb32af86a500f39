/*
 * Listens for GPS satellite-status events and counts the satellites used in the fix and those with
 * a positive signal-to-noise ratio. Both counts go out in a local broadcast with event 21 on the
 * location update service action. Other event types are ignored. The service's placeholder field
 * carries the last GpsStatus into each getGpsStatus call and is replaced with the result.
 */
package app.location;

import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class GpsStatusListener implements GpsStatus.Listener {

    public final LocationUpdateService service;

    public GpsStatusListener(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        GpsStatus gpsStatus;
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            try {
                LocationManager manager = ((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
                // With no LocationManager there is nothing to read, and no broadcast is sent.
                if (manager == null) {
                    return;
                }
                // The previous status object is passed in, and the result is stored back on the
                // service so it is shared across callbacks.
                gpsStatus = manager.getGpsStatus((GpsStatus) service.placeholder);
                service.placeholder = gpsStatus;
                int satsHasFix = 0;
                int satsHasSignal = 0;
                if (gpsStatus != null) {
                    final Iterable<GpsSatellite> sats = gpsStatus.getSatellites();
                    if (sats != null) {
                        for (GpsSatellite sat : sats) {
                            if (sat.usedInFix()) {
                                satsHasFix++;
                            }
                            // Signal is counted separately from usedInFix, so one satellite can
                            // add to both counts.
                            if (sat.getSnr() > 0.0f) {
                                satsHasSignal++;
                            }
                        }
                    }
                    // This is sent only when a status was obtained. A null satellite list still
                    // broadcasts zero for both counts.
                    LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service")
                        .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 21)
                        .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_fix", satsHasFix)
                        .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_signal", satsHasSignal));
                }
            } catch (SecurityException e) {
                // Thrown without location permission; the status is skipped
            }
        }
    }
}
