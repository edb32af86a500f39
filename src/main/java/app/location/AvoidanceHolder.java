/*
 * Speech-recognition listener tied to TextToSpeechService. An error code is sent as an extra on a
 * local broadcast. The first recognised transcript is combined with the position, pitch, speech
 * rate and start time that the service stored in static fields, and queued as an upload job on
 * ReportJobIntentService. Those static fields are cleared after every results callback.
 */
package app.location;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.List;

public final class AvoidanceHolder implements RecognitionListener {
    /**
     * Serves as the Context for broadcasts and as the source of the application context.
     */
    public final TextToSpeechService service;

    public AvoidanceHolder(TextToSpeechService service) {
        this.service = service;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        // LocalBroadcastManager keeps the broadcast inside this process, so only in-app receivers
        // see the error code.
        LocalBroadcastManager
                .getInstance(this.service)
                .sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.text_to_speech_service")
                        .putExtra("com.albetia.smarttruckroute4.services.broadcast.text_to_speech_serviceevent_speech_recognition_error", error));
    }

    @Override
    public void onResults(Bundle results) {
        List<String> transcripts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        // RESULTS_RECOGNITION lists candidate transcripts, and only the first one is used.
        if (transcripts != null && !transcripts.isEmpty()) {
            final LatLon location = TextToSpeechService.lastLocation;
            final Float heading = TextToSpeechService.lastPitch;
            final Float speed = TextToSpeechService.lastSpeechRate;
            final String transcription = transcripts.get(0);
            final long timestamp = TextToSpeechService.startTime;

            // Nothing is uploaded without a stored position; pitch and speech rate are optional.
            if (location != null) {
                final int FLAGS = ReportJobIntentService.DEFAULT_FLAGS;
                final Context context = service.getApplicationContext();
                final Intent intent = new Intent(context, ReportJobIntentService.class);

                intent.setAction("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.action.upload_voice_transcription");
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_position", location);

                if (heading != null) {
                    // lastPitch is sent under the heading extra, and lastSpeechRate under the
                    // speed extra.
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_heading", heading.floatValue());
                }

                if (speed != null) {
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_speed", speed.floatValue());
                }

                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_body", transcription);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_timestamp", timestamp);

                // The work is enqueued under a fixed job ID, using the application context rather
                // than the service.
                JobIntentService.enqueueWork(context, ReportJobIntentService.class, 2147471647, intent);
            }
        }

        // The fields are cleared even when recognition returned nothing, so values from this
        // utterance cannot attach to a later one.
        TextToSpeechService.lastLocation = null;
        TextToSpeechService.lastSpeechRate = null;
        TextToSpeechService.lastPitch = null;
        TextToSpeechService.startTime = 0L;
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
