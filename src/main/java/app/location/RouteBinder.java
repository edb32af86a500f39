/*
 * Binder that lets a client start route updates on the route update service. It first calls
 * startForegroundNotification, then registers the service's stopReceiver for local broadcasts on
 * the location update service action.
 */
package app.location;

import android.content.IntentFilter;
import android.os.Binder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.smarttruckroute4.services.RouteUpdateService;

public final class RouteBinder extends Binder {

    public final RouteUpdateService service;

    public RouteBinder(RouteUpdateService service) {
        this.service = service;
    }

    public void startRouteUpdates() {
        service.startForegroundNotification();
        // Only this action is matched. Intents with other actions never reach stopReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
        LocalBroadcastManager.getInstance(service).registerReceiver(service.stopReceiver, intentFilter);
    }
}
