/*
 * Shows the same weight-per-axle warning as AxleWeightClickListener, but tests a weight passed in
 * at construction, not the stored weight string, against the stored US axle count. It uses
 * DoNotRemindClickListener index 7 and DialogDismissListener index 2, which write the same opt-out
 * key and clear the same fragment flag.
 */
package app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chatbot.MapUtils;

public final class AxleWeightWarningListener implements DialogInterface.OnClickListener
{
	public final VehicleSettingsFragment fragment;
	public final Activity activity;
	public final SharedPreferences preferences;
	/**
	 * Total weight, divided by the axle count. For example 40,000 over 2 axles is 20,000 and
	 * warns, while 40,000 over 3 is about 13,333 and does not.
	 */
	public final int weightLimit;

	public AxleWeightWarningListener(final VehicleSettingsFragment fragment,
	                          final SharedPreferences preferences,
	                          final int weightLimit,
	                          final FragmentActivity activity)
	{
		this.fragment = fragment;
		this.preferences = preferences;
		this.weightLimit = weightLimit;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		final int axles = preferences.getInt("PREFS_AXLES_US", fragment.defaultVehicle.axles);

		if (weightLimit/((double)axles) > 16000)
		{
			if (!preferences.getBoolean("PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", false) &&
			    !fragment.weightPerAxleWarned)
			{
				// Set before the dialog shows, so a second click while it is up opens no second
				// dialog; the dismiss listener resets it.
				fragment.weightPerAxleWarned = true;
				final MaterialAlertDialogBuilder warningBuilder = new MaterialAlertDialogBuilder(activity);
				warningBuilder.setTitle(2131953340);

				warningBuilder.setMessage("Your weight per axle exceeds 16,000 lbs.\nThis might cause issues on your route.\nPlease verify your weight and/or axle setting.");
				warningBuilder.setNeutralButton("Do not remind",
				                             new DoNotRemindClickListener(preferences, 7));
				warningBuilder.setPositiveButton(android.R.string.ok, null);
				warningBuilder.setOnDismissListener(new DialogDismissListener(fragment, 2));
				MapUtils.showDialog(warningBuilder.create());
			}
		}
	}
}
