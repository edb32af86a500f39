/*
 * Runs one of many dialog button actions from a single DialogInterface.OnClickListener, picking
 * the action by the caseId given at construction and casting the stored target to the type that
 * branch expects. The branches cover account state, service binding, rerouting, infocard, overlay
 * permission, history, nearby search, app restart and text-to-speech reset, mostly by calling into
 * the target or an object it holds. Only the nearby-search branches read which, as a list index;
 * the others ignore which button was pressed. Besides its two final fields no state is kept, so
 * one instance serves one target and one action.
 */
package app.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.chatbot.MapUtils;
import app.core.PanelHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.activity.result.ActivityResultLauncher;
import app.route.Placemark;
import app.route.RouteManager;
import app.settings.NavigationSettingsFragment;
import app.settings.SettingsPrefs;
import app.settings.TtsSettingsFragment;
import app.tasks.DelayedAction;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.EntrancesActivity;
import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.MoreHistoryActivity;
import com.albetia.smarttruckroute4.NearbyPoisActivity;
import com.albetia.smarttruckroute4.SearchPoiFragment;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import java.util.Collections;

public final class ClickDispatcher implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; any value not matched by a numbered case falls to the default
     * text-to-speech reset branch.
     */
    public final int caseId;
    /**
     * Object the chosen branch acts on; each branch casts it to its own expected type, so pairing
     * a caseId with a target of another type throws ClassCastException on click.
     */
    public final Object target;

    public ClickDispatcher(Object target, int caseId) {
        this.caseId = caseId;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (caseId) {
            case 0:
                // Marks the user as not registered, reaching the settings through the clicked
                // view's context.
                SettingsPrefs.setUserRegistered(((View) target).getContext(), 0);
                return;
            case 1: {
                EldActivity activity = (EldActivity) target;
                EldServiceConnection connection = activity.eventListener;
                // Binding only when the connection is not already bound avoids binding the same
                // connection to LocationUpdateService twice.
                if (!connection.bound) {
                    activity.bindService(new Intent(activity.getApplicationContext(), LocationUpdateService.class),
                            connection, 1);
                }
                return;
            }
            case 2:
                EntrancesActivity.cancelRouting((EntrancesActivity) target);
                return;
            case 3:
                ((FavoritesActivity) ((FolderSearchLoaderCallbacks) target).fragment.listener).showPermissionDialog();
                return;
            case 4: {
                InfocardFragment fragment = ((InfoDialogSpan) target).fragment;
                Placemark placemark = fragment.placemark;
                GeoPlace place;
                // A placemark without its own GeoPlace gets one built from its target name and
                // position; without a placemark the fragment's own geoPlace is used, and a null
                // result skips the whole action.
                if (placemark != null) {
                    place = placemark.geoPlace;
                    if (place == null) {
                        GeoPlace.Builder placeBuilder = new GeoPlace.Builder(0);
                        placeBuilder.name = placemark.targetName;
                        placeBuilder.latLon = placemark.position;
                        place = placeBuilder.build();
                    }
                } else {
                    place = fragment.geoPlace;
                }
                if (place != null) {
                    MainActivity activity = (MainActivity) fragment.activityListener;
                    Location location = Application.getLastLocation();
                    RouteManager routeManager = RouteManager.getInstance();
                    Route route = routeManager.getRoute();
                    Vehicle vehicle = routeManager.getVehicle();
                    // Avoid points are added only to an existing route that has a vehicle;
                    // otherwise the click does nothing.
                    if (route != null && vehicle != null) {
                        // Adding this point must not push the total above 10: with 9 existing
                        // avoid places, 9 + 1 = 10 passes, while 10 existing gives 11 and shows
                        // the limit dialog instead.
                        if (Collections.unmodifiableList(route.avoidPlaces).size() + 1 > 10) {
                            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
                            dialogBuilder.setMessage("The maximum number of Avoid points has been reached.");
                            dialogBuilder.setPositiveButton(android.R.string.ok, null);
                            MapUtils.showDialog(dialogBuilder.create());
                        } else {
                            MapUtils.setOrientationLock(activity, true);
                            boolean fixedOrigin = route.preserveStart;
                            // Start from the current position unless the route keeps its own origin
                            GeoPlace origin = location != null && !fixedOrigin
                                    ? new GeoPlace.Builder(location).build() : route.startPosition;
                            // The rebuilt route copies the current one, takes the chosen origin
                            // and adds the place to its avoid list.
                            Route.Builder routeBuilder = new Route.Builder(route);
                            routeBuilder.startPosition = origin;
                            routeBuilder.addAvoidPlace(place);
                            // Clears the activity's shown route and vehicle and hides the infocard
                            // before the new route request is queued.
                            activity.currentRoute = null;
                            activity.vehicle = null;
                            activity.infocardView.setVisibility(View.GONE);
                            activity.maybeShowSurvey(null);
                            // Speed and bearing are sent only when the origin is the current
                            // location and the fix reports them; otherwise null is passed, as they
                            // would not describe a fixed start.
                            RouteJobIntentService.enqueueRoute(activity, routeBuilder.build(), vehicle,
                                    location != null && !fixedOrigin && location.hasSpeed()
                                            ? Float.valueOf(location.getSpeed()) : null,
                                    location != null && !fixedOrigin && location.hasBearing()
                                            ? Float.valueOf(location.getBearing()) : null, 6, null);
                            // Clears the fragment's pending request code, then closes the infocard
                            // now that the reroute is queued.
                            fragment.requestCode = null;
                            ((MainActivity) fragment.activityListener).closeInfoCard();
                        }
                    }
                }
                return;
            }
            case 5: {
                InfocardFragment fragment = ((InfocardLinkSpan) target).fragment;
                Placemark placemark = fragment.placemark;
                // The infocard stays open, with its pending action, when removeViaPoint returns false.
                if (placemark != null && ((MainActivity) fragment.activityListener).removeViaPoint(placemark)) {
                    fragment.requestCode = null;
                    ((MainActivity) fragment.activityListener).closeInfoCard();
                }
                return;
            }
            case 6: {
                MainActivity activity = ((MainServiceConnection) target).activity;
                // With overlay permission already granted, the overlay starts at once and the
                // pending flag is cleared.
                if (Settings.canDrawOverlays(activity)) {
                    activity.overlayPermissionPending = false;
                    activity.startOverlay();
                } else {
                    // Otherwise the flag records an outstanding request and the overlay-permission
                    // settings screen for this package is opened through the activity's launcher;
                    // a null launcher leaves only the flag set.
                    activity.overlayPermissionPending = true;
                    try {
                        ActivityResultLauncher launcher = activity.overlayPermissionLauncher;
                        if (launcher != null) {
                            launcher.launch(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                    Uri.parse("package:" + activity.getPackageName())));
                        }
                    } catch (ActivityNotFoundException e) {
                        // When no activity handles that settings screen, the exception message is
                        // shown only while the activity is still alive.
                        if (!MapUtils.isActivityGone(activity)) {
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return;
            }
            case 7: {
                Activity activity = (MoreHistoryActivity) target;
                // Queues deletion of the history in the background service, then closes the
                // history screen.
                GeoPlacesJobIntentService.enqueueDeleteHistory(activity);
                activity.finish();
                return;
            }
            case 8: {
                NearbyPoisActivity activity = (NearbyPoisActivity) target;
                // which is the chosen list index: 0 searches at the current location, 1 at the map
                // center, 2 asks for a custom distance; other indexes do nothing.
                if (which == 0) {
                    activity.searchAtCurrentLocation();
                } else if (which == 1) {
                    activity.searchAtMapCenter();
                } else if (which == 2) {
                    activity.promptCustomDistance();
                }
                return;
            }
            case 9: {
                // Takes no action on click.
                return;
            }
            case 10: {
                SearchPoiFragment fragment = (SearchPoiFragment) target;
                int category;
                // Maps list indexes 0 to 15 to POI category codes; any other index returns without
                // launching a search.
                switch (which) {
                    case 0:
                        category = 9522;
                        break;
                    case 1:
                        category = 10000010;
                        break;
                    case 2:
                        category = 424990;
                        break;
                    case 3:
                        category = 9710;
                        break;
                    case 4:
                        category = 10000017;
                        break;
                    case 5:
                        category = 5540;
                        break;
                    case 6:
                        category = 10000002;
                        break;
                    case 7:
                        category = 10000019;
                        break;
                    case 8:
                        category = 9720;
                        break;
                    case 9:
                        category = 10000026;
                        break;
                    case 10:
                        category = 7897;
                        break;
                    case 11:
                        category = 10000001;
                        break;
                    case 12:
                        category = 9719;
                        break;
                    case 13:
                        category = 10000003;
                        break;
                    case 14:
                        category = 10000023;
                        break;
                    case 15:
                        category = 10000025;
                        break;
                    default:
                        return;
                }
                FragmentActivity activity = fragment.getActivity();
                // The nearby search opens only while the hosting activity exists, carrying the
                // category and the fragment's map center, and starts through the fragment's
                // launcher so its result returns to the fragment.
                if (!MapUtils.isActivityGone(activity)) {
                    Intent intent = new Intent(activity, NearbyPoisActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY",
                                    category)
                            .putExtra("com.albetia.smarttruckroute4.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER",
                                    fragment.mapCenter);
                    fragment.activityLauncher.launch(intent);
                }
                return;
            }
            case 11: {
                FragmentActivity activity = ((NavigationSettingsFragment) target).getActivity();
                if (!MapUtils.isActivityGone(activity)) {
                    // Schedule a relaunch of the main screen shortly after the process exits
                    AlarmManager alarmManager = (AlarmManager) activity.getSystemService("alarm");
                    // Without an alarm service no relaunch is scheduled, yet the activities still
                    // close and the process still exits.
                    if (alarmManager != null) {
                        alarmManager.set(1, System.currentTimeMillis() + 500L,
                                PendingIntent.getActivity(activity.getApplicationContext(), 123456,
                                        new Intent(activity.getApplicationContext(), MainActivity.class)
                                                .addFlags(335577088),
                                        335544320));
                    }
                    activity.finishAffinity();
                }
                // The process exits even when the activity is already gone, in which case no alarm
                // was set.
                Runtime.getRuntime().exit(0);
                return;
            }
            default: {
                // Resets text-to-speech settings to fixed values: speech on, max volume, reduced
                // announcements and preferred engine off, rate and pitch 10; each preference
                // changes only if found with the expected widget type.
                TtsSettingsFragment settingsFragment = (TtsSettingsFragment) target;
                Preference useTts = settingsFragment.findPreference("PREFS_USE_TTS");
                if (useTts instanceof SwitchPreference) {
                    ((SwitchPreference) useTts).setChecked(true);
                }
                Preference useMaxVolume = settingsFragment.findPreference("PREFS_USE_MAX_VOL");
                if (useMaxVolume instanceof SwitchPreference) {
                    ((SwitchPreference) useMaxVolume).setChecked(false);
                }
                Preference reduceAnnouncements = settingsFragment.findPreference("PREFS_REDUCE_ANNOUNCEMENTS");
                if (reduceAnnouncements instanceof SwitchPreference) {
                    ((SwitchPreference) reduceAnnouncements).setChecked(false);
                }
                Preference speechRate = settingsFragment.findPreference("PREFS_VOICE_SPEECH_RATE");
                if (speechRate instanceof SeekBarPreference) {
                    ((SeekBarPreference) speechRate).setValue(10);
                }
                Preference pitch = settingsFragment.findPreference("PREFS_VOICE_PITCH");
                if (pitch instanceof SeekBarPreference) {
                    ((SeekBarPreference) pitch).setValue(10);
                }
                Preference preferGoogleTts = settingsFragment.findPreference("PREFS_PREFER_GOOGLE_TTS3");
                if (preferGoogleTts instanceof SwitchPreference) {
                    ((SwitchPreference) preferGoogleTts).setChecked(false);
                }
                SharedPreferences preferences = settingsFragment.getPreferenceScreen().getSharedPreferences();
                if (preferences != null) {
                    // Removing the stored voice language key leaves it unset rather than writing a
                    // value.
                    preferences.edit().remove("PREFS_VOICE_LANGUAGE21").apply();
                }
                Context context = settingsFragment.getPreferenceScreen().getContext();
                // Broadcasts event 2 on the local tts action so receivers in this process can
                // react to the reset.
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.tts")
                                .putExtra("com.albetia.smarttruckroute4.services.tts.extra_event", 2));
                // One second later, on the main thread, a DelayedAction runs with this fragment
                // and case 27.
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(settingsFragment, 27), 1000L);
                FragmentActivity activity = settingsFragment.getActivity();
                if (!MapUtils.isActivityGone(activity)) {
                    // The confirmation toast is shown only while the activity exists.
                    Toast.makeText(activity, 2131952936, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
