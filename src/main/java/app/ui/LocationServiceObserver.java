/*
 * Tells the location update service, by local broadcast, when an observed lifecycle owner starts
 * or stops. On start it sets Application.mapReady and sends event 32; on stop it clears the flag
 * and sends 34 or 33. Each broadcast carries the event number as an int extra. The create, resume,
 * pause and destroy callbacks do nothing.
 */
package app.ui;

import android.content.Intent;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.albetia.smarttruckroute4.Application;

public final class LocationServiceObserver implements DefaultLifecycleObserver {
    @Override
    public final void onCreate(LifecycleOwner owner) {
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        // The flag is written under Application.mapReadyLock, so code that reads it while holding
        // the same lock sees the change.
        synchronized (Application.mapReadyLock) {
            Application.mapReady = true;
        }
        // The broadcast manager is taken from Application.instance, not from the owner, and the
        // flag is set before the broadcast, so receivers handling event 32 already see mapReady as
        // true.
        LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(Application.instance);
        Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 32);
        localBroadcasts.sendBroadcast(intent);
    }

    /**
     * mapReady is cleared first. The event sent depends on navigation: 34 while navigating and 33
     * in overview.
     */
    @Override
    public final void onStop(LifecycleOwner owner) {
        synchronized (Application.mapReadyLock) {
            Application.mapReady = false;
        }
        if (Application.isNavigating()) {
            LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(Application.instance);
            Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 34);
            localBroadcasts.sendBroadcast(intent);
            return;
        }
        LocalBroadcastManager localBroadcasts2 = LocalBroadcastManager.getInstance(Application.instance);
        Intent intent2 = new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
        intent2.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 33);
        localBroadcasts2.sendBroadcast(intent2);
    }
}
