/*
 * One listener class serves many MainActivity dialogs, and the action code fixed at construction
 * picks what a button press does. Branches write flags to shared preferences, clear the route,
 * finish the activity, change the overlayPermissionPending, appSettingsOpened and alertShown
 * fields, open system settings screens, launch the activity's result launchers, or queue
 * trip-stats work. Several codes share a branch (2 and 12, 3 and 27, 7 and 23, 25 and 26), and 6
 * and 21 run identical code. Only action 11 looks at which, the index of the chosen list item.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Toast;

import app.chatbot.MapUtils;
import app.intents.IntentFactory;
import androidx.core.app.JobIntentService;
import androidx.activity.result.ActivityResultLauncher;
import app.location.LocationOverlayBinder;
import app.settings.AboutFragment;
import app.settings.NavSettingsFragment;
import app.settings.SettingsPrefs;
import com.albetia.smarttruckroute4.ChatBotActivity;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SettingsActivity;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

public final class MainActivityClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * Any code without its own case, such as 29 or a negative value, falls to the default branch,
     * which turns off the max-speed reminder.
     */
    public final int action;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean someBoolean = MainActivity.defaultFlagEnabled;
        final MainActivity activity = this.activity;

        switch (action) {
            case 0:
                // apply() writes the preference asynchronously, so the flag is visible in memory
                // at once but reaches disk later.
                MapUtils.getPreferences(activity).edit().putBoolean("PREFS_DO_NOT_REMIND_RESTRICTIONS_USAGE", true).apply();
                break;
            case 1:
                // Stores the int 2 rather than a boolean, so readers of this key must use getInt.
                MapUtils.getPreferences(activity).edit().putInt("PREFS_HINT_DELETE_CIRCLE", 2).apply();
                break;
            case 2:
            case 12:
                // The route is cleared before the layers reload, so the reload happens after the
                // route has gone.
                activity.clearRoute();
                activity.mapController.reloadLayers();
                break;
            case 3:
            case 27:
                activity.clearRoute();
                activity.finish();
                break;
            case 13:
                activity.finish();
                break;
            case 17:
                // alertShown is reset before finish so the activity no longer counts the alert as
                // visible.
                activity.alertShown = false;
                activity.finish();
                break;
            case 4:
                Float startVehicleData = MapUtils.cachedZoom;
                Intent notificationsIntent = new Intent();
                // Android 8.0 (API 26) added notification channels, so newer devices open the
                // settings of one channel; older ones open the app-level screen with the
                // app_package and app_uid extras that screen reads.
                if (Build.VERSION.SDK_INT >= 26) {
                    notificationsIntent.setAction("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                    notificationsIntent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                    notificationsIntent.putExtra("android.provider.extra.CHANNEL_ID", "com.albetia.smarttruckroute4.2");
                } else {
                    notificationsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    notificationsIntent.putExtra("app_package", activity.getPackageName());
                    notificationsIntent.putExtra("app_uid", activity.getApplicationInfo().uid);
                }
                activity.startActivity(notificationsIntent);
                // navigationHandler is cleared after the settings screen is launched.
                activity.navigationHandler = null;
                break;
            case 5:
                activity.finish();
                activity.navigationHandler = null;
                break;
            case 6:
                // If overlay permission is already granted, the flow moves straight on to the
                // location permission request; otherwise it marks the request pending and opens
                // the system overlay screen through dataLauncher, which reports its result back to
                // the activity.
                if (Settings.canDrawOverlays(activity)) {
                    activity.overlayPermissionPending = false;
                    activity.requestLocationPermission();
                } else {
                    activity.overlayPermissionPending = true;

                    try {
                        ActivityResultLauncher dataLauncher = activity.dataLauncher;
                        // A null launcher leaves overlayPermissionPending true without opening any
                        // screen.
                        if (dataLauncher != null) {
                            dataLauncher.launch(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
                        }
                    } catch (ActivityNotFoundException exception) {
                        // The toast is shown only while the activity is still alive, since a gone
                        // activity cannot host it.
                        if (!MapUtils.isActivityGone(activity)) {
                            Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case 7:
            case 23:
                // Same check as case 6, but it uses overlayPermissionLauncher and does not request
                // location permission when overlay permission is already granted.
                if (Settings.canDrawOverlays(activity)) {
                    activity.overlayPermissionPending = false;
                } else {
                    activity.overlayPermissionPending = true;
                    try {
                        ActivityResultLauncher overlayLauncher = activity.overlayPermissionLauncher;
                        if (overlayLauncher != null) {
                            overlayLauncher.launch(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
                        }
                    } catch (ActivityNotFoundException exception) {
                        if (!MapUtils.isActivityGone(activity)) {
                            Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case 8:
                if (!MapUtils.isActivityGone(activity)) {
                    View newView = activity.bottomBarView2;
                    // Replays the bottom bar view's own click handler instead of duplicating its
                    // logic.
                    newView.performClick();
                }
                break;
            case 9:
                Object tripStatsLock = TripStatsJobIntentService.telemetryLock;
                Context appContext = activity.getApplicationContext();
                Intent intent6 = IntentFactory.create(appContext, TripStatsJobIntentService.class, "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.update_reset_trip_distance");
                // Job id 2147482647 is also the id used for TripStatsJobIntentService in
                // OdometerSyncClickListener.
                JobIntentService.enqueueWork(appContext, TripStatsJobIntentService.class, 2147482647, intent6);
                break;
            case 10:
                try {
                    ActivityResultLauncher galleryLauncher = activity.galleryLauncher;
                    if (galleryLauncher != null) {
                        // Starts system speech recognition through galleryLauncher with the
                        // free-form language model and a prompt string; the recognised text
                        // returns through that launcher's callback.
                        galleryLauncher.launch(new Intent("android.speech.action.RECOGNIZE_SPEECH").putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form").putExtra("android.speech.extra.PROMPT", activity.getString(R.string.mainactivity_dialog_speak_panel_message)));
                    }
                } catch (ActivityNotFoundException exception) {
                    if (!MapUtils.isActivityGone(activity)) {
                        Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 11:
                // which is the tapped row of a list dialog; rows 0 to 5 each open one help or
                // contact option, and any other index does nothing.
                switch (which) {
                    case 0:
                        AboutFragment.sendSmsReport(activity);
                        break;
                    case 1:
                        AboutFragment.sendFeedbackEmail(activity);
                        break;
                    case 2:
                        AboutFragment.showDiagnosticsDialog(activity);
                        break;
                    case 3:
                        MapUtils.openUrl(activity, "https://www.youtube.com/user/SampleNavChannel/videos");
                        break;
                    case 4:
                        MapUtils.openUrl(activity, activity.getString(R.string.help_url));
                        break;
                    case 5:
                        Intent chatbotIntent = new Intent(activity, ChatBotActivity.class);
                        activity.startActivity(chatbotIntent);
                        break;
                }
                break;
            case 14:
                activity.appSettingsOpened = false;
                activity.requestLocationPermission();
                break;
            case 15:
                activity.finish();
                break;
            case 16:
                // The flag is set before the app details screen opens; Uri.fromParts builds a
                // package: URI for this app.
                activity.appSettingsOpened = true;
                Intent appSettingsIntent = new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(appSettingsIntent);
                break;
            case 18:
                activity.alertShown = false;
                LocationOverlayBinder routeCalculator1 = activity.routeCalculator;
                // With no routeCalculator present, only the alertShown flag changes.
                if (routeCalculator1 != null) {
                    routeCalculator1.resetLocationRequest();
                }
                break;
            case 19:
                try {
                    Intent installTtsIntent = new Intent().setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                    activity.startActivity(installTtsIntent);
                    // finish runs only if startActivity succeeded; when no app handles the TTS
                    // install action, the toast appears and the activity stays open.
                    activity.finish();
                } catch (ActivityNotFoundException exception) {
                    MapUtils.showToastResource(activity, R.string.has_no_tts_engine_toast_text, Toast.LENGTH_SHORT);
                }
                break;
            case 20:
                SettingsPrefs.setUseTts(activity, false);
                break;
            case 21:
                if (Settings.canDrawOverlays(activity)) {
                    activity.overlayPermissionPending = false;
                    activity.requestLocationPermission();
                } else {
                    activity.overlayPermissionPending = true;
                    try {
                        ActivityResultLauncher dataLauncher = activity.dataLauncher;
                        if (dataLauncher != null) {
                            dataLauncher.launch(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
                        }
                    } catch (ActivityNotFoundException exception) {
                        if (!MapUtils.isActivityGone(activity)) {
                            Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case 22:
                activity.overlayPermissionPending = false;
                RelativeSizeSpan spanA = SettingsPrefs.enlargedSpan;
                String someStringA = NavSettingsFragment.defaultInterval;
                // Besides switching the preference off, this branch clears
                // overlayPermissionPending.
                MapUtils.getPreferences(activity).edit().putBoolean("PREFS_ELD", false).apply();
                break;
            case 24:
                activity.overlayPermissionPending = false;
                RelativeSizeSpan spanB = SettingsPrefs.enlargedSpan;
                String someStringB = NavSettingsFragment.defaultInterval;
                // Same as case 22 but for the PREFS_ACTION_PANEL key.
                MapUtils.getPreferences(activity).edit().putBoolean("PREFS_ACTION_PANEL", false).apply();
                break;
            case 25:
            case 26:
                try {
                    Intent playStoreIntent = new Intent("android.intent.action.VIEW").setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                    activity.startActivity(playStoreIntent);
                } catch (ActivityNotFoundException exception) {
                    // Ignore
                }
                break;
            case 28:
                // The header key is passed under an extra whose name is the package name plus
                // ".prefs".
                Intent preferenceIntent = new Intent(activity, SettingsActivity.class).putExtra(activity.getPackageName() + ".prefs", "pref_header_driving_assists");
                activity.startActivity(preferenceIntent);
                break;
            default:
                MapUtils.getPreferences(activity).edit().putBoolean("PREFS_DO_NOT_REMIND_MAX_SPEED", true).apply();
                break;
        }
    }

}
