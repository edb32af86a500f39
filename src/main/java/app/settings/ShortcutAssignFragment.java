/*
 * Screen for choosing the command bound to one shortcut, whose preference key arrives in the
 * arguments. onCreatePreferences reads the current value into shortcutIndex and copies it to
 * PREFS_ASSIGN_SHORTCUT, repairing bad values along the way. onResume posts DelayedAction2 with 0
 * to scroll to that index after a second. A click stores the chosen RadioButtonPreference value
 * under the shortcut key, then posts DelayedAction2 with 1 to pop the back stack after 300 ms.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;

import androidx.preference.PreferenceFragmentCompat;
import app.chatbot.MapUtils;
import app.widget.ContextHolder;

import com.albetia.common.widget.RadioButtonPreference;

import java.util.Objects;

public class ShortcutAssignFragment extends PreferenceFragmentCompat {
    /**
     * Read from the arguments in onCreatePreferences and left null when there are no arguments.
     */
    public String shortcutKey;
    /**
     * Also used by DelayedAction2 as the list position to scroll to.
     */
    public int shortcutIndex;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(2132148248);
        Context context = getContext();
        if (context == null) {
            return;
        }
        BaseBundle arguments = getArguments();
        if (arguments != null) {
            this.shortcutKey = arguments.getString("PREFS_ASSIGN_SHORTCUT_KEY");
        }
        SharedPreferences preferences = MapUtils.getPreferences(context);
        try {
            String value = preferences.getString(this.shortcutKey, "0");
            Objects.requireNonNull(value);
            this.shortcutIndex = Integer.parseInt(value);
            // A stored 3 is treated as 0 both for the index and for the copy in
            // PREFS_ASSIGN_SHORTCUT. The value under shortcutKey itself stays 3.
            if (this.shortcutIndex == 3) {
                this.shortcutIndex = 0;
                value = "0";
            }
            preferences.edit().putString("PREFS_ASSIGN_SHORTCUT", value).apply();
        } catch (NumberFormatException ex) {
            this.shortcutIndex = 0;
            preferences.edit().putString("PREFS_ASSIGN_SHORTCUT", "0").apply();
        } catch (ClassCastException | NullPointerException ex2) {
            this.shortcutIndex = 0;
            preferences.edit().putString(this.shortcutKey, "0").putString("PREFS_ASSIGN_SHORTCUT", "0").apply();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Index 0, which is also the fallback for every bad value, schedules no scroll.
        if (this.shortcutIndex > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction2(this, 0), 1000L);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity it = getActivity();
        if (!MapUtils.isActivityGone(it)) {
            it.setTitle(2131952879);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        Context context = getContext();
        if (context != null) {
            // Assumes every clicked preference is a RadioButtonPreference; any other type throws
            // ClassCastException here.
            String shortcutCommand = ((RadioButtonPreference) preference).value;
            MapUtils.getPreferences(context).edit().putString(this.shortcutKey, shortcutCommand).apply();
        }
        // Posted even when context is null and nothing was stored, so the screen still closes
        // after a click.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction2(this, 1), 300L);
        return super.onPreferenceTreeClick(preference);
    }
}
