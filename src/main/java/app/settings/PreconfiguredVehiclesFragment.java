/*
 * Shows a list of preset vehicles and replaces the stored vehicle with the one the user taps. Each
 * tap first clears the stored vehicle id and label. For a known key it then saves either a library
 * preset or a vehicle built from fixed values and turns metric units off. Last, it schedules a
 * delayed action on the main thread.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;

import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;

import app.chatbot.MapUtils;
import app.widget.ContextHolder;
import androidx.preference.PreferenceFragmentCompat;
import com.albetia.smarttruckroute4.R;

public class PreconfiguredVehiclesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.vehicle_settings_preconfigured);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = view.getContext();
        getListView().addItemDecoration(new ContextHolder(context));

        Activity hostActivityRef = getActivity();

        if (!MapUtils.isActivityGone(hostActivityRef)) {
            hostActivityRef.setTitle(R.string.preconfigured_vehicles);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {

        String key = preference.getKey();
        Context context = preference.getContext();

        // These clears run for every tapped key, so a key that the switch below does not match
        // leaves the id and label cleared and saves no vehicle.
        VehicleSettingsFragment.clearVehicleId(context);
        VehicleSettingsFragment.clearVehicleLabel(context);

        switch (key) {
            case "PREFS_PRECONFIGURED_AUTO_CARRIER_65":
                // Takes the preset from the vehicle library by the number given here.
                VehicleSettingsFragment.saveVehiclePrefs(context, Vehicle.preset(17));
                SettingsPrefs.disableMetric(context);
                break;
            case "PREFS_PRECONFIGURED_AUTO_CARRIER_75": {
                // The two auto-carrier builds differ only in height and length, and every other
                // field is set the same way; any matched key is followed by disableMetric, so the
                // metric preference ends up off.
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 756;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 5;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
            case "PREFS_PRECONFIGURED_AUTO_CARRIER_80": {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 168;
                builder.length = 816;
                builder.width = 102;
                builder.weight = 80000;
                builder.hazmat = 0;
                builder.axles = 5;
                builder.trailers = 1;
                builder.fifthWheel = Boolean.TRUE;
                VehicleSettingsFragment.saveVehiclePrefs(context, builder.build()); SettingsPrefs.disableMetric(context);
                break;
            }
        }

        // Runs 300 ms after this click, on the main thread, for every tapped key whether or not it
        // matched a preset.
        new Handler(Looper.getMainLooper()).postDelayed(new app.tasks.DelayedAction(this, 18), 300);

        return super.onPreferenceTreeClick(preference);
    }
}
