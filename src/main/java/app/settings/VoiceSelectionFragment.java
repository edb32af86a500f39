/*
 * Builds a radio-button list of TTS voices and applies the tapped one to the shared engine.
 * onCreatePreferences keeps only voices in the language of the current voice, or of the default
 * locale, sorts them and adds one button per voice. voicesByName maps a clicked button's value
 * back to its Voice. onResume finds the current voice's index in voices and schedules a
 * SelectionRunnable for it after one second, so voices must stay in the order the buttons were
 * added.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.chatbot.MapUtils;
import app.ui.SortComparator;
import app.tasks.SelectionRunnable;
import app.widget.ContextHolder;
import androidx.preference.PreferenceFragmentCompat;

import com.albetia.common.widget.RadioButtonPreference;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Lists installed offline voices for the current language as radio buttons that share the
 * PREFS_VOICE_LANGUAGE21 key; each button's value holds the voice name.
 */
public class VoiceSelectionFragment extends PreferenceFragmentCompat {

    /**
     * Both collections are filled once in onCreatePreferences and only read afterwards.
     */
    public final HashMap<String, Voice> voicesByName = new HashMap<>();
    public final ArrayList<Voice> voices = new ArrayList<>();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Voice v = TextToSpeechService.currentVoice();
        // With no current voice, the device default locale decides the language.
        Locale l = (v != null) ? v.getLocale() : Locale.getDefault();

        final TextToSpeech tts = TextToSpeechService.tts;
        Set<Voice> allVoices = null;
        if ( tts != null )
            try { allVoices = tts.getVoices(); } catch (NullPointerException | IllegalArgumentException ignored) {}
        if ( allVoices == null ) allVoices = new HashSet<>();

        // installed offline voices of the current language only
        for (Voice voice : allVoices) {
            // Languages are compared by ISO 639-2 three-letter code, so a voice of any country
            // matches; for example, en-GB voices are kept when the current voice is en-US.
            if (!voice.getLocale().getISO3Language().equals(l.getISO3Language())) continue;
            if (voice.isNetworkConnectionRequired()) continue;
            if (voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
            voices.add(voice);
            voicesByName.put(voice.getName(), voice);
        }

        Collections.sort(voices, new SortComparator(2));

        addPreferencesFromResource(2132148261);

        {
            PreferenceScreen screen = getPreferenceScreen();
            Context context = screen.getContext();
            for ( Voice voice : voices ) {
                RadioButtonPreference pref = new RadioButtonPreference(context);
                pref.setTitle(voice.getLocale().getDisplayName()+" ["+voice.getName()+"]");
                // All buttons share one key, so a click is resolved through the voice name stored
                // in value.
                pref.setKey("PREFS_VOICE_LANGUAGE21");
                pref.value = voice.getName();
                screen.addPreference(pref);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        Activity activity = getActivity();
        if ( !MapUtils.isActivityGone(activity) )
            activity.setTitle("Voice Selection");
    }

    @Override
    public boolean onPreferenceTreeClick(Preference pref) {
        String key = pref.getKey();

        // The voice is set on the engine and speak is called with null text. Nothing is applied if
        // the name is not in voicesByName.
        if ( "PREFS_VOICE_LANGUAGE21".equals(key) && pref instanceof RadioButtonPreference ) {
            String name = ((RadioButtonPreference)pref).value;
            Voice v = voicesByName.get(name);
            if (v != null) {
                TextToSpeech tts = TextToSpeechService.tts;
                if (tts != null) tts.setVoice(v);
                TextToSpeechService.speak(pref.getContext(), null, 0);
            }
        }

        // DelayedAction is posted 300 ms after every click, whether or not a voice was applied.
        new Handler(Looper.getMainLooper()).postDelayed(new app.tasks.DelayedAction(this, 28), 300L);

        return super.onPreferenceTreeClick(pref);
    }

    @Override
    public void onResume() {
        super.onResume();
        Voice v = TextToSpeechService.currentVoice();
        if ( v != null ) {
            // Linear search with Voice.equals; if the current voice was filtered out, nothing is
            // scheduled.
            for ( int j=0; j < voices.size(); j++ ) {
                Voice voice = voices.get(j);
                if ( voice.equals(v) ) {
                    new Handler(Looper.getMainLooper()).postDelayed(new SelectionRunnable(j, 6, this),1000L);
                    break;
                }
            }
        }
    }
}
