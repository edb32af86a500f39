package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.chatbot.AppUtils;
import app.settings.TtsSettingsFragment;

/**
 * Posted by TtsSettingsFragment one second after the preferred speech engine changed (kind 2), so
 * the speech service has switched engines by then: the change handler is replayed for the rate,
 * pitch and voice keys, as on resume, which hands the stored values to the new engine and
 * refreshes their summaries.
 */
public final class PrefsRunnable implements Runnable {
    public final TtsSettingsFragment fragment;
    public final SharedPreferences prefs;
    public final Context context;
    public final int kind;

    public PrefsRunnable(TtsSettingsFragment fragment, SharedPreferences prefs, Context context, int kind) {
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
                if (!AppUtils.isActivityGone((Activity) context) && fragment.isAdded()) {
                    fragment.onSharedPreferenceChanged(prefs, "PREFS_VOICE_SPEECH_RATE");
                    fragment.onSharedPreferenceChanged(prefs, "PREFS_VOICE_PITCH");
                    fragment.onSharedPreferenceChanged(prefs, "PREFS_VOICE_LANGUAGE21");
                }
                break;
        }
    }
}
