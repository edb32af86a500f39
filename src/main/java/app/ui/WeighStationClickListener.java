/*
 * Handles the Yes and No buttons of the weigh station dialog built by WeighStationPrompt. Kind 0
 * reports the station open and any other value reports it closed. A report is sent only while the
 * prompt still has a place, which is then cleared, so a second click sends nothing. The listener
 * then dismisses the dialog and removes the prompt's queued run from the activity handler.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import app.chatbot.MapUtils;

public final class WeighStationClickListener implements View.OnClickListener {
        public final int kind;
        public final WeighStationPrompt prompt;

        public WeighStationClickListener(WeighStationPrompt prompt, int kind) {
            this.kind = kind;
            this.prompt = prompt;
        }

        @Override
        public void onClick(View v) {
            final MainActivity activity = prompt.activity;
            // A gone activity returns before anything else, leaving the prompt's place and dialog
            // untouched.
            if (MapUtils.isActivityGone(activity)) {
                return;
            }
            switch (kind) {
                case 0:
                // "Yes"
                if (prompt.place != null) {
                    // The value is the answer, a pipe and the place id, and the id is also passed
                    // as the last argument.
                    ReportJobIntentService.enqueueSurveyReport(activity, prompt.place.latLon,
                            "OpenWeighStation",
                            "Yes|" + prompt.place.placeId, System.currentTimeMillis(), prompt.place.placeId);
                    prompt.place = null;
                }
                break;

                default:
                // "No"
                if (prompt.place != null) {
                    ReportJobIntentService.enqueueSurveyReport(activity, prompt.place.latLon,
                            "OpenWeighStation",
                            "No|" + prompt.place.placeId, System.currentTimeMillis(), prompt.place.placeId);
                    prompt.place = null;
                }
                break;
            }
            if (prompt.dialog != null) {
                prompt.dialog.dismiss();
                prompt.dialog = null;
            }
            final Handler handler = activity.handler6;
            if (handler != null) {
                // This stops a queued run of the prompt, which would otherwise treat the dialog as
                // unanswered.
                handler.removeCallbacks(prompt);
            }
        }
    }
