/*
 * Handles a button press in the info card's dialog, choosing one of several actions from the kind
 * given at construction. Kinds 0 and 3 queue deletion of the fragment's pending report. Kind 1 and
 * any other value only clear the pending report and request code. Kind 2 queues a new route that
 * no longer avoids the card's place. The listener reads and writes the fragment's fields directly,
 * and the close paths cast the fragment's activity listener to MainActivity to close the card.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import app.chatbot.MapUtils;
import app.route.RouteManager;

import java.util.Iterator;

public final class InfocardDialogListener implements DialogInterface.OnClickListener {

    public final InfocardFragment fragment;
    /**
     * Picks the branch in onClick: 0 and 3 run the same code, as do 1 and the default.
     */
    public final int kind;

    public InfocardDialogListener(InfocardFragment owner, int i) {
        this.kind = i;
        this.fragment = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                InfocardFragment fragment = this.fragment;
                final Context context = fragment.getContext();
                // A detached fragment has no context, so the delete is skipped, but the report id
                // and request code are still reset and the card is closed.
                if (context != null) {
                    TripStatsJobIntentService.enqueueDeletePendingReport(fragment.pendingReportId, context);
                }
                // -1 marks that no pending report is held any more.
                fragment.pendingReportId = -1L;
                fragment.requestCode = null;
                ((MainActivity)fragment.activityListener).closeInfoCard();
                break;
            case 1:
                InfocardFragment fragment1 = this.fragment;
                fragment1.pendingReportId = -1L;
                fragment1.requestCode = null;
                ((MainActivity)fragment1.activityListener).closeInfoCard();
                break;
            case 2:
                InfocardFragment fragment3 = this.fragment;
                // Without a place on the card nothing happens, and the card stays open.
                if (fragment3.geoPlace != null) {
                    MainActivity activity = (MainActivity)fragment3.activityListener;
                    activity.getClass();
                    Location location = Application.getLastLocation();
                    RouteManager dtm = RouteManager.getInstance2();
                    final Route route = dtm.getRoute();
                    Vehicle vehicle = dtm.getVehicle();
                    // A route and a vehicle are both needed to rebuild the request; if either is
                    // missing the card stays open.
                    if ((route != null) && (vehicle != null)) {
                        MapUtils.setOrientationLock(activity, true);
                        GeoPlace pos = route.startPosition;
                        // The route starts from the current fix unless the route keeps its own
                        // start. For example, with preserveStart true the old startPosition is
                        // used even when a location exists.
                        if ((location != null) && !route.preserveStart) {
                            pos = new GeoPlace.Builder(location).build();
                        }
                        Route.Builder builder = new Route.Builder(route);
                        builder.startPosition = pos;
                        // Every avoided place whose latLon equals the card's place is dropped,
                        // duplicates included. The iterator's remove avoids a
                        // ConcurrentModificationException while looping.
                        Iterator iterator = builder.avoidPlaces.iterator();
                        while (iterator.hasNext()) {
                            if(fragment3.geoPlace.latLon.equals(((GeoPlace) iterator.next()).latLon)) {
                                iterator.remove();
                            }
                        }
                        final Route route2 = builder.build();
                        // The activity's route and vehicle are cleared and the card view is hidden
                        // before the new request is queued.
                        activity.currentRoute = null;
                        activity.vehicle = null;
                        activity.infocardView.setVisibility(View.GONE);
                        activity.maybeShowSurvey(null);
                        // Speed and bearing are passed only when a fix exists, the start is not
                        // preserved and the fix carries that value; otherwise null is passed.
                        RouteJobIntentService.enqueueRoute(activity, route2, vehicle,
                                ((location == null) || route.preserveStart || !location.hasSpeed()) ? null : location.getSpeed(),
                                ((location == null) || route.preserveStart || !location.hasBearing()) ? null : location.getBearing(),
                                7,
                                null
                        );
                        // This branch clears the request code but leaves pendingReportId as it
                        // was.
                        fragment3.requestCode = null;
                        ((MainActivity)this.fragment.activityListener).closeInfoCard();
                    }
                }
                break;
            case 3:
                InfocardFragment fragment2 = this.fragment;
                final Context context2 = fragment2.getContext();
                if (context2 != null) {
                    TripStatsJobIntentService.enqueueDeletePendingReport(fragment2.pendingReportId, context2);
                }
                fragment2.pendingReportId = -1L;
                fragment2.requestCode = null;
                ((MainActivity)fragment2.activityListener).closeInfoCard();
                break;
            // Any kind other than 0 to 3 behaves like kind 1.
            default:
                InfocardFragment fragment4 = this.fragment;
                fragment4.pendingReportId = -1L;
                fragment4.requestCode = null;
                ((MainActivity)fragment4.activityListener).closeInfoCard();
        }
    }

}
