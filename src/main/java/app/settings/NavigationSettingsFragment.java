/*
 * Runs the navigation settings screen. It loads the preference layout, keeps each numeric
 * preference's summary in step with its stored string, pushes out-of-range values back into
 * bounds, and applies the font-size override through MapUtils. onResume registers the fragment as
 * the SharedPreferences listener and then calls onSharedPreferenceChanged for seven keys so their
 * summaries are filled before any edit; onPause unregisters it. Every value passes through one
 * switch, and a parse, cast or null failure drops into a second switch that resets that key to its
 * matching default constant. Clicks open a font-size screen, clear the showcase store, or use
 * custom edit dialogs.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.dialogs.EditTextPreferenceDialog;
import app.chatbot.MapUtils;
import app.ui.ClickDispatcher;
import com.albetia.common.widget.EditTextWithLabelPreference;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.preference.PreferenceFragmentCompat;
import app.widget.ContextHolder;

import java.util.Objects;
import androidx.fragment.app.FragmentTransaction;
import com.albetia.smarttruckroute4.R;

public class NavigationSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Bounds for the reroute distance, built with Double.toString so they read "30.0" and
     * "2000.0". These exact strings are what the clamp writes back into storage and passes into
     * the summary text.
     */
    public static final String minRunDistance = Double.toString(30);
    public static final String maxRunDistance = Double.toString(2000);

    /**
     * Defaults are held as strings because the preferences store text. The double-based ones end
     * in ".0", for example "93.0". The grade threshold is "6" so that Integer.parseInt in the
     * grade case can read it.
     */
    public static final String defaultRerouteDistance = Double.toString(93);
    public static final String defaultRerouteSpeed = Double.toString(6);
    /**
     * Lowest allowed reroute speed. The speed case compares against the same literal 4.828032 and
     * writes this string when it finds a lower value.
     */
    public static final String minRerouteSpeed = Double.toString(4.828032);
    public static final String defaultDestinationDistance = Double.toString(400);
    public static final String defaultGradeThreshold = Integer.toString(6);
    public static final String defaultCheckDistance = Double.toString(6500);
    public static final String defaultRunDistance = Double.toString(1600);

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the screen from a layout resource. After that, findPreference here and in the
        // listener returns null for any key not in it.
        addPreferencesFromResource(2132148228);

        // The street view switch stays in the layout, so the listener still handles its key, but
        // the user cannot see it.
        Preference streetViewPref = findPreference("PREFS_PREVIEW_STREETVIEW");
        if (streetViewPref != null) {
            streetViewPref.setVisible(false);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The null check skips unregistering when the screen has no backing store; onResume uses
        // the same check before it registers.
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registration comes before the manual refresh calls. A value those calls clamp and write
        // back therefore notifies this listener again, and the summary is redrawn from the
        // in-range value.
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
            // Only these seven keys get an initial summary. The switches and the two font override
            // flags are not re-applied on resume.
            onSharedPreferenceChanged(prefs, "PREFS_REROUTE_DISTANCE_THRESHOLD7");
            onSharedPreferenceChanged(prefs, "PREFS_REROUTE_SPEED_THRESHOLD2");
            onSharedPreferenceChanged(prefs, "PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD");
            onSharedPreferenceChanged(prefs, "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE");
            onSharedPreferenceChanged(prefs, "PREFS_STEEP_GRADE_CHECK_DISTANCE_THRESHOLD");
            onSharedPreferenceChanged(prefs, "PREFS_STEEP_GRADE_RUN_DISTANCE_THRESHOLD");
            onSharedPreferenceChanged(prefs, "PREFS_STEEP_GRADE_THRESHOLD");
        }
    }

    /**
     * Reads the stored percentage and divides it by 100: "115" gives 1.15f, and an absent value
     * uses "100", which gives 1.0f. Text such as "1.15", or a value stored with another type,
     * throws and falls back to 1.0f.
     */
    public static float getFontScale(Context context) {
        try {
            return Integer.parseInt(MapUtils.getPreferences(context).getString("PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE", "100")) / 100.f;
        } catch (NumberFormatException | ClassCastException ignore) {
            return 1.f;
        }
    }

    /**
     * Returns false both when the flag is unset and when the key holds a non-boolean value.
     */
    public static boolean isStayRelative(Context context) {
        try {
            return MapUtils.getPreferences(context).getBoolean("PREFS_OVERRIDE_SYSTEM_FONT_SIZE_STAY_RELATIVE", false);
        } catch (ClassCastException ignore) {
            return false;
        }
    }

    /**
     * Guards every font-scale apply in the listener. While it is false, a size change only updates
     * the summary and a stay-relative change does nothing.
     */
    public static boolean isOverrideFontSize(Context context) {
        try {
            return MapUtils.getPreferences(context).getBoolean("PREFS_OVERRIDE_SYSTEM_FONT_SIZE", false);
        } catch (ClassCastException ignore) {
            return false;
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        FragmentActivity activity = getActivity();
        // Summaries use getString and the font calls need the activity, so callbacks that arrive
        // after the fragment has lost its activity are dropped.
        if (MapUtils.isActivityGone(activity)) return;
        Preference preference = findPreference(key);
        // Keys with no preference on this screen are ignored, so the casts in both switches always
        // act on an existing preference.
        if (preference == null) return;
        // NumberFormatException covers unparseable text and ClassCastException a value stored with
        // another type. NullPointerException covers the requireNonNull checks and a null font size
        // string in the inner switch.
        try {
            switch (key) {
                case "PREFS_STEEP_GRADE_THRESHOLD": {
                    String value = sharedPreferences.getString(key, defaultGradeThreshold);
                    Objects.requireNonNull(value);
                    // Integer.parseInt rejects decimals, so "6.5" throws and the catch resets the
                    // threshold to "6". The formatted number is both embedded in the sentence and
                    // passed as the part to style with SettingsPrefs.enlargedSpan.
                    String threshold = getString(2131952114, Integer.parseInt(value));
                    preference.setSummary(MapUtils.applyStyleToText(
                            "Warnings are given when a detected grade is above " + threshold + "%.", threshold, SettingsPrefs.enlargedSpan));
                } return;
                case "PREFS_REROUTE_DISTANCE_THRESHOLD7": {
                    // Reroute distance threshold
                    String value = sharedPreferences.getString(key, defaultRerouteDistance);
                    Objects.requireNonNull(value);
                    double distance = Double.parseDouble(value);
                double minValue = 30;
                    double maxValue = 2000;
                    String minLimit = minRunDistance;
                    String maxLimit = maxRunDistance;

                    // Example: a stored "10" is below 30, so "30.0" is written back, set into the
                    // edit field, and the summary uses 30. Likewise "2500" becomes "2000.0".
                    if (distance < minValue) {
                        sharedPreferences.edit().putString(key, minLimit).apply();
                        ((EditTextWithLabelPreference)preference).setText(minLimit);
                        distance = minValue;
                    }
                    else if (distance > maxValue) {
                        sharedPreferences.edit().putString(key, maxLimit).apply();
                        ((EditTextWithLabelPreference)preference).setText(maxLimit);
                        distance = maxValue;
                    }

                    // The formatted distance goes into the summary template and is also passed as
                    // the substring to style, so the styled part matches the shown text exactly.
                    String meters = getString(2131952112, distance);
                    preference.setSummary(MapUtils.applyStyleToText(
                            getString(2131952855, meters, defaultRerouteDistance, minLimit, maxLimit), meters, SettingsPrefs.enlargedSpan));
                } return;
                case "PREFS_REROUTE_SPEED_THRESHOLD2":
                    // Reroute speed threshold
                    String value = sharedPreferences.getString(key, defaultRerouteSpeed);
                    Objects.requireNonNull(value);
                    double speed = Double.parseDouble(value);
                    // Applies the same clamp with only a lower bound: "3" becomes "4.828032", and
                    // any larger speed is kept as entered.
                    if (speed < 4.828032) {
                        sharedPreferences.edit().putString(key, minRerouteSpeed).apply();
                        ((EditTextWithLabelPreference)preference).setText(minRerouteSpeed);
                        speed = 4.828032;
                    }
                    String mph = getString(2131952112, speed);
                    preference.setSummary(MapUtils.applyStyleToText(
                            getString(2131952857, mph, defaultRerouteSpeed), mph, SettingsPrefs.enlargedSpan));
                    return;
                case "PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD":
                    // Reroute destination distance threshold
                    value = sharedPreferences.getString(key, defaultDestinationDistance);
                    Objects.requireNonNull(value);
                    // The value is parsed only to format the summary; no bound is applied in this
                    // case.
                    double dist = Double.parseDouble(value);
                    String humanDist = getString(2131952112, dist);
                    preference.setSummary(MapUtils.applyStyleToText(
                            getString(2131952853, humanDist, defaultDestinationDistance), humanDist, SettingsPrefs.enlargedSpan));
                    return;
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE":
                    value = sharedPreferences.getString(key, "100");
                    float fontScale;
                    // Only the exact strings "85", "115", "130" and "145" get their own label.
                    // "100" and any other text show Normal with scale 1.0. A null value makes this
                    // switch throw NullPointerException, and the catch then resets the size to
                    // "100".
                    switch (value) {
                        case "85":
                            preference.setSummary("Small");
                            fontScale = .85f;
                            break;
                        case "115":
                            preference.setSummary("Large");
                            fontScale = 1.15f;
                            break;
                        case "130":
                            preference.setSummary("Larger");
                            fontScale = 1.3f;
                            break;
                        case "145":
                            preference.setSummary("Huge");
                            fontScale = 1.45f;
                            break;
                        case "100":
                        default:
                            preference.setSummary("Normal");
                            fontScale = 1.f;
                            break;
                    }
                    // The scale chosen above is applied only while the override flag is on.
                    // Otherwise only the label changes, and the stored size takes effect once the
                    // flag is turned on.
                    if (isOverrideFontSize(activity))
                        MapUtils.applyFontScale(activity, fontScale, isStayRelative(activity));
                    return;
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_STAY_RELATIVE":
                    boolean stayRelative = sharedPreferences.getBoolean(key, false);
                    // Reapplies the current size with the new stay-relative setting; getFontScale
                    // reads the stored size again.
                    if (isOverrideFontSize(activity))
                        MapUtils.applyFontScale(activity, getFontScale(activity), stayRelative);
                    return;
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE":
                    // Turning the override on applies the stored size at once. Turning it off
                    // shows the OK dialog and applies no scale here.
                    if (sharedPreferences.getBoolean(key, false)) {
                        MapUtils.applyFontScale(activity, getFontScale(activity), isStayRelative(activity));
                    } else {
                        showOkDialog(activity);
                    }
                    return;
                case "PREFS_STEEP_GRADE_CHECK_DISTANCE_THRESHOLD": {
                    value = sharedPreferences.getString(key, defaultCheckDistance);
                    Objects.requireNonNull(value);
                    // The summary text states the default in words. defaultCheckDistance is used
                    // only as the read fallback and as the reset value in the catch.
                    String dis = getString(2131952112, Double.parseDouble(value));
                    preference.setSummary(MapUtils.applyStyleToText(
                            "Search ahead " + dis + " meters for steep grades. Default is 6500 meters (~4 miles)", dis, SettingsPrefs.enlargedSpan));
                } return;
                case "PREFS_STEEP_GRADE_RUN_DISTANCE_THRESHOLD": {
                    value = sharedPreferences.getString(key, defaultRunDistance);
                    Objects.requireNonNull(value);
                    String dis = getString(2131952112, Double.parseDouble(value));
                    preference.setSummary(MapUtils.applyStyleToText(
                            "Calculate grades that are at least " + dis + " meters long (run / rise = grade). Default is 1600 meters (~1 mile)", dis, SettingsPrefs.enlargedSpan));
                } return;
                case "PREFS_USE_LATEST_MAP_RENDERER":
                    // Shows the OK dialog and then falls into the boolean check shared by the
                    // switches below, so a non-boolean value still reaches the reset in the catch.
                    showOkDialog(activity);
                    // fall through
                case "PREFS_DROP_AVOID":
                case "PREFS_PREVIEW_STREETVIEW":
                case "PREFS_WARN_STEEP_GRADES3":
                case "PREFS_SHOW_MILE_MARKER_DURING_NAV":
                case "PREFS_USE_TEST_SERVER_ONLY":
                case "PREFS_USE_ENHANCED_AUTOZOOM":
                case "PREFS_USE_WEB_GEOCODER_ON_FAIL":
                    // Reading the value checks that it is stored as a boolean
                    sharedPreferences.getBoolean(key, false);
            }
        } catch (NumberFormatException | ClassCastException | NullPointerException ignore) {
            // The stored value is invalid: reset it to its default
            switch (key) {
                // Every switch key resets to unchecked. The list includes the font override flag,
                // whose case above reads a boolean and can throw.
                case "PREFS_PREVIEW_STREETVIEW":
                case "PREFS_USE_LATEST_MAP_RENDERER":
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE":
                case "PREFS_DROP_AVOID":
                case "PREFS_WARN_STEEP_GRADES3":
                case "PREFS_SHOW_MILE_MARKER_DURING_NAV":
                case "PREFS_USE_TEST_SERVER_ONLY":
                case "PREFS_USE_ENHANCED_AUTOZOOM":
                case "PREFS_USE_WEB_GEOCODER_ON_FAIL":
                    ((SwitchPreference)preference).setChecked(false);
                    return;
                case "PREFS_REROUTE_DISTANCE_THRESHOLD7":
                    ((EditTextWithLabelPreference)preference).setText(defaultRerouteDistance);
                    return;
                case "PREFS_REROUTE_SPEED_THRESHOLD2":
                    ((EditTextWithLabelPreference)preference).setText(defaultRerouteSpeed);
                    return;
                case "PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD":
                    ((EditTextWithLabelPreference)preference).setText(defaultDestinationDistance);
                    return;
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE":
                    // The size is written directly as "100". While the listener is registered,
                    // this write notifies it again, and the summary then shows Normal.
                    sharedPreferences.edit().putString(key, "100").apply();
                    if (isOverrideFontSize(activity))
                        MapUtils.applyFontScale(activity, 1.f, isStayRelative(activity));
                    return;
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_STAY_RELATIVE":
                    ((SwitchPreference)preference).setChecked(false);
                    // Reapplies the size with stay-relative forced to false, to match the switch
                    // just cleared.
                    if (isOverrideFontSize(activity))
                        MapUtils.applyFontScale(activity, getFontScale(activity), false);
                    return;
                case "PREFS_STEEP_GRADE_CHECK_DISTANCE_THRESHOLD":
                    ((EditTextWithLabelPreference)preference).setText(defaultCheckDistance);
                    return;
                case "PREFS_STEEP_GRADE_RUN_DISTANCE_THRESHOLD":
                    ((EditTextWithLabelPreference)preference).setText(defaultRunDistance);
                    return;
                // Resets to "6", the same default value the grade dialog offers.
                case "PREFS_STEEP_GRADE_THRESHOLD":
                    ((EditTextWithLabelPreference)preference).setText(defaultGradeThreshold);
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = getActivity();
        if (!MapUtils.isActivityGone(activity)) activity.setTitle(2131952664);
    }

    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        // Edit-text preferences open the app's own dialog, but only while the fragment is
        // attached, because the dialog is shown through getParentFragmentManager. The grade
        // threshold gets a variant labelled "Default Grade" with the value "6", and all other keys
        // use the plain dialog. Other preference types go to the library's default handling.
        if (preference instanceof EditTextWithLabelPreference && isAdded()) {
            ("PREFS_STEEP_GRADE_THRESHOLD".equals(preference.getKey()) ?
                    EditTextPreferenceDialog.newInstanceWithDefaults(preference.getKey(), "Default Grade", "6", this) :
                    EditTextPreferenceDialog.newInstance(this, preference.getKey())).show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        // The font size entry replaces this screen with a FontSizeFragment tagged with the key.
        // addToBackStack(null) lets back navigation return here, using the pop pair of animations.
        if ("PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE".equals(key)) {
            if (isAdded()) {
                FragmentManager fm = this.getParentFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                ft.replace(R.id.settings_fragment_view, new FontSizeFragment(), key);
                ft.addToBackStack(null);
                ft.commit();
            }
        } else if ("PREFS_RESET_SHOWCASE".equals(key)) {
            FragmentActivity activity = getActivity();
            if (!MapUtils.isActivityGone(activity)) {
                activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE).edit().clear().apply();
                Toast.makeText(activity, "Showcases tutorials have been reset.", Toast.LENGTH_SHORT).show();
            }
        }
        // Both handled keys still reach super, so the default click handling also runs for them.
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * The dialog can be closed only through its OK button, because back press and outside touches
     * are both disabled. The message is a format resource filled with the platform's OK label so
     * the text can name the button.
     */
    public final void showOkDialog(FragmentActivity activity) {
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
        alert.setMessage(getString(2131953271, getString(android.R.string.ok)));
        alert.setCancelable(false);
        // The click is routed through ClickDispatcher with this fragment and the code 11; that
        // class decides what happens next.
        alert.setPositiveButton(android.R.string.ok, new ClickDispatcher(this, 11));
        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        MapUtils.showDialog(dialog);
    }

}
