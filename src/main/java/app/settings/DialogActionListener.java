/*
 * Routes a dialog click on the vehicle screen to one of three fragment actions. Action 0 saves the
 * current vehicle and then opens the saved list, 1 opens the list without saving, and any other
 * value opens the name dialog. The FragmentActivity casts hold because the constructor only
 * accepts a FragmentActivity.
 */
package app.settings;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener
{
	public final int action;
	public final Activity activity;
	public final VehicleSettingsFragment owner;

	public DialogActionListener(final VehicleSettingsFragment owner, final FragmentActivity activity, final int action)
	{
		this.action = action;
		this.owner = owner;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		switch (action)
		{
			case 0:
				final VehicleSettingsFragment fragment = owner;
				final Activity act = activity;

				fragment.updateSavedVehicle(act);

				fragment.showSavedConfigs((FragmentActivity) act);
				break;
			case 1:
				owner.showSavedConfigs((FragmentActivity) activity);
				break;
			default:
				owner.showNameConfigDialog(activity);
				break;
		}
	}
}
