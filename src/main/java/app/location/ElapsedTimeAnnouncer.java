/*
 * Runnable that reposts the service's refreshTask on the service handler and, once an hour has
 * passed since lastAnnouncedTime, speaks and toasts the whole hours elapsed when the stored ELD
 * status is 2. The overlay binder seeds lastAnnouncedTime before the first post.
 */
package app.location;

import app.settings.SettingsPrefs;

import android.widget.Toast;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.concurrent.TimeUnit;

public final class ElapsedTimeAnnouncer implements Runnable {

    public final LocationUpdateService service;
    public final long intervalMillis;
    public long lastAnnouncedTime;

    public ElapsedTimeAnnouncer(LocationUpdateService service) {
        this.service = service;
        this.intervalMillis = TimeUnit.MINUTES.toMillis(60L);
        lastAnnouncedTime = 0;
    }

    @Override
    public void run() {
        long timeDifference = System.currentTimeMillis() - lastAnnouncedTime;
        // This is the wait still left. For example, 20 minutes after lastAnnouncedTime the delay
        // is 40 minutes, so the next run falls on the hour mark.
        long delay = intervalMillis - timeDifference;
        if (timeDifference >= intervalMillis) {
            String status = null;
            if (SettingsPrefs.getEldStatus(service) == 2) {
                // Hours are truncated. lastAnnouncedTime is not advanced here, so at 2h10m this
                // gives 2 and the count keeps growing on later runs.
                final int driveHours = Long.valueOf(TimeUnit.MILLISECONDS.toHours(timeDifference)).intValue();
                status = service.getResources().getQuantityString(R.plurals.drive_hours_elapsed, driveHours, driveHours);
            }
            if (status != null) {
                TextToSpeechService.speak(service, status, 1);
                Toast.makeText(service, status, 1).show();
            }
            // After an announcement, the next check comes a full interval later.
            delay = intervalMillis;
        }
        service.handler.postDelayed(service.refreshTask, delay);
    }

}
