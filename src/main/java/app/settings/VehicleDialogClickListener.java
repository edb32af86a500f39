/*
 * Handles three vehicle dialog confirmations on the settings fragment, chosen by action. Action 0
 * resets the preference values and shows a toast, 1 refreshes the values and flips the metric
 * switch, and any other value deletes the current vehicle. Deletion hands the vehicle id to
 * VehiclesWorker through WorkManager. It then clears the fragment's vehicle id and label, restores
 * the default title, resets the values and disables the load menu item.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.SwitchPreference;

import com.albetia.smarttruckroute4.workers.VehiclesWorker;

import app.chatbot.MapUtils;
import androidx.work.WorkRequest;

import java.util.HashMap;
import java.util.Map;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public final class VehicleDialogClickListener implements DialogInterface.OnClickListener
{
	public final int                     action;
	public final VehicleSettingsFragment owner;

	public VehicleDialogClickListener(final VehicleSettingsFragment owner, final int action)
	{
		this.action = action;
		this.owner = owner;
	}

	@Override
	public final void onClick(final DialogInterface d, final int w)
	{
		switch (action)
		{
			case 0:
				final SharedPreferences preferences = owner.getPreferenceScreen().getSharedPreferences();
				// The reset is skipped when the screen has no shared preferences, but the toast
				// below still shows while the activity is alive.
				if (preferences != null) owner.resetPreferenceValues(preferences, null);
				final FragmentActivity act = owner.getActivity();

				if (!MapUtils.isActivityGone(act))
				{
					Toast.makeText(act, 2131953011, Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				owner.refreshPreferenceValues();
				final SwitchPreference metricPreference = ( (SwitchPreference) owner.findPreference(
				"PREFS_METRIC_VEHICLE"));
				// Flips from the refreshed state; for example a switch that reads on after the
				// refresh ends off.
				metricPreference.setChecked(!metricPreference.isChecked());
				break;
			default:
				final FragmentActivity activity = owner.getActivity();

				if (!MapUtils.isActivityGone(activity))
				{
					final SharedPreferences prefs = owner.getPreferenceScreen().getSharedPreferences();

					if (prefs != null)
					{
						// Read before the fields are cleared below, since the work input needs it;
						// the map keys carry the worker's action and id.
						final long id = owner.vehicleId;

						final Map<String, Object> params = new HashMap<>();
						params.put("ACTION",
						           "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.action.delete_vehicle");
						params.put("com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.param_id", id);

						final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(VehiclesWorker.class);
						final Data inputData = new Data.Builder().putAll(params).build();
						builder.setInputData(inputData);
						final WorkRequest vehicleWork = builder.build();

						// Enqueued on the application context as one-time background work, so the
						// delete is not tied to this screen's lifetime.
						WorkManager.getInstance(activity.getApplicationContext())
						                .enqueue(vehicleWork);

						owner.vehicleId = null;
						owner.vehicleLabel = null;
						activity.setTitle(owner.defaultTitle);

						owner.resetPreferenceValues(prefs, null);

						Toast.makeText(activity, 2131953011, Toast.LENGTH_SHORT).show();

						owner.loadMenuItem.setEnabled(false);
					}
				}
				break;
		}
	}
}
