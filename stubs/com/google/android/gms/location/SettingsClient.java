// Stand-in for Play services' com.google.android.gms.location.SettingsClient (location settings
// can't be checked by Play services here): asks Android's LocationManager. The check passes when
// location is on and a provider that can serve the requests is enabled (GPS for high accuracy);
// otherwise it fails with a ResolvableApiException (RESOLUTION_REQUIRED) whose resolution opens
// the system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean satisfied = locationManager.isLocationEnabled();
        for (LocationRequest locationRequest : request.requests) {
            int priority = locationRequest.getPriority();
            if (priority == Priority.PRIORITY_HIGH_ACCURACY) {
                satisfied &= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } else if (priority != Priority.PRIORITY_PASSIVE) {
                satisfied &= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        }
        if (satisfied) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent resolution = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                "Location settings do not satisfy the request", resolution)));
    }
}
