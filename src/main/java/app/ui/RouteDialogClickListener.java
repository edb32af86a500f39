/*
 * Answers a dialog button by sending a route error email built from the route, name, vehicle and
 * two optional values captured at construction. Mode 0 only sends the email, while any other mode
 * first clears the route on the host's activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.MainActivity;

public final class RouteDialogClickListener implements DialogInterface.OnClickListener {
    public final IntentEventReceiver host;
    public final Route route;
    public final String name;
    public final Vehicle vehicle;
    public final Float firstValue;
    public final Float secondValue;
    public final int mode;

    public RouteDialogClickListener(IntentEventReceiver intentEventReceiver, Route route, String name, Vehicle vehicle, Float firstValue, Float secondValue, int mode) {
        this.mode = mode;
        this.host = intentEventReceiver;
        this.route = route;
        this.name = name;
        this.vehicle = vehicle;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        final Route route = this.route;
        final String name = this.name;
        final Vehicle vehicle = this.vehicle;
        final Float firstValue = this.firstValue;
        final Float secondValue = this.secondValue;
        IntentEventReceiver host = this.host;
        switch (this.mode) {
            case 0:
                // With no route, nothing is sent, so the press has no effect in this mode.
                if (route != null) {
                    MainActivity.sendRouteErrorEmail(host.activity, name, route, vehicle, firstValue, secondValue);
                }
                break;
            default:
                boolean flagEnabled = MainActivity.defaultFlagEnabled;
                // The route is cleared before the email step, even when no route was captured, so
                // this branch clears the activity's route on every press.
                host.activity.clearRoute();
                if (route != null) {
                    MainActivity.sendRouteErrorEmail(host.activity, name, route, vehicle, firstValue, secondValue);
                }
                break;
        }
    }
}
