package app.tasks;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.location.Location;

import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

/**
 * Applies the duty mode picked on the location overlay once the pick has settled: the mode is
 * stored, recorded with the last fix, shown in the overlay colors, and the button row collapses.
 */
public final class AnnounceCompletionListener implements Runnable {
    public final LocationUpdateService service;
    /**
     * The duty mode to apply, 0 to 3; set by the mode buttons before posting.
     */
    public int mode;

    public AnnounceCompletionListener(LocationUpdateService service) {
        this.service = service;
    }

    /**
     * Starts the service in the foreground as a location service, with the notification id the
     * route update service uses.
     */
    public static void startInForeground(Service service, Notification notification) {
        service.startForeground(1337, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    @Override
    public final void run() {
        LocationUpdateService service = this.service;
        long now = System.currentTimeMillis();
        SettingsPrefs.setEldStatus(service, mode);
        SettingsPrefs.setEldStatusTime(service, now);
        Location location = service.lastLocation;
        TripStatsJobIntentService.enqueueInsertEld(service,
                location != null ? Double.valueOf(location.getLatitude()) : null,
                location != null ? Double.valueOf(location.getLongitude()) : null,
                now, SettingsPrefs.getEldStatus(service));
        service.updateOverlayColors(service);
        service.handler.post(service.deferredTask);
    }
}
