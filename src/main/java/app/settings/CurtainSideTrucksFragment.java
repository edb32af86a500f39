/*
 * Offers curtain-side truck presets as a preference list and, on a tap, stores the chosen preset
 * as the current vehicle. onCreatePreferences inflates the list, and onViewCreated decorates it
 * and titles the host activity. onPreferenceTreeClick clears the saved vehicle id and label, saves
 * a built vehicle for a known key, switches metric off, then posts a delayed action.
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

public class CurtainSideTrucksFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.gm_curtain_side_trucks_fragment);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.gm_vehicle_classification_settings_option_curtain_side_trucks);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context context = preference.getContext();
        // Clearing happens before the key is checked, so every tapped row clears the id and label,
        // even a row whose key matches no case.
        VehicleSettingsFragment.clearVehicleId(context);
        VehicleSettingsFragment.clearVehicleLabel(context);
        // A String switch needs a non-null key; a tapped preference without a key would throw
        // NullPointerException here.
        switch (key) {
            // The two _25 presets share height 150, width 101 and 3 axles, and differ only in
            // length (420 against 480) and weight (54000 against 66000).
            case "PREFS_PRECONFIG_CURTAIN_SIDE_TRUCKS_TAILGATE_25": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 150;
                builder.length = 420;
                builder.width = 101;
                builder.weight = 54000;
                builder.hazmat = 0;
                builder.axles = 3;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                // Metric is switched off only after a matching key has saved its vehicle.
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            case "PREFS_PRECONFIG_CURTAIN_SIDE_TRUCKS_MOFFETT_25": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 150;
                builder.length = 480;
                builder.width = 101;
                builder.weight = 66000;
                builder.hazmat = 0;
                builder.axles = 3;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // Same values as BOX_18 in StraightTruckFragment, field for field.
            case "PREFS_PRECONFIG_CURTAIN_SIDE_TRUCKS_18": {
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
        }
        // Posted to the main looper to run 300 ms later, so it runs after this method returns. It
        // is posted for every tap, matched or not, and keeps this fragment referenced until it
        // fires.
        new Handler(Looper.getMainLooper()).postDelayed(new app.tasks.DelayedAction(this, 19), 300L);
        return super.onPreferenceTreeClick(preference);
    }
}
