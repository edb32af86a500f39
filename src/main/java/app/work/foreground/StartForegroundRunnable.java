/*
 * Runnable that holds one foreground request for SystemForegroundService and, when run, sends it
 * through the startForeground call that matches the device's SDK level.
 */
package app.work.foreground;

import android.app.Notification;
import android.os.Build;

import androidx.work.impl.foreground.SystemForegroundService;

/**
 * Moves the service to the foreground using the call that fits the running API level
 */
public final class StartForegroundRunnable implements Runnable {
    public final SystemForegroundService service;
    public final int id;
    public final Notification notification;
    public final int foregroundServiceType;

    public StartForegroundRunnable(
            SystemForegroundService service,
            int id,
            Notification notification,
            int foregroundServiceType) {
        this.service = service;
        this.id = id;
        this.notification = notification;
        this.foregroundServiceType = foregroundServiceType;
    }

    @Override
    public final void run() {
        final int sdkInt = Build.VERSION.SDK_INT;

        // From API 31 the system can refuse a foreground start, so this path uses the helper that
        // catches the refusal; SDK 33, for example, takes this branch.
        if (sdkInt >= 31) {
            ForegroundApi31Helper.startForegroundSafely(this.service, this.id, this.notification, this.foregroundServiceType);
        } else if (sdkInt >= 29) {
            // APIs 29 and 30 support the startForeground overload that takes a service type; SDK
            // 30, for example, lands here.
            ForegroundApi29Helper.startForeground(this.service, this.id, this.notification, this.foregroundServiceType);
        } else {
            // Below API 29 the typed overload does not exist, so the service type is dropped.
            this.service.startForeground(this.id, this.notification);
        }
    }
}
