/*
 * Moves a service to the foreground on API 31 and later. If the system refuses with
 * ForegroundServiceStartNotAllowedException or SecurityException, the exception is caught and
 * possibly logged instead of propagated.
 */
package app.work.foreground;

import J0.q_2;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.util.Log;

import androidx.work.impl.foreground.SystemForegroundService;

public abstract class ForegroundApi31Helper {

    /**
     * Starts the service in the foreground, logging a warning instead of failing when the system refuses
     */
    public static void startForegroundSafely(
            Service service,
            int id,
            Notification notification,
            int foregroundServiceType) {
        try {
            service.startForeground(id, notification, foregroundServiceType);
        } catch (ForegroundServiceStartNotAllowedException |
                 SecurityException exception) {
            q_2 logger = q_2.c();
            // Uses the log tag of SystemForegroundService.
            String tag = SystemForegroundService.k;

            // Logs only when q_2.a is at most 5, which is the numeric value of Log.WARN.
            if (logger.a <= 5) {
                Log.w(tag, "Unable to start foreground service", exception);
            }
        }
    }
}
