package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.albetia.smarttruckroute4.MainActivity;

import app.chatbot.AppUtils;

/**
 * May run after the activity has gone, so each branch checks that first.
 */
public final class MainRunnable implements Runnable {

    public final IntentEventReceiver runnableHolder;
    public final int runnableType;

    public MainRunnable(IntentEventReceiver runnableHolder, int runnableType) {
        this.runnableType = runnableType;
        this.runnableHolder = runnableHolder;
    }

    @Override
    public void run() {
        switch (runnableType) {
            case 0:
                MainActivity activity = this.runnableHolder.activity;
                if (AppUtils.isActivityGone(activity)) return;
                GoogleMap map = activity.googleMap;
                // googleMap can still be null, and then nothing is stopped.
                if (map != null) map.stopAnimation();
                break;
            default:
                MainActivity activity1 = this.runnableHolder.activity;
                if (AppUtils.isActivityGone(activity1)) return;
                // Any type other than 0 switches the activity into navigation mode with these
                // flags.
                activity1.applyNavigationMode(true, false);
        }
    }
}
