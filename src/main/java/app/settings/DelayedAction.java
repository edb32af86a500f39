/*
 * Runs one of several deferred steps for a PreconfigFragment, chosen by the action code given at
 * construction and posted by that fragment to a main-thread Handler. Codes 0 to 3 leave the
 * fragment by popping its parent back stack, or finish the activity when nothing is popped. After
 * a successful pop, codes 0 and 3 also tell the revealed VehicleSettingsFragment to refresh or
 * reload. Any other code calls back into addJsonPreference.
 */
package app.settings;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import app.chatbot.MapUtils;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SettingsActivity;

public final class DelayedAction implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 3 falls to default.
     */
    public final int action;
    public final PreconfigFragment fragment;

    public DelayedAction(PreconfigFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                PreconfigFragment frag = this.fragment;
                Activity activity = frag.getActivity();
                // Stops when the activity is gone or the fragment was detached during the delay,
                // since getParentFragmentManager throws for a detached fragment.
                if (MapUtils.isActivityGone(activity) || !frag.isAdded()) return;

                // popBackStackImmediate pops synchronously, so the container already holds the
                // previous fragment when it is looked up below; false means the stack was empty.
                if (frag.getParentFragmentManager().popBackStackImmediate()) {
                    // Assumes the host is a SettingsActivity; any other host throws
                    // ClassCastException here.
                    SettingsActivity settingsActivity = (SettingsActivity) activity;
                    Fragment vehicleFragment = settingsActivity.getSupportFragmentManager()
                            .findFragmentById(R.id.settings_fragment_view);
                    if (vehicleFragment instanceof VehicleSettingsFragment) {
                        ((VehicleSettingsFragment) vehicleFragment).postRefresh();
                    }
                } else {
                    activity.finish();
                }
                return;
            }
            case 1: {
                PreconfigFragment frag = this.fragment;
                Activity activity = frag.getActivity();
                // Same checks as code 0 in one condition; short-circuiting runs the pop only while
                // activity and fragment are still live.
                if (!MapUtils.isActivityGone(activity)
                        && frag.isAdded()
                        && !frag.getParentFragmentManager().popBackStackImmediate()) {
                    activity.finish();
                }
                return;
            }
            case 2: {
                PreconfigFragment frag = this.fragment;
                Activity activity = frag.getActivity();
                if (!MapUtils.isActivityGone(activity)
                        && frag.isAdded()
                        && !frag.getParentFragmentManager().popBackStackImmediate()) {
                    activity.finish();
                }
                return;
            }
            case 3: {
                PreconfigFragment frag = this.fragment;
                Activity activity = frag.getActivity();
                if (MapUtils.isActivityGone(activity) || !frag.isAdded()) return;

                if (frag.getParentFragmentManager().popBackStackImmediate()) {
                    SettingsActivity settingsActivity = (SettingsActivity) activity;
                    Fragment vehicleFragment = settingsActivity.getSupportFragmentManager()
                            .findFragmentById(R.id.settings_fragment_view);
                    if (vehicleFragment instanceof VehicleSettingsFragment) {
                        ((VehicleSettingsFragment) vehicleFragment).loadSavedConfig();
                    }
                } else {
                    activity.finish();
                }
                return;
            }
            // Covers code 4 and any other value, with no liveness check here; addJsonPreference
            // makes its own.
            default: {
                this.fragment.addJsonPreference();
            }
        }
    }
}
