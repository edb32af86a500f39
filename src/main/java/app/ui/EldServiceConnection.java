/*
 * Tracks EldActivity's binding to a service whose binder is a LocationOverlayBinder. On connect it
 * hides that overlay and queues a delete_eld action for TripStatsJobIntentService. A binder of any
 * other type makes the activity unbind right away.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.location.LocationOverlayBinder;
import app.intents.IntentFactory;

import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import androidx.core.app.JobIntentService;

public final class EldServiceConnection implements ServiceConnection {
    public LocationOverlayBinder serviceBinder;
    public final EldActivity activity;
    /**
     * Set true on every connection, including one that is unbound right after; only
     * onServiceDisconnected clears it.
     */
    public boolean bound = false;

    public EldServiceConnection(EldActivity eldActivity) {
        this.activity = eldActivity;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.bound = true;
        if (iBinder instanceof LocationOverlayBinder) {
            this.serviceBinder = (LocationOverlayBinder) iBinder;
            this.serviceBinder.setOverlayVisible(false);
            Context applicationContext = this.activity.getApplicationContext();
            // JobIntentService needs one job id for all work sent to a given service class. The
            // application context ties the queued work to the app rather than to this activity.
            JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class, 2147482647,
                    IntentFactory.create(applicationContext, TripStatsJobIntentService.class,
                            "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.delete_eld"));
            return;
        }
        // Unbinds using activity.eventListener, so that field has to hold the ServiceConnection
        // that was used for bindService.
        this.activity.unbindService(this.activity.eventListener);
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        this.bound = false;
        // Drops the binder so no call is made through a binder whose service process is gone.
        this.serviceBinder = null;
    }
}
