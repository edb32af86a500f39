/*
 * Hosts every settings screen in a single container, R.id.settings_fragment_view. On first
 * creation it picks the starting screen from a string extra keyed by the package name plus
 * ".prefs": five known keys open that screen with its title, and anything else opens
 * DefaultSettingsFragment. Header clicks in a preference screen reach onPreferenceStartFragment,
 * which swaps the matching screen in and pushes it on the back stack. Back and the toolbar's up
 * button both pop that stack and restore the root title when the last pushed screen leaves. The
 * title itself survives recreation through the saved state.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import app.ui.AccountFragment;
import app.ui.TripStatsFragment;

import app.settings.SideMenuSettingsFragment;
import app.settings.VehicleSettingsFragment;
import app.settings.TtsSettingsFragment;
import app.settings.AboutFragment;
import app.settings.NavSettingsFragment;
import app.settings.SettingsFragment;
import app.settings.HazmatSettingsFragment;
import app.settings.PoiSettingsFragment;
import app.settings.RoutePreferencesFragment;
import app.settings.TruckStopPrefsFragment;

import app.widget.ContextHolder;

import androidx.preference.PreferenceFragmentCompat;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import app.chatbot.MapUtils;
import androidx.appcompat.app.ActionBar;

public class SettingsActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * Title for the root screen: the activity title at creation, or the chosen screen's title when
     * the start extra matched; handleBack puts it back after popping the last pushed screen.
     */
    public CharSequence title;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        title = getTitle();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the screen, so a new one is
        // added only when the container is empty; this keeps screens from stacking up.
        Fragment fragment = fragmentManager.findFragmentById(R.id.settings_fragment_view);
        if (fragment == null) {
            final String prefsName = getPackageName() + ".prefs";
            final Intent startIntent = getIntent();
            // hasExtra separates a missing extra from one whose value is null; a null value is
            // turned into "" so the switch does not throw, and it then falls to default.
            final boolean hasExtra = startIntent.hasExtra(prefsName);
            String tag;
            if (hasExtra) {
                tag = startIntent.getStringExtra(prefsName);
                if (tag == null) {
                    tag = "";
                }
                switch (tag) {
                    case "pref_header_truck_stops":
                        fragment = new TruckStopPrefsFragment();
                        title = getString(R.string.pref_header_truck_stops);
                        break;
                    case "pref_header_pois":
                        fragment = new PoiSettingsFragment();
                        title = getString(R.string.poisettings);
                        break;
                    case "pref_header_route":
                        fragment = new RoutePreferencesFragment();
                        title = getString(R.string.pref_header_route);
                        break;
                    case "pref_header_driving_assists":
                        fragment = new NavSettingsFragment();
                        title = getString(R.string.navsettings);
                        break;
                    case "pref_header_hazmat":
                        fragment = new HazmatSettingsFragment();
                        title = getString(R.string.hazmat_settings);
                        break;
                    default:
                        // Unmatched keys clear the tag, so the default screen is added without one
                        // and the title stays the activity's own. Example: "pref_header_route"
                        // adds RoutePreferencesFragment tagged with that key and titled from
                        // R.string.pref_header_route, while "pref_header_account" ends up here.
                        tag = null;
                        break;
                }
            } else {
                tag = null;
            }
            if (fragment == null) {
                fragment = new DefaultSettingsFragment();
            }
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The start screen is added, not pushed, so it is the root, and back from it leaves
            // the activity through the base class.
            transaction.add(R.id.settings_fragment_view, fragment, tag);
            transaction.commit();
            setTitle(title);
        }
        // Runs after the block above and overrides its title with the one saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            final CharSequence savedTitle = savedInstanceState.getCharSequence("SettingsActivity.title");
            setTitle(savedTitle);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whatever title is on screen, which may belong to a pushed screen, under the key
        // onCreate reads back.
        outState.putCharSequence("SettingsActivity.title", getTitle());
    }

    @Override
    public final void handleBack() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        // An empty stack means the root screen is showing, so the base class handles back. With
        // one entry left, popping returns to the root, so the root title is restored first; deeper
        // pops keep the current title.
        if (backStackEntryCount == 0) {
            super.handleBack();
        } else {
            if (backStackEntryCount == 1) {
                setTitle(title);
            }
            fragmentManager.popBackStack();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through dispatchBack, so it follows the same path as the back key.
            dispatchBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Opens the settings screen of the clicked header on the back stack.
    public final boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference preference) {
        String key = preference.getKey();
        // Each known key replaces the current screen with a new instance tagged with the key. The
        // swap is added to the back stack so back returns to the previous screen, and it uses the
        // zoom animations for entering and popping. commitAllowingStateLoss lets the swap run even
        // after state was saved, at the cost that it may not be restored. The title is not changed
        // here. A key with no case returns false, telling the caller the click was not handled.
        switch (key) {
            case "pref_header_account": {
                Fragment frag = new AccountFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                t.replace(R.id.settings_fragment_view, frag, key);
                t.addToBackStack(null);
                t.commitAllowingStateLoss();
                return true;
            }
            case "pref_header_about": {
                Fragment frag = new AboutFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                t.replace(R.id.settings_fragment_view, frag, key);
                t.addToBackStack(null);
                t.commitAllowingStateLoss();
                return true;
            }
            case "pref_header_general": {
                Fragment frag = new SettingsFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                t.replace(R.id.settings_fragment_view, frag, key);
                t.addToBackStack(null);
                t.commitAllowingStateLoss();
                return true;
            }
            case "pref_header_vehicle": {
                Fragment frag = new VehicleSettingsFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                t.replace(R.id.settings_fragment_view, frag, key);
                t.addToBackStack(null);
                t.commitAllowingStateLoss();
                return true;
            }
            case "pref_header_odometer_report": {
                Fragment frag = new TripStatsFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                t.replace(R.id.settings_fragment_view, frag, key);
                t.addToBackStack(null);
                t.commitAllowingStateLoss();
                return true;
            }
            case "pref_header_pois": {
                Fragment frag = new PoiSettingsFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                t.replace(R.id.settings_fragment_view, frag, key);
                t.addToBackStack(null);
                t.commitAllowingStateLoss();
                return true;
            }
            case "pref_header_side_menu": {
                Fragment frag = new SideMenuSettingsFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                t.replace(R.id.settings_fragment_view, frag, key);
                t.addToBackStack(null);
                t.commitAllowingStateLoss();
                return true;
            }
            case "pref_header_driving_assists": {
                Fragment frag = new NavSettingsFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                t.replace(R.id.settings_fragment_view, frag, key);
                t.addToBackStack(null);
                t.commitAllowingStateLoss();
                return true;
            }
            case "pref_header_route": {
                Fragment frag = new RoutePreferencesFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                t.replace(R.id.settings_fragment_view, frag, key);
                t.addToBackStack(null);
                t.commitAllowingStateLoss();
                return true;
            }
            case "pref_header_voice": {
                Fragment frag = new TtsSettingsFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                t.replace(R.id.settings_fragment_view, frag, key);
                t.addToBackStack(null);
                t.commitAllowingStateLoss();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * The fallback root screen, which inflates R.xml.pref_general and adds a decoration to its
     * list.
     */
    public static class DefaultSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_general);
        }

        @Override
        public final void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The list exists only after super.onViewCreated, so the ContextHolder decoration,
            // built with the view's context, is added after that call.
            getListView().addItemDecoration(new ContextHolder(view.getContext()));
        }
    }
}
