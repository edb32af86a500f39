/*
 * Shows the hazmat settings screen in a US or a metric layout and keeps nine on/off switches in
 * step with one integer mask stored as a decimal string. onCreatePreferences picks the layout once
 * and records the choice in metric. onResume sets each switch from one bit of the current
 * vehicle's hazmat value and only then starts listening. onSharedPreferenceChanged folds each
 * switch change back into the mask and saves or restores the extra-instructions setting as hazmat
 * turns on or off, and onPause stops listening. Tapping a "none" entry turns every switch of its
 * unit system off and writes a zero mask.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.chatbot.MapUtils;
import app.widget.ContextHolder;
import androidx.preference.PreferenceFragmentCompat;
import com.albetia.smarttruckroute4.R;

/**
 * Switch keys end in _US or _METRIC and carry the numbers 1 to 9, and switch n maps to bit 1 << (n
 * - 1): switch 1 is 1, switch 5 is 0x10 (16) and switch 9 is 0x100 (256), so the nine switches
 * cover masks 0 to 511.
 */
public class HazmatSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreatePreferences and read by onResume and onSharedPreferenceChanged to pick the
     * metric or the US vehicle; it stays false when no context was available, so those paths then
     * use the US vehicle.
     */
    public boolean metric;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        Context context = getContext();

        // Without a context no layout is inflated, so every later findPreference returns null and
        // the instanceof checks skip every switch.
        if (context != null) {
            // The unit choice is fixed here for the life of this fragment instance, so a change
            // made elsewhere shows only when the fragment is created again.
            metric = VehicleSettingsFragment.isMetricPreferred(context);
            if (metric) {
                addPreferencesFromResource(R.xml.hazmat_settings_metric);
            } else {
                addPreferencesFromResource(R.xml.hazmat_settings);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        Context context = getContext();

        // isAdded keeps this from running on a detached fragment; if either check fails, no switch
        // is set and the listener is not registered.
        if (context != null && isAdded()) {

            // Each switch reflects one bit of the stored hazmat flag mask
            int hazmatFlag;
            // The mask is read through the stored vehicle of the active unit system; for example,
            // a value of 5 (binary 101) turns on switches 1 and 3 and turns off the other seven.
            if (metric) {
                hazmatFlag = VehicleSettingsFragment.loadMetricVehicle(context).hazmat;
            } else {
                hazmatFlag = VehicleSettingsFragment.loadUsVehicle(context).hazmat;
            }

            // Each block checks one switch exactly when its bit is set, and the instanceof test
            // also skips any key that the inflated layout lacks.
            if (metric) {
                Preference hazmatFlagPref1 = findPreference("PREFS_HAZMAT_FLAG_1_METRIC");
                if (hazmatFlagPref1 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref1).setChecked((hazmatFlag & 1) != 0);
                }
                Preference hazmatFlagPref2 = findPreference("PREFS_HAZMAT_FLAG_2_METRIC");
                if (hazmatFlagPref2 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref2).setChecked((hazmatFlag & 2) != 0);
                }
                Preference hazmatFlagPref3 = findPreference("PREFS_HAZMAT_FLAG_3_METRIC");
                if (hazmatFlagPref3 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref3).setChecked((hazmatFlag & 4) != 0);
                }
                Preference hazmatFlagPref4 = findPreference("PREFS_HAZMAT_FLAG_4_METRIC");
                if (hazmatFlagPref4 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref4).setChecked((hazmatFlag & 8) != 0);
                }
                Preference hazmatFlagPref5 = findPreference("PREFS_HAZMAT_FLAG_5_METRIC");
                if (hazmatFlagPref5 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref5).setChecked((hazmatFlag & 0x10) != 0);
                }
                Preference hazmatFlagPref6 = findPreference("PREFS_HAZMAT_FLAG_6_METRIC");
                if (hazmatFlagPref6 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref6).setChecked((hazmatFlag & 0x20) != 0);
                }
                Preference hazmatFlagPref7 = findPreference("PREFS_HAZMAT_FLAG_7_METRIC");
                if (hazmatFlagPref7 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref7).setChecked((hazmatFlag & 0x40) != 0);
                }
                Preference hazmatFlagPref8 = findPreference("PREFS_HAZMAT_FLAG_8_METRIC");
                if (hazmatFlagPref8 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref8).setChecked((hazmatFlag & 0x80) != 0);
                }
                Preference hazmatFlagPref9 = findPreference("PREFS_HAZMAT_FLAG_9_METRIC");
                if (hazmatFlagPref9 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref9).setChecked((hazmatFlag & 0x100) != 0);
                }
            } else {
                // The US keys mirror the metric block bit for bit; only the key suffix differs.
                Preference hazmatFlagPref1 = findPreference("PREFS_HAZMAT_FLAG_1_US");
                if (hazmatFlagPref1 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref1).setChecked((hazmatFlag & 1) != 0);
                }
                Preference hazmatFlagPref2 = findPreference("PREFS_HAZMAT_FLAG_2_US");
                if (hazmatFlagPref2 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref2).setChecked((hazmatFlag & 2) != 0);
                }
                Preference hazmatFlagPref3 = findPreference("PREFS_HAZMAT_FLAG_3_US");
                if (hazmatFlagPref3 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref3).setChecked((hazmatFlag & 4) != 0);
                }
                Preference hazmatFlagPref4 = findPreference("PREFS_HAZMAT_FLAG_4_US");
                if (hazmatFlagPref4 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref4).setChecked((hazmatFlag & 8) != 0);
                }
                Preference hazmatFlagPref5 = findPreference("PREFS_HAZMAT_FLAG_5_US");
                if (hazmatFlagPref5 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref5).setChecked((hazmatFlag & 0x10) != 0);
                }
                Preference hazmatFlagPref6 = findPreference("PREFS_HAZMAT_FLAG_6_US");
                if (hazmatFlagPref6 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref6).setChecked((hazmatFlag & 0x20) != 0);
                }
                Preference hazmatFlagPref7 = findPreference("PREFS_HAZMAT_FLAG_7_US");
                if (hazmatFlagPref7 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref7).setChecked((hazmatFlag & 0x40) != 0);
                }
                Preference hazmatFlagPref8 = findPreference("PREFS_HAZMAT_FLAG_8_US");
                if (hazmatFlagPref8 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref8).setChecked((hazmatFlag & 0x80) != 0);
                }
                Preference hazmatFlagPref9 = findPreference("PREFS_HAZMAT_FLAG_9_US");
                if (hazmatFlagPref9 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref9).setChecked((hazmatFlag & 0x100) != 0);
                }
            }

            // Registration comes after the switches are set, so the setChecked calls above never
            // reach onSharedPreferenceChanged and cannot rewrite the mask or the
            // extra-instructions state on every resume.
            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            if (sharedPreferences != null) {
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }

        }
    }

    /**
     * Stops listening while the screen is not in front; onResume registers again.
     */
    @Override
    public final void onPause() {
        // Unregistering before super.onPause means writes made while this screen is paused, by
        // this or any other code, are not folded into the mask.
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onPause();
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Runs for every key written to this store while registered, including the mask keys that
        // this method writes itself.
        FragmentActivity parent = getActivity();

        SharedPreferences.Editor sp;

        // When the host activity is gone, nothing is written and the extra-instructions state is
        // left as it is.
        if (MapUtils.isActivityGone(parent)) {
            return;
        }

        int hazmatFlag;

        // Set or clear the bit belonging to the toggled switch in the stored mask
        switch (key) {
            // Each case reads the current mask, defaulting to "0" when it is absent, and needs the
            // stored string to parse as a decimal int. It then ORs in the switch's bit when the
            // switch is on and clears it with AND NOT when it is off. For example, mask "5" with
            // switch 2 turned on gives 5 | 2 = 7, stored as "7"; turning switch 3 off then gives 7
            // & ~4 = 3.
            case "PREFS_HAZMAT_FLAG_1_US":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    // apply updates the in-memory value at once and writes to disk later. The
                    // write changes the mask key, so this method is called again for that key and
                    // lands in the default case.
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag | 1)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag & ~1)).apply();
                }
                break;
            // Keys of both suffixes are handled whatever the metric field says, and each case
            // updates only the mask string of its own suffix.
            case "PREFS_HAZMAT_FLAG_1_METRIC":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag | 1)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag & ~1)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_2_US":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag | 2)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag & ~2)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_2_METRIC":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag | 2)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag & ~2)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_3_US":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag | 4)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag & ~4)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_3_METRIC":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag | 4)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag & ~4)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_4_US":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag | 8)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag & ~8)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_4_METRIC":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag | 8)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag & ~8)).apply();
                }
                break;
            // Switches 5 to 9 follow the same pattern with bits 0x10 to 0x100; for example, switch
            // 9 turned on with mask 3 stores 3 | 256 = 259.
            case "PREFS_HAZMAT_FLAG_5_US":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag | 0x10)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag & ~0x10)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_5_METRIC":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag | 0x10)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag & ~0x10)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_6_US":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag | 0x20)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag & ~0x20)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_6_METRIC":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag | 0x20)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag & ~0x20)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_7_US":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag | 0x40)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag & ~0x40)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_7_METRIC":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag | 0x40)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag & ~0x40)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_8_US":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag | 0x80)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag & ~0x80)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_8_METRIC":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag | 0x80)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag & ~0x80)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_9_US":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag | 0x100)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazmatFlag & ~0x100)).apply();
                }
                break;
            case "PREFS_HAZMAT_FLAG_9_METRIC":
                hazmatFlag = Integer.parseInt(sharedPreferences.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                if (sharedPreferences.getBoolean(key, false)) {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag | 0x100)).apply();
                } else {
                    sp = sharedPreferences.edit();
                    sp.putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazmatFlag & ~0x100)).apply();
                }
                break;
            // Any other key, including the two mask keys and PREFS_LAST_EXTRA_INSTRUCTIONS,
            // changes no bit but still goes on to the extra-instructions check below.
            default:
                break;
        }

        int flag;

        // The check uses only the vehicle of the active unit system, so a switch with the other
        // suffix can change its mask without changing this decision.
        if (metric) {
            flag = VehicleSettingsFragment.loadMetricVehicle(parent).hazmat;
        } else {
            flag = VehicleSettingsFragment.loadUsVehicle(parent).hazmat;
        }

        // Remember the extra-instructions setting while hazmat is active and restore it afterwards
        if (flag == 0) {

            MapUtils.discard("No hazmat");

            if (sharedPreferences.contains("PREFS_LAST_EXTRA_INSTRUCTIONS")) {

                MapUtils.discard("Reverting");

                // Restores the hidden state saved on the way into hazmat, then removes the marker
                // so that the next nonzero mask saves a fresh value.
                SettingsPrefs.setExtraInstructionsHidden(parent, sharedPreferences.getBoolean("PREFS_LAST_EXTRA_INSTRUCTIONS", true));
                sharedPreferences.edit().remove("PREFS_LAST_EXTRA_INSTRUCTIONS").apply();
            }

        } else {

            MapUtils.discard("Yes hazmat");

            if (!sharedPreferences.contains("PREFS_LAST_EXTRA_INSTRUCTIONS")) {

                MapUtils.discard("Storing");

                // The current hidden state must be saved before the instructions are forced
                // visible; in the other order false would be saved and the user's setting lost.
                // For example, hidden = true is saved, the instructions show while any bit is set,
                // and true comes back once the mask returns to 0.
                sharedPreferences.edit().putBoolean("PREFS_LAST_EXTRA_INSTRUCTIONS", SettingsPrefs.isExtraInstructionsHidden(parent)).apply();
                SettingsPrefs.setExtraInstructionsHidden(parent, false);
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = view.getContext();
        // Adds an item decoration, built from the view's context, to the preference list.
        getListView().addItemDecoration(new ContextHolder(context));

        Activity hostActivityRef = getActivity();

        // The title is set only while the host activity is still usable.
        if (!MapUtils.isActivityGone(hostActivityRef)) {
            hostActivityRef.setTitle(R.string.hazmat_settings);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {

        FragmentActivity parent = getActivity();

        // When the activity is gone or the fragment is detached, no switch is touched and the
        // click gets the default handling.
        if (MapUtils.isActivityGone(parent) || !isAdded()) {
            return super.onPreferenceTreeClick(preference);
        }

        SharedPreferences sp = getPreferenceScreen().getSharedPreferences();

        if (sp == null) {
            return super.onPreferenceTreeClick(preference);
        }

        String key = preference.getKey();

        // Only the two "none" entries are handled here; any other key goes to the default handling
        // with no changes.
        switch (key) {
            case "PREFS_HAZMAT_FLAG_NONE_METRIC":
                // A setChecked(false) that changes a switch writes its boolean, and while the
                // listener is registered that write makes onSharedPreferenceChanged clear the
                // switch's bit. The mask is then written as "0" directly, so it ends at zero even
                // when a switch was already off or could not be found.
                Preference hazmatFlagPref1 = findPreference("PREFS_HAZMAT_FLAG_1_METRIC");
                if (hazmatFlagPref1 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref1).setChecked(false);
                }
                Preference hazmatFlagPref2 = findPreference("PREFS_HAZMAT_FLAG_2_METRIC");
                if (hazmatFlagPref2 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref2).setChecked(false);
                }
                Preference hazmatFlagPref3 = findPreference("PREFS_HAZMAT_FLAG_3_METRIC");
                if (hazmatFlagPref3 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref3).setChecked(false);
                }
                Preference hazmatFlagPref4 = findPreference("PREFS_HAZMAT_FLAG_4_METRIC");
                if (hazmatFlagPref4 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref4).setChecked(false);
                }
                Preference hazmatFlagPref5 = findPreference("PREFS_HAZMAT_FLAG_5_METRIC");
                if (hazmatFlagPref5 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref5).setChecked(false);
                }
                Preference hazmatFlagPref6 = findPreference("PREFS_HAZMAT_FLAG_6_METRIC");
                if (hazmatFlagPref6 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref6).setChecked(false);
                }
                Preference hazmatFlagPref7 = findPreference("PREFS_HAZMAT_FLAG_7_METRIC");
                if (hazmatFlagPref7 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref7).setChecked(false);
                }
                Preference hazmatFlagPref8 = findPreference("PREFS_HAZMAT_FLAG_8_METRIC");
                if (hazmatFlagPref8 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref8).setChecked(false);
                }
                Preference hazmatFlagPref9 = findPreference("PREFS_HAZMAT_FLAG_9_METRIC");
                if (hazmatFlagPref9 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref9).setChecked(false);
                }
                // This mask write also reaches onSharedPreferenceChanged, where the
                // extra-instructions check runs again.
                sp.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)).apply();
                break;
            case "PREFS_HAZMAT_FLAG_NONE_US":
                // Reuses the variables declared in the metric case, because all cases of one
                // switch share a single scope.
                hazmatFlagPref1 = findPreference("PREFS_HAZMAT_FLAG_1_US");
                if (hazmatFlagPref1 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref1).setChecked(false);
                }
                hazmatFlagPref2 = findPreference("PREFS_HAZMAT_FLAG_2_US");
                if (hazmatFlagPref2 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref2).setChecked(false);
                }
                hazmatFlagPref3 = findPreference("PREFS_HAZMAT_FLAG_3_US");
                if (hazmatFlagPref3 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref3).setChecked(false);
                }
                hazmatFlagPref4 = findPreference("PREFS_HAZMAT_FLAG_4_US");
                if (hazmatFlagPref4 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref4).setChecked(false);
                }
                hazmatFlagPref5 = findPreference("PREFS_HAZMAT_FLAG_5_US");
                if (hazmatFlagPref5 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref5).setChecked(false);
                }
                hazmatFlagPref6 = findPreference("PREFS_HAZMAT_FLAG_6_US");
                if (hazmatFlagPref6 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref6).setChecked(false);
                }
                hazmatFlagPref7 = findPreference("PREFS_HAZMAT_FLAG_7_US");
                if (hazmatFlagPref7 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref7).setChecked(false);
                }
                hazmatFlagPref8 = findPreference("PREFS_HAZMAT_FLAG_8_US");
                if (hazmatFlagPref8 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref8).setChecked(false);
                }
                hazmatFlagPref9 = findPreference("PREFS_HAZMAT_FLAG_9_US");
                if (hazmatFlagPref9 instanceof SwitchPreference) {
                    ((SwitchPreference) hazmatFlagPref9).setChecked(false);
                }
                sp.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)).apply();
                break;
        }

        return super.onPreferenceTreeClick(preference);
    }
}
