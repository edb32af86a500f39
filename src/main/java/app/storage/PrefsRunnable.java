package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

/**
 * Posted by TtsSettingsFragment one second after the preferred speech engine changed (kind 2), so
 * the speech service has switched engines by then: the change handler is replayed for the rate,
 * pitch and voice keys, as on resume, which hands the stored values to the new engine and
 * refreshes their summaries.
 */
public final class PrefsRunnable implements Runnable {
    /** The speech settings screen (app.settings.TtsSettingsFragment), a change listener. */
    public final Fragment fragment;
    public final SharedPreferences prefs;
    public final Context context;
    public final int kind;

    public PrefsRunnable(Fragment fragment, SharedPreferences prefs, Context context, int kind) {
        this.fragment = fragment;
        this.prefs = prefs;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                // The screen may be gone by the time the delay ends.
                if (fragment.isAdded()) {
                    SharedPreferences.OnSharedPreferenceChangeListener listener =
                            (SharedPreferences.OnSharedPreferenceChangeListener) fragment;
                    listener.onSharedPreferenceChanged(prefs, "PREFS_VOICE_SPEECH_RATE");
                    listener.onSharedPreferenceChanged(prefs, "PREFS_VOICE_PITCH");
                    listener.onSharedPreferenceChanged(prefs, "PREFS_VOICE_LANGUAGE21");
                }
                break;
        }
    }
}
