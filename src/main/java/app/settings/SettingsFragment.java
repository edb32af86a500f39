/*
 * Runs a settings screen built from the preferences XML and reacts to preference edits, list
 * clicks and lifecycle events. onResume registers the fragment as the shared-preference listener
 * and replays a fixed set of keys through onSharedPreferenceChanged. That method reads each value
 * and triggers side effects, such as toggling a boot receiver or queuing work with the trip-stats
 * and geo-places job services; if a stored value has the wrong type, it resets the matching widget
 * to its default. onPreferenceTreeClick opens confirmation, avatar and instruction dialogs or the
 * contact picker, and results and broadcasts come back through SyncResultCallback,
 * SettingsActionListener and DelegatingReceiver, each handed this fragment. The change listener is
 * paired onResume/onPause, and the local broadcast receiver is paired onCreate/onDestroy.
 */
package app.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.widget.ContextHolder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.core.app.JobIntentService;
import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.PreferenceFragmentCompat;
import app.dialogs.LoadingDialog;
import app.receivers.DelegatingReceiver;
import app.ui.DialogActionClickListener;
import app.chatbot.MapUtils;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.preferences.widget.ImageViewPreference;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.albetia.smarttruckroute4.util.BootCompletedReceiver;

import java.util.Date;

/**
 * Acts as its own SharedPreferences listener so that edits made on this screen, and the replay
 * done in onResume, go through one dispatch method.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Evaluated once, when the fragment is constructed; API level 31 (S) and up counts as true,
     * and onResume uses it to choose which of the two force-GPS preferences to hide.
     */
    public final boolean isAndroid12OrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    /**
     * onPreferenceTreeClick offers the clear-history dialog only while this is above zero, so with
     * the initial 0 a click shows the empty toast. The class itself only reads it; the count query
     * queued for PREFS_CLEAR_HISTORY must have its result stored here through the public field
     * before the dialog can appear.
     */
    public long historyCount = 0L;
    /**
     * Same rule as historyCount, but it gates the clear-favorites dialog.
     */
    public long favoritesCount = 0L;
    /**
     * Holds the loading dialog opened when location or favorites sync is switched on. It is a
     * field rather than a local so that it stays reachable after the change handler returns; each
     * new enable replaces the reference.
     */
    public LoadingDialog progressDialog;

    /**
     * Inflates the whole preference tree from one XML resource; rootKey is not used, so the full
     * screen is always shown.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    // Activity result launchers; their results are handled by SyncResultCallback.
    public final ActivityResultLauncher settingsResultLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
            new SyncResultCallback(this, 0));

    /**
     * Launchers are created in field initializers because the Activity Result API requires
     * registration before the fragment is created; the integer given to each SyncResultCallback
     * (0, 1, 2) tells the shared callback class which launcher fired.
     */
    public final ActivityResultLauncher permissionResultLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
            new SyncResultCallback(this, 1));

    // Launched with a contact picker intent.
    public final ActivityResultLauncher contactPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new SyncResultCallback(this, 2));

    /**
     * Receives the two service broadcast actions registered in onCreate; the integer 20 is passed
     * through to DelegatingReceiver together with this fragment.
     */
    public final DelegatingReceiver serviceBroadcastReceiver = new DelegatingReceiver(this, 20);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a context there is no LocalBroadcastManager to register with, so the receiver is
        // then simply not registered.
        final Context context = getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
            intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service");
            // Only in-process broadcasts from the geo-places and trip-stats services reach this
            // receiver, because it is registered with LocalBroadcastManager rather than with the
            // system.
            LocalBroadcastManager.getInstance(context).registerReceiver(serviceBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        final Context context = getContext();
        if (context != null) {
            // Mirrors the registration in onCreate so that the receiver, which holds this
            // fragment, is released when the fragment is destroyed.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(serviceBroadcastReceiver);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unregistering while paused stops background edits from reaching a fragment that is not
        // visible; onResume re-registers it and replays the keys that matter.
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The preference screen exposes the SharedPreferences its preferences persist to; if that
        // is null, neither registration nor replay happens.
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
            // Calls the change handler directly for seven keys so that the widgets and summaries
            // match the stored values each time the screen comes back. The two clear keys do not
            // change a value here; they queue fresh history and favorites count queries.
            onSharedPreferenceChanged(preferences, "PREFS_MAP_AVATAR");
            onSharedPreferenceChanged(preferences, "PREFS_NIGHT_MAP_ONLY");
            onSharedPreferenceChanged(preferences, "PREFS_USE_PICTURE_IN_PICTURE_MODE");
            onSharedPreferenceChanged(preferences, "PREFS_USE_METRIC");
            onSharedPreferenceChanged(preferences, "PREFS_SHOW_TIMEZONE");
            onSharedPreferenceChanged(preferences, "PREFS_CLEAR_HISTORY");
            onSharedPreferenceChanged(preferences, "PREFS_CLEAR_FAVORITES");


            final Context context = getContext();
            if (context != null) {
                Preference advancePref = findPreference("PREFS_ADVANCE");
                if (advancePref != null) {
                    boolean showAdvance = false;
                    try {
                        // A stored PREFS_SHOW_ADVANCE that is not a boolean throws
                        // ClassCastException and leaves showAdvance false, so the advanced entry
                        // stays hidden rather than crashing the screen.
                        SharedPreferences prefs = MapUtils.getPreferences(context);
                        showAdvance = prefs.getBoolean("PREFS_SHOW_ADVANCE", false);
                    } catch (ClassCastException ignored) {
                    }
                    advancePref.setVisible(showAdvance);
                }

                // Picture-in-picture needs API 26 (O) and the system feature, so the option is
                // shown only when both hold; on older devices the hasSystemFeature call is skipped
                // by short-circuit evaluation.
                boolean picInPicFeature = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
                Preference usePictureInPicModePref = findPreference("PREFS_USE_PICTURE_IN_PICTURE_MODE");
                if (usePictureInPicModePref != null) {
                    usePictureInPicModePref.setVisible(picInPicFeature);
                }

                // Only the option matching the running Android version is left.
                Preference forceGpsProviderPreference;
                // On API 31 and up the A11-and-below switch is hidden, and on earlier versions the
                // A12-and-above switch is hidden, so exactly one force-GPS option remains visible.
                if (isAndroid12OrAbove) {
                    forceGpsProviderPreference = findPreference("PREFS_FORCE_GPS_PROVIDER_A11_AND_BELOW");
                } else {
                    forceGpsProviderPreference = findPreference("PREFS_FORCE_GPS_PROVIDER_A12_AND_ABOVE");
                }
                if (forceGpsProviderPreference != null) {
                    forceGpsProviderPreference.setVisible(false);
                }

                // When location sharing is on, the summary is left for the service's reply to fill
                // in; when it is off, the summary states that directly and nothing is queued.
                if (SettingsPrefs.isUseSyncLocation(context)) {
                    // Request the list of location-sharing users.
                    Object lock = TripStatsJobIntentService.telemetryLock;
                    Context appContext = context.getApplicationContext();
                    // JobIntentService requires every piece of work for the same service class to
                    // use the same job id, so this literal must match the one used for the
                    // trip-stats work in onSharedPreferenceChanged. The application context is
                    // used so that the queued work does not keep the activity alive.
                    JobIntentService.enqueueWork(appContext, TripStatsJobIntentService.class, 2147482647,
                            new Intent(appContext, TripStatsJobIntentService.class).setAction("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.location_sync_get_users_list"));
                } else {
                    // Set Preference description to prompt the user the service is off.
                    Preference locationUsersListPref = findPreference("PREFS_SYNC_LOCATION_USERS");
                    if (locationUsersListPref != null) {
                        locationUsersListPref.setSummary("None (Location sharing is off)");
                    }
                }
            }
        }
    }

    /**
     * Works in two phases. The first switch reads the value for the key and performs its side
     * effect, and every case there returns. Only a ClassCastException from reading a value of the
     * wrong type reaches the second switch, which resets the widget to its default. For example, a
     * PREFS_USE_METRIC stored as a string makes getBoolean throw, and the switch is then set back
     * to unchecked.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        FragmentActivity activity = getActivity();
        // Changes that arrive while the fragment is detached, including the replay from onResume,
        // are ignored, because every branch needs the activity.
        if (activity == null) {
            return;
        }

        try {
            switch (key) {
                case "PREFS_AUTO_START":
                    boolean value = prefs.getBoolean(key, false);
                    int code = BootCompletedReceiver.code;
                    // The boolean selects whether the boot receiver component is enabled or
                    // disabled; DONT_KILL_APP applies the change without stopping the running app
                    // process.
                    int flag = value ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                    // Enabling or disabling the component in the package manager decides whether
                    // the receiver can be started at all, rather than just checking a flag at
                    // runtime.
                    activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, BootCompletedReceiver.class), flag, PackageManager.DONT_KILL_APP);
                    return;
                case "PREFS_USE_SYNC_LOCATION":
                    // Enabling shows a loading dialog that cannot be dismissed by touching outside
                    // it, then queues the enable action; disabling queues its action with no
                    // dialog.
                    if (prefs.getBoolean(key, false)) {
                        progressDialog = LoadingDialog.showLoading(activity, getString(R.string.preference_location_sync_enable_progress_title), false, null);
                        progressDialog.setCanceledOnTouchOutside(false);

                        Object lock = TripStatsJobIntentService.telemetryLock;
                        Context appContext = activity.getApplicationContext();
                        Intent intent = new Intent(appContext, TripStatsJobIntentService.class);
                        intent.setAction("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.enable_location_sync");
                        JobIntentService.enqueueWork(appContext, TripStatsJobIntentService.class, 2147482647, intent);
                    } else {
                        Object lock = TripStatsJobIntentService.telemetryLock;
                        Context appContext = activity.getApplicationContext();
                        Intent intent = new Intent(appContext, TripStatsJobIntentService.class);
                        intent.setAction("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.disable_location_sync");
                        JobIntentService.enqueueWork(appContext, TripStatsJobIntentService.class, 2147482647, intent);
                    }
                    return;
                case "PREFS_USE_NORTH_UP":
                    // Cases that only read the value exist to check its type: a non-boolean throws
                    // and is then reset by the second switch, while a valid value needs no action
                    // here.
                    value = prefs.getBoolean(key, false);
                    return;
                // Queues a history count query instead of clearing anything. The geo-places
                // service uses its own job id, distinct from the trip-stats one, because the id is
                // fixed per service class.
                case "PREFS_CLEAR_HISTORY": {
                    Object lock = GeoPlacesJobIntentService.lock;
                    Context appContext = activity.getApplicationContext();
                    Intent intent = new Intent(appContext, GeoPlacesJobIntentService.class);
                    intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_history_count");
                    JobIntentService.enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, intent);
                }
                return;
                case "PREFS_CLEAR_FAVORITES": {
                    Object lock = GeoPlacesJobIntentService.lock;
                    Context appContext = activity.getApplicationContext();
                    Intent intent = new Intent(appContext, GeoPlacesJobIntentService.class);
                    intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_favorites_count");
                    JobIntentService.enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, intent);
                }
                return;
                case "PREFS_USE_SYNC_FAVORITES":
                    value = prefs.getBoolean(key, false);
                    if (value) {
                        // Enable synchronization.
                        progressDialog = LoadingDialog.showLoading(activity, getString(R.string.preference_favorites_sync_enable_progress_title), false, null);
                        progressDialog.setCanceledOnTouchOutside(false);

                        // Favorites sync goes through the service's own enqueue helpers; the
                        // numbers 241 and 242 are passed to them as they stand.
                        GeoPlacesJobIntentService.enqueueSync(activity, 241);
                    } else {
                        // Disable synchronization.
                        GeoPlacesJobIntentService.enqueueDisableSync(activity, 242);
                    }
                    return;
                case "PREFS_ALTERNATE_ROAD_NAMES":
                    value = prefs.getBoolean(key, false);
                    return;
                case "PREFS_SHOW_STATE_ODOMETER":
                    value = prefs.getBoolean(key, false);
                    return;
                case "PREFS_SHOW_BOTH_ODOMETERS":
                    value = prefs.getBoolean(key, false);
                    return;
                case "PREFS_USE_METRIC":
                    value = prefs.getBoolean(key, false);
                    return;
                case "PREFS_USE_AUTOZOOM_LESS":
                    value = prefs.getBoolean(key, false);
                    return;
                case "PREFS_USE_AUTOZOOM_MORE":
                    value = prefs.getBoolean(key, false);
                    return;
                case "PREFS_USE_AUTOZOOM":
                    // Auto-zoom and zoom controls default to true, unlike the other switches, and
                    // the reset below uses the same true default for both.
                    value = prefs.getBoolean(key, true);
                    return;
                case "PREFS_USE_ANDROID_WEAR":
                    value = prefs.getBoolean(key, false);
                    return;
                case "PREFS_NIGHT_MAP_ONLY":
                // Night map and picture-in-picture share the read-only type check; the second
                // switch has a reset branch for night map but none for the picture-in-picture key.
                case "PREFS_USE_PICTURE_IN_PICTURE_MODE":
                    value = prefs.getBoolean(key, false);
                    return;
                case "PREFS_USE_ZOOMCONTROLS":
                    value = prefs.getBoolean(key, true);
                    return;
                case "PREFS_SMOOTH_MAP2":
                    value = prefs.getBoolean(key, false);
                    return;
                case "PREFS_MAP_AVATAR": {
                    // A missing avatar URI shows the default drawable. A non-string value throws
                    // and reaches the reset below, which sets the same drawable, so both cases end
                    // with the default image.
                    String uri = prefs.getString(key, null);

                    if (uri == null) {
                        Preference preference = findPreference("PREFS_MAP_AVATAR");
                        if (preference instanceof ImageViewPreference) {
                            ((ImageViewPreference) preference).setImageResourceId(R.drawable.user_small_pressed);
                        }
                    }
                }
                return;
                case "PREFS_SHOW_TIMEZONE": {
                    final Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    // Show the current time in the selected format as the summary.
                    Preference timeFormatPreference = findPreference("PREFS_SHOW_TIMEZONE");
                    if (timeFormatPreference != null) {
                        boolean showTimezone = prefs.getBoolean("PREFS_SHOW_TIMEZONE", false);
                        // The summary previews the current time in the chosen format, for example
                        // a time with or without a zone, depending on the switch; it is rebuilt on
                        // each change and each resume.
                        timeFormatPreference.setSummary(MapUtils.getTimeFormat(context, showTimezone).format(new Date()));
                    }
                }
                return;
                case "PREFS_SURVEY_PARTICIPATION_PARKING":
                case "PREFS_SURVEY_PARTICIPATION_WEIGHSTATION":
                    // The survey switches default to true, and the value read is discarded, so
                    // this case only serves as the type check.
                    prefs.getBoolean(key, true);
                    return;
                case "PREFS_FORCE_GPS_PROVIDER_A11_AND_BELOW":
                case "PREFS_FORCE_GPS_PROVIDER_A12_AND_ABOVE": {
                    // Show the location permission instructions.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    String okLabel = getString(android.R.string.ok);
                    // The localized OK label is passed as a format argument, so the instructions
                    // name the same button the dialog shows.
                    final String message = getString(R.string.preference_gps_provider_allow_fine_location_instructions, okLabel);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    // Each SettingsActionListener in this class receives the fragment and a
                    // distinct selector, 0 through 4; this dialog uses 3 and cannot be cancelled,
                    // so the only way out is the OK button.
                    builder.setPositiveButton(android.R.string.ok, new SettingsActionListener(this, 3));

                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    MapUtils.showDialog(alertDialog);
                }
                // falls through
                case "PREFS_SURVEY_PARTICIPATION_ENTRANCE":
                    // Reached both directly and after the force-GPS dialog, so a change to either
                    // GPS key also reads that key as a boolean with default true and removes
                    // PREFS_LAST_ENTRANCE_SURVEY.
                    value = prefs.getBoolean(key, true);
                    SharedPreferences userPreferences = MapUtils.getPreferences(activity);
                    // Make sure the last entrance survey is cleared.
                    userPreferences.edit().remove("PREFS_LAST_ENTRANCE_SURVEY").apply();
                    return;
                // Keys with no side effect, such as the click-only entries, end here without any
                // reset.
                default:
                    return;
            }
        } catch (ClassCastException e) {
            // The stored value has the wrong type; reset the preference below.
        }

        // Reached only after a ClassCastException above, because every case in the first switch
        // returns; other exception types propagate to the caller.
        final Preference preference = findPreference(key);

        // A key with no widget on this screen has nothing to reset.
        if (preference == null) {
            return;
        }

        // Each reset sets the widget to the default used in the matching read. For a persistent
        // preference, setChecked stores the boolean, replacing the wrongly typed value; while the
        // listener is registered, that store calls this method again with a value that now reads
        // cleanly.
        switch (key) {
            case "PREFS_USE_NORTH_UP":
                final SwitchPreference northUpPreference = (SwitchPreference) preference;
                northUpPreference.setChecked(false);
                break;
            case "PREFS_MAP_AVATAR": {
                // The avatar key is reset by image, not by a stored value: the widget simply shows
                // the default drawable again.
                final ImageViewPreference avatarPreference = (ImageViewPreference) preference;
                avatarPreference.setImageResourceId(R.drawable.user_small_pressed);
            }
            break;
            case "PREFS_SHOW_STATE_ODOMETER":
                final SwitchPreference showStateOdometerSwitchPreference = (SwitchPreference) preference;
                showStateOdometerSwitchPreference.setChecked(false);
                break;
            case "PREFS_SHOW_BOTH_ODOMETERS":
                final SwitchPreference showBothOdometersSwitchPreference = (SwitchPreference) preference;
                showBothOdometersSwitchPreference.setChecked(false);
                break;
            case "PREFS_USE_METRIC":
                final SwitchPreference useMetricPreference = (SwitchPreference) preference;
                useMetricPreference.setChecked(false);
                break;
            case "PREFS_USE_AUTOZOOM_LESS":
                final SwitchPreference autoZoomLessPreference = (SwitchPreference) preference;
                autoZoomLessPreference.setChecked(false);
                break;
            case "PREFS_USE_AUTOZOOM_MORE":
                final SwitchPreference autoZoomMorePreference = (SwitchPreference) preference;
                autoZoomMorePreference.setChecked(false);
                break;
            case "PREFS_USE_AUTOZOOM":
                final SwitchPreference useAutoZoomPreference = (SwitchPreference) preference;
                useAutoZoomPreference.setChecked(true);
                break;
            case "PREFS_USE_ANDROID_WEAR":
                final SwitchPreference androidWearPreference = (SwitchPreference) preference;
                androidWearPreference.setChecked(false);
                break;
            case "PREFS_ALTERNATE_ROAD_NAMES":
                final SwitchPreference useAlternateRoadNamesPreference = (SwitchPreference) preference;
                useAlternateRoadNamesPreference.setChecked(false);
                break;
            case "PREFS_NIGHT_MAP_ONLY":
                final SwitchPreference nightModePreference = (SwitchPreference) preference;
                nightModePreference.setChecked(false);
                break;
            case "PREFS_USE_SYNC_FAVORITES":
                final SwitchPreference useSyncFavoritesPreference = (SwitchPreference) preference;
                useSyncFavoritesPreference.setChecked(false);
                break;
            case "PREFS_USE_ZOOMCONTROLS":
                final SwitchPreference useZoomControlPreference = (SwitchPreference) preference;
                useZoomControlPreference.setChecked(true);
                break;
            case "PREFS_SMOOTH_MAP2":
                final SwitchPreference smoothMapPreference = (SwitchPreference) preference;
                smoothMapPreference.setChecked(false);
                break;
            // The two force-GPS switches reset in opposite directions: the A12-and-above switch
            // goes off and the A11-and-below switch goes on.
            case "PREFS_FORCE_GPS_PROVIDER_A12_AND_ABOVE": {
                final SwitchPreference forceGpsProviderPreference = (SwitchPreference) preference;
                forceGpsProviderPreference.setChecked(false);
            }
            break;
            case "PREFS_FORCE_GPS_PROVIDER_A11_AND_BELOW": {
                final SwitchPreference forceGpsProviderPreference = (SwitchPreference) preference;
                forceGpsProviderPreference.setChecked(true);
            }
            break;
            case "PREFS_AUTO_START":
                final SwitchPreference autoStartPreference = (SwitchPreference) preference;
                autoStartPreference.setChecked(false);
                break;
            case "PREFS_SHOW_TIMEZONE":
                final SwitchPreference showTimezonePreference = (SwitchPreference) preference;
                showTimezonePreference.setChecked(false);
                break;
            // Both survey switches reset to on, matching their default of true when read.
            case "PREFS_SURVEY_PARTICIPATION_PARKING":
            case "PREFS_SURVEY_PARTICIPATION_WEIGHSTATION":
                final SwitchPreference parkingLocationsAppPreference = (SwitchPreference) preference;
                parkingLocationsAppPreference.setChecked(true);
                break;
            case "PREFS_SURVEY_PARTICIPATION_ENTRANCE":
                final SwitchPreference entrancesAppPreference = (SwitchPreference) preference;
                entrancesAppPreference.setChecked(true);
                // As in the first switch, resetting entrance participation also forgets the last
                // entrance survey.
                SharedPreferences userPreferences = MapUtils.getPreferences(activity);
                // Make sure the last entrance survey is cleared.
                userPreferences.edit().remove("PREFS_LAST_ENTRANCE_SURVEY").apply();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adds a ContextHolder item decoration, built from the view's context, to the preference
        // RecyclerView.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        Activity activity = getActivity();
        // The title is set only while the activity still exists, according to
        // MapUtils.isActivityGone.
        if (!MapUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.menu_settings);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return super.onPreferenceTreeClick(preference);
        }

        switch (preference.getKey()) {
            case "PREFS_CLEAR_HISTORY":
                // The confirmation dialog is offered only when the last known count is positive;
                // with zero, a short toast reports that there is nothing to clear.
                if (historyCount > 0L) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle(R.string.preference_history_clear_dialog_title);
                    builder.setMessage(R.string.preference_history_clear_dialog_text);
                    // Selector 0 handles the confirmed history clear; the cancel button passes no
                    // listener, so it only closes the dialog.
                    builder.setPositiveButton(android.R.string.ok, new SettingsActionListener(this, 0));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    AlertDialog alertDialog = builder.create();
                    MapUtils.showDialog(alertDialog);
                } else {
                    Toast.makeText(activity, R.string.preference_history_clear_empty_toast_text, Toast.LENGTH_SHORT).show();
                }
                break;
            case "PREFS_CLEAR_FAVORITES":
                if (favoritesCount > 0L) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setMessage(R.string.preference_favorites_clear_dialog_text);
                    // Selector 1 handles the confirmed favorites clear; unlike the history dialog,
                    // this one has a message but no title.
                    builder.setPositiveButton(android.R.string.ok, new SettingsActionListener(this, 1));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    AlertDialog alertDialog = builder.create();
                    MapUtils.showDialog(alertDialog);
                } else {
                    Toast.makeText(activity, R.string.preference_favorites_clear_empty_toast_text, Toast.LENGTH_SHORT).show();
                }
                break;
            case "PREFS_12_24_HOUR_FORMAT":
                try {
                    // Opens the system date and time settings, where the 12/24-hour format is
                    // chosen; on a device with no activity for that action, a long toast is shown
                    // instead of crashing.
                    startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                } catch (ActivityNotFoundException ex) {
                    Toast toast = Toast.makeText(activity, R.string.error_activity_not_found, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case "PREFS_ADVANCE": {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle(R.string.preference_advanced_settings_dialog_title);
                builder.setMessage(R.string.preference_advanced_settings_dialog_text);
                // Both the builder and the dialog are made non-cancelable, so only OK (selector 2)
                // or Cancel can close it.
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new SettingsActionListener(this, 2));
                builder.setNegativeButton(android.R.string.cancel, null);
                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(alertDialog);
            }
            break;
            case "PREFS_MAP_AVATAR": {
                FragmentActivity parentActivity = getActivity();
                if (MapUtils.isActivityGone(parentActivity)) {
                    break;
                }
                MaterialAlertDialogBuilder avatarDialogBuilder = new MaterialAlertDialogBuilder(parentActivity);
                avatarDialogBuilder.setTitle(R.string.preference_map_avatar_selection_title);
                avatarDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                // The neutral button (selector 4) resets the avatar, while selecting an avatar is
                // handled by the shared click listener.
                avatarDialogBuilder.setNeutralButton(R.string.preference_map_avatar_reset_button, new SettingsActionListener(this, 4));
                AlertDialog avatarDialog = avatarDialogBuilder.create();
                // Created after the dialog exists because it receives the dialog, along with this
                // fragment and the code 5.
                DialogActionClickListener clickListener = new DialogActionClickListener(5, this, avatarDialog);
                LayoutInflater inflater = avatarDialog.getLayoutInflater();
                // The ScrollView is passed only as the parent for inflation, with attachToRoot
                // false, so the inflated layout gets layout parameters without being attached;
                // setView later places it in the dialog.
                ScrollView gridViewWrapper = new ScrollView(parentActivity);
                View avatarDialogView = inflater.inflate(R.layout.dialog_map_avatar_selection, gridViewWrapper, false);

                // One click listener for every avatar choice.
                avatarDialogView.findViewById(2131361978).setOnClickListener(clickListener);
                // All fourteen choices share one listener instance, which tells them apart by the
                // view it is given.
                avatarDialogView.findViewById(2131361984).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361985).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361986).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361987).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361988).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361989).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361990).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361991).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361979).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361980).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361981).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361982).setOnClickListener(clickListener);
                avatarDialogView.findViewById(2131361983).setOnClickListener(clickListener);

                // The custom view is set on the already created dialog, before show, so it is in
                // place when the dialog first appears.
                avatarDialog.setView(avatarDialogView);
                avatarDialog.setCanceledOnTouchOutside(false);
                avatarDialog.show();
            }
            break;
            case "PREFS_SYNC_LOCATION_USERS": {
                // Pick a contact's e-mail address.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                // Asks a contacts app to pick an email entry; the chosen result returns through
                // SyncResultCallback with selector 2.
                contactPickerLauncher.launch(contactPickerIntent);
            }
            break;
            case "PREFS_RESET_DO_NOT_REMIND": {
                SharedPreferences userPreferences = MapUtils.getPreferences(activity);
                // Removes ten do-not-remind flags in a single edit, so they are cleared together;
                // apply commits to memory immediately and to disk in the background.
                userPreferences.edit()
                        .remove("PREFS_DO_NOT_REMIND_QUICKEST")
                        .remove("PREFS_DO_NOT_REMIND_MAX_SPEED")
                        .remove("PREFS_DO_NOT_REMIND_RESTRICTIONS_USAGE")
                        .remove("PREFS_DO_NOT_REMIND_AXLES")
                        .remove("PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE")
                        .remove("PREFS_DO_NOT_REMIND_WEIGHT")
                        .remove("PREFS_DO_NOT_REMIND_WIDTH")
                        .remove("PREFS_DO_NOT_REMIND_HEIGHT")
                        .remove("PREFS_DO_NOT_REMIND_LENGTH")
                        .remove("PREFS_DO_NOT_REMIND_ABNORMAL_TRAILER_LENGTH")
                        .apply();
                Toast.makeText(activity, "All Do Not Remind warnings have been reset.", Toast.LENGTH_LONG).show();
            }
            break;
            default:
                break;
        }
        // The default preference click handling runs for every key, including those handled above.
        return super.onPreferenceTreeClick(preference);
    }
}
