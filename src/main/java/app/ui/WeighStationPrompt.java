/*
 * Asks, after a delay, whether a weigh station is open, and reports "N/A" if the question goes
 * unanswered. schedule stores the place and posts this runnable on the activity handler. A run
 * with no dialog shows one, and a later run that finds the dialog still set dismisses it and sends
 * the no-answer report. WeighStationClickListener shares place and dialog with this class and
 * clears them when a button is pressed.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import app.chatbot.MapUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.settings.SettingsPrefs;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import java.util.concurrent.TimeUnit;

public final class WeighStationPrompt implements Runnable {
        public final MainActivity activity;
        /**
         * 20 seconds, 20000 ms. schedule uses its own parameter of the same name, not this field.
         */
        public final long delayMillis;
        public GeoPlace place;
        public AlertDialog dialog;

        public WeighStationPrompt(MainActivity activity) {
            this.activity = activity;
            delayMillis = TimeUnit.SECONDS.toMillis(20);
        }

        public void schedule(GeoPlace place, long delayMillis) {
            final MainActivity activity = this.activity;
            if (MapUtils.isActivityGone(activity)) {
                return;
            }
            // Any shown dialog is closed first, even when the same place is scheduled again.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            // The same place, by GeoPlace.equals, keeps the existing post and its timing. A new
            // place cancels it, and a null place cancels it and clears the stored place without
            // posting.
            if (this.place == null || !this.place.equals(place)) {
                final Handler handler = activity.handler6;
                if (handler != null) {
                    handler.removeCallbacks(this);
                }
                this.place = place;
                // The place is stored even when the user does not take part in weigh station
                // surveys; only the post is skipped.
                if (SettingsPrefs.isSurveyWeighStationParticipation(activity)) {
                    if (place != null) {
                        final Handler handler2 = activity.handler6;
                        if (handler2 != null) {
                            handler2.postDelayed(this, delayMillis);
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            // Nothing happens once place has been cleared by a reply, a no-answer report or a null
            // schedule.
            if (place != null) {
                final Activity activity = this.activity;
                if (!MapUtils.isActivityGone(activity)) {
                    if (dialog != null) {
                        // no response, dismiss
                        dialog.dismiss();
                        dialog = null;
                        // Unlike the button replies, this report passes null as the last argument.
                        ReportJobIntentService.enqueueSurveyReport(this.activity, place.latLon,
                                "OpenWeighStation",
                                "N/A|" + place.placeId, System.currentTimeMillis(), null);
                        place = null;
                    } else {
                        // A new LinearLayout is given as parent with attach false, so the layout
                        // parameters resolve without adding the view to it.
                        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_weigh_station, new LinearLayout(activity), false);
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setView(view);
                        dialog = builder.create();
                        final View yesButton = view.findViewById(R.id.button_yes_open);
                        final View noButton = view.findViewById(R.id.button_no_closed);
                        yesButton.setOnClickListener(new WeighStationClickListener(this, 0));
                        noButton.setOnClickListener(new WeighStationClickListener(this, 1));
                        // The show listener, with kind 1, is attached before show so it sees the
                        // dialog appear.
                        dialog.setOnShowListener(new DialogShowListener(this, 1));
                        dialog.show();
                    }
                }
            }
        }
    }
