/*
 * Retries once per second until MainActivity's mapController exists. It then sets marker
 * visibility from autoStart and, when autoStart is true, clears the refresh-pending flag.
 */
package app.ui;

import com.albetia.smarttruckroute4.MainActivity;

public final class PollingRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean autoStart;

    public PollingRunnable(MainActivity mainActivity, boolean z) {
        this.activity = mainActivity;
        this.autoStart = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.activity.mapController == null) {
            // If handler6 is null, no retry is posted and the markers are never updated by this
            // runnable.
            if (this.activity.handler6 != null) {
                this.activity.handler6.postDelayed(this, 1000);
            }
            return;
        }
        this.activity.mapController.setMarkersVisible(this.autoStart);
        if (this.autoStart) {
            this.activity.mapController.setRefreshPending(false);
        }
    }
}
