/*
 * Records uncaught exceptions to an app-private file, then passes them to the handler that was
 * installed before this one. collectDeviceInfo must run first for reports to include a device
 * header. saveCrashLog builds the report and appends it to stack.trace, and uncaughtException
 * calls it for ordinary crashes. A crash whose direct cause is a DeadSystemException is neither
 * logged nor passed on; instead the main activity is scheduled to start again half a second later.
 */
package app.billing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.chatbot.MapUtils;
import app.route.RouteManager;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    /**
     * Captured at construction, so whichever handler was default at that moment receives each
     * crash after it is logged.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public String deviceInfo;

    public CrashHandler(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Produces one line "version, release, manufacturer, model" followed by the device hash on its
     * own line.
     */
    public final void collectDeviceInfo() {
        String appVersion = MapUtils.getAppVersion(context);
        String androidVersion = Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceHash = RouteManager.getInstance2().getDeviceHash("ttt");
        StringBuilder builder = new StringBuilder();
        builder.append(appVersion).append(", ").append(androidVersion).append(", ")
                .append(manufacturer).append(", ").append(model).append("\n").append(deviceHash).append("\n");
        deviceInfo = builder.toString();
    }

    /**
     * isLog only changes the stack trace header; only the exception and its direct cause are
     * written, and deeper causes are left out.
     */
    public final void saveCrashLog(Throwable ex, boolean isLog) {
        Throwable cause = ex.getCause();

        StringBuilder builder = new StringBuilder();
        String deviceInfo = this.deviceInfo;
        // If collectDeviceInfo never ran, the Device block and its millisecond timestamp are
        // omitted.
        if (deviceInfo != null) {
            builder.append("------------ Device ------------\n");
            builder.append(deviceInfo);
            builder.append(System.currentTimeMillis());
            builder.append("\n");
            builder.append("-------------------------------\n\n");
        }
        if (!isLog) {
            builder.append("--------- Stack trace ---------\n");
        } else {
            builder.append("------- Stack trace (Log)------\n");
        }

        builder.append(ex).append("\n");
        StackTraceElement[] items = ex.getStackTrace();
        for (StackTraceElement item : items) {
            builder.append("    at ").append(item.toString()).append("\n");
        }
        builder.append("-------------------------------\n\n");

        if (cause != null) {
            builder.append("------------ Cause ------------\n").append(cause).append("\n");
            StackTraceElement[] causeItems = cause.getStackTrace();
            for (StackTraceElement item: causeItems) {
                builder.append("    at ").append(item.toString()).append("\n");
            }
            builder.append("-------------------------------\n\n");
        }
        builder.append("\n\n");

        // MODE_APPEND keeps earlier reports; a write failure is swallowed, so logging cannot throw
        // from the crash path.
        try (FileOutputStream stream = context.openFileOutput("stack.trace", Context.MODE_APPEND)) {
            stream.write(builder.toString().getBytes());
            stream.flush();
        } catch (IOException ignored) {
        }
    }

    @Override
    public final void uncaughtException(Thread t, Throwable ex) {
        final Throwable cause = ex.getCause();
        // Only the direct cause's text is checked; a DeadSystemException thrown directly, or
        // nested deeper, takes the normal branch.
        if (cause != null && cause.toString().contains("android.os.DeadSystemException")) {
            // Schedule a restart of the app instead of letting the crash propagate
            AlarmManager manager = (AlarmManager) Application.instance.getBaseContext().getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                Intent restartIntent = new Intent(context, MainActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.MyExceptionHandler.extra.deadsystemexception_crash", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // FLAG_ONE_SHOT lets the pending intent fire once; apps targeting Android 12 and
                // later must state mutability, here FLAG_IMMUTABLE.
                PendingIntent intent = PendingIntent.getActivity(Application.instance.getBaseContext(), 0, restartIntent,
                        PendingIntent.FLAG_IMMUTABLE |
                                PendingIntent.FLAG_ONE_SHOT);
                // RTC does not wake the device, so if it is asleep the restart fires at the next
                // wake-up.
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 500L, intent);
            }
        } else {
            saveCrashLog(ex, false);
            // Forwarding after the log keeps the previous handler's behaviour for the crash.
            defaultHandler.uncaughtException(t, ex);
        }
    }
}
