/*
 * Utterance progress callbacks that manage audio focus and an optional volume boost around each
 * utterance, and chain the incident-report prompt into recording. onStart takes transient ducking
 * focus and, when maxVolume is set, saves the current stream volume in lastSpeechId and raises it
 * to the maximum. onDone and onError restore that saved volume and release focus. After the
 * incident-report utterance a 100 ms silence is queued, and when that silence ends recording
 * starts and a speech-recognition-start broadcast goes out.
 */
package app.location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.albetia.smarttruckroute4.services.TextToSpeechService;

public final class TtsProgressListener extends UtteranceProgressListener {

    public final TextToSpeechService service;

    public TtsProgressListener(TextToSpeechService service) {
        this.service = service;
    }

    @Override
    public void onDone(String utteranceId) {
        final AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (service.lastSpeechId != null) {
                // Restores the volume saved in onStart, then clears it so it is applied only once.
                audioManager.setStreamVolume(TextToSpeechService.streamType, service.lastSpeechId, 0);
                service.lastSpeechId = null;
            }
            // Before Android O the legacy call without a listener is used. From O on, a request
            // with the same attributes as onStart's is built.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocus(null);
            } else {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
                SystemCompat.abandonFocus(audioManager, SystemCompat.newAudioFocusBuilder().setAudioAttributes(audioAttributes).build());
            }
        }
        // Runs after focus and volume are restored. The silent utterance has its own id, so its
        // onDone triggers the next step.
        if ("INCIDENT_REPORT_UTTERANCE_ID".equals(utteranceId)) {
            TextToSpeechService.tts.playSilentUtterance(100L, 0, "INCIDENT_REPORT_START_PAUSE_UTTERANCE_ID");
        } else if ("INCIDENT_REPORT_START_PAUSE_UTTERANCE_ID".equals(utteranceId)) {
            TextToSpeechService.startRecording(service);
            LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.text_to_speech_service")
                .putExtra("com.albetia.smarttruckroute4.services.broadcast.text_to_speech_serviceevent_speech_recognition_start", true));
        }
    }

    @Override
    public void onError(String utteranceId) {
        // The single-argument callback forwards with -1 as the error code.
        onError(utteranceId, -1);
    }

    @Override
    public void onStart(String utteranceId) {
        final AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                audioManager.requestAudioFocus(null, TextToSpeechService.streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            } else {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
                SystemCompat.requestFocus(audioManager, SystemCompat.newAudioFocusBuilder().setAudioAttributes(audioAttributes).build());
            }
            // Restores any volume left over from an utterance whose done or error never ran before
            // a new one is saved. Otherwise the boosted maximum could be saved as the original
            // volume.
            if (service.lastSpeechId != null) {
                audioManager.setStreamVolume(TextToSpeechService.streamType, service.lastSpeechId, 0);
                service.lastSpeechId = null;
            }
            if (service.maxVolume) {
                service.lastSpeechId = audioManager.getStreamVolume(TextToSpeechService.streamType);
                // The boost sets the maximum with no UI flags.
                audioManager.setStreamVolume(TextToSpeechService.streamType, audioManager.getStreamMaxVolume(TextToSpeechService.streamType), 0);
            }
        }
    }

    @Override
    public void onError(String str, int errorCode) {
        // Errors do not advance the incident chain, so recording does not start.
        Log.e("TextToSpeech", "Error: " + errorCode);
        final AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (service.lastSpeechId != null) {
                audioManager.setStreamVolume(TextToSpeechService.streamType, service.lastSpeechId, 0);
                service.lastSpeechId = null;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocus(null);
            } else {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
                SystemCompat.abandonFocus(audioManager, SystemCompat.newAudioFocusBuilder().setAudioAttributes(audioAttributes).build());
            }
        }
    }
}
