/*
 * Runs the navigation settings screen. It inflates its preferences from XML, listens to its
 * SharedPreferences from onResume until onPause, and keeps summaries and dependent settings in
 * step with the stored values. onResume hides the speed-limit pair of the unit system not in use
 * and calls onSharedPreferenceChanged directly for the remaining speed, interval and route-width
 * keys, so their summaries are filled before any edit. That handler formats summaries, clamps the
 * route width and runs side effects for fullscreen, mute and ELD changes. A stored value of the
 * wrong type or format reaches a second switch that puts the widget back to a default. The dialog
 * and click overrides pick custom edit dialogs and open the warning and color sub-screens.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.preference.PreferenceFragmentCompat;
import app.chatbot.MapUtils;
import app.dialogs.EditTextPreferenceDialog;
import androidx.core.math.MathUtils;
import app.widget.ContextHolder;
import com.rarepebble.colorpicker.ColorPreference;
import com.albetia.common.widget.EditTextWithLabelPreference;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.Objects;

public class NavSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Reads the fullscreen flag from the MapUtils preferences. A missing key gives false. A
     * non-boolean value stored under the key throws ClassCastException, which is swallowed, so the
     * result is also false.
     */
    public static boolean isFullscreenNav (final Context context)
    {
        try
        { return MapUtils.getPreferences (context).getBoolean ("PREFS_FULLSCREEN_NAV", false); }
        catch (ClassCastException ignored)
        { }

        return false;
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    { addPreferencesFromResource (R.xml.nav_settings); }

    @Override
    public final void onPause ()
    {
        super.onPause ();

        // Unregisters the listener registered in onResume. Value changes made while the screen is
        // paused then no longer reach onSharedPreferenceChanged, which looks up preferences and
        // shows dialogs on this fragment.
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        if (preferences != null)
        { preferences.unregisterOnSharedPreferenceChangeListener (this); }
    }

    @Override
    public final void onResume ()
    {
        super.onResume ();

        Context context = getContext ();
        // Without a context, nothing is registered or refreshed on this resume.
        if (context != null)
        {
            SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
            if (preferences != null)
            {
                preferences.registerOnSharedPreferenceChangeListener (this);
                // Only the speed keys for the active unit system are refreshed. The other system's
                // pair is hidden.
                if (SettingsPrefs.isUseMetric (context))
                {
                    Preference preference;

                    preference = findPreference ("PREFS_MAX_SPEED_LIMIT_US");
                    if (preference != null)
                    { preference.setVisible (false); }
                    preference = findPreference ("PREFS_OVER_SPEED_THRESHOLD_US");
                    if (preference != null)
                    { preference.setVisible (false); }

                    // The handler is called directly to build summaries from the stored values. It
                    // also raises the feature-disabled alert for a limit above 0, so a stored
                    // positive limit shows that alert on every resume.
                    onSharedPreferenceChanged (preferences, "PREFS_MAX_SPEED_LIMIT_METRIC");
                    onSharedPreferenceChanged (preferences, "PREFS_OVER_SPEED_THRESHOLD_METRIC");
                }
                else
                {
                    Preference preference;

                    preference = findPreference ("PREFS_MAX_SPEED_LIMIT_METRIC");
                    if (preference != null)
                    { preference.setVisible (false); }
                    preference = findPreference ("PREFS_OVER_SPEED_THRESHOLD_METRIC");
                    if (preference != null)
                    { preference.setVisible (false); }

                    onSharedPreferenceChanged (preferences, "PREFS_MAX_SPEED_LIMIT_US");
                    onSharedPreferenceChanged (preferences, "PREFS_OVER_SPEED_THRESHOLD_US");
                }
                // Interval and route width do not depend on the unit system, so both are refreshed
                // in either branch.
                onSharedPreferenceChanged (preferences, "PREFS_OVER_SPEED_INTERVAL");
                onSharedPreferenceChanged (preferences, "PREFS_WIDTH_ROUTE1");
            }
        }
    }

    // Preference Methods
    public static final String defaultInterval = Integer.toString (120);

    /**
     * Updates the preference for key on this screen. It returns early if the activity is gone or
     * if key has no preference here, as with keys written from other screens. Each handled case
     * either returns or breaks to the return after the switch. A NumberFormatException,
     * ClassCastException or NullPointerException thrown while reading skips that return and
     * reaches the reset switch below.
     */
    @Override
    public final void onSharedPreferenceChanged (SharedPreferences preferences, final String key)
    {
        final Activity activity = this.getActivity ();
        if (MapUtils.isActivityGone (activity))
        { return; }
        Preference preference = findPreference (key);
        if (preference == null)
        { return; }
        try
        {
            final Context context = preference.getContext();
            switch (key)
            {
                case "PREFS_MAX_SPEED_LIMIT_US":
                {
                    final int maxSpeedLimit;
                    String string = preferences.getString (key, "0");
                    // getString gives the default "0" when the key is absent, so this throws only
                    // for an entry stored as null. The catch then turns that into a reset to "0".
                    Objects.requireNonNull (string);
                    // For example, a stored "65" parses to 65 and gives a summary with the value
                    // styled by enlargedSpan, plus the alert. "0" or "-5" gives the off summary,
                    // and "abc" throws and is reset to "0".
                    if ((maxSpeedLimit = Integer.parseInt (string)) > 0)
                    {
                        // The formatted value is used twice: inside the summary text, and as the
                        // text passed with enlargedSpan to applyStyleToText.
                        final String value = getString (R.string.value, maxSpeedLimit);
                        preference.setSummary (MapUtils.applyStyleToText (getString (R.string.pref_summary_speed_limit_speed,
                                getString (R.string.speed_value_us, value)), value, SettingsPrefs.enlargedSpan));
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder (activity);
                        builder.setTitle (R.string.feature_disabled);
                        builder.setMessage (R.string.alert_speed_limit);
                        // With a null listener, OK only dismisses the alert and the stored limit
                        // stays as it is.
                        builder.setPositiveButton (android.R.string.ok, null);
                        MapUtils.showDialog (builder.create ());
                    }
                    else
                    { preference.setSummary (context.getString (R.string.pref_speeding_is_off)); }
                    return;
                }
                // Same steps as the US case; only the unit string differs (speed_value_metric).
                case "PREFS_MAX_SPEED_LIMIT_METRIC":
                {
                    final int maxSpeedLimit;
                    String string = preferences.getString (key, "0");
                    Objects.requireNonNull (string);
                    if ((maxSpeedLimit = Integer.parseInt (string)) > 0)
                    {
                        final String value = getString (R.string.value, maxSpeedLimit);
                        preference.setSummary (MapUtils.applyStyleToText (getString (R.string.pref_summary_speed_limit_speed,
                                getString (R.string.speed_value_metric, value)), value, SettingsPrefs.enlargedSpan));
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder (activity);
                        builder.setTitle (R.string.feature_disabled);
                        builder.setMessage (R.string.alert_speed_limit);
                        builder.setPositiveButton (android.R.string.ok, null);
                        MapUtils.showDialog (builder.create ());
                    }
                    else
                    { preference.setSummary (context.getString (R.string.pref_speeding_is_off)); }
                    return;
                }
                case "PREFS_OVER_SPEED_THRESHOLD_US":
                {
                    // The defaults here (15) and in the metric case (25) match the values the
                    // reset switch writes for these keys.
                    final String string = preferences.getString (key, "15");
                    Objects.requireNonNull (string);
                    // There is no range check, so any integer, including 0 or a negative one, is
                    // shown as is. A non-integer is reset to 15.
                    final String value = getString (R.string.value, Integer.parseInt (string));
                    preference.setSummary (MapUtils.applyStyleToText (getString (R.string.pref_summary_speed_limit_threshold,
                            getString (R.string.speed_value_us, value)), value, SettingsPrefs.enlargedSpan));
                    return;
                }
                case "PREFS_OVER_SPEED_THRESHOLD_METRIC":
                {
                    final String string = preferences.getString (key, "25");
                    Objects.requireNonNull (string);
                    final String value = getString (R.string.value, Integer.parseInt (string));
                    preference.setSummary (MapUtils.applyStyleToText (getString (R.string.pref_summary_speed_limit_threshold,
                            getString (R.string.speed_value_metric, value)), value, SettingsPrefs.enlargedSpan));
                    return;
                }
                case "PREFS_OVER_SPEED_INTERVAL":
                {
                    // defaultInterval is "120", the same text written back on reset.
                    final String string = preferences.getString (key, defaultInterval);
                    Objects.requireNonNull (string);
                    final String value = getString (R.string.value, Integer.parseInt (string));
                    preference.setSummary (MapUtils.applyStyleToText (getString (R.string.pref_summary_speed_limit_interval,
                            getString (R.string.pref_speeding_check_every_interval, value)), value, SettingsPrefs.enlargedSpan));
                    return;
                }
                case "PREFS_WIDTH_ROUTE1":
                {
                    // When the clamped value differs, the write-back below persists it and
                    // re-enters this handler. On that second call value equals previous, so
                    // nothing more is written.
                    final int previous = preferences.getInt (key, 10);
                    // An absent key gives 10. Other values are forced into 7 to 13, so a stored 15
                    // becomes 13 and a stored 3 becomes 7.
                    final int value = MathUtils.clamp (previous, 7, 13);

                    final String summary;
                    // After clamping, every value from 7 to 13 has its own label, and only 10
                    // reaches Normal.
                    switch (value)
                    {
                        case 7: { summary = "Thinnest"; break; }
                        case 8: { summary = "Thinner"; break; }
                        case 9: { summary = "Thin"; break; }
                        case 11: { summary = "Wide"; break; }
                        case 12: { summary = "Wider"; break; }
                        case 13: { summary = "Widest"; break; }

                        case 10:
                        default: { summary = "Normal"; }
                    }

                    preference.setSummary (summary);
                    // Write the clamped value back to the seek bar
                    if (value != previous && preference instanceof SeekBarPreference)
                    { ((SeekBarPreference)preference).setValue (value); }
                    break;
                }
                case "PREFS_ENABLE_IFTA":
                {
                    // Reading the flag with getBoolean checks its type. A non-boolean entry throws
                    // ClassCastException, and the reset switch sets the switch to false.
                    final boolean isEnabled = preferences.getBoolean (key, false);
                    break;
                }
                case "PREFS_SHOW_HIGHWAY_SHIELDS":
                {
                    // Same type check, but shields default to true, which is also their reset
                    // value.
                    final boolean isEnabled = preferences.getBoolean (key, true);
                    break;
                }
                case "PREFS_SHOW_BIG_HIGHWAY_SHIELDS":
                {
                    final boolean isEnabled = preferences.getBoolean (key, false);
                    break;
                }
                case "PREFS_FULLSCREEN_NAV":
                {
                    // Turning fullscreen on also checks the touch-to-exit switch, which persists
                    // true and re-enters this handler for that key. Turning fullscreen off leaves
                    // that switch as it is.
                    if (preferences.getBoolean (key, false))
                    {
                        Preference touchNav = findPreference ("PREFS_TOUCH_MAP_TO_EXIT_NAV");
                        // The cast assumes a SwitchPreference. A ClassCastException here lands in
                        // the catch and sets the fullscreen switch itself back to false.
                        if (touchNav != null)
                        { ((SwitchPreference)touchNav).setChecked (true); }
                    }
                    break;
                }
                // These keys default to false, and a non-boolean entry is reset to false below.
                case "PREFS_SPEECH_RECOGNITION_INCIDENT_REPORT":
                case "PREFS_NOTIFY_EARLIER":
                case "PREFS_NOTIFY_TURN":
                case "PREFS_TURN_MARKERS":
                case "PREFS_ACTION_PANEL":
                {
                    final boolean isEnabled = preferences.getBoolean (key, false);
                    break;
                }
                case "PREFS_SHOW_VOLUME":
                {
                    final boolean isEnabled = preferences.getBoolean (key, false);
                    break;
                }
                case "PREFS_VOLUME_IS_MUTE":
                {
                    final boolean isEnabled = preferences.getBoolean (key, false);
                    // Only switching mute off while max volume is in use has an effect. Max volume
                    // is disabled first, then TextToSpeechService is started with stream extra 3
                    // and max volume off. Switching mute on does nothing here.
                    if (!isEnabled && SettingsPrefs.isUseMaxVolume (activity))
                    {
                        SettingsPrefs.disableMaxVolume (activity);
                        activity.startService (new Intent (activity.getApplicationContext (), TextToSpeechService.class)
                                .putExtra ("EXTRA_SPEAK_STREAM", 3).putExtra ("EXTRA_SPEAK_MAX_VOL", false));
                    }
                    break;
                }
                case "PREFS_TOUCH_MAP_TO_EXIT_NAV":
                case "PREFS_SHOW_LOCAL_TIMEZONE":
                case "PREFS_SHOW_SPEED_LIMIT":
                case "PREFS_ALWAYS_SHOW_SPEED_LIMIT":
                case "PREFS_SHOW_SMALL_SPEED_LIMIT":
                case "PREFS_WARN_OVER_SPEED":
                case "PREFS_WARN_BORDER_CROSSING":
                case "PREFS_AUTO_REMOVE_VIA":
                case "PREFS_HOUR_MARKERS":
                case "PREFS_SHOW_CURRENT_TARGET2":
                {
                    // These keys default to true, matching the true written by the reset switch.
                    final boolean isEnabled = preferences.getBoolean (key, true);
                    break;
                }
                case "PREFS_ELD":
                {
                    final boolean isEnabled = preferences.getBoolean (key, false);
                    // Any change of this key, on or off, finishes the hosting activity.
                    activity.finish ();
                    break;
                }
                case "PREFS_DASHED_ROUTE1":
                {
                    final boolean isEnabled = preferences.getBoolean (key, false);
                }
            }
            // Reached after every handled or unknown key. Returning here keeps the reset switch
            // for the exception path only.
            return;
        }
        catch (final NumberFormatException | ClassCastException | NullPointerException fallToDefault)
        { /* a stored value of the wrong type or format is reset below */ }
        // Keys without a case here, such as PREFS_WIDTH_ROUTE1, are left untouched. The values
        // written are the same defaults the reads above use, for example 25 for the metric
        // threshold.
        switch (key)
        {
            case "PREFS_MAX_SPEED_LIMIT_METRIC":
            case "PREFS_MAX_SPEED_LIMIT_US":
                ((EditTextWithLabelPreference) preference).setText ("0");
                break;
            case "PREFS_OVER_SPEED_THRESHOLD_METRIC":
                ((EditTextWithLabelPreference) preference).setText ("25");
                break;
            case "PREFS_OVER_SPEED_THRESHOLD_US":
                ((EditTextWithLabelPreference) preference).setText ("15");
                break;
            case "PREFS_OVER_SPEED_INTERVAL":
                ((EditTextWithLabelPreference) preference).setText (defaultInterval);
                break;
            case "PREFS_ELD":
            case "PREFS_FULLSCREEN_NAV":
            case "PREFS_ENABLE_IFTA":
            case "PREFS_ACTION_PANEL":
            case "PREFS_SPEECH_RECOGNITION_INCIDENT_REPORT":
            case "PREFS_VOLUME_IS_MUTE":
            case "PREFS_TURN_MARKERS":
            case "PREFS_NOTIFY_TURN":
            case "PREFS_NOTIFY_EARLIER":
            case "PREFS_SHOW_VOLUME":
                ((SwitchPreference) preference).setChecked (false);
                break;
            case "PREFS_DASHED_ROUTE1":
                ((SwitchPreference) preference).setChecked (false);
                break;
            case "PREFS_SHOW_HIGHWAY_SHIELDS":
                ((SwitchPreference) preference).setChecked (true);
                break;
            case "PREFS_SHOW_BIG_HIGHWAY_SHIELDS":
                ((SwitchPreference) preference).setChecked (false);
                break;
            case "PREFS_SHOW_SPEED_LIMIT":
            case "PREFS_ALWAYS_SHOW_SPEED_LIMIT":
            case "PREFS_SHOW_SMALL_SPEED_LIMIT":
            case "PREFS_WARN_OVER_SPEED":
            case "PREFS_WARN_BORDER_CROSSING":
            case "PREFS_HOUR_MARKERS":
            case "PREFS_AUTO_REMOVE_VIA":
            case "PREFS_SHOW_CURRENT_TARGET2":
            case "PREFS_SHOW_LOCAL_TIMEZONE":
            case "PREFS_TOUCH_MAP_TO_EXIT_NAV":
                ((SwitchPreference) preference).setChecked (true);
                break;
        }
    }

    @Override
    public final void onViewCreated (View view, final Bundle savedInstanceState)
    {
        super.onViewCreated (view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder (view.getContext ()));
        final Activity activityRef = getActivity ();
        // The title is set only while the activity is still present.
        if (!MapUtils.isActivityGone (activityRef))
        { activityRef.setTitle (R.string.settings_nav); }
    }

    /**
     * Edit-text preferences get the app's own dialog, but only while the fragment is added, since
     * the dialog is shown through getParentFragmentManager. When not added, they fall through to
     * the library handling. The two speed-limit keys get a dialog built with the use-max-limit
     * summary and default "0"; other keys get a plain instance. Color preferences open their own
     * picker with this fragment, and everything else goes to the library dialog.
     */
    @Override
    public final void onDisplayPreferenceDialog (Preference preference)
    {
        if (preference instanceof EditTextWithLabelPreference && isAdded ())
        {
            EditTextPreferenceDialog dialog;
            switch (preference.getKey())
            {
                case "PREFS_MAX_SPEED_LIMIT_METRIC":
                case "PREFS_MAX_SPEED_LIMIT_US": dialog = EditTextPreferenceDialog.newInstanceWithDefaults
                        (preference.getKey(), getString (R.string.pref_speeding_use_max_speed_limit_summary), "0", this); break;
                default: dialog = EditTextPreferenceDialog.newInstance (this, preference.getKey()); break;
            }
            // The tag is the one the preference library uses for its own dialogs.
            dialog.show (getParentFragmentManager (), "androidx.preference.PreferenceFragment.DIALOG");
        }
        else if (preference instanceof ColorPreference)
        { ((ColorPreference) preference).showDialog (this); }
        else
        { super.onDisplayPreferenceDialog (preference); }
    }

    @Override
    public final boolean onPreferenceTreeClick (final Preference preference)
    {
        // When the fragment is not added, every click goes straight to the default handling.
        if (isAdded ())
        {
            final String key = preference.getKey();
            if ("PREFS_WARN_POIS_NEARBY".equals (key))
            {
                final FragmentManager manager = getParentFragmentManager ();
                @SuppressLint ("CommitTransaction")
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                // Replaces the whole settings container with the warning sub-screen, tagged with
                // the key. addToBackStack lets Back return to this screen, and the click still
                // reaches super below.
                transaction.replace(R.id.settings_fragment_view, new WarningSettingsFragment (), key);
                transaction.addToBackStack(null);
                transaction.commit();
            }
            else if ("PREFS_NAV_COLORS".equals (key))
            {
                final FragmentManager manager = getParentFragmentManager ();
                @SuppressLint ("CommitTransaction")
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                // Same transaction, for the navigation colors sub-screen.
                transaction.replace(R.id.settings_fragment_view, new NavigationColorsFragment (), key);
                transaction.addToBackStack(null);
                transaction.commit();
            }
            else if ("PREFS_WIDTH_ROUTE1".equals (key))
            { return true; }
        }
        // Only PREFS_WIDTH_ROUTE1 returns true above and so skips super. The sub-screen keys and
        // all other keys are passed on.
        return super.onPreferenceTreeClick (preference);
    }
}
