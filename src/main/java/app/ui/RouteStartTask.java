/*
 * Starts a route computation on the main activity when run. It shows a loading dialog that cancels
 * through CancelListener kind 2, clears the current place info, hides the info card and offers the
 * survey. It then enqueues the route job with the stored route, vehicle, start and end values,
 * count and mode.
 */
package app.ui;

import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import app.billing.LoadingDialog;

public final class RouteStartTask implements Runnable {
    public final Route route;
    public final Vehicle vehicle;
    public final IntentEventReceiver owner;
    public final Float startValue;
    public final Float endValue;
    public final Integer count;
    public final int mode;

    public RouteStartTask(IntentEventReceiver owner, Route route, Vehicle vehicle, Float startValue, Float endValue, Integer count, int mode) {
        this.owner = owner;
        this.route = route;
        this.vehicle = vehicle;
        this.startValue = startValue;
        this.endValue = endValue;
        this.count = count;
        this.mode = mode;
    }

    @Override
    public final void run() {
        IntentEventReceiver activityHolder = this.owner;
        MainActivity activity = activityHolder.activity;
        // The dialog is stored on the activity. Cancelling it runs CancelListener kind 2, which
        // requests that the job stop and sets this same field back to null.
        activity.progressDialog = LoadingDialog.showLoading(activity, activity.getString(R.string.txttaskinprogress), new CancelListener(activityHolder, 2));
        LoadingDialog dialog = activity.progressDialog;
        // showLoading can return null, so the outside-touch setting is applied only to an actual
        // dialog. With it, a tap outside the dialog doesn't cancel it.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
        }
        activity.clearPlaceInfo();
        activity.infocardView.setVisibility(8);
        activity.maybeShowSurvey(null);
        Integer integer = this.mode;
        Float valueEnd = this.endValue;
        Integer integer1 = this.count;

        // The boxed start, end and count values are passed as given, unchecked, so they may be
        // null.
        RouteJobIntentService.enqueueRoute(activity, this.route, this.vehicle, this.startValue, valueEnd, integer1, integer);
    }
}
