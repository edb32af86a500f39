package app.ui;

import android.content.Intent;
import android.text.style.RelativeSizeSpan;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SearchActivity;

import app.chatbot.AppUtils;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.route.RouteManager;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;

/**
 * Deferred actions on MainActivity selected by task. Every case first checks that the activity is
 * not gone, since it may have finished before the runnable runs.
 */
public final class DelayedMapAction implements Runnable {
    public final int task;
    public final MainActivity activity;

    public DelayedMapAction(MainActivity activity, int task) {
        this.task = task;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.task) {
            case 0: {
                boolean running = MainActivity.defaultFlagEnabled;
                // Without searchLauncher there is nothing to launch with, so the search does not open.
                if (!AppUtils.isActivityGone(mainActivity) && mainActivity.searchLauncher != null) {
                    Intent intent = new Intent(mainActivity, SearchActivity.class);
                    GoogleMap map = mainActivity.googleMap;
                    // If the map is not ready, search opens without the camera target as lat/lon
                    // extras.
                    if (map != null) {
                        LatLng target = map.getCameraPosition().target;
                        intent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LAT", target.latitude);
                        intent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LON", target.longitude);
                    }
                    mainActivity.searchLauncher.launch(intent);
                }
                break;

            }
            case 1: {
                boolean running = MainActivity.defaultFlagEnabled;
                if (!AppUtils.isActivityGone(mainActivity)) {
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mainActivity);
                    alertDialogBuilder.setTitle(2131952593);
                    alertDialogBuilder.setItems(2130903054, new DialogClickListener3(mainActivity, 0));
                    alertDialogBuilder.show();
                }
                break;

            }
            case 2: {
                boolean running = MainActivity.defaultFlagEnabled;
                if (!AppUtils.isActivityGone(mainActivity)) AppUtils.openUrl(mainActivity, mainActivity.getString(2131951881));
                break;

            }
            case 3: {
                boolean running = MainActivity.defaultFlagEnabled;
                if (!AppUtils.isActivityGone(mainActivity)) {
                    // Each reminder has its own do-not-remind preference and is checked
                    // separately, so both dialogs can appear in one run.
                    if (!AppUtils.getPreferences(mainActivity).getBoolean("PREFS_DO_NOT_REMIND_QUICKEST", false)) {
                        RelativeSizeSpan sizeSpan = SettingsPrefs.enlargedSpan;
                        String message = null;
                        // Any route type other than 8 triggers the notice.
                        if (RoutePreferencesFragment.getRouteType(mainActivity) != 8) {
                            message = "Route settings are not on Truck Quickest which might impede your ability to have the best route.";
                        }
                        if (message != null) {
                            MaterialAlertDialogBuilder alertDialogBuilder2 = new MaterialAlertDialogBuilder(mainActivity);
                            alertDialogBuilder2.setMessage(message);
                            alertDialogBuilder2.setPositiveButton("Ignore", null);
                            alertDialogBuilder2.setNegativeButton("Change Settings", new DialogClickListener3(mainActivity, 4));
                            alertDialogBuilder2.setNeutralButton("Do not remind", new DialogClickListener3(mainActivity, 5));
                            AppUtils.showDialog(alertDialogBuilder2.create());
                        }
                    }
                    if (!AppUtils.getPreferences(mainActivity).getBoolean("PREFS_DO_NOT_REMIND_MAX_SPEED", false)) {
                        int maxSpeed = SettingsPrefs.getMaxSpeedLimit(mainActivity);
                        // A limit of 0 skips the check entirely.
                        if (maxSpeed != 0) {
                            // The threshold depends on units. For example, 50 warns when metric
                            // (under 60 km/h) but not when imperial (50 is at least 40 mph).
                            String s = SettingsPrefs.isUseMetric(mainActivity) ?
                                    (maxSpeed < 60 ? "Max Speed Limit (Governor Speed) is set at less than 60 km/h. This will impact the route time estimate." : null)
                                    : (maxSpeed < 40 ? "Max Speed Limit (Governor Speed) is set at less than 40 mph. This will impact the route time estimate." : null);
                            if (s != null) {
                                MaterialAlertDialogBuilder alertDialogBuilder2 = new MaterialAlertDialogBuilder(mainActivity);
                                alertDialogBuilder2.setMessage(s);
                                alertDialogBuilder2.setPositiveButton("Ignore", null);
                                alertDialogBuilder2.setNegativeButton("Change Settings", new MainActivityClickListener(mainActivity, 28));
                                alertDialogBuilder2.setNeutralButton("Do not remind", new MainActivityClickListener(mainActivity, 29));
                                AppUtils.showDialog(alertDialogBuilder2.create());
                            }
                        }
                    }
                }
                break;

            }
            case 4: {
                boolean running = MainActivity.defaultFlagEnabled;
                if (!AppUtils.isActivityGone(mainActivity)) {
                    ActionBar supportActionBar = mainActivity.getSupportActionBar();
                    if (supportActionBar != null) {
                        supportActionBar.hide();
                    }
                    // Padding is zeroed once the action bar is hidden.
                    mainActivity.setMapPadding(0, 0, 0, 0);
                }
                break;
            }
            case 5: {
                boolean running = MainActivity.defaultFlagEnabled;
                if (!AppUtils.isActivityGone(mainActivity)) {
                    // The night-map-only setting pins mode 1 regardless of nightMode.
                    if (SettingsPrefs.isNightMapOnly(mainActivity)) {
                        AppCompatDelegate.setDefaultNightMode(1);
                    } else {
                        AppCompatDelegate.setDefaultNightMode(mainActivity.nightMode ? 2 : 1);
                    }
                }
                break;

            }
            case 6: {
                boolean running = MainActivity.defaultFlagEnabled;
                if (!AppUtils.isActivityGone(mainActivity)) {
                    RouteManager routeManager = RouteManager.getInstance2();
                    Route route = routeManager.getRoute();
                    // With no route loaded, nothing is shown or zoomed.
                    if (route != null) {
                        mainActivity.showPlaceInfo(route.endPosition);
                        mainActivity.zoomToRoute(routeManager.getShapePoints());
                    }
                }
                break;
            }
            // Handles every other task value, not only 7.
            default: {
                boolean running = MainActivity.defaultFlagEnabled;
                if (!AppUtils.isActivityGone(mainActivity)) {
                    mainActivity.updateMapPadding();
                }
            }
        }
    }
}
