/*
 * Lists semi-trailer presets, saves the tapped one as the current vehicle, then turns metric off
 * and posts a delayed action to the main thread. Most keys fill an SAEVehicle.Builder with height
 * 162, width 102, weight 80000, one trailer and fifthWheel TRUE, changing only length and axles.
 * One key saves Vehicle.preset(17) instead, and two keys share one case. onCreatePreferences and
 * onViewCreated only build and title the screen, so every stored change happens in
 * onPreferenceTreeClick.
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
import com.albetia.route_lib.model.Vehicle;
import androidx.preference.PreferenceFragmentCompat;
import com.albetia.smarttruckroute4.R;

public class SemiTrailerFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.gm_semitrailer_fragment);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The decoration is attached to the list each time a view is created, using that view's
        // context.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            // The title is set only when isActivityGone returns false for the host activity.
            activity.setTitle(R.string.gm_vehicle_classification_settings_option_semitrailer);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context context = preference.getContext();
        // These run for every tap before matching, so a key outside the cases below still leaves
        // no vehicle id or label.
        VehicleSettingsFragment.clearVehicleId(context);
        VehicleSettingsFragment.clearVehicleLabel(context);
        // The switch requires a non-null key; unmatched keys fall out with nothing saved and only
        // the delayed post follows.
        switch (key) {
            // SEMI_TRAILER_28 is the only case here with 3 axles; the others use 5, 6 or 7.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_28": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 336;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 3;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // From _32 through _45, only length changes, growing 384, 408, 432, 480, 540, while
            // every other value stays the same.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_32": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 384;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 5;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_34": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 408;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 5;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_36": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 432;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 5;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_40": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 480;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 5;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_45": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 540;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 5;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // Unlike every other case, this loads a stored vehicle type through saveVehiclePrefs
            // instead of builder values.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_53":
                VehicleSettingsFragment.saveVehiclePrefs(context, Vehicle.preset(17));
                // disableMetric still follows, so this case ends with the same metric setting as
                // the builder cases.
                SettingsPrefs.disableMetric(context);
                break;
            // _57 is the longest preset here at 684, with the usual 5 axles.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_57": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 684;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 5;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // COMBO_5 has no body and falls through to _48, so both keys save the same vehicle:
            // length 576, 5 axles.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_COMBO_5":
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_48": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 576;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 5;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // COMBO_6 and COMBO_7 share length 636 and differ only in axles, 6 against 7.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_COMBO_6": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 636;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 6;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_COMBO_7": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 636;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 7;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
        }
        // Posted after the switch regardless of which case ran, including none, and runs 300 ms
        // later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new app.tasks.DelayedAction(this, 24), 300L);
        // The return value is the base class's answer for this preference, not a sign that a
        // preset was saved.
        return super.onPreferenceTreeClick(preference);
    }
}
