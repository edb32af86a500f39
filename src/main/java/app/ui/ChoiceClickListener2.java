/*
 * Handles a tap in a dialog list in one of two ways, chosen by mode. Mode 0 queues a
 * favorite-folder update through GeoPlacesJobIntentService, passing the three stored objects as a
 * Context and two Strings. Any other mode reads a vehicle id, label and Vehicle from the tapped
 * Bundle and saves them. If the vehicle's unit system differs from the fragment's current one, it
 * flips the metric switch and stops there. Otherwise it fills that unit system's preference
 * widgets, stores the vehicle, id and label on the fragment, and sets the label as the activity
 * title.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import app.settings.VehicleSettingsFragment;
import app.chatbot.MapUtils;

import com.albetia.common.widget.EditTextWithLabelPreference;
import com.albetia.common.widget.NumberPickerPreference;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.preferences.widget.FeetInchesDoubleEditPreference;
import com.albetia.smarttruckroute4.preferences.widget.MetersCentimetersDoubleEditPreference;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class ChoiceClickListener2 implements DialogInterface.OnClickListener {

	/**
	 * Selects the branch in onClick: 0 queues the folder update, and every other value applies a
	 * chosen vehicle.
	 */
	public final int mode;

	/**
	 * Must be a Context in mode 0 and a VehicleSettingsFragment in any other mode, or the cast in
	 * onClick throws ClassCastException.
	 */
	public final Object context;
	/**
	 * Must be a String in mode 0 and, in other modes, an ArrayAdapter whose items are Bundles.
	 */
	public final Object data;
	/**
	 * Must be a String in mode 0 and an Activity in other modes.
	 */
	public final Object activity;

	public ChoiceClickListener2(Object context, Object data, Object activity, int mode) {
		this.mode = mode;
		this.context = context;
		this.data = data;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode)
		{
			case 0:

		GeoPlacesJobIntentService.enqueueUpdateFavoriteFolder((Context)context, (String)data, (String) activity);
				break;
			default:

					VehicleSettingsFragment fragment = (VehicleSettingsFragment) context;

					// which is the index of the tapped row, so the adapter returns the Bundle
					// behind that row.
					Bundle bundle = (Bundle) ((ArrayAdapter<?>) data).getItem(which);
					// The default Long.MIN_VALUE makes a missing id fail the check below, and ids
					// of zero or below are ignored the same way, with no change made.
					long resultId = bundle.getLong("com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_id", Long.MIN_VALUE);
					if (resultId > 0) {
						String resultLabel = bundle.getString("com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_label");
						// A null or empty label also ends the click without any change.
						if (!TextUtils.isEmpty(resultLabel)) {

							Vehicle bundleVehicle = (Vehicle) MapUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_vehicle", Vehicle.class);
							// If the Bundle holds no Vehicle under this key, nothing is saved.
							if (bundleVehicle != null) {

								Activity activity = (Activity) this.activity;

								// The vehicle is saved and its id and label are recorded before
								// the unit-system check, so these writes happen even when the
								// method returns early below.
								VehicleSettingsFragment.saveVehiclePrefs(activity, bundleVehicle);

								// Only unit system 1 counts as metric; any other value uses the US
								// keys and fields.
								boolean metric = bundleVehicle.getUnitSystem() == 1;

								// Id and label go under separate metric and US keys, so each unit
								// system keeps its own last chosen vehicle.
								MapUtils
										.getPreferences(activity)
										.edit()
										.putLong(metric ? "PREFS_VEHICLE_ID_METRIC" : "PREFS_VEHICLE_ID_US", resultId)
										.putString(metric ? "PREFS_VEHICLE_LABEL_METRIC" : "PREFS_VEHICLE_LABEL_US", resultLabel)
										.apply();

								// A vehicle of the other unit system flips the metric switch instead of filling the fields
								if (metric) {
									if (!fragment.metricEnabled) {
										TwoStatePreference metricVehicleSwitchPreference = (SwitchPreference) fragment.findPreference("PREFS_METRIC_VEHICLE");
										// This toggles the current checked state rather than
										// setting a fixed value. The return skips the field
										// filling, the fragment's id and label, and the title.
										metricVehicleSwitchPreference.setChecked(!metricVehicleSwitchPreference.isChecked());
										return;
									}
								} else {
									if (fragment.metricEnabled) {
										TwoStatePreference metricVehicleSwitchPreference = (SwitchPreference) fragment.findPreference("PREFS_METRIC_VEHICLE");
										metricVehicleSwitchPreference.setChecked(!metricVehicleSwitchPreference.isChecked());
										return;
									}
								}

								// In the metric branch the three dimensions are passed as total
								// centimeters, and in the US branch as total inches.
								int height = bundleVehicle.height;
								int length = bundleVehicle.length;
								int width = bundleVehicle.width;
								int weight = bundleVehicle.weight;
								int weight2 = bundleVehicle.weight2;
								int weight3 = bundleVehicle.weight3;
								int trailers = bundleVehicle.trailers;
								int hazmat = bundleVehicle.hazmat;
								boolean fiveWheel = bundleVehicle.fifthWheel;
								int axles = bundleVehicle.axles;

								if (metric) {
									((MetersCentimetersDoubleEditPreference) fragment.findPreference("PREFS_HEIGHT_METRIC")).setFromTotalCentimeters(height);
									((MetersCentimetersDoubleEditPreference) fragment.findPreference("PREFS_LENGTH_METRIC")).setFromTotalCentimeters(length);
									((MetersCentimetersDoubleEditPreference) fragment.findPreference("PREFS_WIDTH_METRIC")).setFromTotalCentimeters(width);
									((EditTextWithLabelPreference) fragment.findPreference("PREFS_WEIGHT_METRIC")).setText(Integer.toString(weight));
									((EditTextWithLabelPreference) fragment.findPreference("PREFS_WEIGHT2_METRIC")).setText(Integer.toString(weight2));
									((EditTextWithLabelPreference) fragment.findPreference("PREFS_WEIGHT3_METRIC")).setText(Integer.toString(weight3));
									// Hazmat is written straight into the fragment's
									// SharedPreferences as a decimal string, not through a
									// preference object like the other fields.
									fragment.getPreferenceManager().getSharedPreferences().edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmat)).apply();
									((ListPreference) fragment.findPreference("PREFS_TRAILERS_METRIC")).setValue(Integer.toString(trailers));
									// The trailer count decides which extra weight fields are
									// shown. 2 shows weight2 only, 3 shows weight2 and weight3,
									// and any other count (for example 0, 1 or 4) hides both.
									switch (trailers) {
										case 2:
											fragment.findPreference("PREFS_WEIGHT2_METRIC").setVisible(true);
											fragment.findPreference("PREFS_WEIGHT3_METRIC").setVisible(false);
											break;
										case 3:
											fragment.findPreference("PREFS_WEIGHT2_METRIC").setVisible(true);
											fragment.findPreference("PREFS_WEIGHT3_METRIC").setVisible(true);
											break;
										default:
											fragment.findPreference("PREFS_WEIGHT2_METRIC").setVisible(false);
											fragment.findPreference("PREFS_WEIGHT3_METRIC").setVisible(false);
											break;
									}
									((SwitchPreference) fragment.findPreference("PREFS_5THWHEEL_METRIC")).setChecked(fiveWheel);
									((NumberPickerPreference) fragment.findPreference("PREFS_AXLES_METRIC")).setValue(axles);

									// Only metricVehicle is replaced here; usVehicle is left as it
									// was.
									fragment.metricVehicle = bundleVehicle;
								} else {
									((FeetInchesDoubleEditPreference) fragment.findPreference("PREFS_HEIGHT_US")).setFromTotalInches(height);
									((FeetInchesDoubleEditPreference) fragment.findPreference("PREFS_LENGTH_US")).setFromTotalInches(length);
									((FeetInchesDoubleEditPreference) fragment.findPreference("PREFS_WIDTH_US")).setFromTotalInches(width);
									((EditTextWithLabelPreference) fragment.findPreference("PREFS_WEIGHT_US")).setText(Integer.toString(weight));
									((EditTextWithLabelPreference) fragment.findPreference("PREFS_WEIGHT2_US")).setText(Integer.toString(weight2));
									((EditTextWithLabelPreference) fragment.findPreference("PREFS_WEIGHT3_US")).setText(Integer.toString(weight3));
									fragment.getPreferenceManager().getSharedPreferences().edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmat)).apply();
									((ListPreference) fragment.findPreference("PREFS_TRAILERS_US")).setValue(Integer.toString(trailers));
									// Same visibility rule as the metric branch, applied to the US
									// weight fields.
									switch (trailers) {
										case 2:
											fragment.findPreference("PREFS_WEIGHT2_US").setVisible(true);
											fragment.findPreference("PREFS_WEIGHT3_US").setVisible(false);
											break;
										case 3:
											fragment.findPreference("PREFS_WEIGHT2_US").setVisible(true);
											fragment.findPreference("PREFS_WEIGHT3_US").setVisible(true);
											break;
										default:
											fragment.findPreference("PREFS_WEIGHT2_US").setVisible(false);
											fragment.findPreference("PREFS_WEIGHT3_US").setVisible(false);
											break;
									}
									((SwitchPreference) fragment.findPreference("PREFS_5THWHEEL_US")).setChecked(fiveWheel);
									((NumberPickerPreference) fragment.findPreference("PREFS_AXLES_US")).setValue(axles);

									fragment.usVehicle = bundleVehicle;
								}

								// Reached only when the vehicle's unit system matches the
								// fragment, after the fields have been filled.
								fragment.vehicleId = resultId;
								fragment.vehicleLabel = resultLabel;

								// The chosen label becomes the window title.
								activity.setTitle(resultLabel);
							}
						}
					}
		}
	}
}
