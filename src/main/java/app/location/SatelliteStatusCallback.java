package app.location;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * From API level 24, GpsStatusListener's counterpart: on each satellite status, counts satellites
 * used in the fix and satellites with any signal, and broadcasts both counts with event code 21.
 */
public final class SatelliteStatusCallback extends GnssStatus.Callback {

    public final Context service;

    public SatelliteStatusCallback(Context service) {
        this.service = service;
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        int satsHasFix = 0;
        int satsHasSignal = 0;
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            if (status.usedInFix(i)) {
                satsHasFix++;
            }
            // Any carrier-to-noise density above zero counts as signal, whether or not the
            // satellite is used in the fix.
            if (status.getCn0DbHz(i) > 0.0f) {
                satsHasSignal++;
            }
        }
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service")
            .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 21)
            .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_fix", satsHasFix)
            .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_signal", satsHasSignal));
    }
}
