/*
 * Lists rental truck presets and saves the tapped one as the current vehicle. onCreatePreferences
 * inflates the rental XML, and onViewCreated adds the list decoration and titles the activity when
 * isActivityGone is false. onPreferenceTreeClick clears the stored id and label before saving a
 * preset built for the matched key. Every case saves a two-axle vehicle with no trailers and
 * fifthWheel FALSE and then turns metric off, so the presets differ only in height, length, width
 * and weight.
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

public class RentalTrucksFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.gm_rental_trucks_fragment);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.gm_vehicle_classification_settings_option_rental_trucks);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context context = preference.getContext();
        // Clearing comes first, so the id and label are gone even if the switch below matches
        // nothing.
        VehicleSettingsFragment.clearVehicleId(context);
        VehicleSettingsFragment.clearVehicleLabel(context);
        // The key must be non-null; an unmatched key skips saving and goes straight to the delayed
        // post.
        switch (key) {
            // This is the tallest, longest and heaviest rental preset: height 138, length 409,
            // weight 25500.
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_26": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 138;
                builder.length = 409;
                builder.width = 92;
                builder.weight = 25500;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // _20, _17 and _15 all use width 92 and weight 14500, and only height and length
            // shrink: 121/319, 120/287 and 119/270.
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_20": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 121;
                builder.length = 319;
                builder.width = 92;
                builder.weight = 14500;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_17": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 120;
                builder.length = 287;
                builder.width = 92;
                builder.weight = 14500;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_15": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 119;
                builder.length = 270;
                builder.width = 92;
                builder.weight = 14500;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            // The only rental preset narrower than 92, at width 76, and the lightest at 8600.
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_10": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 103;
                builder.length = 239;
                builder.width = 76;
                builder.weight = 8600;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                // As in every case, the vehicle is saved first and metric is turned off
                // afterwards.
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
        }
        // Runs on the main thread 300 ms after the tap, whether or not a preset was saved, and
        // holds this fragment until then.
        new Handler(Looper.getMainLooper()).postDelayed(new app.tasks.DelayedAction(this, 22), 300L);
        // The returned boolean comes from the base class for this preference.
        return super.onPreferenceTreeClick(preference);
    }
}
