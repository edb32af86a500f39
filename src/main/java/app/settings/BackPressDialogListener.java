/*
 * Answers a prompt shown on leaving the vehicle settings. Index 0 calls updateSavedVehicle before
 * going back, and any other index calls refreshPreferenceValues instead. owner.target must hold a
 * VehicleSettingsFragment, or the cast throws.
 */
package app.settings;

import android.content.DialogInterface;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;

import app.billing.BackPressedHandler;

public final class BackPressDialogListener implements DialogInterface.OnClickListener
{
	public final int index;
	public final BackPressedHandler owner;
	public final FragmentActivity activity;

	public BackPressDialogListener(final BackPressedHandler owner, final FragmentActivity activity, final int index)
	{
		this.index = index;
		this.owner = owner;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		switch (index)
		{
			case 0:
				final VehicleSettingsFragment fragment = (VehicleSettingsFragment) owner.target;
				final ComponentActivity host = activity;
				fragment.updateSavedVehicle(host);
				// Going back only after updateSavedVehicle returns keeps the save ahead of leaving
				// the screen.
				host.getOnBackPressedDispatcher().onBackPressed();
				break;
			default:
				((VehicleSettingsFragment) owner.target).refreshPreferenceValues();
				activity.getOnBackPressedDispatcher().onBackPressed();
				break;
		}
	}
}
