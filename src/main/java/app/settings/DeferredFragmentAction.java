/*
 * Wraps one of three fragment actions in a Runnable so it can be posted and run later. Action 0
 * posts a refresh, 1 loads the saved configuration, and any other value rebuilds the vehicle
 * settings screen. The rebuild pops the current entry and pushes a fresh VehicleSettingsFragment
 * with zoom animations, tagged "PREFS_METRIC_VEHICLE".
 */
package app.settings;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.albetia.smarttruckroute4.R;

public final class DeferredFragmentAction implements Runnable
{
	public final int                     action;

	public final VehicleSettingsFragment owner;

	public DeferredFragmentAction(final VehicleSettingsFragment owner, final int action)
	{
		this.action = action;
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		switch (action)
		{
			case 0:
				owner.postRefresh();
				break;
			case 1:
				owner.loadSavedConfig();
				break;
			default:
				final Fragment fragment = owner;

				// Skipped when the fragment is detached by the time the Runnable runs, since it
				// then has no parent manager.
				if (fragment.isAdded())
				{
					final FragmentManager fm = fragment.getParentFragmentManager();
					// Popping first puts one new entry in place of the old screen instead of
					// stacking another.
					fm.popBackStackImmediate();

					final FragmentTransaction ft = fm.beginTransaction();

					ft.setCustomAnimations(R.anim.navzoom_in,
					       R.anim.navzoom_out,
					       R.anim.navzoom_in_pop,
					       R.anim.navzoom_out_pop);
					ft.replace(R.id.settings_fragment_view,
					       new VehicleSettingsFragment(),
					       "PREFS_METRIC_VEHICLE");
					ft.addToBackStack(null);

					ft.commit();
				}
				break;
		}
	}
}
