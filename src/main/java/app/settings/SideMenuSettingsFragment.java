/*
 * Builds the side-menu settings screen from a preference resource, tints each side-menu entry's
 * icon with one shared color, and shows the three shortcut slots with a summary naming their
 * assigned value. Summaries are set in onResume, and the change listener is registered only
 * between onResume and onPause. That listener's only job is to reset side-menu switches whose
 * stored value is not a boolean. Clicking a shortcut slot replaces the content with a
 * ShortcutAssignFragment for that slot. Going back reverses that transaction, and onResume then
 * runs again and refreshes the summaries.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.chatbot.MapUtils;
import app.widget.ContextHolder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import com.albetia.smarttruckroute4.R;

public class SideMenuSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences must be inflated before the icon block, since every findPreference below
        // looks up keys that come from this resource.
        addPreferencesFromResource(2132148249);

        // Apply icons
        Context context;
        // Without a context no icon is set at all; the preferences are still shown, just without
        // these icons.
        if ((context = getContext()) != null) {
            // One color is read once and reused for every icon. Each icon is tinted with SRC_IN,
            // so the color replaces the drawable's own colors while its transparent areas stay
            // transparent.
            final int color = ContextCompat.getColor(context, 2131099759);
            Preference pref;
            // Each key is null-checked on its own, so a key absent from the resource is skipped
            // without affecting the others.
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_BUILDINGS")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231419, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_POIS")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231431, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_SATELLITE")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231445, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_TERRAIN")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231455, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_TRAFFIC")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231456, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231367, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_ODO_REPORT")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231443, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_ELD_REPORT")) != null) {
                // The ELD entry gets its icon only when ELD is enabled; otherwise it is hidden
                // instead.
                if (SettingsPrefs.isEldEnabled(context))
                    pref.setIcon(MapUtils.getTintedDrawable(context, 2131231365, color, PorterDuff.Mode.SRC_IN));
                else pref.setVisible(false);
            }
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_ITINERARIES")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231432, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231415, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_VIA")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231463, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231470, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231458, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231383, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_OPEN_MENU")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231423, color, PorterDuff.Mode.SRC_IN));
            if ((pref = findPreference("PREFS_SHOW_SIDE_MENU_EXIT")) != null)
                pref.setIcon(MapUtils.getTintedDrawable(context, 2131231420, color, PorterDuff.Mode.SRC_IN));
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Removes the SharedPreferences listener
        SharedPreferences sharedPreferences;
        // The same call guards registration in onResume, so when it returns null nothing was
        // registered and there is nothing to remove.
        if ((sharedPreferences = getPreferenceScreen().getSharedPreferences()) != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Updates the shortcut summaries and registers the SharedPreferences listener
        SharedPreferences sharedPreferences;
        if ((sharedPreferences = getPreferenceScreen().getSharedPreferences()) != null) {
            // Only these three slots get summaries, and their values are read as strings, not
            // ints.
            final String[] keys = new String[]{
                    "PREFS_ASSIGN_SHORTCUT_1",
                    "PREFS_ASSIGN_SHORTCUT_2",
                    "PREFS_ASSIGN_SHORTCUT_3",
            };

            // Sets the summary for the shortcuts preferences
            for (int i = 0; i < keys.length; i++) {
                final String key = keys[i];
                Preference pref;
                if ((pref = findPreference(key)) != null) {
                    // A slot with no stored value reads as "0" and so gets the default summary.
                    final String value = sharedPreferences.getString(key, "0");
                    final String summary;
                    // Any value other than 1, 2, 4, 5 or 6 falls to default, so a stored "3" shows
                    // the same summary as "0" or an unknown string.
                    switch (value) {
                        case "1":
                            summary = getString(2131952873);
                            break;
                        case "2":
                            summary = getString(2131952872);
                            break;
                        case "4":
                            summary = getString(2131952880);
                            break;
                        case "5":
                            summary = getString(2131952878);
                            break;
                        case "6":
                            summary = getString(2131952874);
                            break;
                        default:
                            summary = getString(2131952877);
                    }
                    // The chosen label is inserted into a format string, and the same label is
                    // passed again as the part to style. For value "1", the summary is the
                    // format's full text with only the inserted label in bold.
                    pref.setSummary(MapUtils.applyStyleToText(getString(2131952905, summary), summary, new StyleSpan(Typeface.BOLD)));
                }
            }
            // Registering here and unregistering in onPause keeps callbacks off while this screen
            // is not resumed, for example while the assign fragment replaces it.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null or empty key names no preference, so there is nothing to check.
        if (TextUtils.isEmpty(key)) return;
        // A side menu value stored with a wrong type resets its switch to checked
        try {
            switch (key) {
                case "PREFS_SHOW_SIDE_MENU_POIS":
                case "PREFS_SHOW_SIDE_MENU_TERRAIN":
                case "PREFS_SHOW_SIDE_MENU_SATELLITE":
                case "PREFS_SHOW_SIDE_MENU_TRAFFIC":
                case "PREFS_SHOW_SIDE_MENU_BUILDINGS":
                case "PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT":
                case "PREFS_SHOW_SIDE_MENU_ODO_REPORT":
                case "PREFS_SHOW_SIDE_MENU_ELD_REPORT":
                case "PREFS_SHOW_SIDE_MENU_ITINERARIES":
                case "PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS":
                case "PREFS_SHOW_SIDE_MENU_VIA":
                case "PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE":
                case "PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS":
                case "PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE":
                case "PREFS_SHOW_SIDE_MENU_OPEN_MENU":
                case "PREFS_SHOW_SIDE_MENU_EXIT":
                    // The result is discarded. The read exists only to throw ClassCastException
                    // when the stored value is not a boolean, and for a real boolean it has no
                    // effect.
                    sharedPreferences.getBoolean(key, true);
                    break;
            }
        } catch (ClassCastException ex) {
            Preference pref;
            // instanceof is false for null, so a key with no preference, or with a preference that
            // is not a switch, is left alone; only the listed side-menu keys are forced on.
            if ((pref = findPreference(key)) instanceof SwitchPreference) {
                switch (key) {
                    case "PREFS_SHOW_SIDE_MENU_POIS":
                    case "PREFS_SHOW_SIDE_MENU_TERRAIN":
                    case "PREFS_SHOW_SIDE_MENU_SATELLITE":
                    case "PREFS_SHOW_SIDE_MENU_TRAFFIC":
                    case "PREFS_SHOW_SIDE_MENU_BUILDINGS":
                    case "PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT":
                    case "PREFS_SHOW_SIDE_MENU_ELD_REPORT":
                    case "PREFS_SHOW_SIDE_MENU_ODO_REPORT":
                    case "PREFS_SHOW_SIDE_MENU_ITINERARIES":
                    case "PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS":
                    case "PREFS_SHOW_SIDE_MENU_VIA":
                    case "PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE":
                    case "PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS":
                    case "PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE":
                    case "PREFS_SHOW_SIDE_MENU_OPEN_MENU":
                    case "PREFS_SHOW_SIDE_MENU_EXIT":
                        ((SwitchPreference) pref).setChecked(true);
                        break;
                }
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The decoration is attached to this view's list, so each time the view is created the new
        // list gets its own instance.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        /* Set activity title */
        Activity activity;
        // getActivity() is assigned inside the check, so the title is set on the same instance
        // that passed it.
        if (!MapUtils.isActivityGone(activity = getActivity()))
            activity.setTitle(2131952670);
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference pref) {
        // When the activity is gone, clicks are not handled here, but super.onPreferenceTreeClick still decides the
        // return value.
        if (!MapUtils.isActivityGone(getActivity())) {
            // Only the three shortcut keys are acted on; every other key goes straight to super.
            switch (pref.getKey()) {
                case "PREFS_ASSIGN_SHORTCUT_1":
                case "PREFS_ASSIGN_SHORTCUT_2":
                case "PREFS_ASSIGN_SHORTCUT_3":
                    // Opens a fragment to assign the clicked shortcut
                    if (isAdded()) {
                        final String tag = pref.getKey();
                        final Bundle bundle = new Bundle();
                        // The clicked slot's key is passed as the argument and is also used as the
                        // fragment tag.
                        bundle.putString("PREFS_ASSIGN_SHORTCUT_KEY", tag);
                        final FragmentManager fragmentManager;
                        final FragmentTransaction transaction;
                        (transaction = (fragmentManager = getParentFragmentManager()).beginTransaction()).setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                        final Fragment prefsFragment = new ShortcutAssignFragment();
                        prefsFragment.setArguments(bundle);
                        // replace removes whatever fragments are in that container, and
                        // addToBackStack makes Back reverse this transaction.
                        transaction.replace(2131362922, prefsFragment, tag);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    break;
            }
        }
        return super.onPreferenceTreeClick(pref);
    }
}
