/*
 * Handles a click on the US axle-count dialog by rereading the stored axle count and weight and,
 * when the weight per axle is over 16,000, showing a one-time warning. The warning's neutral
 * button stores an opt-out flag through DoNotRemindClickListener index 8. Its dismiss listener,
 * DialogDismissListener index 3, clears the fragment's weightPerAxleWarned flag so a later check
 * can warn again. The stored opt-out and the fragment flag together keep the warning from stacking
 * or coming back.
 */
package app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chatbot.MapUtils;

public final class AxleWeightClickListener implements DialogInterface.OnClickListener
{
	public final Activity activity;

	public final SharedPreferences preferences;

	/**
	 * Only the value "PREFS_AXLES_US" leads to any work in onClick; any other key makes the click
	 * do nothing.
	 */
	public final String key;

	public final VehicleSettingsFragment fragment;

	public AxleWeightClickListener(final VehicleSettingsFragment fragment,
	                        final String key,
	                        final SharedPreferences preferences,
	                        final FragmentActivity activity)
	{
		this.fragment = fragment;
		this.key = key;
		this.preferences = preferences;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		final VehicleSettingsFragment fragment = this.fragment;

		if ("PREFS_AXLES_US".equals(key))
		{
			// Falls back to the default vehicle's axle count when none is stored. With zero axles
			// the double division gives Infinity, which passes the 16,000 test and warns.
			final int axles = preferences.getInt("PREFS_AXLES_US", fragment.defaultVehicle.axles);

			// The weight string is parsed with the default vehicle's weight
			// passed in. Example: 70,000 over 4 axles is 17,500 and warns.
			if (Integer.parseInt(preferences.getString("PREFS_WEIGHT_US",
			                                                    Integer.toString(fragment.defaultVehicle.weight)))/((double) axles) > 16000)
			{
				// Both guards must pass: the user has not opted out, and no warning is already
				// open for this fragment.
				if (!preferences.getBoolean("PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", false) && !fragment.weightPerAxleWarned)
				{
					fragment.weightPerAxleWarned = true;
					final MaterialAlertDialogBuilder warningBuilder = new MaterialAlertDialogBuilder(activity);
					warningBuilder.setTitle(2131953340);

					warningBuilder.setMessage("Your weight per axle exceeds 16,000 lbs.\nThis might cause issues on your route.\nPlease verify your weight and/or axle setting.");
					warningBuilder.setNeutralButton("Do not remind",
					                             new DoNotRemindClickListener(preferences, 8));
					warningBuilder.setPositiveButton(android.R.string.ok, null);
					warningBuilder.setOnDismissListener(new DialogDismissListener(fragment, 3));
					MapUtils.showDialog(warningBuilder.create());

				}
			}
		}
	}
}
