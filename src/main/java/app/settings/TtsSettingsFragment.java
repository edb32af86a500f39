/*
 * Shows the text-to-speech settings screen and keeps it in step with SharedPreferences. onResume
 * registers this fragment as the change listener and replays the rate, pitch and voice keys, so
 * their summaries and the live TextToSpeechService.tts engine match the stored values; onPause
 * unregisters it. onSharedPreferenceChanged acts on each key: it pushes rate and pitch to the
 * engine, notifies the service by local broadcast when the engine preference flips, and sends the
 * max volume flag through startService. Clicks open a reset confirmation, speak a sample or push
 * VoiceSelectionFragment. A stored value of the wrong type falls back to switch defaults in the
 * ClassCastException handler.
 */
package app.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import app.chatbot.MapUtils;
import app.storage.CallbackDispatcher;
import androidx.core.math.MathUtils;
import app.storage.PrefsRunnable;
import app.ui.ClickDispatcher;
import app.widget.ContextHolder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.preference.PreferenceFragmentCompat;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.Locale;
import java.util.regex.Pattern;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.FragmentTransaction;

public class TtsSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(2132148250);
    }

    /**
     * getBoolean throws ClassCastException when the key holds a non-boolean, so a wrongly typed
     * value answers false, the same as a missing key.
     */
    public static boolean preferGoogleTts(Context context) {
        try {
            return MapUtils.getPreferences(context).getBoolean("PREFS_PREFER_GOOGLE_TTS3", false);
        } catch (ClassCastException cx) {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        {
            // This pairs with the registration in onResume, so no change callbacks reach the
            // fragment while it is paused.
            SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
            if (preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        {
            SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
            if ( preferences == null ) return;

            // The summary provider, the listener registration and the replay below happen only
            // when the screen contains the engine preference.
            Preference pref = findPreference("PREFS_PREFER_GOOGLE_TTS3");
            if ( pref != null ) {
                pref.setSummaryProvider(new CallbackDispatcher(this, 12));
                preferences.registerOnSharedPreferenceChangeListener(this);

                // Values already stored fire no change event, so these three keys are replayed by
                // hand to fill in their summaries and apply the stored rate and pitch to the
                // engine.
                onSharedPreferenceChanged(preferences, "PREFS_VOICE_SPEECH_RATE");
                onSharedPreferenceChanged(preferences, "PREFS_VOICE_PITCH");
                onSharedPreferenceChanged(preferences, "PREFS_VOICE_LANGUAGE21");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        Activity activity = getActivity();
        if ( !MapUtils.isActivityGone(activity) )
            activity.setTitle(2131952671);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference pref) {
        String key = pref.getKey();
        FragmentActivity activity = getActivity();

        switch (key) {
            case "PREFS_SPEECH_RESET":
                if (activity != null) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle(2131952935);
                    builder.setMessage(2131952934);
                    // Only OK gets a handler; Cancel passes null and just closes the dialog.
                    builder.setPositiveButton(android.R.string.ok, new ClickDispatcher(this, 12));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    MapUtils.showDialog(builder.create());
                }
                // Returning true marks the click as consumed without passing it to super.
                return true;

            case "PREFS_SPEECH_EXAMPLE":
                // Speaks a fixed sample string through the service, so the user hears the current
                // voice settings; nothing is spoken while detached from an activity.
                if (activity != null) TextToSpeechService.speak(activity, getString(2131952922), 0);
                return true;

            // Slider changes are handled in onSharedPreferenceChanged, so these clicks are
            // consumed here and skip super.
            case "PREFS_VOICE_PITCH":
            case "PREFS_VOICE_SPEECH_RATE":
                return true;

            case "PREFS_VOICE_LANGUAGE21":
                // When detached, the system TTS settings are opened instead.
                // FLAG_ACTIVITY_NEW_TASK is needed because the preference context may not be an
                // activity, and a missing settings activity is ignored.
                if ( !isAdded() ) {
                    try {
                        pref.getContext().startActivity(new Intent().setAction("com.android.settings.TTS_SETTINGS")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException ignored) {}
                }
                else {
                    // The voice list replaces this fragment and goes on the back stack, so Back
                    // returns here; the preference key doubles as the fragment tag.
                    FragmentManager fm = getParentFragmentManager();
                    FragmentTransaction ftx = fm.beginTransaction();
                    ftx.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                    ftx.replace(R.id.settings_fragment_view, new VoiceSelectionFragment(), key);
                    ftx.addToBackStack(null);
                    ftx.commit();
                }
                // Both branches still fall through to the default handling in super.
                break;
        }
        return super.onPreferenceTreeClick(pref);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The early returns skip changes that arrive while detached, and changes to keys that have
        // no preference on this screen.
        Context context = getActivity();
        if ( context == null ) return;

        Preference pref = findPreference(key);
        if ( pref == null ) return;

        try {
            switch (key) {
                case "PREFS_PREFER_GOOGLE_TTS3": {
                    Pattern pattern = TextToSpeechService.wordPattern;
                    // Sends event 2 on the service's local broadcast action. One second later,
                    // PrefsRunnable runs on the main looper with the same prefs and context.
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.tts")
                                    .putExtra("com.albetia.smarttruckroute4.services.tts.extra_event",
                                    2));
                    new Handler(Looper.getMainLooper()).postDelayed(new PrefsRunnable(this, prefs, context, 2), 1000L);
                    boolean checked = prefs.getBoolean(key, true);
                }
                break;

                case "PREFS_USE_TTS": {
                    boolean checked = prefs.getBoolean(key, true);
                    // Only switching speech off shows an informational dialog; switching it on
                    // does nothing more here.
                    if ( !checked ) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                        builder.setTitle(2131952543);
                        builder.setMessage(2131952968);
                        builder.setPositiveButton(android.R.string.ok, null);
                        MapUtils.showDialog(builder.create());
                    }
                }
                break;

                case "PREFS_REDUCE_ANNOUNCEMENTS": {
                    boolean checked = prefs.getBoolean(key, false);
                }
                break;

                case "PREFS_USE_MAX_VOL": {
                    boolean checked = prefs.getBoolean(key, false);
                    // Every change, on or off, is sent to TextToSpeechService together with
                    // STREAM_MUSIC, so the service gets the new flag without waiting for another
                    // speak request.
                    context.startService(new Intent(context.getApplicationContext(), TextToSpeechService.class)
                            .putExtra("EXTRA_SPEAK_STREAM", AudioManager.STREAM_MUSIC)
                            .putExtra("EXTRA_SPEAK_MAX_VOL", checked));
                    if ( checked && !SettingsPrefs.isVolumeMute(context) ) {
                        // enable mute setting if necessary
                        MapUtils.getPreferences(context).edit().putBoolean("PREFS_VOLUME_IS_MUTE", true).apply();
                    }
                }
                break;

                case "PREFS_VOICE_SPEECH_RATE": {
                    final int sensibleDefault = 10;
                    int clamped;
                    // The slider value is clamped to 7..13, and rate = clamped / 10 gives a range
                    // of 0.7 to 1.3. For example, a stored 15 becomes 13, summary "Fastest" and
                    // rate 1.3, and the slider is set back to 13.
                    int value = prefs.getInt(key, sensibleDefault);
                    clamped = MathUtils.clamp(value, 7, 13);
                    String summary = "n/a";
                    switch (clamped) {
                        case 7:
                            summary = "Slowest";
                            break;
                        case 8:
                            summary = "Slower";
                            break;
                        case 9:
                            summary = "Slow";
                            break;
                        case 10:
                            summary = "Normal";
                            break;
                        case 11:
                            summary = "Fast";
                            break;
                        case 12:
                            summary = "Faster";
                            break;
                        case 13:
                            summary = "Fastest";
                            break;
                    }
                    pref.setSummary(summary);
                    float rate = (float) clamped / 10.f;
                    TextToSpeech tts = TextToSpeechService.tts;
                    if ( tts != null ) tts.setSpeechRate(rate);
                    // SeekBarPreference.setValue persists the value, which calls this listener
                    // again; that second pass finds value equal to clamped, so the write-back
                    // happens at most once.
                    if ( clamped != value && pref instanceof SeekBarPreference )
                        ((SeekBarPreference)pref).setValue(clamped);
                }
                break;

                case "PREFS_VOICE_PITCH": {
                    final int sensibleDefault = 10;
                    int value = prefs.getInt(key, sensibleDefault);
                    // Pitch is stored in tenths. A stored 12 gives pitch 1.2, shown as "1.2", or
                    // with the default locale's decimal separator.
                    float pitch = (float) value / 10.f;
                    String pitchStr = String.format(Locale.getDefault(), "%.1f", pitch);
                    CharSequence enlargedField = MapUtils.applyStyleToText(pitchStr, pitchStr, SettingsPrefs.enlargedSpan);
                    // A placeholder is formatted into the resource string and then swapped for the
                    // styled pitch text, because getString formats its arguments as plain text and
                    // would drop the span.
                    final String arg = "##!@@!##";
                    String str = getString(2131952926, arg);
                    pref.setSummary(TextUtils.replace(str, new String[]{arg}, new CharSequence[]{enlargedField}));
                    TextToSpeech tts = TextToSpeechService.tts;
                    if ( tts != null ) tts.setPitch(pitch);
                }
                break;

                case "PREFS_VOICE_LANGUAGE21": {
                    // With a current voice, the summary is its locale and name. Otherwise
                    // currentVoice is asked again only when the engine exists, and the summary
                    // stays unchanged if no locale is found.
                    Voice v = TextToSpeechService.currentVoice();
                    if ( v != null ) {
                        pref.setSummary(v.getLocale().getDisplayName()+" ["+v.getName()+"]");
                    } else {
                        Locale l = null;
                        if ( TextToSpeechService.tts != null ) {
                            v = TextToSpeechService.currentVoice();
                            if ( v != null ) l = v.getLocale();
                        }
                        if ( l != null ) pref.setSummary(l.getDisplayName());
                    }
                }
                break;
            }
        } catch ( ClassCastException cx ) {
            // Each switch is reset to the default its branch above reads: speech on, the rest off.
            // Max volume also sends false to the service so the service matches the reset switch.
            switch (key) {
                case "PREFS_USE_TTS":
                    ((SwitchPreference)pref).setChecked(true);
                    break;
                case "PREFS_REDUCE_ANNOUNCEMENTS":
                case "PREFS_PREFER_GOOGLE_TTS3":
                    ((SwitchPreference)pref).setChecked(false);
                    break;
                case "PREFS_USE_MAX_VOL":
                    ((SwitchPreference)pref).setChecked(false);
                    context.startService(new Intent(context.getApplicationContext(), TextToSpeechService.class)
                            .putExtra("EXTRA_SPEAK_STREAM", AudioManager.STREAM_MUSIC)
                            .putExtra("EXTRA_SPEAK_MAX_VOL", false));
                    break;
            }
        }
    }

}
