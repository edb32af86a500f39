/*
 * Route settings screen backed by shared preferences. Static helpers read the route type and the
 * toll flags, and they keep "avoid tolls" and "minimize tolls" consistent. The fragment keeps
 * summaries, switches and warning dialogs in step with stored values through
 * onSharedPreferenceChanged. onResume replays that handler for four keys to fill in summaries and
 * then registers the listener; onPause unregisters it. A stored value of the wrong type surfaces
 * as a ClassCastException and is put back to its default. Tapping the route type pushes
 * RouteTypeFragment onto the back stack, and the speed fields open a dialog that offers a default.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import androidx.preference.PreferenceFragmentCompat;
import app.chatbot.MapUtils;
import app.dialogs.EditTextPreferenceDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.ui.DialogClickHandler2;
import app.ui.DismissClickListener;
import app.widget.ContextHolder;

import com.albetia.common.widget.EditTextWithLabelPreference;
import com.albetia.smarttruckroute4.R;

import java.util.Objects;
import androidx.fragment.app.FragmentTransaction;

public class RoutePreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String defaultRouteType = Integer.toString(8);
    public static final String defaultWindSpeed = Integer.toString(60);
    public static final Integer defaultWindSpeedValue = 60;
    /**
     * Built from defaultWindSpeedValue, so the gust default is "60", the same as defaultWindSpeed.
     */
    public static final String defaultGustSpeed = Integer.toString(defaultWindSpeedValue.intValue());

    /**
     * Returns false when nothing is stored and also when a non-boolean value is stored under the
     * key.
     */
    public static boolean isMinimizeTolls(Context context) {
        try {
            return MapUtils.getPreferences(context).getBoolean("PREFS_MINIMIZE_TOLLS", false);
        } catch (ClassCastException ex) {
            return false;
        }
    }

    /**
     * Accepts only the fifteen codes listed in the switch. A missing, unlisted, unparsable, null
     * or non-string value yields 8. For example, "9" returns 9, "5" falls to default and returns
     * 8, and "abc" throws NumberFormatException, which is swallowed and also returns 8.
     */
    public static int getRouteType(Context context) {
        int routeType = 8;
        try {
            String value = MapUtils.getPreferences(context).getString("PREFS_ROUTE_TYPE", defaultRouteType);
            // A stored null becomes a NullPointerException here, which the catch below turns into
            // the default 8.
            Objects.requireNonNull(value);
            int parsed = Integer.parseInt(value);
            switch (parsed) {
                case 1:
                case 2:
                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                case 14:
                case 16:
                case 17:
                case 18:
                case 21:
                case 22:
                case 23:
                case 24:
                    routeType = parsed;
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException | ClassCastException | NullPointerException ignored) {
        }
        return routeType;
    }

    /**
     * Turning avoid on forces minimize on first. The mutual calls with setMinimizeTolls stop after
     * one step: setMinimizeTolls(true) does not call back, and setAvoidTolls(false) does not call
     * setMinimizeTolls.
     */
    public static void setAvoidTolls(Context context, boolean avoidTolls) {
        if (avoidTolls) {
            setMinimizeTolls(context, true);
        }
        MapUtils.getPreferences(context).edit().putBoolean("PREFS_AVOID_TOLLS", avoidTolls).apply();
    }

    /**
     * Turning minimize off also clears avoid, so avoid is never left on while minimize is off.
     * Turning minimize on leaves avoid as it is.
     */
    public static void setMinimizeTolls(Context context, boolean minimizeTolls) {
        MapUtils.getPreferences(context).edit().putBoolean("PREFS_MINIMIZE_TOLLS", minimizeTolls).apply();
        if (!minimizeTolls) {
            setAvoidTolls(context, false);
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(2132148245);
        FragmentActivity activityRef = getActivity();
        // The summary set here matches the one the change handler shows for the "not hidden"
        // state. It picks between two strings by whether the loaded vehicle's trailers value is
        // zero. While the instructions are hidden, the summary from the resource is kept.
        if (!MapUtils.isActivityGone(activityRef) && !SettingsPrefs.isExtraInstructionsHidden(activityRef)) {
            String summary = getString(VehicleSettingsFragment.loadVehicle(activityRef).trailers == 0 ? 2131952630 : 2131952628);
            Preference preference = findPreference("PREFS_EXTRA_INSTRUCTIONS");
            if (preference != null) {
                preference.setSummary(summary);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // getSharedPreferences can return null, so both lifecycle methods guard before touching
        // the listener.
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        if (preferences != null) {
            // Runs the handler by hand so these summaries show current values before any change
            // arrives. A side effect: when the stored route type is one that carries a warning,
            // its dialog also appears on each resume.
            onSharedPreferenceChanged(preferences, "PREFS_ROUTE_TYPE");
            onSharedPreferenceChanged(preferences, "PREFS_MINIMIZE_TOLLS");
            onSharedPreferenceChanged(preferences, "PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH2");
            onSharedPreferenceChanged(preferences, "PREFS_WIND_GUSTS_ALONG_THE_ROUTE_MIN_SPEED_MPH2");
            // Registered only after the replays, so the default write-back for the route type
            // during a replay does not re-enter through the listener.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys without a preference on this screen are ignored, even when another screen writes
        // them.
        Preference preference = findPreference(key);
        if (preference == null) {
            return;
        }
        try {
            switch (key) {
                case "PREFS_ROUTE_TYPE": {
                    // Defaulting to "-1" sends a missing value to the reset branch below, the same
                    // as a bad one.
                    String value = sharedPreferences.getString(key, "-1");
                    int routeType = -1;
                    try {
                        Objects.requireNonNull(value);
                        routeType = Integer.parseInt(value);
                    } catch (NumberFormatException | NullPointerException ignored) {
                    }
                    switch (routeType) {
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 13:
                        case 14:
                        case 16:
                        case 17:
                        case 18:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                            break;
                        default:
                            // Repairs storage with "8" and shows the summary for 8. When the
                            // listener is registered, this write calls back here once more; that
                            // pass reads 8, which is valid, so it stops there.
                            sharedPreferences.edit().putString(key, defaultRouteType).apply();
                            routeType = 8;
                            break;
                    }
                    String summary2;
                    boolean displayWarning;
                    // Every code that passes the check above formats the same two-argument string
                    // with a name and a description. The warning flag is off only for codes 1, 8,
                    // 13 and 16.
                    switch (routeType) {
                        case 1:
                            summary2 = getString(2131952863, getString(2131952580), getString(2131952579));
                            displayWarning = false;
                            break;
                        case 2:
                            summary2 = getString(2131952863, getString(2131952582), getString(2131952581));
                            displayWarning = true;
                            break;
                        case 7:
                            summary2 = getString(2131952863, getString(2131952952), getString(2131952951));
                            displayWarning = true;
                            break;
                        case 8:
                            summary2 = getString(2131952863, getString(2131952954), getString(2131952953));
                            displayWarning = false;
                            break;
                        case 9:
                            summary2 = getString(2131952863, getString(2131952950), getString(2131952949));
                            displayWarning = true;
                            break;
                        case 10:
                            summary2 = getString(2131952863, getString(2131952956), getString(2131952955));
                            displayWarning = true;
                            break;
                        case 13:
                            summary2 = getString(2131952863, getString(2131952868), getString(2131952867));
                            displayWarning = false;
                            break;
                        case 14:
                            summary2 = getString(2131952863, getString(2131952870), getString(2131952869));
                            displayWarning = true;
                            break;
                        case 16:
                            summary2 = getString(2131952863, getString(2131952574), getString(2131952573));
                            displayWarning = false;
                            break;
                        case 17:
                            summary2 = getString(2131952863, getString(2131952576), getString(2131952575));
                            displayWarning = true;
                            break;
                        case 18:
                            summary2 = getString(2131952863, getString(2131952572), getString(2131952571));
                            displayWarning = true;
                            break;
                        case 21:
                            summary2 = getString(2131952863, getString(2131952578), getString(2131952577));
                            displayWarning = true;
                            break;
                        case 22:
                            summary2 = getString(2131952863, getString(2131952866), getString(2131952865));
                            displayWarning = true;
                            break;
                        case 23:
                            summary2 = getString(2131952863, getString(2131952570), getString(2131952569));
                            displayWarning = true;
                            break;
                        case 24:
                            summary2 = getString(2131952863, getString(2131952948), getString(2131952947));
                            displayWarning = true;
                            break;
                        default:
                            summary2 = "";
                            displayWarning = false;
                            break;
                    }
                    preference.setSummary(summary2);
                    // The warning dialog shows the summary text as its message, with a plain OK
                    // button.
                    if (displayWarning) {
                        FragmentActivity activityRef2 = getActivity();
                        if (!MapUtils.isActivityGone(activityRef2)) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activityRef2);
                            builder.setTitle(2131952543);
                            builder.setMessage(summary2);
                            builder.setPositiveButton(android.R.string.ok, null);
                            MapUtils.showDialog(builder.create());
                            return;
                        }
                    }
                    return;
                }
                case "PREFS_MINIMIZE_TOLLS":
                    // Only the off state is passed on. Unchecking minimize unchecks the avoid
                    // switch, which stores false when the switch is persistent. Turning minimize
                    // on leaves avoid as it is.
                    if (!sharedPreferences.getBoolean(key, false)) {
                        Preference avoidTolls = findPreference("PREFS_AVOID_TOLLS");
                        if (avoidTolls instanceof SwitchPreference) {
                            ((SwitchPreference) avoidTolls).setChecked(false);
                            return;
                        }
                    }
                    return;
                case "PREFS_AVOID_TOLLS":
                    // Read only to detect a stored value of the wrong type
                    sharedPreferences.getBoolean(key, false);
                    return;
                // Like the key above, the keys that only read a boolean do nothing else here; a
                // wrong-typed value reaches the catch block, which resets the switch.
                case "PREFS_AVOID_TUNNELS":
                    sharedPreferences.getBoolean(key, false);
                    return;
                case "PREFS_AVOID_WEIGH_STATIONS3":
                    // Warns only when the option is switched on. Switching it off is silent.
                    if (sharedPreferences.getBoolean(key, false)) {
                        FragmentActivity activityRef = getActivity();
                        if (!MapUtils.isActivityGone(activityRef)) {
                            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activityRef);
                            alert.setTitle(2131952543);
                            alert.setMessage("Avoiding Weigh Stations will create longer and slower routes.");
                            alert.setPositiveButton(android.R.string.ok, new DismissClickListener(16));
                            MapUtils.showDialog(alert.create());
                            return;
                        }
                    }
                    return;
                case "PREFS_AVOID_BORDER_CROSSINGS":
                    sharedPreferences.getBoolean(key, false);
                    sharedPreferences.getBoolean(key, false);
                    return;
                case "PREFS_SHOW_ALTERNATE_ROUTE":
                    sharedPreferences.getBoolean(key, false);
                    return;
                case "PREFS_EXTRA_INSTRUCTIONS": {
                    FragmentActivity activityRef3 = getActivity();
                    if (!MapUtils.isActivityGone(activityRef3)) {
                        // Only the vehicle's trailers value matters here: zero chooses one summary
                        // string, and any other value chooses the second string and the HazMat
                        // prompt.
                        int vehicleType = VehicleSettingsFragment.loadVehicle(activityRef3).trailers;
                        boolean isHidden = SettingsPrefs.isExtraInstructionsHidden(activityRef3);
                        // When hidden with nonzero trailers, the user is asked to turn the
                        // instructions back on, and DialogClickHandler2 handles the "Keep enabled"
                        // choice. The summary switches to the hidden text whether or not the
                        // prompt is shown.
                        if (isHidden) {
                            if (vehicleType != 0) {
                                MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(activityRef3);
                                builder2.setTitle(2131952543);
                                builder2.setMessage("It is recommended to keep Extra Instructions enabled for HazMat routes.");
                                builder2.setPositiveButton("Keep enabled", new DialogClickHandler2(11, this, sharedPreferences));
                                builder2.setNegativeButton("Leave it off", null);
                                MapUtils.showDialog(builder2.create());
                            }
                            preference.setSummary(preference.getContext().getString(2131952629));
                        } else {
                            // When shown, the summary is set and the same text is also shown in a
                            // dialog.
                            String summary3 = getString(vehicleType == 0 ? 2131952630 : 2131952628);
                            preference.setSummary(summary3);
                            MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(activityRef3);
                            dlg.setTitle(2131952543);
                            dlg.setMessage(summary3);
                            dlg.setPositiveButton(android.R.string.ok, null);
                            MapUtils.showDialog(dlg.create());
                        }
                        // PREFS_LAST_EXTRA_INSTRUCTIONS is only updated when it already exists and
                        // is never created here. It receives the current hidden flag.
                        if (sharedPreferences.contains("PREFS_LAST_EXTRA_INSTRUCTIONS")) {
                            sharedPreferences.edit().putBoolean("PREFS_LAST_EXTRA_INSTRUCTIONS", isHidden).apply();
                            return;
                        }
                    }
                    return;
                }
                case "PREFS_ROUTE_DETAILS_WEATHER":
                    sharedPreferences.getBoolean(key, false);
                    return;
                case "PREFS_HIGH_WINDS_ALONG_THE_ROUTE2":
                    // Defaults to true, matching the catch block, which resets this switch to
                    // checked.
                    sharedPreferences.getBoolean(key, true);
                    return;
                case "PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH2": {
                    // The stored speed string goes into the sentence unchanged and is then styled
                    // with enlargedSpan. For example, "45" gives "Show alerts when high wind speed
                    // is at or above 45" followed by the unit string.
                    String summaryProvider2 = sharedPreferences.getString(key, defaultWindSpeed);
                    String sumUp2 = "Show alerts when high wind speed is at or above " + summaryProvider2 + ' ' + getString(2131952275);
                    preference.setSummary(MapUtils.applyStyleToText(sumUp2, summaryProvider2, SettingsPrefs.enlargedSpan));
                    return;
                }
                case "PREFS_WIND_GUSTS_ALONG_THE_ROUTE_MIN_SPEED_MPH2": {
                    String summaryProvider = sharedPreferences.getString(key, defaultGustSpeed);
                    String sumUp = "Show alerts when gust wind speed is at or above " + summaryProvider + ' ' + getString(2131952275);
                    preference.setSummary(MapUtils.applyStyleToText(sumUp, summaryProvider, SettingsPrefs.enlargedSpan));
                    return;
                }
                case "PREFS_ROUTE_SHOW_START":
                    sharedPreferences.getBoolean(key, false);
                    return;
                case "PREFS_USE_ENTRANCES2":
                    // Defaults to true. While on, the first-time marker is removed on every pass,
                    // including the replay on resume.
                    if (sharedPreferences.getBoolean(key, true)) {
                        sharedPreferences.edit().remove("PREFS_USE_ENTRANCES_FOR_FIRST_TIME").apply();
                    }
                    return;
                default:
                    return;
            }
        } catch (ClassCastException ex) {
            // A value of the wrong type is stored: put the preference back to its default
            switch (key) {
                // setChecked also stores false when the switch is persistent, so the wrong-typed
                // value is replaced and later reads no longer throw.
                case "PREFS_ROUTE_SHOW_START":
                case "PREFS_AVOID_TOLLS":
                case "PREFS_EXTRA_INSTRUCTIONS":
                case "PREFS_ROUTE_DETAILS_WEATHER":
                case "PREFS_AVOID_WEIGH_STATIONS3":
                case "PREFS_SHOW_ALTERNATE_ROUTE":
                case "PREFS_AVOID_BORDER_CROSSINGS":
                case "PREFS_AVOID_TUNNELS":
                    if (preference instanceof SwitchPreference) {
                        ((SwitchPreference) preference).setChecked(false);
                    }
                    break;
                // The cast here is unchecked, unlike the group above. Both toll switches are
                // cleared, which keeps the rule that avoid is never on while minimize is off.
                case "PREFS_MINIMIZE_TOLLS": {
                    ((SwitchPreference) preference).setChecked(false);
                    Preference avoidTolls = findPreference("PREFS_AVOID_TOLLS");
                    if (avoidTolls instanceof SwitchPreference) {
                        ((SwitchPreference) avoidTolls).setChecked(false);
                    }
                    break;
                }
                // Reset to checked, because this key's default above is true.
                case "PREFS_USE_ENTRANCES2":
                    ((SwitchPreference) preference).setChecked(true);
                    break;
                case "PREFS_HIGH_WINDS_ALONG_THE_ROUTE2":
                    if (preference instanceof SwitchPreference) {
                        ((SwitchPreference) preference).setChecked(true);
                    }
                    break;
                // A non-string route type is overwritten with "8"; the summary is not refreshed in
                // this pass.
                case "PREFS_ROUTE_TYPE":
                    sharedPreferences.edit().putString(key, defaultRouteType).apply();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds a ContextHolder item decoration to the list and sets the activity title while the
        // activity is alive.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity it = getActivity();
        if (!MapUtils.isActivityGone(it)) {
            it.setTitle(2131952669);
        }
    }

    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        // Preferences of type EditTextWithLabelPreference get the custom dialog with a "Use
        // Default" option, while every other preference type goes to the library's dialog. The
        // default is defaultWindSpeed only for the exact key compared here and defaultGustSpeed
        // otherwise. Both are "60", so the shown default is the same either way.
        if (preference instanceof EditTextWithLabelPreference && isAdded()) {
            String key = preference.getKey();
            EditTextPreferenceDialog.newInstanceWithDefaults(key, "Use Default", key.equals("PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH") ? defaultWindSpeed : defaultGustSpeed, this)
                    .show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return;
        }
        super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        // Replaces the container with RouteTypeFragment, tagged with the key and added to the back
        // stack, so Back returns to this screen. super still runs for this click and for every
        // other one.
        if ("PREFS_ROUTE_TYPE".equals(key) && isAdded()) {
            FragmentManager parentFragmentManager = getParentFragmentManager();
            FragmentTransaction transaction = parentFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
            transaction.replace(2131362922, new RouteTypeFragment(), key);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        return super.onPreferenceTreeClick(preference);
    }
}
