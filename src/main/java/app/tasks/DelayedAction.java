package app.tasks;

import android.app.Activity;
import android.location.Location;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.BaseActivity;
import app.billing.PeriodicRunnable;
import app.chatbot.MapUtils;
import app.maplayers.WeatherLayerFragment;
import app.route.RouteManager;
import app.settings.SettingsPrefs;
import app.settings.VehicleSettingsFragment;
import app.ui.InfocardResultReceiver;
import app.ui.MessageAdapter;
import app.ui.ProgressCountDownTimer;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NavPanelFragment;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SettingsActivity;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

/**
 * Deferred step chosen by kind, posted by its owner. By the time it runs the owner's screen may
 * be gone, so each kind checks that again before touching it.
 */
public final class DelayedAction implements Runnable {
    public final Object owner;
    public final int kind;

    public DelayedAction(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                // The font scale could not be applied in place, so the screen is rebuilt with it.
                BaseActivity activity = (BaseActivity) owner;
                if (!activity.isActivityGone()) {
                    activity.recreate();
                }
                return;
            }
            case 3: {
                // The scroll down has had its time: the scroll runs again from the top.
                PeriodicRunnable task = (PeriodicRunnable) owner;
                BaseActivity activity = (BaseActivity) task.context;
                if (!activity.isActivityGone()) {
                    activity.handler.postDelayed(task, task.interval);
                }
                return;
            }
            case 9: {
                // The chat list shows its newest message, while it is still attached.
                MessageAdapter adapter = (MessageAdapter) owner;
                if (adapter.owner instanceof RecyclerView && adapter.getItemCount() > 0) {
                    ((RecyclerView) adapter.owner).scrollToPosition(adapter.getItemCount() - 1);
                }
                return;
            }
            case 10:
                // The emptied report form is shown from its top.
                ((InfocardResultReceiver) owner).infocard.reportScrollView.scrollTo(0, 0);
                return;
            case 11: {
                // Recording has stopped: the progress card goes away.
                MainActivity activity = ((ProgressCountDownTimer) owner).owner.activity;
                if (!MapUtils.isActivityGone(activity) && activity.navPanelFragment != null) {
                    activity.navPanelFragment.setProgress(-1);
                }
                return;
            }
            case 12: {
                // After the panel reset, the route list is emptied.
                NavPanelFragment fragment = (NavPanelFragment) owner;
                if (!MapUtils.isActivityGone(fragment.getActivity())) {
                    fragment.updateRouteList(null, false);
                }
                return;
            }
            case 16: {
                // Weather along the route, asked again every cache period while there is a route
                // and the high-winds setting is on.
                WeatherLayerFragment fragment = (WeatherLayerFragment) owner;
                FragmentActivity activity = fragment.getActivity();
                if (MapUtils.isActivityGone(activity)) {
                    return;
                }
                if (RouteManager.getInstance().hasRoute() && SettingsPrefs.isHighWindsAlongRoute(activity)) {
                    Location location = Application.getLastLocation();
                    WeatherGovJobIntentService.queryWeatherAlongRoute(activity,
                            location != null ? location.getLatitude() : LatLon.INVALID_POINT,
                            location != null ? location.getLongitude() : LatLon.INVALID_POINT,
                            fragment.refreshPending);
                    fragment.refreshPending = false;
                    fragment.handler.postDelayed(this, WeatherGovJobIntentService.weatherCacheMillis);
                }
                return;
            }
            case 27: {
                // The voice settings were reset: the default voice is heard once.
                Fragment fragment = (Fragment) owner;
                FragmentActivity activity = fragment.getActivity();
                if (!MapUtils.isActivityGone(activity)) {
                    TextToSpeechService.speak(activity, null, 0);
                }
                return;
            }
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25: {
                // A vehicle preset was saved: back to the previous screen, where the vehicle
                // settings show the new values, or the settings close.
                Fragment fragment = (Fragment) owner;
                Activity activity = fragment.getActivity();
                if (MapUtils.isActivityGone(activity) || !fragment.isAdded()) {
                    return;
                }
                if (fragment.getParentFragmentManager().popBackStackImmediate()) {
                    if (activity instanceof SettingsActivity) {
                        Fragment vehicleFragment = ((SettingsActivity) activity).getSupportFragmentManager()
                                .findFragmentById(R.id.settings_layout);
                        if (vehicleFragment instanceof VehicleSettingsFragment) {
                            ((VehicleSettingsFragment) vehicleFragment).postRefresh();
                        }
                    }
                } else {
                    activity.finish();
                }
                return;
            }
            default: {
                // 17 and 28: a choice was made, so the screen goes back, or the settings close.
                Fragment fragment = (Fragment) owner;
                Activity activity = fragment.getActivity();
                if (!MapUtils.isActivityGone(activity)
                        && fragment.isAdded()
                        && !fragment.getParentFragmentManager().popBackStackImmediate()) {
                    activity.finish();
                }
            }
        }
    }
}
