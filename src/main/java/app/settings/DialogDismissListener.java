/*
 * Runs cleanup when a dialog closes, chosen by index. Indexes 0 to 6 cast the owner to
 * VehicleSettingsFragment and clear one of its warning-open flags so that warning can show again.
 * Any other index treats the owner as MainActivity and settles its pending-reports dialog. The
 * owner's real type must match the index, or the cast throws.
 */
package app.settings;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

import app.dialogs.BasicDialog;
import app.chatbot.MapUtils;

public final class DialogDismissListener implements DialogInterface.OnDismissListener
{
	public final int index;
	public final Object owner;

	public DialogDismissListener(final Object owner, final int index)
	{
		this.index = index;
		this.owner = owner;
	}

	@Override
	public final void onDismiss(final DialogInterface dialog)
	{
		switch (index)
		{
			case 0:
				((VehicleSettingsFragment) owner).weightWarned = false;
				break;
			case 1:
				((VehicleSettingsFragment) owner).weightPerAxleWarned = false;
				break;
			case 2:
				((VehicleSettingsFragment) owner).weightPerAxleWarned = false;
				break;
			case 3:
				((VehicleSettingsFragment) owner).weightPerAxleWarned = false;
				break;
			case 4:
				((VehicleSettingsFragment) owner).axlesWarned = false;
				break;
			case 5:
				((VehicleSettingsFragment) owner).weightPerAxleWarned = false;
				break;
			case 6:
				((VehicleSettingsFragment) owner).weightWarned = false;
				break;
			default:
				final MainActivity activity = (MainActivity) owner;
				// Nothing is saved or cleared once MapUtils.isActivityGone reports the activity
				// gone.
				if (!MapUtils.isActivityGone(activity))
				{
					final BasicDialog pendingReportsDialog = activity.pendingReportsDialog;
					if (pendingReportsDialog != null)
					{
						// A checked box stores a flag so this warning is not shown again; the
						// reference is dropped either way so the closed dialog is not kept.
						if (pendingReportsDialog.contentView.isChecked())
						{
							MapUtils.getPreferences(activity).edit().putBoolean(
							"DoNotShowWarningHavePendingReport",
							true).apply();
						}
						activity.pendingReportsDialog = null;
					}
				}
				break;
		}
	}
}
