/*
 * Keeps truck stop visibility switches in shared preferences and passes each change to
 * PoiJobIntentService to update that category's visibility. Each chain id maps to one switch key,
 * and ids 573, 9900004 and 9900006 share the Pilot key. isTruckStopVisible reads a switch by id,
 * setTruckStopVisible turns one category or all of them on, and onSharedPreferenceChanged maps a
 * changed key back to an id. That listener is registered in onResume and removed in onPause, so
 * changes made while paused must start their own updates, as setTruckStopVisible does.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import androidx.preference.PreferenceFragmentCompat;
import app.chatbot.MapUtils;
import app.widget.ContextHolder;

import com.albetia.smarttruckroute4.services.PoiJobIntentService;

public class TruckStopPrefsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Every key defaults to true, so a switch never written counts as visible. A null id and any
	 * id without its own case both read the others switch; for example 9900004 reads the Pilot
	 * switch, and 12345 reads the others switch.
	 */
	public static boolean isTruckStopVisible(final Context context, final Integer truckStopType)
	{
		if (truckStopType == null)
			return MapUtils.getPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true);
		// -1 stands for all truck stops, the other values are truck stop chains
		switch (truckStopType)
		{
			case -1:
				return MapUtils.getPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_ALL", true);
			case 138:
				return MapUtils.getPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true);
			case 4798:
				return MapUtils.getPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true);
			case 573:
			case 9900004:
			case 9900006:
				return MapUtils.getPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true);
			case 9900000:
				return MapUtils.getPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true);
			case 5001:
				return MapUtils.getPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true);
			case 5002:
				return MapUtils.getPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true);
			case 21:
				return MapUtils.getPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true);
			default:
				return MapUtils.getPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true);
		}
	}

	/**
	 * Turns a truck stop category back on and writes only true values. A null id is treated as -1,
	 * which turns on the all switch and every chain switch.
	 */
	public static void setTruckStopVisible(final Context context, final Integer truckStopType)
	{
		final Integer categoryId = truckStopType == null ? -1 : truckStopType;

		final SharedPreferences sp = MapUtils.getPreferences(context);

		switch (categoryId)
		{
			case -1:
				final SharedPreferences.Editor e = sp.edit();
				// The all case also sets every chain key, so isTruckStopVisible afterwards answers
				// true for every id.
				e.putBoolean("PREFS_TRUCK_STOPS_SHOW_ALL", true).putBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true)
				                                              .putBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true)
				                                              .putBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true)
				                                              .putBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true)
				                                              .putBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true)
				                                              .putBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true)
				                                              .putBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true)
				                                              .putBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true)
				                                              .apply();
				e.apply();
				break;
			case 573:
			case 9900004:
			case 9900006:
				sp.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true).apply();
				// One switch covers these three ids, so all three categories are shown.
				PoiJobIntentService.startUpdateCategoryVisibility(context, 9522, 573, true);
				PoiJobIntentService.startUpdateCategoryVisibility(context, 9522, 9900004, true);
				PoiJobIntentService.startUpdateCategoryVisibility(context, 9522, 9900006, true);
				break;
			case 4798:
				sp.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true).apply();
				break;
			case 9900000:
				sp.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true).apply();
				break;
			case 138:
				sp.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true).apply();
				break;
			case 5001:
				sp.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true).apply();
				break;
			case 5002:
				sp.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true).apply();
				break;
			case 21:
				sp.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true).apply();
				break;
			default:
				sp.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true).apply();
				break;
		}

		// Runs after the key is written, whatever the id; a null id is sent as -1, the all
		// category.
		PoiJobIntentService.startUpdateCategoryVisibility(context, 9522,
		                              truckStopType == null ? -1
		                                                    : truckStopType,
		                              true);
	}

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		// The findPreference casts below expect the switch keys to be defined in this resource.
		addPreferencesFromResource(2132148251);
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		// getSharedPreferences returns null when the screen uses its own data store, hence the
		// check here and in onResume.
		final SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		if (sp != null) sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		final SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		if (sp != null) sp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
	{
		final Context c = getContext();
		// Returns when the fragment is detached, since the service calls need a context.
		if (c == null) return;

		try
		{
			// Integer.MIN_VALUE when the key belongs to no truck stop type
			int truckStopType = Integer.MIN_VALUE;

			// Only the nine visibility keys set an id. Any other key leaves MIN_VALUE, which
			// matches no case below, so only the all-off check runs.
			switch (key)
			{
				case "PREFS_TRUCK_STOPS_SHOW_LOVES":
					truckStopType = 4798;
					break;
				case "PREFS_TRUCK_STOPS_SHOW_FLYINGJ":
					truckStopType = 138;
					break;
				case "PREFS_TRUCK_STOPS_SHOW_TA":
					truckStopType = 5001;
					break;
				case "PREFS_TRUCK_STOPS_SHOW_PETRO":
					truckStopType = 5002;
					break;
				case "PREFS_TRUCK_STOPS_SHOW_AMBEST":
					truckStopType = 9900000;
					break;
				case "PREFS_TRUCK_STOPS_SHOW_ROADRANGER":
					truckStopType = 21;
					break;
				case "PREFS_TRUCK_STOPS_SHOW_OTHERS":
					// 0 is the id sent for the others category; isTruckStopVisible maps 0 to the
					// same switch through its default branch.
					truckStopType = 0;
					break;
				case "PREFS_TRUCK_STOPS_SHOW_PILOT":
					// Only 573 is recorded for Pilot; its case below also updates 9900004 and
					// 9900006 from the same switch.
					truckStopType = 573;
					break;
				case "PREFS_TRUCK_STOPS_SHOW_ALL":
					truckStopType = -1;
					break;
			}

			switch (truckStopType)
			{
				case -1:
					// Only turning the all switch on is acted on; turning it off leaves each chain
					// switch and category as it was.
					if (sharedPreferences.getBoolean(key, true))
					{
						// The service is told to show every category first. The switch calls after
						// it update what is on screen, and each one that changes persists its
						// value, which calls this listener again for that key.
						PoiJobIntentService.startUpdateCategoryVisibility(c, 9522, -1,
						                              true);

						((SwitchPreference) findPreference("PREFS_TRUCK_STOPS_SHOW_PILOT")).setChecked(true);
						((SwitchPreference) findPreference("PREFS_TRUCK_STOPS_SHOW_FLYINGJ")).setChecked(true);
						((SwitchPreference) findPreference("PREFS_TRUCK_STOPS_SHOW_LOVES")).setChecked(true);
						((SwitchPreference) findPreference("PREFS_TRUCK_STOPS_SHOW_AMBEST")).setChecked(true);
						((SwitchPreference) findPreference("PREFS_TRUCK_STOPS_SHOW_TA")).setChecked(true);
						((SwitchPreference) findPreference("PREFS_TRUCK_STOPS_SHOW_PETRO")).setChecked(true);
						((SwitchPreference) findPreference("PREFS_TRUCK_STOPS_SHOW_ROADRANGER")).setChecked(true);
						((SwitchPreference) findPreference("PREFS_TRUCK_STOPS_SHOW_OTHERS")).setChecked(true);

						// The keys are also written directly, which covers switches that were
						// already on and sets the two parking keys that the switch calls do not
						// touch.
						sharedPreferences.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true)
						                 .putBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true)
						                 .putBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true)
						                 .putBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true)
						                 .putBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true)
						                 .putBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true)
						                 .putBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true)
						                 .putBoolean("PREFS_SHOW_WALMART_PARKING", true)
						                 .putBoolean("PREFS_SHOW_TRUCK_PARKING2", true)
						                 .putBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true).apply();
					}
					break;
				case 573:
					// Read once and sent for all three Pilot ids so the three categories stay in
					// step.
					final boolean isPilotVisible = sharedPreferences.getBoolean(key, true);

					PoiJobIntentService.startUpdateCategoryVisibility(c, 9522, 573,
					                              isPilotVisible);
					PoiJobIntentService.startUpdateCategoryVisibility(c, 9522,
					                              9900004,
					                              isPilotVisible);
					PoiJobIntentService.startUpdateCategoryVisibility(c, 9522,
					                              9900006,
					                              isPilotVisible);
					break;
				case 138:
					// Each remaining chain maps one key to one category and sends the switch's new
					// value.
					PoiJobIntentService.startUpdateCategoryVisibility(c, 9522, 138,
					                              sharedPreferences.getBoolean(key, true));
					break;
				case 4798:
					PoiJobIntentService.startUpdateCategoryVisibility(c, 9522, 4798,
					                              sharedPreferences.getBoolean(key, true));
					break;
				case 9900000:
					PoiJobIntentService.startUpdateCategoryVisibility(c, 9522, 9900000,
					                              sharedPreferences.getBoolean(key, true));
					break;
				case 21:
					PoiJobIntentService.startUpdateCategoryVisibility(c, 9522, 21,
					                              sharedPreferences.getBoolean(key, true));
					break;
				case 0:
					PoiJobIntentService.startUpdateCategoryVisibility(c, 9522, 0,
					                              sharedPreferences.getBoolean(key, true));
					break;
				case 5001:
					PoiJobIntentService.startUpdateCategoryVisibility(c, 9522, 5001,
					                              sharedPreferences.getBoolean(key, true));
					break;
				case 5002:
					PoiJobIntentService.startUpdateCategoryVisibility(c, 9522, 5002,
					                              sharedPreferences.getBoolean(key, true));
					break;
			}

			// When every chain switch is off, the nearby truck stop warning is turned off too; the
			// all switch is not part of this test. Keys never written count as on, so the test
			// passes only after each of the eight has been turned off.
			if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true)
			    && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true)
			    && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true)
			    && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true)
			    && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true)
			    && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true)
			    && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true)
			    && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true)) MapUtils.getPreferences(c).edit().putBoolean("PREFS_WARN_TRUCKSTOP_NEARBY", false).apply();

		}
		catch (final ClassCastException ex)
		{
			// Reached when a key holds a value that is not a boolean, since getBoolean throws
			// ClassCastException then; the matching switch is set to on.
			final Preference pref = findPreference(key);

			// Other keys fall to the empty default, so their exception ends here with no change.
			switch (key)
			{
				case "PREFS_TRUCK_STOPS_SHOW_ALL":
				case "PREFS_TRUCK_STOPS_SHOW_PILOT":
				case "PREFS_TRUCK_STOPS_SHOW_FLYINGJ":
				case "PREFS_TRUCK_STOPS_SHOW_LOVES":
				case "PREFS_TRUCK_STOPS_SHOW_AMBEST":
				case "PREFS_TRUCK_STOPS_SHOW_TA":
				case "PREFS_TRUCK_STOPS_SHOW_PETRO":
				case "PREFS_TRUCK_STOPS_SHOW_ROADRANGER":
				case "PREFS_TRUCK_STOPS_SHOW_OTHERS":
					((SwitchPreference) pref).setChecked(true);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public final void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Runs after super.onViewCreated so the list view already exists.
		getListView().addItemDecoration(new ContextHolder(view.getContext()));

		final Activity activity = getActivity();
		// The title is set only while MapUtils.isActivityGone reports the activity alive, since
		// getActivity may be null after detach.
		if (!MapUtils.isActivityGone(activity)) activity.setTitle(2131952672);
	}
}
