/*
 * Settings screen for proximity warnings that, while resumed, listens to SharedPreferences and
 * reacts when a warning is switched on. onResume registers and onPause unregisters the listener.
 * onSharedPreferenceChanged maps each warning key to a POI type id passed to
 * SettingsPrefs.showPoiType; for truck parking and truck stops it first asks PoiSettingsFragment
 * and TruckStopPrefsFragment. Switching a warning off calls nothing, and a stored value of the
 * wrong type resets the switch to its default.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.chatbot.MapUtils;
import app.widget.ContextHolder;
import androidx.preference.PreferenceFragmentCompat;

public class WarningSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(2132148262);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        Activity activity = getActivity();
        if ( !MapUtils.isActivityGone(activity) )
            activity.setTitle(2131952674);
    }

    @Override
    public void onResume() {
        super.onResume();
        {
            // Registering here and unregistering in onPause means change callbacks arrive only
            // while the screen is resumed.
            SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
            if (preferences != null) preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        {
            SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
            if (preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // getContext is null once the fragment is detached, and then the change is ignored.
        Context context = getContext();
        if ( context == null ) return;

        try {
            // Each case reads its boolean with the default that the reset handler below applies:
            // false for most keys, true for truck stop and weigh station. Keep the two in step
            // when adding a key.
            switch (key) {
                case "PREFS_WARN_SPEED_CAMERAS_NEARBY": {
                    // Only a switch turning on acts. It calls showPoiType with this warning's type
                    // id and a null second argument, while switching off leaves POI settings
                    // unchanged.
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 10000005, null);
                    }
                }
                break;

                case "PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 10000009, null);
                    }
                }
                break;

                case "PREFS_WARN_BORDER_PATROL_STATION_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 10000025, null);
                    }
                }
                break;

                case "PREFS_WARN_CAT_SCALES_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 10000002, null);
                    }
                }
                break;

                case "PREFS_WARN_TRUCK_SCALES_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 10000019, null);
                    }
                }
                break;

                case "PREFS_WARN_TRUCK_PARKING_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        // Category 9720 is checked first with 2704 and then with null. showPoiType
                        // is called for both only when neither is enabled, so an existing choice
                        // is never overwritten.
                        boolean tpWarningsEnabled = PoiSettingsFragment.isPoiCategoryEnabled(context, 9720, 2704);
                        if ( !tpWarningsEnabled ) {
                            tpWarningsEnabled = PoiSettingsFragment.isPoiCategoryEnabled(context, 9720, null);
                            if ( !tpWarningsEnabled ) {
                                SettingsPrefs.showPoiType(context, 9720, 2704);
                                SettingsPrefs.showPoiType(context, 9720, null);
                            }
                        }
                    }
                }
                break;

                case "PREFS_WARN_TRUCKSTOP_NEARBY": {
                    // This defaults to true, unlike most warnings, matching the true reset in the
                    // handler below.
                    boolean enabled = prefs.getBoolean(key, true);
                    if ( enabled ) {
                        // Truck stops count as shown if the -1 entry, any listed id or null is
                        // visible. The || chain stops querying at the first hit, and
                        // showPoiType(9522, -1) runs only when none is visible.
                        boolean warningsEnabled = TruckStopPrefsFragment.isTruckStopVisible(context, -1);
                        if (!warningsEnabled) {
                            warningsEnabled = TruckStopPrefsFragment.isTruckStopVisible(context, 573);
                            warningsEnabled = warningsEnabled || TruckStopPrefsFragment.isTruckStopVisible(context, 9900004);
                            warningsEnabled = warningsEnabled || TruckStopPrefsFragment.isTruckStopVisible(context, 9900006);
                            warningsEnabled = warningsEnabled || TruckStopPrefsFragment.isTruckStopVisible(context, 138);
                            warningsEnabled = warningsEnabled || TruckStopPrefsFragment.isTruckStopVisible(context, 4798);
                            warningsEnabled = warningsEnabled || TruckStopPrefsFragment.isTruckStopVisible(context, 9900000);
                            warningsEnabled = warningsEnabled || TruckStopPrefsFragment.isTruckStopVisible(context, 5001);
                            warningsEnabled = warningsEnabled || TruckStopPrefsFragment.isTruckStopVisible(context, 5002);
                            warningsEnabled = warningsEnabled || TruckStopPrefsFragment.isTruckStopVisible(context, 21);
                            warningsEnabled = warningsEnabled || TruckStopPrefsFragment.isTruckStopVisible(context, null);
                        }
                        if ( !warningsEnabled ) {
                            SettingsPrefs.showPoiType(context, 9522, -1);
                        }
                    }
                }
                break;

                case "PREFS_WARN_FITNESS_CENTERS_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 10000023, null);
                    }
                }
                break;

                case "PREFS_WARN_GAS_STATIONS_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 5540, null);
                    }
                }
                break;

                case "PREFS_WARN_REST_AREAS_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 7897, null);
                    }
                }
                break;

                case "PREFS_WARN_AGRICULTURAL_INSPECTION_STATIONS_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 10000017, null);
                    }
                }
                break;

                case "PREFS_WARN_RETAIL_OUTLETS_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 10000010, null);
                    }
                }
                break;

                case "PREFS_WARN_POI_EARLIER": {
                    // This value is read but triggers nothing; reading it still lets a wrongly
                    // typed value reach the reset below.
                    boolean enabled = prefs.getBoolean(key, false);
                }
                break;

                case "PREFS_WARN_TRUCK_WASHES_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 10000003, null);
                    }
                }
                break;

                case "PREFS_WARN_WEIGHSTATION_NEARBY": {
                    // Defaults to true, like the truck stop case, and the reset below also sets it
                    // to true.
                    boolean enabled = prefs.getBoolean(key, true);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 9710, null);
                    }
                }
                break;

                case "PREFS_WARN_TRUCK_PARKING_SAFE_HAVEN_NEARBY": {
                    boolean enabled = prefs.getBoolean(key, false);
                    if ( enabled ) {
                        SettingsPrefs.showPoiType(context, 10000026, null);
                    }
                }
                break;
            }
        } catch ( ClassCastException cx ) {
            // stored value has an unexpected type, reset the switch to its default
            Preference pref = findPreference(key);
            // The instanceof test also skips keys that have no preference on this screen, because
            // findPreference then returns null.
            if ( pref instanceof SwitchPreference ) {
                switch (key) {
                    case "PREFS_WARN_SPEED_CAMERAS_NEARBY":
                    case "PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY":
                    case "PREFS_WARN_CAT_SCALES_NEARBY":
                    case "PREFS_WARN_TRUCK_SCALES_NEARBY":
                    case "PREFS_WARN_TRUCK_PARKING_NEARBY":
                    case "PREFS_WARN_FITNESS_CENTERS_NEARBY":
                    case "PREFS_WARN_GAS_STATIONS_NEARBY":
                    case "PREFS_WARN_REST_AREAS_NEARBY":
                    case "PREFS_WARN_TRUCK_WASHES_NEARBY":
                    case "PREFS_WARN_POI_EARLIER":
                    case "PREFS_WARN_RETAIL_OUTLETS_NEARBY":
                    case "PREFS_WARN_BORDER_PATROL_STATION_NEARBY":
                    case "PREFS_WARN_AGRICULTURAL_INSPECTION_STATIONS_NEARBY":
                    case "PREFS_WARN_TRUCK_PARKING_SAFE_HAVEN_NEARBY":
                        ((SwitchPreference)pref).setChecked(false);
                        break;
                    case "PREFS_WARN_WEIGHSTATION_NEARBY":
                    case "PREFS_WARN_TRUCKSTOP_NEARBY":
                        ((SwitchPreference)pref).setChecked(true);
                        break;
                }
            }
        }
    }

    /**
     * Writes false directly through MapUtils.getPreferences. If this screen is resumed on the same
     * preferences, its listener sees the change, and the disabled branch does nothing.
     */
    public static void disableTruckParkingWarning(Context context) {
        MapUtils.getPreferences(context).edit().putBoolean("PREFS_WARN_TRUCK_PARKING_NEARBY", false).apply();
    }

}
