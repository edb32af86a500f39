package app.ui;

import android.content.Intent;

import app.broadcast.LocalBroadcasts;
import com.albetia.smarttruckroute4.Application;

public final class LocationServiceObserver implements androidx.lifecycle.e_2 {
    @Override
    public final void b(androidx.lifecycle.u_2 owner) {
    }

    @Override
    public final void d(androidx.lifecycle.u_2 owner) {
    }

    @Override
    public final void e(androidx.lifecycle.u_2 owner) {
    }

    @Override
    public final void k(androidx.lifecycle.u_2 owner) {
    }

    /**
     * mapReady is set under its lock before the broadcast goes out, so receivers that read it see
     * the new value. Event 32 reports this change.
     */
    @Override
    public final void m(androidx.lifecycle.u_2 owner) {
        synchronized (Application.mapReadyLock) {
            Application.mapReady = true;
        }
        LocalBroadcasts localBroadcasts = LocalBroadcasts.getInstance(Application.instance);
        Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 32);
        localBroadcasts.send(intent);
    }

    /**
     * mapReady is cleared first. The event sent depends on the network: 34 when it is available
     * and 33 when it is not.
     */
    @Override
    public final void o(androidx.lifecycle.u_2 owner) {
        synchronized (Application.mapReadyLock) {
            Application.mapReady = false;
        }
        if (Application.isNetworkAvailable()) {
            LocalBroadcasts localBroadcasts = LocalBroadcasts.getInstance(Application.instance);
            Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 34);
            localBroadcasts.send(intent);
            return;
        }
        LocalBroadcasts localBroadcasts2 = LocalBroadcasts.getInstance(Application.instance);
        Intent intent2 = new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
        intent2.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 33);
        localBroadcasts2.send(intent2);
    }
}
