/*
 * Lists pickup truck presets and, on a tap, saves the matching preset as the current vehicle,
 * using the same clear, save, disable-metric and post sequence as the other vehicle classification
 * screens.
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

public class PickupTrucksFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.gm_pickup_trucks_fragment);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.gm_vehicle_classification_settings_option_pickup_trucks);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context context = preference.getContext();
        // These are cleared before the key test, so a tap on any row drops the stored id and
        // label.
        VehicleSettingsFragment.clearVehicleId(context);
        VehicleSettingsFragment.clearVehicleLabel(context);
        // An if/else chain over two keys. key.equals needs a non-null key, and any other key saves
        // nothing but still reaches the delayed post below.
        if (key.equals("PREFS_PRECONFIG_PICKUP_ONE_TON_PLUS")) {
            // ONE_TON_PLUS and QUARTER_TO_ONE_TON share height 162, width 96 and 2 axles; the
            // first is longer (144 against 96) and heavier (26000 against 10360).
            SAEVehicle.Builder builder = new SAEVehicle.Builder();
            builder.height = 162;
            builder.length = 144;
            builder.width = 96;
            builder.weight = 26000;
            builder.hazmat = 0;
            builder.axles = 2;
            builder.trailers = 0;
            builder.fifthWheel = Boolean.FALSE;
            VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
        } else if (key.equals("PREFS_PRECONFIG_PICKUP_QUARTER_TO_ONE_TON")) {
            SAEVehicle.Builder builder = new SAEVehicle.Builder();
            builder.height = 162;
            builder.length = 96;
            builder.width = 96;
            builder.weight = 10360;
            builder.hazmat = 0;
            builder.axles = 2;
            builder.trailers = 0;
            builder.fifthWheel = Boolean.FALSE;
            VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
        }
        // Runs on the main looper 300 ms later, even when neither key matched.
        new Handler(Looper.getMainLooper()).postDelayed(new app.tasks.DelayedAction(this, 21), 300L);
        // The returned boolean comes from the base class alone, not from whether a preset was
        // saved.
        return super.onPreferenceTreeClick(preference);
    }
}
