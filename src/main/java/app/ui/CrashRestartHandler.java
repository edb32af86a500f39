/*
 * Acts as an uncaught-exception handler that schedules the main activity to relaunch about half a
 * second after a crash. It then passes the crash to the handler that was default when this one was
 * built, or ends the process itself when there was none. The restart intent carries a crash flag
 * extra and clears the old task.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;

public final class CrashRestartHandler implements Thread.UncaughtExceptionHandler {
    public Context appContext;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashRestartHandler(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        // Whatever handler is default at construction is kept and is called after the restart is
        // scheduled.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // crashed, restart
        final AlarmManager am = (AlarmManager) Application.instance.getBaseContext().getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            final Intent intent = new Intent(appContext, MainActivity.class);
            intent.putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.crash", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            final PendingIntent pendingIntent = PendingIntent.getActivity(Application.instance.getBaseContext(), 0,
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            // RTC fires at wall-clock time now plus 500 ms without waking the device, and
            // FLAG_ONE_SHOT lets the pending intent be used once.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            // With no earlier handler the process is killed directly, and System.exit(10) follows
            // as a further exit step.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
