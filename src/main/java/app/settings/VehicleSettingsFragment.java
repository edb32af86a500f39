/*
 * Presents and edits the truck profile (height, length, width, weight, trailer weights, axles,
 * fifth wheel and hazmat classes) stored in SharedPreferences under two parallel key families, one
 * ending in _US and one in _METRIC. Static helpers read a family into a Vehicle, falling back to a
 * default for any field that is missing or malformed, and write a Vehicle back. The fragment
 * chooses its layout from the unit flag in onCreatePreferences and loads both families as
 * snapshots in onViewCreated. onResume replays every key through onSharedPreferenceChanged to
 * build summaries and then registers as listener, and onPause unregisters. Each change runs the
 * unit-specific check, then updateSummary, then retints the save icon when the stored values
 * differ from the snapshot of the saved configuration named by vehicleId.
 */
package app.settings;

import app.billing.BackPressedHandler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.chatbot.MapUtils;
import androidx.core.content.ContextCompat;
import app.dialogs.DoubleEditTextPreferenceDialog;
import app.dialogs.DoubleInputDialog;
import app.dialogs.EditTextPreferenceDialog;
import app.dialogs.NumberPickerPreferenceDialog;
import androidx.loader.app.LoaderManager;
import androidx.preference.PreferenceFragmentCompat;
import app.receivers.DelegatingReceiver;
import app.storage.CallbackDispatcher;
import app.ui.ChoiceClickListener2;
import app.ui.DialogShowListener5;
import app.ui.MenuActionHandler;
import app.ui.SpinnerAdapter;
import app.widget.ContextHolder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;
import com.albetia.common.widget.EditTextWithLabelPreference;
import com.albetia.common.widget.NumberPickerPreference;
import com.albetia.route_lib.model.MetricVehicle;
import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SettingsActivity;
import com.albetia.smarttruckroute4.preferences.widget.FeetInchesDoubleEditPreference;
import com.albetia.smarttruckroute4.preferences.widget.MetersCentimetersDoubleEditPreference;
import com.albetia.smarttruckroute4.workers.VehiclesWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class VehicleSettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	public MenuItem loadMenuItem;
	/**
	 * Save action in the menu. updateMenuIcon tints it red while hasUnsavedChanges is true and
	 * does nothing while it is null.
	 */
	public MenuItem saveMenuItem;
	/**
	 * Title shown when no configuration label is stored. It is set in onViewCreated and restored
	 * when all values are reset.
	 */
	public String defaultTitle;
	/**
	 * Id of the saved configuration being edited, read from the family's PREFS_VEHICLE_ID_ key
	 * with -1 meaning none. Null makes hasUnsavedChanges return false and makes updateSavedVehicle
	 * ask for a new name instead of updating.
	 */
	public Long vehicleId;
	public String vehicleLabel;
	/**
	 * Snapshots of each family as last loaded or saved. hasUnsavedChanges compares freshly read
	 * preferences against the active one, and refreshPreferenceValues pushes it back into the
	 * widgets.
	 */
	public Vehicle usVehicle;
	public Vehicle metricVehicle;
	/**
	 * Fallback for every default used by validation, summaries and reset. It is a locale preset in
	 * metric mode and preset 17 in US mode.
	 */
	public Vehicle defaultVehicle;
	/**
	 * Unit family this instance shows. It is fixed when preferences are created, so onResume
	 * compares it with the current flag to detect a switch made elsewhere.
	 */
	public boolean metricEnabled;
	/**
	 * List handed to SpinnerAdapter when saved configurations are listed. A null or empty list
	 * only produces a toast.
	 */
	public ArrayList savedConfigs;

	// Use this flag to avoid prompting for saved vehicle configurations if data isn't loaded yet
	public boolean configLoaded = false;

	// Use these boolean flags to avoid multiple alerts
	public boolean weightPerAxleWarned = false;
	/**
	 * One-shot guards shared by the axle, weight and weight-per-axle warnings. Each is set before
	 * its dialog is built so a second change in the same pass does not stack another dialog.
	 * resetPreferenceValues forces all three on while it writes defaults and clears them
	 * afterwards.
	 */
	public boolean axlesWarned = false;
	public boolean weightWarned = false;

	/**
	 * Registered for the vehicles worker broadcast in onStart and unregistered in onStop, so it
	 * only receives while the fragment is started.
	 */
	public final DelegatingReceiver vehiclesReceiver = new DelegatingReceiver(this, 21);

	/**
	 * Removes only the US-family configuration id. After this, onViewCreated in US mode reads -1
	 * and leaves vehicleId null.
	 */
	public static void clearVehicleId(Context context) {
		MapUtils.getPreferences(context).edit().remove("PREFS_VEHICLE_ID_US").apply();
	}

	/**
	 * Drops the US-family label so onViewCreated falls back to the default title.
	 */
	public static void clearVehicleLabel(Context context) {
		if (TextUtils.isEmpty(null)) {
			MapUtils.getPreferences(context).edit().remove("PREFS_VEHICLE_LABEL_US").apply();
		} else {
			MapUtils.getPreferences(context).edit().putString("PREFS_VEHICLE_LABEL_US", null).apply();
		}
	}

	/**
	 * Picks a preset by the country of the default locale. "CA" and "US" share a preset, and an
	 * empty or unlisted country code takes the default branch.
	 */
	public static Vehicle defaultVehicleForLocale() {
		return switch (Locale.getDefault().getCountry()) {
			case "CA", "US" -> Vehicle.preset(18);
			case "AU" -> Vehicle.preset(21);
			case "GB" -> Vehicle.preset(19);
			default -> Vehicle.preset(20);
		};
	}

	/**
	 * Builds a metric Vehicle field by field. Numeric fields are stored as strings and parsed one
	 * at a time, so a bad value for one field falls back to the locale default for that field
	 * only. For example, PREFS_HEIGHT_METRIC = "abc" throws NumberFormatException and leaves
	 * height at the default while length and width still load. A ClassCastException means the key
	 * holds a value of another type.
	 */
	public static MetricVehicle loadMetricVehicle(final Context context) {
		final SharedPreferences vehiclePrefs = MapUtils.getPreferences(context);

		// Defaults come from the device locale rather than from any stored value.
		final Vehicle defaultVehicle = defaultVehicleForLocale();

		final boolean defEnable5thWheel = defaultVehicle.fifthWheel;
		final int defNewAxles = defaultVehicle.axles;
		final int defHazmatFlagMetric = defaultVehicle.hazmat;
		final int defNewWeight3 = defaultVehicle.weight3;
		final int defNewWeight2 = defaultVehicle.weight2;
		final int defNewTrailers = defaultVehicle.trailers;
		final int defNewWeight = defaultVehicle.weight;
		final int defNewWidth = defaultVehicle.width;
		final int defNewLength = defaultVehicle.length;
		final int defNewHeight = defaultVehicle.height;

		final var builder = new MetricVehicle.Builder();

		try {
			builder.height =
					Integer.parseInt(vehiclePrefs.getString("PREFS_HEIGHT_METRIC", Integer.toString(defNewHeight)));
		} catch (final NumberFormatException | ClassCastException e) {
			builder.height = defNewHeight;
		}
		try {
			builder.length =
					Integer.parseInt(vehiclePrefs.getString("PREFS_LENGTH_METRIC", Integer.toString(defNewLength)));
		} catch (final NumberFormatException | ClassCastException e) {
			builder.length = defNewLength;
		}
		try {
			builder.width =
					Integer.parseInt(vehiclePrefs.getString("PREFS_WIDTH_METRIC", Integer.toString(defNewWidth)));
		} catch (final NumberFormatException | ClassCastException e) {
			builder.width = defNewWidth;
		}
		try {
			builder.weight = Integer.parseInt(vehiclePrefs.getString("PREFS_WEIGHT_METRIC", Integer.toString(defNewWeight)));
		} catch (final NumberFormatException | ClassCastException e) {
			builder.weight = defNewWeight;
		}
		// The trailer count is kept in a local variable because it also decides below which extra
		// weights are read. If parsing fails it stays at the default.
		int trailers = defNewTrailers;
		try {
			trailers = Integer.parseInt(vehiclePrefs.getString("PREFS_TRAILERS_METRIC", Integer.toString(defNewTrailers)));
			builder.trailers = trailers;
		} catch (final NumberFormatException | ClassCastException e) {
			builder.trailers = trailers;
		}
		// Extra trailer weights are read only when there are enough trailers. For example, "2"
		// trailers reads weight2 but not weight3. With 0 or 1 trailer neither is set here and the
		// builder keeps its own value.
		if (trailers > 1) {
			try {
				builder.weight2 =
						Integer.parseInt(vehiclePrefs.getString("PREFS_WEIGHT2_METRIC", Integer.toString(defNewWeight2)));
			} catch (final NumberFormatException | ClassCastException e) {
				builder.weight2 = defNewWeight2;
			}
		}
		if (trailers > 2) {
			try {
				builder.weight3 =
						Integer.parseInt(vehiclePrefs.getString("PREFS_WEIGHT3_METRIC", Integer.toString(defNewWeight3)));
			} catch (final NumberFormatException | ClassCastException e) {
				builder.weight3 = defNewWeight3;
			}
		}
		// Hazmat classes are stored as a decimal string of a bit mask. A parse failure silently
		// keeps the preset mask.
		int hazmatFlags = defHazmatFlagMetric;
		try {
			hazmatFlags = Integer.parseInt(
				vehiclePrefs.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(defHazmatFlagMetric))
			);
		} catch (final NumberFormatException | ClassCastException e) {
			// Ignore this, leave at default
		}
		builder.hazmat = hazmatFlags;
		// Migrate the legacy single hazmat value into the flag set
		if (vehiclePrefs.contains("PREFS_HAZMAT_METRIC")) {
			// A legacy single value is merged into the mask with OR. If hazmatFlag returned 4 and
			// the mask was 1, the result 5 is stored and used. The mask is written back only when
			// the OR adds a bit, and a value of 0 merges nothing.
			try {
				final int value = Integer.parseInt(vehiclePrefs.getString("PREFS_HAZMAT_METRIC", Integer.toString(0)));
				if (value != 0) {
					final int flags = hazmatFlags | Vehicle.hazmatFlag(value);
					if (hazmatFlags != flags) {
						builder.hazmat = flags;
						vehiclePrefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags)).apply();
					}
				}
			} catch (final NumberFormatException | ClassCastException e) {
				// Ignore this, leave at default
			}
			// The legacy key is removed even when its value could not be parsed, so the migration
			// runs at most once.
			vehiclePrefs.edit().remove("PREFS_HAZMAT_METRIC").apply();
		}
		try {
			// Axles are stored as an int and the fifth wheel as a boolean, so getInt and
			// getBoolean are used and only a type mismatch triggers the fallback.
			builder.axles = vehiclePrefs.getInt("PREFS_AXLES_METRIC", defNewAxles);
		} catch (final ClassCastException e) {
			builder.axles = defNewAxles;
		}
		try {
			builder.fifthWheel = vehiclePrefs.getBoolean("PREFS_5THWHEEL_METRIC", defEnable5thWheel);
		} catch (final ClassCastException e) {
			builder.fifthWheel = defEnable5thWheel;
		}
		// Every field above ends with a value, either parsed or default, so build always receives
		// a complete set except for the trailer weights skipped by the count.
		return builder.build();
	}

	/**
	 * Same per-field parsing, fallback, trailer gating and legacy hazmat migration as
	 * loadMetricVehicle, but on the _US keys.
	 */
	public static SAEVehicle loadUsVehicle(final Context context) {
		final SharedPreferences vehiclePrefs = MapUtils.getPreferences(context);

		// The US defaults always use preset 17, whatever the device locale.
		final Vehicle defaultVehicle = Vehicle.preset(17);

		final boolean defEnable5thWheel = defaultVehicle.fifthWheel;
		final int defNewAxles = defaultVehicle.axles;
		final int defHazmatFlagMetric = defaultVehicle.hazmat;
		final int defNewWeight3 = defaultVehicle.weight3;
		final int defNewWeight2 = defaultVehicle.weight2;
		final int defNewTrailers = defaultVehicle.trailers;
		final int defNewWeight = defaultVehicle.weight;
		final int defNewWidth = defaultVehicle.width;
		final int defNewLength = defaultVehicle.length;
		final int defNewHeight = defaultVehicle.height;

		final var builder = new SAEVehicle.Builder();

		try {
			builder.height =
					Integer.parseInt(vehiclePrefs.getString("PREFS_HEIGHT_US", Integer.toString(defNewHeight)));
		} catch (final NumberFormatException | ClassCastException e) {
			builder.height = defNewHeight;
		}
		try {
			builder.length =
					Integer.parseInt(vehiclePrefs.getString("PREFS_LENGTH_US", Integer.toString(defNewLength)));
		} catch (final NumberFormatException | ClassCastException e) {
			builder.length = defNewLength;
		}
		try {
			builder.width =
					Integer.parseInt(vehiclePrefs.getString("PREFS_WIDTH_US", Integer.toString(defNewWidth)));
		} catch (final NumberFormatException | ClassCastException e) {
			builder.width = defNewWidth;
		}
		try {
			builder.weight = Integer.parseInt(vehiclePrefs.getString("PREFS_WEIGHT_US", Integer.toString(defNewWeight)));
		} catch (final NumberFormatException | ClassCastException e) {
			builder.weight = defNewWeight;
		}
		int trailers = defNewTrailers;
		try {
			trailers = Integer.parseInt(vehiclePrefs.getString("PREFS_TRAILERS_US", Integer.toString(defNewTrailers)));
			builder.trailers = trailers;
		} catch (final NumberFormatException | ClassCastException e) {
			builder.trailers = trailers;
		}
		if (trailers > 1) {
			try {
				builder.weight2 =
						Integer.parseInt(vehiclePrefs.getString("PREFS_WEIGHT2_US", Integer.toString(defNewWeight2)));
			} catch (final NumberFormatException | ClassCastException e) {
				builder.weight2 = defNewWeight2;
			}
		}
		if (trailers > 2) {
			try {
				builder.weight3 =
						Integer.parseInt(vehiclePrefs.getString("PREFS_WEIGHT3_US", Integer.toString(defNewWeight3)));
			} catch (final NumberFormatException | ClassCastException e) {
				builder.weight3 = defNewWeight3;
			}
		}
		int hazmatFlags = defHazmatFlagMetric;
		try {
			hazmatFlags = Integer.parseInt(
				vehiclePrefs.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(defHazmatFlagMetric))
			);
		} catch (final NumberFormatException | ClassCastException e) {
			// Ignore this, leave at default
		}
		builder.hazmat = hazmatFlags;
		// Migrate the legacy single hazmat value into the flag set
		if (vehiclePrefs.contains("PREFS_HAZMAT_US")) {
			// Same one-time migration of the legacy US hazmat key into PREFS_HAZMAT_FLAG_US.
			try {
				final int value = Integer.parseInt(vehiclePrefs.getString("PREFS_HAZMAT_US", Integer.toString(0)));
				if (value != 0) {
					final int flags = hazmatFlags | Vehicle.hazmatFlag(value);
					if (hazmatFlags != flags) {
						builder.hazmat = flags;
						vehiclePrefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags)).apply();
					}
				}
			} catch (final NumberFormatException | ClassCastException e) {
				// Ignore this, leave at default
			}
			vehiclePrefs.edit().remove("PREFS_HAZMAT_US").apply();
		}
		try {
			builder.axles = vehiclePrefs.getInt("PREFS_AXLES_US", defNewAxles);
		} catch (final ClassCastException e) {
			builder.axles = defNewAxles;
		}
		try {
			builder.fifthWheel = vehiclePrefs.getBoolean("PREFS_5THWHEEL_US", defEnable5thWheel);
		} catch (final ClassCastException e) {
			builder.fifthWheel = defEnable5thWheel;
		}
		return builder.build();
	}

	/**
	 * Reads the family chosen by the stored unit flag, or by the locale when no flag is stored.
	 */
	public static Vehicle loadVehicle(final Context context) {
		return isMetricPreferred(context) ? loadMetricVehicle(context) : loadUsVehicle(context);
	}

	/**
	 * Writes a Vehicle into the family that matches its unit system, where 1 means metric and any
	 * other value means US. It also sets the unit flag, so a later loadVehicle returns the same
	 * family. Numbers are written as strings to match the getString/parseInt readers, with axles
	 * as an int and the fifth wheel as a boolean. weight2 and weight3 are written whatever the
	 * trailer count.
	 */
	public static void saveVehiclePrefs(final Context context, final Vehicle vehicle) {
		final int heightValue = vehicle.height;
		final int lengthValue = vehicle.length;
		final int widthValue = vehicle.width;
		final int weightValue = vehicle.weight;
		final int weight2Value = vehicle.weight2;
		final int weight3Value = vehicle.weight3;
		final int hazmatFlags = vehicle.hazmat;
		final int trailersValue = vehicle.trailers;
		final boolean enable5thWheel = vehicle.fifthWheel;
		final int axlesValue = vehicle.axles;
		if (vehicle.getUnitSystem() == 1) {
			// The flag goes through its own editor before the field values. When the fragment is
			// registered and the flag actually changes, onSharedPreferenceChanged rebuilds the
			// screen for the other family.
			MapUtils.getPreferences(context).edit().putBoolean("PREFS_METRIC_VEHICLE", true).apply();
			MapUtils.getPreferences(context).edit()
				.putString("PREFS_HEIGHT_METRIC", Integer.toString(heightValue))
				.putString("PREFS_LENGTH_METRIC", Integer.toString(lengthValue))
				.putString("PREFS_WIDTH_METRIC", Integer.toString(widthValue))
				.putString("PREFS_WEIGHT_METRIC", Integer.toString(weightValue))
				.putString("PREFS_WEIGHT2_METRIC", Integer.toString(weight2Value))
				.putString("PREFS_WEIGHT3_METRIC", Integer.toString(weight3Value))
				.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlags))
				.putString("PREFS_TRAILERS_METRIC", Integer.toString(trailersValue))
				.putBoolean("PREFS_5THWHEEL_METRIC", enable5thWheel)
				.putInt("PREFS_AXLES_METRIC", axlesValue)
				.apply();
		} else {
			MapUtils.getPreferences(context).edit().putBoolean("PREFS_METRIC_VEHICLE", false).apply();
			MapUtils.getPreferences(context).edit()
				.putString("PREFS_HEIGHT_US", Integer.toString(heightValue))
				.putString("PREFS_LENGTH_US", Integer.toString(lengthValue))
				.putString("PREFS_WIDTH_US", Integer.toString(widthValue))
				.putString("PREFS_WEIGHT_US", Integer.toString(weightValue))
				.putString("PREFS_WEIGHT2_US", Integer.toString(weight2Value))
				.putString("PREFS_WEIGHT3_US", Integer.toString(weight3Value))
				.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlags))
				.putString("PREFS_TRAILERS_US", Integer.toString(trailersValue))
				.putBoolean("PREFS_5THWHEEL_US", enable5thWheel)
				.putInt("PREFS_AXLES_US", axlesValue)
				.apply();
		}
	}

	/**
	 * Determine whether showing a Metric based {@link Vehicle} is preferred.
	 */
	public static boolean isMetricPreferred(final Context context) {
		// Uses the stored flag, or when it is absent, metric for every default locale except one
		// equal to Locale.US. Because Locale.equals compares language and country, en_US gives
		// false, while en_CA or es_US gives true. A non-boolean stored value falls back to the
		// same locale rule.
		try {
			return MapUtils.getPreferences(context)
					.getBoolean("PREFS_METRIC_VEHICLE", !Locale.US.equals(Locale.getDefault()));
		} catch (final ClassCastException e) {
			return !Locale.US.equals(Locale.getDefault());
		}
	}

	/**
	 * US-only validation for height, length, width and the three weights. Each branch refreshes
	 * the summary, then warns above a limit or pushes up a value below a minimum. Other keys match
	 * no branch. Parse failures are not caught here: they reach onSharedPreferenceChanged, which
	 * resets the key.
	 */
	public final void validateUsPreference(final SharedPreferences sharedPreferences, final String key) {
		final FragmentActivity activity = getActivity();
		// Dialogs and toasts need a live activity, so nothing is done without one.
		if (MapUtils.isActivityGone(activity)) {
			return;
		}
		final Preference preference = findPreference(key);
		switch (key) {
			case "PREFS_HEIGHT_US" -> {
				// Dimensions are whole inches stored as strings. The summary is set before
				// parsing, so a malformed value is shown before the exception resets it.
				final String heightFtinInches = sharedPreferences.getString(key, Integer.toString(defaultVehicle.height));
				preference.setSummary(FeetInchesDoubleEditPreference.formatFeetInches(activity, heightFtinInches, SettingsPrefs.enlargedSpan));
				final int heightValue = Integer.parseInt(heightFtinInches);
				// Above 162 inches (13 ft 6 in) a warning is shown unless suppressed, and this
				// case has no one-shot flag, so every such change can warn again. Below 72 the
				// preference is set to 72 inches, matching the "6 ft" toast. Because of the
				// else-if, only one of the two ever happens.
				if (heightValue > 162 && !sharedPreferences.getBoolean("PREFS_DO_NOT_REMIND_HEIGHT", false)) {
					final var alert = new MaterialAlertDialogBuilder(activity);
					alert.setTitle(R.string.warning_title);
					alert.setMessage(R.string.height_values_limit_exceeded);
					alert.setNeutralButton("Do not remind", new DoNotRemindClickListener(sharedPreferences, 10));
					alert.setPositiveButton(android.R.string.ok, null);
					MapUtils.showDialog(alert.create());
				} else if (heightValue < 72) {
					((FeetInchesDoubleEditPreference) preference).setFromTotalInches(72);
					Toast.makeText(activity, "Minimum height allowed is 6 ft.", Toast.LENGTH_SHORT).show();
				}
			}
			case "PREFS_LENGTH_US" -> {
				final String lengthFtinInches =
						sharedPreferences.getString(key, Integer.toString(defaultVehicle.length));
				preference.setSummary(FeetInchesDoubleEditPreference.formatFeetInches(activity, lengthFtinInches, SettingsPrefs.enlargedSpan));
				final int lengthValue = Integer.parseInt(lengthFtinInches);
				// Over 1200 inches (100 ft) gives the general warning. Otherwise, over 636 inches
				// (53 ft) warns only with the fifth wheel on and exactly one trailer, which is the
				// case where updateSummary titles this field as bumper to kingpin. The trailer
				// count is parsed here, so a malformed count also ends in a reset.
				if (lengthValue > 1200 && !sharedPreferences.getBoolean("PREFS_DO_NOT_REMIND_LENGTH", false)) {
					final var alert = new MaterialAlertDialogBuilder(activity);
					alert.setTitle(R.string.warning_title);
					alert.setMessage(R.string.length_values_limit_exceeded);
					alert.setNeutralButton("Do not remind", new DoNotRemindClickListener(sharedPreferences, 0));
					alert.setPositiveButton(android.R.string.ok, null);
					MapUtils.showDialog(alert.create());
				} else if (lengthValue > 636 && sharedPreferences.getBoolean("PREFS_5THWHEEL_US", defaultVehicle.fifthWheel)
						&& 1 == Integer.parseInt(sharedPreferences.getString("PREFS_TRAILERS_US", Integer.toString(defaultVehicle.trailers)))
								&& !sharedPreferences.getBoolean(
										"PREFS_DO_NOT_REMIND_ABNORMAL_TRAILER_LENGTH", false)) {
					final var alert = new MaterialAlertDialogBuilder(activity);
					alert.setTitle(R.string.warning_title);
					alert.setMessage(R.string.semitrailer_length_warning);
					alert.setNeutralButton("Do not remind", new DoNotRemindClickListener(sharedPreferences, 1));
					alert.setPositiveButton(android.R.string.ok, null);
					MapUtils.showDialog(alert.create());
				}
			}
			case "PREFS_WIDTH_US" -> {
				final String widthFtinInches = sharedPreferences.getString(key, Integer.toString(defaultVehicle.width));
				preference.setSummary(FeetInchesDoubleEditPreference.formatFeetInches(activity, widthFtinInches, SettingsPrefs.enlargedSpan));
				final int widthValue = Integer.parseInt(widthFtinInches);
				// Width above 102 inches (8 ft 6 in) warns unless suppressed. No minimum is
				// enforced.
				if (widthValue > 102 && !sharedPreferences.getBoolean("PREFS_DO_NOT_REMIND_WIDTH", false)) {
					final var alert = new MaterialAlertDialogBuilder(activity);
					alert.setTitle(R.string.warning_title);
					alert.setMessage(R.string.width_values_limit_exceeded);
					alert.setNeutralButton("Do not remind", new DoNotRemindClickListener(sharedPreferences, 2));
					alert.setPositiveButton(android.R.string.ok, null);
					MapUtils.showDialog(alert.create());
				}
			}
			case "PREFS_WEIGHT_US" -> {
				// Gross weight in pounds. The summary inserts the formatted number into a
				// description and styles the number part.
				int weightValue = Integer.parseInt(sharedPreferences.getString(key, Integer.toString(defaultVehicle.weight)));
				final String weightValueString = getString(R.string.weight_values, weightValue);
				preference.setSummary(MapUtils.applyStyleToText(getString(R.string.weight_values_description, weightValueString), weightValueString, SettingsPrefs.enlargedSpan));
				// Over 80,000 lb warns once per pass. Its OK button gets the weight and activity
				// for a follow-up handled by AxleWeightWarningListener.
				if (weightValue > 80_000 && !sharedPreferences.getBoolean("PREFS_DO_NOT_REMIND_WEIGHT", false) && !weightWarned) {
					weightWarned = true;
					final var alert = new MaterialAlertDialogBuilder(activity);
					alert.setTitle(R.string.warning_title);
					alert.setMessage(R.string.weight_exceeds_80000);
					alert.setNeutralButton("Do not remind", new DoNotRemindClickListener(sharedPreferences, 3));
					alert.setPositiveButton(android.R.string.ok, new AxleWeightWarningListener(this, sharedPreferences, weightValue, activity));
					alert.setOnDismissListener(new DialogDismissListener(this, 0));
					MapUtils.showDialog(alert.create());
				} else if (weightValue < 5_000) {
					((EditTextWithLabelPreference) preference).setText(Integer.toString(5_000));
					// Below 5,000 lb the preference is set to 5,000. This branch skips the
					// per-axle check.
					Toast.makeText(activity, "Minimum weight allowed is 5000 lb.", Toast.LENGTH_SHORT).show();
				} else {
					// The per-axle check runs only for weights from 5,000 to 80,000 lb. For
					// example, 80,000 lb on 4 axles is 20,000 lb per axle, which is over 16,000,
					// so it warns. Because the division is in double, 0 axles gives infinity and
					// warns instead of throwing.
					final int axleCount = sharedPreferences.getInt("PREFS_AXLES_US", defaultVehicle.axles);
					if (((double) weightValue / axleCount) > 16_000D
							&& !sharedPreferences.getBoolean("PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", false)
							&& !weightPerAxleWarned) {
						weightPerAxleWarned = true;
						final var alert = new MaterialAlertDialogBuilder(activity);
						alert.setTitle(R.string.warning_title);
						alert.setMessage("Your weight per axle exceeds 16,000 lbs.\nThis might cause issues on your route.\nPlease verify your weight and/or axle setting.");
						alert.setNeutralButton("Do not remind", new DoNotRemindClickListener(sharedPreferences, 4));
						alert.setPositiveButton(android.R.string.ok, null);
						alert.setOnDismissListener(new DialogDismissListener(this, 1));
						MapUtils.showDialog(alert.create());
					}
				}
			}
			// Extra trailer weights treat a stored 0 as unset: 34,000 is shown and written back.
			// They share weightWarned with the gross weight, so one high-weight dialog covers all
			// three. There is no per-axle check here.
			case "PREFS_WEIGHT2_US", "PREFS_WEIGHT3_US" -> {
				int weightValue = 34_000;
				final int storedWeight = Integer.parseInt(sharedPreferences.getString(key, Integer.toString(34_000)));
				if (storedWeight == 0) {
					((EditTextWithLabelPreference) preference).setText(Integer.toString(34_000));
				} else {
					weightValue = storedWeight;
				}
				final String weightValueString = getString(R.string.weight_values, weightValue);
				preference.setSummary(MapUtils.applyStyleToText(getString(R.string.weight_values_description, weightValueString), weightValueString, SettingsPrefs.enlargedSpan));
				if (weightValue > 80_000 && !sharedPreferences.getBoolean("PREFS_DO_NOT_REMIND_WEIGHT", false) && !weightWarned) {
					weightWarned = true;
					final var alert = new MaterialAlertDialogBuilder(activity);
					alert.setTitle(R.string.warning_title);
					alert.setMessage(R.string.weight_exceeds_80000);
					alert.setNeutralButton("Do not remind", new DoNotRemindClickListener(sharedPreferences, 5));
					alert.setPositiveButton(android.R.string.ok, null);
					alert.setOnDismissListener(new DialogDismissListener(this, 6));
					MapUtils.showDialog(alert.create());
				} else if (weightValue < 5_000) {
					((EditTextWithLabelPreference) preference).setText(Integer.toString(5_000));
					Toast.makeText(activity, "Minimum weight allowed is 5000 lb.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Schedules DeferredFragmentAction code 0 on the main thread half a second later. It is used
	 * when the preconfiguration entry is tapped.
	 */
	public final void postRefresh() {
		new Handler(Looper.getMainLooper()).postDelayed(
				new DeferredFragmentAction(this, 0),
				500L);
	}

	/**
	 * Opens the saved-configuration picker. With unsaved edits it first asks: OK and "Continue
	 * without saving" go to DialogActionListener codes 0 and 1, and cancel does nothing.
	 */
	public final void loadSavedConfig() {
		if (configLoaded) {
			final FragmentActivity activity = getActivity();
			if (MapUtils.isActivityGone(activity)) return;

			if (savedConfigs == null || savedConfigs.isEmpty()) {
				Toast.makeText(
						activity, "There are no saved configurations to open.", Toast.LENGTH_LONG).show();
			} else {
				if (hasUnsavedChanges(activity)) {
					final var alert = new MaterialAlertDialogBuilder(activity);
					alert.setMessage("Save changes to the current Vehicle Configuration?");
					alert.setPositiveButton(android.R.string.ok, new DialogActionListener(this, activity, 0));
					alert.setNegativeButton(android.R.string.cancel, null);
					alert.setNeutralButton("Continue without saving", new DialogActionListener(this, activity, 1));
					MapUtils.showDialog(alert.create());
				} else {
					showSavedConfigs(activity);
				}
			}
		} else {
			// Until configLoaded is true, DeferredFragmentAction code 1 is scheduled after 500 ms
			// instead of showing a list that is still empty.
			new Handler(Looper.getMainLooper()).postDelayed(
					new DeferredFragmentAction(this, 1),
					500L);
		}
	}

	/** @noinspection DuplicateBranchesInSwitch*/
	public final void resetPreferenceValues(final SharedPreferences prefs, final String key) {
		// Turning all warning guards on while defaults are written keeps the dialogs from
		// appearing for values the user did not enter. They are cleared again at the end.
		axlesWarned = true;
		weightPerAxleWarned = true;
		weightWarned = true;
		// A null key resets the whole active family and detaches the screen from any saved
		// configuration. A non-null key resets only that one preference. This path is also reached
		// when a stored value fails to parse.
		if (key == null) {
			// Reset all values to defaults
			if (metricEnabled) {
				((MetersCentimetersDoubleEditPreference) findPreference("PREFS_HEIGHT_METRIC"))
						.setFromTotalCentimeters(defaultVehicle.height);
				((MetersCentimetersDoubleEditPreference) findPreference("PREFS_LENGTH_METRIC"))
						.setFromTotalCentimeters(defaultVehicle.length);
				((MetersCentimetersDoubleEditPreference) findPreference("PREFS_WIDTH_METRIC"))
						.setFromTotalCentimeters(defaultVehicle.width);
				((EditTextWithLabelPreference) findPreference("PREFS_WEIGHT_METRIC"))
						.setText(Integer.toString(defaultVehicle.weight));
				findPreference("PREFS_WEIGHT2_METRIC").setVisible(false);
				findPreference("PREFS_WEIGHT3_METRIC").setVisible(false);
				// Hazmat has no widget on this screen because it is edited in
				// HazmatSettingsFragment, so the default mask is written to the preferences
				// directly.
				prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(defaultVehicle.hazmat)).apply();
				((NumberPickerPreference) findPreference("PREFS_AXLES_METRIC")).setValue(defaultVehicle.axles);
				((ListPreference) findPreference("PREFS_TRAILERS_METRIC")).setValue(Integer.toString(defaultVehicle.trailers));
				((SwitchPreference) findPreference("PREFS_5THWHEEL_METRIC")).setChecked(defaultVehicle.fifthWheel);
				// Forgetting the id and label makes later saves create a new configuration instead
				// of overwriting the old one.
				prefs.edit()
						.remove("PREFS_VEHICLE_ID_METRIC")
						.remove("PREFS_VEHICLE_LABEL_METRIC")
						.apply();
				// The snapshot becomes the defaults, matching the values just written.
				metricVehicle = defaultVehicle;
			} else {
				((FeetInchesDoubleEditPreference) findPreference("PREFS_HEIGHT_US"))
						.setFromTotalInches(defaultVehicle.height);
				((FeetInchesDoubleEditPreference) findPreference("PREFS_LENGTH_US"))
						.setFromTotalInches(defaultVehicle.length);
				((FeetInchesDoubleEditPreference) findPreference("PREFS_WIDTH_US"))
						.setFromTotalInches(defaultVehicle.width);
				((EditTextWithLabelPreference) findPreference("PREFS_WEIGHT_US"))
						.setText(Integer.toString(defaultVehicle.weight));
				findPreference("PREFS_WEIGHT2_US").setVisible(false);
				findPreference("PREFS_WEIGHT3_US").setVisible(false);
				prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(defaultVehicle.hazmat)).apply();
				((NumberPickerPreference) findPreference("PREFS_AXLES_US")).setValue(defaultVehicle.axles);
				((ListPreference) findPreference("PREFS_TRAILERS_US")).setValue(Integer.toString(defaultVehicle.trailers));
				((SwitchPreference) findPreference("PREFS_5THWHEEL_US")).setChecked(defaultVehicle.fifthWheel);
				prefs.edit()
						.remove("PREFS_VEHICLE_ID_US")
						.remove("PREFS_VEHICLE_LABEL_US")
						.apply();
				usVehicle = defaultVehicle;
			}

			vehicleId = null;
			vehicleLabel = null;
			// The title returns to the default and the save icon is recomputed. With vehicleId now
			// null, hasUnsavedChanges is false and the icon is untinted.
			final Activity activity = getActivity();
			if (!MapUtils.isActivityGone(activity)) {
				activity.setTitle(defaultTitle);
				// Remove any Save button color markers
				updateMenuIcon(activity);
			}
		} else {
			// Keys that are not listed are left unchanged. The default trailer weights, 34,000 for
			// US and 15,400 for metric, are the same values that the summary code substitutes for
			// a stored 0.
			switch (key) {
				case "PREFS_HEIGHT_US" ->
						((FeetInchesDoubleEditPreference) findPreference(key))
								.setFromTotalInches(defaultVehicle.height);
				case "PREFS_LENGTH_US" ->
						((FeetInchesDoubleEditPreference) findPreference(key))
								.setFromTotalInches(defaultVehicle.length);
				case "PREFS_WIDTH_US" ->
						((FeetInchesDoubleEditPreference) findPreference(key))
								.setFromTotalInches(defaultVehicle.width);
				case "PREFS_HEIGHT_METRIC" ->
						((MetersCentimetersDoubleEditPreference) findPreference(key))
								.setFromTotalCentimeters(defaultVehicle.height);
				case "PREFS_LENGTH_METRIC" ->
						((MetersCentimetersDoubleEditPreference) findPreference(key))
								.setFromTotalCentimeters(defaultVehicle.length);
				case "PREFS_WIDTH_METRIC" ->
						((MetersCentimetersDoubleEditPreference) findPreference(key))
								.setFromTotalCentimeters(defaultVehicle.width);
				case "PREFS_WEIGHT_US" ->
						((EditTextWithLabelPreference) findPreference(key))
								.setText(Integer.toString(defaultVehicle.weight));
				case "PREFS_WEIGHT_METRIC" ->
						((EditTextWithLabelPreference) findPreference(key))
								.setText(Integer.toString(defaultVehicle.weight));
				case "PREFS_WEIGHT2_US" -> ((EditTextWithLabelPreference) findPreference(key)).setText(Integer.toString(34_000));
				case "PREFS_WEIGHT3_US" -> ((EditTextWithLabelPreference) findPreference(key)).setText(Integer.toString(34_000));
				case "PREFS_WEIGHT2_METRIC" -> ((EditTextWithLabelPreference) findPreference(key)).setText(Integer.toString(15_400));
				case "PREFS_WEIGHT3_METRIC" -> ((EditTextWithLabelPreference) findPreference(key)).setText(Integer.toString(15_400));
				case "PREFS_HAZMAT_FLAG_US", "PREFS_HAZMAT_FLAG_METRIC" ->
						prefs.edit().putString(key, Integer.toString(defaultVehicle.hazmat)).apply();
				case "PREFS_AXLES_US" -> ((NumberPickerPreference) findPreference(key)).setValue(defaultVehicle.axles);
				case "PREFS_AXLES_METRIC" -> ((NumberPickerPreference) findPreference(key)).setValue(defaultVehicle.axles);
				// Resetting the trailer count also hides both extra-weight fields.
				case "PREFS_TRAILERS_US" -> {
					((ListPreference) findPreference(key)).setValue(Integer.toString(defaultVehicle.trailers));
					findPreference("PREFS_WEIGHT2_US").setVisible(false);
					findPreference("PREFS_WEIGHT3_US").setVisible(false);
				}
				case "PREFS_TRAILERS_METRIC" -> {
					((ListPreference) findPreference(key)).setValue(Integer.toString(defaultVehicle.trailers));
					findPreference("PREFS_WEIGHT2_METRIC").setVisible(false);
					findPreference("PREFS_WEIGHT3_METRIC").setVisible(false);
				}
				case "PREFS_5THWHEEL_US" -> ((SwitchPreference) findPreference(key)).setChecked(defaultVehicle.fifthWheel);
				case "PREFS_5THWHEEL_METRIC" -> ((SwitchPreference) findPreference(key)).setChecked(defaultVehicle.fifthWheel);
			}
		}
		// These flags are cleared on both paths, so later user edits are checked normally.
		weightPerAxleWarned = false;
		axlesWarned = false;
		weightWarned = false;
	}

	/**
	 * Without a saved id, this asks for a name instead. Otherwise it reads the active family from
	 * the preferences and enqueues a VehiclesWorker job carrying an action, the id and the vehicle
	 * as JSON text. The snapshot is replaced right away, before the job runs, so the save icon
	 * clears immediately.
	 */
	public final void updateSavedVehicle(final Context context) {
		if (vehicleId == null) {
			showNameConfigDialog(context);
		} else {
			final Vehicle vehicle;
			if (metricEnabled) {
				vehicle = loadMetricVehicle(context);
			} else {
				vehicle = loadUsVehicle(context);
			}
			// The id is copied before the asynchronous work is queued, so a later change to the
			// field does not affect this request.
			final Long id = vehicleId;
			try {
				final HashMap<String, Object> inputData = new HashMap<>();
				inputData.put("ACTION", "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.action.update_vehicle");
				inputData.put(
						"com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.param_id",
						id);
				inputData.put(
						"com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.param_vehicle",
						vehicle.toJson().toString());
				final var requestBuilder = new OneTimeWorkRequest.Builder(VehiclesWorker.class);
				// WorkManager Data accepts only simple types, so the vehicle is sent as JSON text
				// and the id as a Long.
				final Data data = new Data.Builder().putAll(inputData).build();
				requestBuilder.setInputData(data);
				final var request = requestBuilder.build();
				// The application context keeps the request independent of the activity that
				// queued it.
				WorkManager.getInstance(context.getApplicationContext()).enqueue(request);
			} catch (final JSONException e) {
				// A JSONException from toJson is rethrown unchecked and is not recovered here.
				throw new RuntimeException(e);
			}

			if (metricEnabled) {
				metricVehicle = vehicle;
			} else {
				usVehicle = vehicle;
			}
			// Remove any Save button color markers
			updateMenuIcon(context);
		}
	}

	/**
	 * Red tint when the preferences differ from the saved snapshot, otherwise a null color. If no
	 * drawable is returned, the current icon stays.
	 */
	public final void updateMenuIcon(final Context context) {
		if (saveMenuItem != null) {
			Drawable drawable = null;
			final boolean useRedIcon = hasUnsavedChanges(context);
			final Integer color = useRedIcon
					? ContextCompat.getColor(context, R.color.red)
					: null;
			if (MapUtils.cachedZoom != null) {
				drawable = MapUtils.getTintedDrawable(context, R.drawable.ic_save, color, PorterDuff.Mode.SRC_IN);
			} else {
				drawable = MapUtils.getTintedDrawable(context, R.drawable.ic_save, color, PorterDuff.Mode.SRC_IN);
			}
			if (drawable != null) {
				saveMenuItem.setIcon(drawable);
			}
		}
	}

	/**
	 * Lists savedConfigs in a dialog. A tap goes to ChoiceClickListener2 code 1 and "Create new"
	 * to DialogActionListener code 2.
	 */
	public final void showSavedConfigs(final FragmentActivity activity) {
		final SpinnerAdapter adapter = new SpinnerAdapter(
				activity, android.R.layout.simple_list_item_1, savedConfigs);
		final var alert = new MaterialAlertDialogBuilder(activity);
		alert.setTitle("Choose a saved configuration");
		final ChoiceClickListener2 choiceListener = new ChoiceClickListener2(this, adapter, activity, 1);
		alert.setAdapter(adapter, choiceListener);
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.setNeutralButton("Create new", new DialogActionListener(this, activity, 2));
		alert.show();
	}

	/**
	 * Pushes the active snapshot into every widget and writes the hazmat mask directly, so the
	 * screen shows the stored configuration. The snapshot must already be loaded, which
	 * onViewCreated does.
	 */
	public final void refreshPreferenceValues() {
		if (metricEnabled) {
			((MetersCentimetersDoubleEditPreference) findPreference("PREFS_HEIGHT_METRIC"))
					.setFromTotalCentimeters(metricVehicle.height);
			((MetersCentimetersDoubleEditPreference) findPreference("PREFS_LENGTH_METRIC"))
					.setFromTotalCentimeters(metricVehicle.length);
			((MetersCentimetersDoubleEditPreference) findPreference("PREFS_WIDTH_METRIC"))
					.setFromTotalCentimeters(metricVehicle.width);
			((EditTextWithLabelPreference) findPreference("PREFS_WEIGHT_METRIC"))
					.setText(Integer.toString(metricVehicle.weight));
			((EditTextWithLabelPreference) findPreference("PREFS_WEIGHT2_METRIC"))
					.setText(Integer.toString(metricVehicle.weight2));
			((EditTextWithLabelPreference) findPreference("PREFS_WEIGHT3_METRIC"))
					.setText(Integer.toString(metricVehicle.weight3));
			getPreferenceManager().getSharedPreferences().edit()
					.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(metricVehicle.hazmat))
					.apply();
			((NumberPickerPreference) findPreference("PREFS_AXLES_METRIC"))
					.setValue(metricVehicle.axles);
			((ListPreference) findPreference("PREFS_TRAILERS_METRIC"))
					.setValue(Integer.toString(metricVehicle.trailers));
			final int trailers = metricVehicle.trailers;
			// The extra-weight fields follow the trailer count: 2 shows weight2 only, 3 shows
			// both, and 0, 1 or any other count hides both.
			switch (trailers) {
				case 2 -> {
					findPreference("PREFS_WEIGHT2_METRIC").setVisible(true);
					findPreference("PREFS_WEIGHT3_METRIC").setVisible(false);
				}
				case 3 -> {
					findPreference("PREFS_WEIGHT2_METRIC").setVisible(true);
					findPreference("PREFS_WEIGHT3_METRIC").setVisible(true);
				}
				default -> {
					findPreference("PREFS_WEIGHT2_METRIC").setVisible(false);
					findPreference("PREFS_WEIGHT3_METRIC").setVisible(false);
				}
			}
			((SwitchPreference) findPreference("PREFS_5THWHEEL_METRIC"))
					.setChecked(metricVehicle.fifthWheel);
		} else {
			((FeetInchesDoubleEditPreference) findPreference("PREFS_HEIGHT_US"))
					.setFromTotalInches(usVehicle.height);
			((FeetInchesDoubleEditPreference) findPreference("PREFS_LENGTH_US"))
					.setFromTotalInches(usVehicle.length);
			((FeetInchesDoubleEditPreference) findPreference("PREFS_WIDTH_US"))
					.setFromTotalInches(usVehicle.width);
			((EditTextWithLabelPreference) findPreference("PREFS_WEIGHT_US"))
					.setText(Integer.toString(usVehicle.weight));
			((EditTextWithLabelPreference) findPreference("PREFS_WEIGHT2_US"))
					.setText(Integer.toString(usVehicle.weight2));
			((EditTextWithLabelPreference) findPreference("PREFS_WEIGHT3_US"))
					.setText(Integer.toString(usVehicle.weight3));
			getPreferenceManager().getSharedPreferences().edit()
					.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(usVehicle.hazmat))
					.apply();
			((NumberPickerPreference) findPreference("PREFS_AXLES_US"))
					.setValue(usVehicle.axles);
			((ListPreference) findPreference("PREFS_TRAILERS_US"))
					.setValue(Integer.toString(usVehicle.trailers));
			final int trailers = usVehicle.trailers;
			switch (trailers) {
				case 2 -> {
					findPreference("PREFS_WEIGHT2_US").setVisible(true);
					findPreference("PREFS_WEIGHT3_US").setVisible(false);
				}
				case 3 -> {
					findPreference("PREFS_WEIGHT2_US").setVisible(true);
					findPreference("PREFS_WEIGHT3_US").setVisible(true);
				}
				default -> {
					findPreference("PREFS_WEIGHT2_US").setVisible(false);
					findPreference("PREFS_WEIGHT3_US").setVisible(false);
				}
			}
			((SwitchPreference) findPreference("PREFS_5THWHEEL_US"))
					.setChecked(usVehicle.fifthWheel);
		}
	}

	/**
	 * Chooses the key family and defaults, then the layout. Metric layouts differ by country, with
	 * CA and US sharing one. Every layout must contain PREFS_METRIC_VEHICLE, because its change
	 * listener is attached without a null check.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		final FragmentActivity context = getActivity();
		if (!MapUtils.isActivityGone(context)) {
			defaultVehicle = isMetricPreferred(context) ? defaultVehicleForLocale() : Vehicle.preset(17);
			// metricEnabled is assigned inside the condition, so the family is fixed from here on
			// for this instance.
			if (metricEnabled = isMetricPreferred(context)) {
				switch (Locale.getDefault().getCountry()) {
					case "CA", "US" -> addPreferencesFromResource(R.xml.settings_vehicle_metric);
					case "AU" -> addPreferencesFromResource(R.xml.settings_vehicle_metric_au);
					case "GB" -> addPreferencesFromResource(R.xml.settings_vehicle_metric_uk);
					default -> addPreferencesFromResource(R.xml.settings_vehicle_metric_eu);
				}
			} else {
				addPreferencesFromResource(R.xml.settings_vehicle_us);
			}
			findPreference("PREFS_METRIC_VEHICLE")
					.setOnPreferenceChangeListener(new CallbackDispatcher(this, 11));
			final FragmentActivity activity = getActivity();
			if (!MapUtils.isActivityGone(activity)) {
				// Inside SettingsActivity the preconfiguration JSON entry is taken off the root
				// screen, if both are present.
				if (activity instanceof SettingsActivity) {
					final Preference preference = findPreference("PREFS_PRECONFIG_JSON_US");
					if (preference != null) {
						final PreferenceScreen rootScreen = getPreferenceScreen();
						if (rootScreen != null)  {
							// Removing it also lets the list adapter resync with the changed hierarchy
							rootScreen.removePreference(preference);
						}
					}
				}
			}
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The back-press callback is bound to this fragment's lifecycle, so it is dropped when the
		// fragment is destroyed.
		requireActivity().getOnBackPressedDispatcher().addCallback(this, new BackPressedHandler(this, 3));
	}

	/**
	 * Unregisters so that changes made while paused are not handled. onResume replays all keys
	 * instead.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		final SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * If the unit flag changed while the fragment was away, the screen no longer matches.
	 * DeferredFragmentAction code 2 is scheduled and the listener is not registered. Otherwise
	 * each key of the family is replayed to rebuild summaries and run checks, and only then is the
	 * listener registered, so writes made during the replay do not call back.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		if (metricEnabled != isMetricPreferred(getContext())) {
			new Handler(Looper.getMainLooper()).postDelayed(
					new DeferredFragmentAction(this, 2),
					500L);
		} else {
			final Preference screen = getPreferenceScreen();
			if (screen != null) {
				final SharedPreferences prefs = screen.getSharedPreferences();
				if (prefs != null) {
					// Order matters. Weight runs before axles so its per-axle check and the axle
					// check are not both tried with unset guards, and trailers run before the
					// fifth wheel so the fifth wheel sets the final length title.
					if (metricEnabled) {
						onSharedPreferenceChanged(prefs, "PREFS_HEIGHT_METRIC");
						onSharedPreferenceChanged(prefs, "PREFS_LENGTH_METRIC");
						onSharedPreferenceChanged(prefs, "PREFS_WIDTH_METRIC");
						onSharedPreferenceChanged(prefs, "PREFS_WEIGHT_METRIC");
						onSharedPreferenceChanged(prefs, "PREFS_WEIGHT2_METRIC");
						onSharedPreferenceChanged(prefs, "PREFS_WEIGHT3_METRIC");
						onSharedPreferenceChanged(prefs, "PREFS_HAZMAT_FLAG_METRIC");
						onSharedPreferenceChanged(prefs, "PREFS_TRAILERS_METRIC");
						onSharedPreferenceChanged(prefs, "PREFS_AXLES_METRIC");
						onSharedPreferenceChanged(prefs, "PREFS_5THWHEEL_METRIC");
					} else {
						onSharedPreferenceChanged(prefs, "PREFS_HEIGHT_US");
						onSharedPreferenceChanged(prefs, "PREFS_LENGTH_US");
						onSharedPreferenceChanged(prefs, "PREFS_WIDTH_US");
						onSharedPreferenceChanged(prefs, "PREFS_WEIGHT_US");
						onSharedPreferenceChanged(prefs, "PREFS_WEIGHT2_US");
						onSharedPreferenceChanged(prefs, "PREFS_WEIGHT3_US");
						onSharedPreferenceChanged(prefs, "PREFS_HAZMAT_FLAG_US");
						onSharedPreferenceChanged(prefs, "PREFS_TRAILERS_US");
						onSharedPreferenceChanged(prefs, "PREFS_AXLES_US");
						onSharedPreferenceChanged(prefs, "PREFS_5THWHEEL_US");
					}
					// In US mode the switch is set from the snapshot loaded in onViewCreated while
					// the listener is still unregistered.
					if (!metricEnabled) {
						final SwitchPreference enable5thWheelUs =
								(SwitchPreference) findPreference("PREFS_5THWHEEL_US");
						if (enable5thWheelUs != null) {
							enable5thWheelUs.setChecked(usVehicle.fifthWheel);
						}
					}

					prefs.registerOnSharedPreferenceChangeListener(this);
				}
			}
		}
	}

	/**
	 * A unit-flag change swaps this fragment for a fresh instance through the back stack, because
	 * the layout and metricEnabled are fixed at creation. Any other key goes to the unit-specific
	 * handler, then to updateSummary, then updates the save icon. A NumberFormatException or
	 * ClassCastException from any of them resets that key to its default.
	 */
	@Override
	public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		if ("PREFS_METRIC_VEHICLE".equals(key)) {
			if (isAdded()) {
				final FragmentManager parentFm = getParentFragmentManager();
				// The current entry is popped first so the replacement takes its place, and back
				// does not return to the old layout.
				parentFm.popBackStackImmediate();
				final FragmentTransaction transaction = parentFm.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
				transaction.replace(R.id.settings_fragment_view, new VehicleSettingsFragment(), key);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		} else {
			try {
				if (metricEnabled) {
					updateMetricSummary(sharedPreferences, key);
				} else {
					validateUsPreference(sharedPreferences, key);
				}
				// updateSummary runs after the unit-specific step for every key. It handles axles,
				// trailers, fifth wheel and hazmat for both families.
				updateSummary(sharedPreferences, key);
				final FragmentActivity activity = getActivity();
				if (!MapUtils.isActivityGone(activity)) {
					updateMenuIcon(activity);
				}
			} catch (final NumberFormatException | ClassCastException e) {
				resetPreferenceValues(sharedPreferences, key);
			}
		}
	}

	/**
	 * The receiver is registered before the loader starts, so broadcasts sent while loading are
	 * received. forceLoad makes loader 10 reload on every start rather than reuse earlier results.
	 * Both are undone in onStop.
	 */
	@Override
	public final void onStart() {
		super.onStart();

		final Context context = getContext();
		if (context != null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.albetia.smarttruckroute4.services.broadcast.vehicles_worker");
			LocalBroadcastManager.getInstance(context).registerReceiver(vehiclesReceiver, filter);

			final LoaderManager
					loaderManager = LoaderManager.getInstance(this);
			loaderManager.initLoader(10, null, new VehicleLoaderCallbacks(this, context))
				.forceLoad();
		}
	}

	/**
	 * Mirrors onStart: the receiver is unregistered and loader 10 is destroyed, so the next start
	 * loads again.
	 */
	@Override
	public final void onStop() {
		super.onStop();

		final Context context = getContext();
		if (context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(vehiclesReceiver);
		}

		final LoaderManager
				loaderManager = LoaderManager.getInstance(this);
		loaderManager.destroyLoader(10);
	}

	/**
	 * Reads the id and label of the active family, loads both families as snapshots, and sets the
	 * title to the label or the default. vehicleId and the snapshots are used by every later save
	 * and unsaved-changes check.
	 */
	@Override
	public final void onViewCreated(final View view, final Bundle savedInstanceState) {
		final Context context = view.getContext();
		super.onViewCreated(view, savedInstanceState);
		getListView().addItemDecoration(new ContextHolder(view.getContext()));
		final var menuProvider = new MenuActionHandler(this, 5);
		// The menu provider is active only while the view is resumed and is removed with the view.
		requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
		final long vId =
			MapUtils.getPreferences(context)
				.getLong(metricEnabled ? "PREFS_VEHICLE_ID_METRIC" : "PREFS_VEHICLE_ID_US", -1L);
		// -1 is the stored marker for no saved configuration. For example, a missing
		// PREFS_VEHICLE_ID_US leaves vehicleId null.
		vehicleId = vId == -1L ? null : vId;
		vehicleLabel =
				MapUtils.getPreferences(context)
					.getString(
							metricEnabled ? "PREFS_VEHICLE_LABEL_METRIC" : "PREFS_VEHICLE_LABEL_US",
							null);

		// Both families are loaded whichever one is shown. Reading them here also runs the legacy
		// hazmat migration.
		usVehicle = loadUsVehicle(context);
		metricVehicle = loadMetricVehicle(context);

		if (vehicleLabel != null) {
			getActivity().setTitle(vehicleLabel);
		}

		final Activity activity = getActivity();
		if (!MapUtils.isActivityGone(activity)) {
			// An empty or null label gives the default title.
			defaultTitle = getString(R.string.pref_category_vehicle_dimensions);
			activity.setTitle(TextUtils.isEmpty(vehicleLabel) ? defaultTitle : vehicleLabel);
		}
	}

	/**
	 * The three custom preference types open their own dialog fragments under the tag the
	 * preference library uses for its dialogs. The key travels in the arguments, and the target
	 * fragment lets the dialog find its preference. Every other type, or any call while the
	 * fragment is not added, uses the library dialog.
	 */
	@Override
	public final void onDisplayPreferenceDialog(final Preference preference) {
		if (isAdded()) {
			final FragmentManager parentFragmentManager = getParentFragmentManager();
			if (preference instanceof NumberPickerPreference) {
				final String key = preference.getKey();
				final NumberPickerPreferenceDialog dialogFragment = new NumberPickerPreferenceDialog();
				final Bundle bundle = new Bundle(1);
				bundle.putString("key", key);
				dialogFragment.setArguments(bundle);
				dialogFragment.setTargetFragment(this, 0);
				dialogFragment.show(parentFragmentManager, "androidx.preference.PreferenceFragment.DIALOG");
			}
			else if (preference instanceof EditTextWithLabelPreference) {
				final EditTextPreferenceDialog dialogFragment =
						EditTextPreferenceDialog.newInstance(this, preference.getKey());
				dialogFragment.show(parentFragmentManager, "androidx.preference.PreferenceFragment.DIALOG");
			}
			else if (preference instanceof DoubleEditTextWithLabelsPreference) {
				final String key = preference.getKey();
				final DoubleEditTextPreferenceDialog dialogFragment = new DoubleEditTextPreferenceDialog();
				final Bundle bundle = new Bundle(1);
				bundle.putString("key", key);
				dialogFragment.setArguments(bundle);
				dialogFragment.setTargetFragment(this, 0);
				dialogFragment.show(parentFragmentManager, "androidx.preference.PreferenceFragment.DIALOG");
			}
			else {
				super.onDisplayPreferenceDialog(preference);
			}
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	/**
	 * Handles entries that open other screens or dialogs. The hazmat and preconfigured-vehicle
	 * entries replace this fragment on the back stack with the key as tag. Reset asks first and
	 * hands OK to VehicleDialogClickListener code 0. Other keys do nothing here, and the
	 * superclass result is always returned.
	 */
	@Override
	public final boolean onPreferenceTreeClick(final Preference preference) {
		final FragmentActivity activity = getActivity();
		if (!MapUtils.isActivityGone(activity) && isAdded()) {
			final String prefKey = preference.getKey();
			switch (prefKey) {
				case "PREFS_PRECONFIG_JSON_US" -> postRefresh();
				case "PREFS_PRECONFIGURED_VEHICLES_US" -> {
					final FragmentManager parentFragmentManager = getParentFragmentManager();
					final FragmentTransaction transaction =
							parentFragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
					transaction.replace(R.id.settings_fragment_view, new PreconfigFragment(), prefKey);
					transaction.addToBackStack(null);
					transaction.commit();
				}
				case "PREFS_VEHICLE_RESET" -> {
					final var alert = new MaterialAlertDialogBuilder(activity);
					alert.setTitle(R.string.confirm_reset_prefs_title);
					alert.setMessage(R.string.confirm_reset_vehicle_defaults);
					alert.setPositiveButton(android.R.string.ok, new VehicleDialogClickListener(this, 0));
					alert.setNegativeButton(android.R.string.cancel, null);
					MapUtils.showDialog(alert.create());
				}
				case "PREFS_HAZMAT_FLAG_US", "PREFS_HAZMAT_FLAG_METRIC" -> {
					final FragmentManager parentFragmentManager = getParentFragmentManager();
					final FragmentTransaction transaction =
							parentFragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
					transaction.replace(R.id.settings_fragment_view, new HazmatSettingsFragment(), prefKey);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			}
		}
		return super.onPreferenceTreeClick(preference);
	}

	/**
	 * Builds a name prompt from a plain alert wrapped in DoubleInputDialog. Only the first field
	 * is shown, as a single-line text field. OK has no listener here: the work on show is handed
	 * to DialogShowListener5 code 6 together with the input dialog.
	 */
	public final void showNameConfigDialog(final Context context) {
		final var alert = new MaterialAlertDialogBuilder(context);
		alert.setTitle("Create a name for this configuration");
		alert.setPositiveButton(R.string.btn_ok, null);
		alert.setNegativeButton(android.R.string.cancel, null);
		final var dialog = alert.create();
		final DoubleInputDialog inputDialog = new DoubleInputDialog(dialog);
		inputDialog.setOnShowListener(new DialogShowListener5(this, inputDialog, 6));
		final TextView inputEnterName = inputDialog.firstInput;
		inputEnterName.setHint("Configuration name");
		inputEnterName.setInputType(InputType.TYPE_CLASS_TEXT);
		inputEnterName.setText(null);
		inputDialog.secondInput.setVisibility(View.GONE);
		inputDialog.show();
	}

	/**
	 * Without a saved configuration there is nothing to differ from, so the answer is false.
	 * Otherwise the active family is reread and compared with the snapshot using Vehicle.equals.
	 * For example, loading a configuration at 70,000 lb and then entering 75,000 gives true, and
	 * the save icon turns red.
	 */
	public final boolean hasUnsavedChanges(final Context context) {
		if (vehicleId == null) {
			return false;
		} else {
			final boolean hasChanges;
			if (metricEnabled) {
				hasChanges = !loadMetricVehicle(context).equals(metricVehicle);
			} else {
				hasChanges = !loadUsVehicle(context).equals(usVehicle);
			}
			return hasChanges;
		}
	}

	/**
	 * Summaries and checks shared by both families for axles, trailers, fifth wheel and hazmat.
	 * Other keys match nothing. Parse failures propagate to onSharedPreferenceChanged.
	 */
	public final void updateSummary(final SharedPreferences sharedPreferences, final String key) {
		final FragmentActivity activity = getActivity();
		if (MapUtils.isActivityGone(activity)) {
			return;
		}
		final Preference preference = findPreference(key);
		switch (key) {
			case "PREFS_AXLES_US", "PREFS_AXLES_METRIC" -> {
				// Valid axle counts are 2 to 33. A missing key reads -1, so it is replaced by the
				// default and written back.
				int axlesValue = sharedPreferences.getInt(key, -1);
				if (axlesValue < 2 || axlesValue > 33) {
					axlesValue = defaultVehicle.axles;
					((NumberPickerPreference) preference).setValue(axlesValue);
				}
				final String axlesValueString = getString(R.string.weight_values, axlesValue);
				preference.setSummary(MapUtils.applyStyleToText(axlesValueString, axlesValueString, SettingsPrefs.enlargedSpan));
				final int trailers =
						"PREFS_AXLES_METRIC".equals(key)
						? Integer.parseInt(sharedPreferences.getString("PREFS_TRAILERS_METRIC", Integer.toString(defaultVehicle.trailers)))
								: Integer.parseInt(sharedPreferences.getString("PREFS_TRAILERS_US", Integer.toString(defaultVehicle.trailers)));
				// With fewer than 5 axles, the fifth wheel on and at least one trailer, a reminder
				// is shown once that the count is the total number of axles. OK passes the key and
				// preferences to AxleWeightClickListener.
				if (axlesValue < 5
						&& sharedPreferences.getBoolean("PREFS_AXLES_METRIC".equals(key) ? "PREFS_5THWHEEL_METRIC" : "PREFS_5THWHEEL_US", defaultVehicle.fifthWheel)
						&& trailers > 0
						&& !sharedPreferences.getBoolean("PREFS_DO_NOT_REMIND_AXLES", false)
						&& !axlesWarned) {
					axlesWarned = true;
					final var alert = new MaterialAlertDialogBuilder(activity);
					alert.setTitle(R.string.warning_title);
					alert.setMessage("The Axle value is for the total number of axles. This is usually FIVE for a typical Semi-Tractor Trailer (18-Wheelers). Please verify.");
					alert.setNeutralButton("Do not remind", new DoNotRemindClickListener(sharedPreferences, 6));
					alert.setPositiveButton(android.R.string.ok, new AxleWeightClickListener(this, key, sharedPreferences, activity));
					alert.setOnDismissListener(new DialogDismissListener(this, 4));
					MapUtils.showDialog(alert.create());
				} else if ("PREFS_AXLES_US".equals(key)) {
					// US only: with 70,000 lb on 4 axles the load is 17,500 lb per axle, over
					// 16,000, so it warns once per pass unless suppressed. Metric has no per-axle
					// check.
					final int weight =
							Integer.parseInt(sharedPreferences.getString("PREFS_WEIGHT_US", Integer.toString(defaultVehicle.weight)));
					final double weightPerAxle = weight / (double) axlesValue;
					if (weightPerAxle > 16_000D
							&& !sharedPreferences.getBoolean(
									"PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", false)
							&& !weightPerAxleWarned) {
						weightPerAxleWarned = true;
						final var alert = new MaterialAlertDialogBuilder(activity);
						alert.setTitle(R.string.warning_title);
						alert.setMessage("Your weight per axle exceeds 16,000 lbs.\nThis might cause issues on your route.\nPlease verify your weight and/or axle setting.");
						alert.setNeutralButton("Do not remind", new DoNotRemindClickListener(sharedPreferences, 9));
						alert.setPositiveButton(android.R.string.ok, null);
						alert.setOnDismissListener(new DialogDismissListener(this, 5));
						MapUtils.showDialog(alert.create());
					}
				}
			}
			case "PREFS_TRAILERS_US", "PREFS_TRAILERS_METRIC" -> {
				// A missing count reads "-1". Any count outside 0 to 3 is replaced by the default
				// and written back.
				int trailersValue = Integer.parseInt(sharedPreferences.getString(key, "-1"));
				switch (trailersValue) {
					case 0, 1, 2, 3 -> {}
					default -> {
						trailersValue = defaultVehicle.trailers;
						((ListPreference) preference).setValue(Integer.toString(trailersValue));
					}
				}
				final Preference lengthPreference = findPreference(metricEnabled ? "PREFS_LENGTH_METRIC" : "PREFS_LENGTH_US");
				// The length field is titled bumper to kingpin only with exactly one trailer and
				// the fifth wheel on, and bumper to rear otherwise. The fifth-wheel branch repeats
				// this test, so changing either value keeps the title right.
				if (trailersValue == 1 && sharedPreferences.getBoolean(metricEnabled ? "PREFS_5THWHEEL_METRIC" : "PREFS_5THWHEEL_US", defaultVehicle.fifthWheel)) {
					lengthPreference.setTitle(lengthPreference.getContext().getString(R.string.preference_length_from_bumper_to_kingpin_summary));
					if (lengthPreference instanceof DialogPreference) {
						DialogPreference dialogPreference = (DialogPreference) lengthPreference;
						dialogPreference.setDialogTitle(dialogPreference.getContext().getString(R.string.preference_length_from_bumper_to_kingpin_summary));
					}
				} else {
					lengthPreference.setTitle(lengthPreference.getContext().getString(R.string.preference_length_from_bumper_to_rear_summary));
					if (lengthPreference instanceof DialogPreference) {
						DialogPreference dialogPreference = (DialogPreference) lengthPreference;
						dialogPreference.setDialogTitle(dialogPreference.getContext().getString(R.string.preference_length_from_bumper_to_rear_summary));
					}
				}
				// Sets the summary and shows the extra-weight fields for the count: weight2 from 2
				// trailers and weight3 at 3. The 0 summary is left unstyled.
				switch (trailersValue) {
					case 0 -> {
						preference.setSummary(getString(R.string.preference_trailers_summary_0));
						findPreference(metricEnabled ? "PREFS_WEIGHT2_METRIC" : "PREFS_WEIGHT2_US").setVisible(false);
						findPreference(metricEnabled ? "PREFS_WEIGHT3_METRIC" : "PREFS_WEIGHT3_US").setVisible(false);
					}
					case 1 -> {
						final String trailersValueString = getString(R.string.preference_trailers_summary_1);
						preference.setSummary(MapUtils.applyStyleToText(trailersValueString, trailersValueString, SettingsPrefs.enlargedSpan));
						findPreference(metricEnabled ? "PREFS_WEIGHT2_METRIC" : "PREFS_WEIGHT2_US").setVisible(false);
						findPreference(metricEnabled ? "PREFS_WEIGHT3_METRIC" : "PREFS_WEIGHT3_US").setVisible(false);
					}
					case 2 -> {
						final String trailersValueString = getString(R.string.preference_trailers_summary_2);
						preference.setSummary(MapUtils.applyStyleToText(trailersValueString, trailersValueString, SettingsPrefs.enlargedSpan));
						findPreference(metricEnabled ? "PREFS_WEIGHT2_METRIC" : "PREFS_WEIGHT2_US").setVisible(true);
						findPreference(metricEnabled ? "PREFS_WEIGHT3_METRIC" : "PREFS_WEIGHT3_US").setVisible(false);
					}
					case 3 -> {
						final String trailersValueString = getString(R.string.preference_trailers_summary_3);
						preference.setSummary(MapUtils.applyStyleToText(trailersValueString, trailersValueString, SettingsPrefs.enlargedSpan));
						findPreference(metricEnabled ? "PREFS_WEIGHT2_METRIC" : "PREFS_WEIGHT2_US").setVisible(true);
						findPreference(metricEnabled ? "PREFS_WEIGHT3_METRIC" : "PREFS_WEIGHT3_US").setVisible(true);
					}
				}
			}
			case "PREFS_5THWHEEL_US", "PREFS_5THWHEEL_METRIC" -> {
				final Preference lengthPreference = findPreference(metricEnabled ? "PREFS_LENGTH_METRIC" : "PREFS_LENGTH_US");
				if (sharedPreferences.getBoolean(key, defaultVehicle.fifthWheel)
						&& 1 == Integer.parseInt(sharedPreferences.getString(metricEnabled ? "PREFS_TRAILERS_METRIC" : "PREFS_TRAILERS_US", Integer.toString(defaultVehicle.trailers)))) {
					lengthPreference.setTitle(lengthPreference.getContext().getString(R.string.preference_length_from_bumper_to_kingpin_summary));
					if (lengthPreference instanceof DialogPreference) {
						DialogPreference dialogPreference = (DialogPreference) lengthPreference;
						dialogPreference.setDialogTitle(dialogPreference.getContext().getString(R.string.preference_length_from_bumper_to_kingpin_summary));
					}
				} else {
					lengthPreference.setTitle(lengthPreference.getContext().getString(R.string.preference_length_from_bumper_to_rear_summary));
					if (lengthPreference instanceof DialogPreference) {
						DialogPreference dialogPreference = (DialogPreference) lengthPreference;
						dialogPreference.setDialogTitle(dialogPreference.getContext().getString(R.string.preference_length_from_bumper_to_rear_summary));
					}
				}

			}
			case "PREFS_HAZMAT_FLAG_US", "PREFS_HAZMAT_FLAG_METRIC" -> {
				// The mask has nine class bits, from 0x1 to 0x100. Each set bit adds one line, in
				// bit order. For example, 5 (1 | 4) gives the lines for classes 1 and 3. A mask of
				// 0 shows the "unknown" text, and a mask with only higher bits set shows an empty
				// summary.
				final int hazmat = Integer.parseInt(sharedPreferences.getString(key, Integer.toString(0)));
				if (hazmat == 0) {
					preference.setSummary(
						getString(
							R.string.preference_hazmat_summary,
							getString(R.string.hazmat_flag_unknown),
							getString(R.string.hazmat_flag_unknown_info)
						)
					);
				} else {
					final var builder = new StringBuilder();
					if ((hazmat & 1) != 0) {
						builder.append(
							getString(
								R.string.preference_hazmat_summary,
								getString(R.string.hazmat_flag_class_1),
								getString(R.string.hazmat_flag_class_1_info)
							)
						);
					}
					if ((hazmat & 2) != 0) {
						// A newline is added only once a line exists, so there is no leading blank
						// line.
						if (builder.length() > 0) builder.append("\n");
						builder.append(
							getString(
								R.string.preference_hazmat_summary,
								getString(R.string.hazmat_flag_class_2),
								getString(R.string.hazmat_flag_class_2_info)
							)
						);
					}
					if ((hazmat & 4) != 0) {
						if (builder.length() > 0) builder.append("\n");
						builder.append(
							getString(
								R.string.preference_hazmat_summary,
								getString(R.string.hazmat_flag_class_3),
								getString(R.string.hazmat_flag_class_3_info)
							)
						);
					}
					if ((hazmat & 8) != 0) {
						if (builder.length() > 0) builder.append("\n");
						builder.append(
							getString(
								R.string.preference_hazmat_summary,
								getString(R.string.hazmat_flag_class_4),
								getString(R.string.hazmat_flag_class_4_info)
							)
						);
					}
					if ((hazmat & 0x10) != 0) {
						if (builder.length() > 0) builder.append("\n");
						builder.append(
							getString(
								R.string.preference_hazmat_summary,
								getString(R.string.hazmat_flag_class_5),
								getString(R.string.hazmat_flag_class_5_info)
							)
						);
					}
					if ((hazmat & 0x20) != 0) {
						if (builder.length() > 0) builder.append("\n");
						builder.append(
							getString(
								R.string.preference_hazmat_summary,
								getString(R.string.hazmat_flag_class_6),
								getString(R.string.hazmat_flag_class_6_info)
							)
						);
					}
					if ((hazmat & 0x40) != 0) {
						if (builder.length() > 0) builder.append("\n");
						builder.append(
							getString(
								R.string.preference_hazmat_summary,
								getString(R.string.hazmat_flag_class_7),
								getString(R.string.hazmat_flag_class_7_info)
							)
						);
					}
					if ((hazmat & 0x80) != 0) {
						if (builder.length() > 0) builder.append("\n");
						builder.append(
							getString(
								R.string.preference_hazmat_summary,
								getString(R.string.hazmat_flag_class_8),
								getString(R.string.hazmat_flag_class_8_info)
							)
						);
					}
					if ((hazmat & 0x100) != 0) {
						if (builder.length() > 0) builder.append("\n");
						builder.append(
							getString(
								R.string.preference_hazmat_summary,
								getString(R.string.hazmat_flag_class_9),
								getString(R.string.hazmat_flag_class_9_info)
							)
						);
					}
					preference.setSummary(builder.toString());
				}
			}
		}
	}

	/**
	 * Metric summaries only. Unlike the US path, it has no warnings and no minimums. Height,
	 * length and width are passed to the formatter as stored text, and only the weights are parsed
	 * here. Without a context nothing is updated.
	 */
	public final void updateMetricSummary(final SharedPreferences sharedPreferences, final String key) {
		final Preference preference = findPreference(key);
		final Context context = getContext();
		if (context == null) {
			return;
		}
		switch (key) {
			case "PREFS_HEIGHT_METRIC" -> {
				final String heightMetersCm =
						sharedPreferences.getString(
								key, Integer.toString(defaultVehicle.height));
				preference.setSummary(
						MetersCentimetersDoubleEditPreference.formatMetersCentimeters(
								context, heightMetersCm, SettingsPrefs.enlargedSpan));
			}
			case "PREFS_LENGTH_METRIC" -> {
				final String lengthMetersCm =
						sharedPreferences.getString(
								key, Integer.toString(defaultVehicle.length));
				preference.setSummary(
						MetersCentimetersDoubleEditPreference.formatMetersCentimeters(
								context, lengthMetersCm, SettingsPrefs.enlargedSpan));
			}
			case "PREFS_WIDTH_METRIC" -> {
				final String widthMetersCm = sharedPreferences.getString(key, Integer.toString(defaultVehicle.width));
				preference.setSummary(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(context, widthMetersCm, SettingsPrefs.enlargedSpan));
			}
			case "PREFS_WEIGHT_METRIC" -> {
				String weightValue = sharedPreferences.getString(
						key, Integer.toString(defaultVehicle.weight));
				// A malformed weight throws here, and onSharedPreferenceChanged resets it to the
				// default.
				String weightValueString = getString(R.string.weight_values, Integer.parseInt(weightValue));
				preference.setSummary(MapUtils.applyStyleToText(getString(R.string.weight_values_description_metric, weightValueString), weightValueString, SettingsPrefs.enlargedSpan));
			}
			case "PREFS_WEIGHT2_METRIC", "PREFS_WEIGHT3_METRIC" -> {
				int weightValue = Integer.parseInt(sharedPreferences.getString(key, Integer.toString(15_400)));
				// A stored 0 counts as unset: 15,400 is shown and written back, matching the
				// metric single-key reset value.
				if (weightValue == 0) {
					weightValue = 15_400;
					((EditTextWithLabelPreference) preference).setText(Integer.toString(weightValue));
				}
				final String weightValueString = getString(R.string.weight_values, weightValue);
				preference.setSummary(MapUtils.applyStyleToText(getString(R.string.weight_values_description_metric, weightValueString), weightValueString, SettingsPrefs.enlargedSpan));
			}
		}
	}
}
