/*
 * Lists rollback truck presets. Tapping one replaces the current vehicle with that preset's values
 * and turns metric off, following the same clear, build, save and post sequence as the other
 * preset screens.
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
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.R;

public class RollbackTrucksFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.gm_rollback_trucks_fragment);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.gm_vehicle_classification_settings_option_rollback_trucks);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context context = preference.getContext();
        // Clearing first means the id and label are removed even when the switch below matches
        // nothing.
        VehicleSettingsFragment.clearVehicleId(context);
        VehicleSettingsFragment.clearVehicleLabel(context);
        // All three cases use height 162, width 102, no trailers and fifthWheel FALSE; they differ
        // in length, weight and axles. The key must be non-null for this switch.
        switch (key) {
            // TANDEM_DRIVE has 3 axles, weight 58000 and length 312.
            case "PREFS_PRECONFIG_ROLLBACK_TANDEM_DRIVE": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 312;
                builder.width = 102;
                builder.weight = 58000;
                builder.hazmat = 0;
                builder.axles = 3;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // TANDEM_TAG adds a fourth axle and is the heaviest at 76000, with length 336.
            case "PREFS_PRECONFIG_ROLLBACK_TANDEM_TAG": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 336;
                builder.width = 102;
                builder.weight = 76000;
                builder.hazmat = 0;
                builder.axles = 4;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // SINGLE_DRIVE is the lightest and shortest: 2 axles, weight 33000, length 288.
            case "PREFS_PRECONFIG_ROLLBACK_SINGLE_DRIVE": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 288;
                builder.width = 102;
                builder.weight = 33000;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
        }
        // Posted for every tap, so the delayed action also follows a row that saved nothing.
        new Handler(Looper.getMainLooper()).postDelayed(new app.tasks.DelayedAction(this, 23), 300L);
        // Base-class handling runs after any preset has been stored and decides the returned
        // value.
        return super.onPreferenceTreeClick(preference);
    }
}
