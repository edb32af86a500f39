/*
 * Offers double- and triple-trailer presets as a preference list and saves the tapped one as the
 * current vehicle. The screen is inflated from XML in onCreatePreferences and titled in
 * onViewCreated. onPreferenceTreeClick clears the stored id and label, fills an SAEVehicle.Builder
 * for the matched key, saves it, turns metric off and posts a delayed action to the main thread.
 * Unlike the single-unit presets elsewhere, every case here sets weight2, and the triple preset
 * also sets weight3.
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

public class DoubleTrailerFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.gm_double_trailer_fragment);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The decoration is added each time the view is created, using the new view's context.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.gm_vehicle_classification_settings_option_double_trailer);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context context = preference.getContext();
        VehicleSettingsFragment.clearVehicleId(context);
        VehicleSettingsFragment.clearVehicleLabel(context);
        // The key must be non-null for this switch; an unmatched key saves nothing, but the id and
        // label stay cleared.
        switch (key) {
            // This is the only case that sets weight3 and trailers = 3, still with 7 axles like
            // most doubles.
            case "PREFS_PRECONFIGURED_TRIPLE_28": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 1008;
                builder.width = 102;
                // Every case in this file keeps weight at 80000 and varies length, weight2, axles
                // and trailer count instead.
                builder.weight = 80000;
                builder.weight2 = 26500;
                builder.weight3 = 26500;
                builder.hazmat = 0;
                builder.axles = 7;
                builder.trailers = 3;
                // fifthWheel is TRUE in every case of this file, whereas the straight, rental,
                // rollback and pickup presets set it FALSE.
                builder.fifthWheel = Boolean.TRUE;
                // Fields not assigned above, such as weight3 outside the triple case, are left as
                // the builder has them.
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // STAA_DOUBLE is the shortest preset here at 672; apart from length, it matches the
            // two ROCKY_MT presets.
            case "PREFS_PRECONFIGURED_STAA_DOUBLE": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 672;
                builder.width = 102;
                builder.weight = 80000;
                builder.weight2 = 26500;
                builder.hazmat = 0;
                builder.axles = 7;
                builder.trailers = 2;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // ROCKY_MT_DOUBLE_53 and _48 differ only in length, 972 against 912, a gap of 60.
            case "PREFS_PRECONFIGURED_ROCKY_MT_DOUBLE_53": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 972;
                builder.width = 102;
                builder.weight = 80000;
                builder.weight2 = 26500;
                builder.hazmat = 0;
                builder.axles = 7;
                builder.trailers = 2;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            case "PREFS_PRECONFIGURED_ROCKY_MT_DOUBLE_48": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 912;
                builder.width = 102;
                builder.weight = 80000;
                builder.weight2 = 26500;
                builder.hazmat = 0;
                builder.axles = 7;
                builder.trailers = 2;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // The TURNPIKE presets raise axles to 9 and weight2 to 68000, where the other doubles
            // use 7 and 26500.
            case "PREFS_PRECONFIGURED_TURNPIKE_DOUBLE_53": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 1272;
                builder.width = 102;
                builder.weight = 80000;
                builder.weight2 = 68000;
                builder.hazmat = 0;
                builder.axles = 9;
                builder.trailers = 2;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // Differs from TURNPIKE_DOUBLE_53 only in length, 1152 against 1272, a gap of 120.
            case "PREFS_PRECONFIGURED_TURNPIKE_DOUBLE_48": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 1152;
                builder.width = 102;
                builder.weight = 80000;
                builder.weight2 = 68000;
                builder.hazmat = 0;
                builder.axles = 9;
                builder.trailers = 2;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
        }
        // The integer passed to DelayedAction is 20 here and differs per preset fragment, while
        // the 300 ms delay is the same in each.
        new Handler(Looper.getMainLooper()).postDelayed(new app.tasks.DelayedAction(this, 20), 300L);
        // Base-class handling still runs for every tap, after any preset has already been stored.
        return super.onPreferenceTreeClick(preference);
    }
}
