/*
 * Location listener that passes fixes to the service only while the force-GPS-provider setting is
 * on, and turns GPS provider enable or disable into a local broadcast. Batched updates are
 * unpacked, and each one goes through the single-fix path, so the setting check applies to every
 * fix. Flush completion and status changes are ignored.
 */
package app.location;

import app.settings.SettingsPrefs;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class LocationForwarder implements LocationListener {

    public final LocationUpdateService service;

    public LocationForwarder(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // The setting is read again for each fix. When it is off, the fix is dropped here.
        if (SettingsPrefs.isForceGpsProvider(service))
            service.onLocationChanged(loc);
    }

    @Override
    public void onFlushComplete(int x) {
        return;
    }

    @Override
    public void onLocationChanged(List<Location> locations) {
        // Fixes are handled in list order. An empty list forwards nothing.
        for (int x = 0; x < locations.size(); x++) {
            onLocationChanged(locations.get(x));
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only the GPS provider counts. The broadcast carries event 19, the OUT_OF_SERVICE code,
        // and the providers-changed action string as its message.
        if (LocationManager.GPS_PROVIDER.equals(provider)) LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(
            "com.albetia.smarttruckroute4.services.broadcast.location_update_service").putExtra(
            "com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 19).putExtra(
            "com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_code", LocationProvider.OUT_OF_SERVICE)
            .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_msg", LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Builds an intent identical to the one in onProviderDisabled, OUT_OF_SERVICE code
        // included.
        if (LocationManager.GPS_PROVIDER.equals(provider)) LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(
            "com.albetia.smarttruckroute4.services.broadcast.location_update_service").putExtra(
            "com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 19).putExtra(
            "com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_code", LocationProvider.OUT_OF_SERVICE)
            .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_msg", LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

}
