/*
 * Shows the preferred-truck presets screen inside SettingsActivity and reacts to taps on its
 * entries. Most entries push a category fragment into the settings container on the back stack.
 * Two entries write a fixed vehicle profile to preferences and then leave the screen, and two
 * others only leave the screen and let VehicleSettingsFragment refresh or reload. Leaving always
 * goes through a DelayedAction posted to the main looper 300 ms later. DelayedAction code 4 calls
 * addJsonPreference again, which manages a keyed JSON entry at the top of the screen.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.chatbot.MapUtils;
import app.widget.ContextHolder;

import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SettingsActivity;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class PreconfigFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the preference hierarchy from the XML resource with this id before
        // addJsonPreference runs, so that method can look up an existing JSON entry in it.
        addPreferencesFromResource(2132148244);
        addJsonPreference();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context ctx = view.getContext();
        // Decorates the list rows through a ContextHolder built from the view's own context.
        getListView().addItemDecoration(new ContextHolder(ctx));
        Activity activity = getActivity();
        // The title is set only while the activity is still present.
        if (!MapUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.settings_nav_item_preferred_trucks);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context ctx = preference.getContext();
        // Switches on the clicked preference's key; every path ends in
        // super.onPreferenceTreeClick, so the base class still sees each click.
        switch (key) {
            case "PREFS_PRECONFIG_ROLLBACKS":
                // Navigation happens only while the fragment is attached; otherwise the case
                // breaks and only the base class handles the click.
                if (isAdded()) {
                    FragmentManager fm = getParentFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    // Animations must be set before replace to apply to it, in the order enter,
                    // exit, pop enter, pop exit.
                    transaction.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                    // replace removes this fragment from the container and shows the new one,
                    // tagged with the preference key; addToBackStack lets Back or a later pop
                    // restore this screen.
                    transaction.replace(R.id.settings_fragment_view, new RollbackTrucksFragment(), key);
                    transaction.addToBackStack(null);
                    // commit is asynchronous, so the new fragment appears on a later main-thread
                    // pass.
                    transaction.commit();
                    return super.onPreferenceTreeClick(preference);
                }
                break;
            case "PREFS_PRECONFIG_AUTO_CARRIERS":
                if (isAdded()) {
                    FragmentManager fm = getParentFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                    transaction.replace(R.id.settings_fragment_view, new PreconfiguredVehiclesFragment(), key);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return super.onPreferenceTreeClick(preference);
                }
                break;
            case "PREFS_PRECONFIG_CURTAIN_SIDE_TRUCKS":
                if (isAdded()) {
                    FragmentManager fm = getParentFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                    transaction.replace(R.id.settings_fragment_view, new CurtainSideTrucksFragment(), key);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return super.onPreferenceTreeClick(preference);
                }
                break;
            case "PREFS_PRECONFIG_RENTAL_TRUCKS":
                if (isAdded()) {
                    FragmentManager fm = getParentFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                    transaction.replace(R.id.settings_fragment_view, new RentalTrucksFragment(), key);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return super.onPreferenceTreeClick(preference);
                }
                break;
            case "PREFS_PRECONFIG_STRAIGHT_TRUCKS":
                if (isAdded()) {
                    FragmentManager fm = getParentFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                    transaction.replace(R.id.settings_fragment_view, new StraightTruckFragment(), key);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return super.onPreferenceTreeClick(preference);
                }
                break;
            case "PREFS_PRECONFIG_FAVORITES":
                // Code 3 pops back after 300 ms and asks VehicleSettingsFragment to load its saved
                // configuration, or finishes the activity if nothing was popped.
                new android.os.Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 3), 300L);
                return super.onPreferenceTreeClick(preference);

            case "PREFS_PRECONFIG_LCV":
                if (isAdded()) {
                    FragmentManager fm = getParentFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                    transaction.replace(R.id.settings_fragment_view, new DoubleTrailerFragment(), key);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return super.onPreferenceTreeClick(preference);
                }
                break;
            case "PREFS_PRECONFIG_BOOM_TRUCK":
                // Clears the stored vehicle id and label before saving, so the profile below is
                // saved without an earlier id or label.
                VehicleSettingsFragment.clearVehicleId(ctx);
                VehicleSettingsFragment.clearVehicleLabel(ctx);
                // Fixed profile: 4 axles, no trailers, hazmat 0, no fifth wheel; the numbers are
                // in whatever units SAEVehicle uses.
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 480;
                builder.width = 101;
                builder.weight = 77000;
                builder.hazmat = 0;
                builder.axles = 4;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                SAEVehicle vehicle = builder.build();
                VehicleSettingsFragment.saveVehiclePrefs(ctx, vehicle);
                SettingsPrefs.disableMetric(ctx);
                // Code 1 pops back or finishes after 300 ms without touching
                // VehicleSettingsFragment, unlike codes 0 and 3.
                new android.os.Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 1), 300L);
                return super.onPreferenceTreeClick(preference);

            case "PREFS_PRECONFIG_JSON":
                // Code 0 pops back and calls postRefresh on the revealed VehicleSettingsFragment.
                new android.os.Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 0), 300L);
                return super.onPreferenceTreeClick(preference);

            case "PREFS_PRECONFIG_COMMERCIAL_VAN":
                VehicleSettingsFragment.clearVehicleId(ctx);
                VehicleSettingsFragment.clearVehicleLabel(ctx);
                // Reuses builder and vehicle declared in the boom-truck case, since all cases of a
                // Java switch share one scope; against that case: 2 axles and weight 8600 instead
                // of 4 and 77000.
                builder = new SAEVehicle.Builder();
                builder.height = 85;
                builder.length = 224;
                builder.width = 80;
                builder.weight = 8600;
                builder.hazmat = 0;
                builder.axles = 2;
                builder.trailers = 0;
                builder.fifthWheel = Boolean.FALSE;
                vehicle = builder.build();
                VehicleSettingsFragment.saveVehiclePrefs(ctx, vehicle);
                SettingsPrefs.disableMetric(ctx);
                // Code 2 behaves the same as code 1.
                new android.os.Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 2), 300L);
                return super.onPreferenceTreeClick(preference);

            case "PREFS_PRECONFIG_PICKUPS":
                if (isAdded()) {
                    FragmentManager fm = getParentFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                    transaction.replace(R.id.settings_fragment_view, new PickupTrucksFragment(), key);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return super.onPreferenceTreeClick(preference);
                }
                break;
            case "PREFS_PRECONFIG_SEMI_TRAILERS":
                if (isAdded()) {
                    FragmentManager fm = getParentFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                    transaction.replace(R.id.settings_fragment_view, new SemiTrailerFragment(), key);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return super.onPreferenceTreeClick(preference);
                }
                break;
        }

        // Reached by the navigation cases when the fragment is not attached, and by keys that
        // match no case.
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Called from onCreatePreferences and from DelayedAction code 4.
     */
    public final void addJsonPreference() {
        FragmentActivity activity = this.getActivity();
        if (MapUtils.isActivityGone(activity))
            return;
        // instanceof is also false for null, so a missing activity returns here as well.
        if (!(activity instanceof SettingsActivity))
            return;

        // Removes an earlier JSON entry from the root screen before a new one may be added.
        Preference existing = this.findPreference("PREFS_PRECONFIG_JSON");
        PreferenceScreen existingScreen = null;
        if (existing != null) {
            existingScreen = getPreferenceScreen();
            if (existingScreen != null) {
                // Also tells the adapter the hierarchy changed
                existingScreen.removePreference(existing);
            }
        }

        // Runs this check again after a short delay
        new android.os.Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 4), 500L);
        String message = null;
        // TextUtils.isEmpty is true for null and for a zero-length string; then nothing is added,
        // and only the delayed re-run posted above remains.
        if (TextUtils.isEmpty(message)) return;

        // existingScreen stays null when no earlier entry was found; then the manager's root
        // screen is fetched, and a missing manager or screen schedules one more attempt 500 ms
        // later instead of adding.
        if (existingScreen == null) {
            PreferenceManager manager = getPreferenceManager();
            if (manager == null) {
                new android.os.Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 4), 500L);
                return;
            }
            existingScreen = manager.getPreferenceScreen();
            if (existingScreen == null) {
                new android.os.Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 4), 500L);
                return;
            }
        }

        // The entry is built with the activity context and order 0, so it sorts before entries
        // with larger order values. It keeps the same key, so the next call's findPreference finds
        // and removes it.
        Preference pref = new Preference(activity);
        pref.setKey("PREFS_PRECONFIG_JSON");
        pref.setOrder(0);
        pref.setTitle(message);
        pref.setIcon(R.drawable.round_download_24);
        existingScreen.addPreference(pref);
    }
}
