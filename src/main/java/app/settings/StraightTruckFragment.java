/*
 * Lists straight-truck presets, box and flatbed, and saves the tapped one as the current vehicle.
 * The view setup decorates the list and titles the host activity. onPreferenceTreeClick clears the
 * stored id and label, builds an SAEVehicle for the matched key with no trailers and fifthWheel
 * FALSE, saves it, turns metric off, and posts a delayed action 300 ms later on the main thread.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;

import app.chatbot.MapUtils;
import app.widget.ContextHolder;
import com.albetia.route_lib.model.SAEVehicle;
import androidx.preference.PreferenceFragmentCompat;
import com.albetia.smarttruckroute4.R;

public class StraightTruckFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.gm_straight_truck_fragment);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = getActivity();
        // The title is applied only when isActivityGone returns false.
        if (!MapUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.gm_vehicle_classification_settings_option_straight_truck);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context context = preference.getContext();
        // Clearing happens before the switch, so even an unmatched key leaves the id and label
        // cleared.
        VehicleSettingsFragment.clearVehicleId(context);
        VehicleSettingsFragment.clearVehicleLabel(context);
        // A String switch, so the key must be non-null.
        switch (key) {
            // BOX_16 is narrower than the other box presets (width 96 against 101), with the same
            // height 150 and weight 26000 as BOX_18.
            case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_BOX_16": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 150;
                builder.length = 312;
                builder.width = 96;
                builder.weight = 26000;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                // The save comes before disableMetric, so the preset is stored before the unit
                // setting changes.
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // Identical to the _18 preset in CurtainSideTrucksFragment.
            case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_BOX_18": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 150;
                builder.length = 336;
                builder.width = 101;
                builder.weight = 26000;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // BOX_25 is the only three-axle straight truck here, weighing 33000 at length 420.
            case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_BOX_25": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 150;
                builder.length = 420;
                builder.width = 101;
                builder.weight = 33000;
                builder.hazmat = 0;
                builder.axles = 3;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // Flatbed presets sit lower than box presets, height 120 against 150, with width 96;
            // FLATBED_16 and _18 keep the box lengths 312 and 336.
            case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_FLATBED_16": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 120;
                builder.length = 312;
                builder.width = 96;
                builder.weight = 26000;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_FLATBED_18": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 120;
                builder.length = 336;
                builder.width = 96;
                builder.weight = 26000;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // FLATBED_12 is the lowest, shortest and lightest straight truck: height 84, length
            // 264, weight 19500.
            case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_FLATBED_12": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 84;
                builder.length = 264;
                builder.width = 96;
                builder.weight = 19500;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
        }
        // Posted even when no key matched; the delayed action holds this fragment until it runs.
        new Handler(Looper.getMainLooper()).postDelayed(new app.tasks.DelayedAction(this, 25), 300L);
        // Base-class handling decides the returned value after any preset is stored.
        return super.onPreferenceTreeClick(preference);
    }
}
