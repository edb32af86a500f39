/*
 * Handles the three buttons of the entrance survey dialog, chosen by kind. Kind 0 reports that the
 * entrance was correct. Kind 1 opens map picking on the place so its entrances can be edited. Any
 * other value reports the survey as not applicable. Each branch first checks that the survey's
 * activity is still alive.
 */
package app.ui;

import android.content.DialogInterface;
import android.location.Location;

import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;

public final class EntranceSurveyClickListener implements DialogInterface.OnClickListener {
        public final int kind;
        public final EntranceSurveyTask survey;
        public final GeoPlace place;

        public EntranceSurveyClickListener(EntranceSurveyTask survey, GeoPlace place, int kind) {
            this.kind = kind;
            this.survey = survey;
            this.place = place;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (kind) {
                case 0:
                    // "Yes"
                    if (!MapUtils.isActivityGone(survey.activity)) {
                        // The report value is the answer, a pipe, then the place's full
                        // description, and the timestamp is the click time.
                        ReportJobIntentService.enqueueSurveyReport(survey.activity, place.latLon,
                                "CorrectEntrance",
                                "Yes|" + place.getDescription(true), System.currentTimeMillis(), null);
                    }
                    break;

                case 1: {
                    // "No"
                    final MainActivity activity = survey.activity;
                    // Map picking needs the map, so a null googleMap skips the whole branch.
                    if (!MapUtils.isActivityGone(activity) && activity.googleMap != null) {
                        // select the place and zoom in for editing entrances
                        activity.resumeMapPicking(place, 1);
                        // With a last known location the camera moves there; otherwise null
                        // coordinates are passed and moveCameraTo decides the target. The other
                        // arguments are the same in both calls.
                        final Location location = Application.getLastLocation();
                        if (location != null) {
                            MapUtils.moveCameraTo(activity.googleMap, location.getLatitude(),
                                    location.getLongitude(), 0.0F, 0.0F, -2.0F, true, true);
                        } else {
                            MapUtils.moveCameraTo(activity.googleMap, null, null, 0.0F, 0.0F,
                                    -2.0F, true, true);
                        }
                    }
                    break;
                }

                default:
                    // "Ignore"
                    if (!MapUtils.isActivityGone(survey.activity)) {
                        // Same report as the "Yes" case but with "NotApplicable" as the answer.
                        ReportJobIntentService.enqueueSurveyReport(survey.activity, place.latLon,
                                "CorrectEntrance",
                                "NotApplicable|" + place.getDescription(true), System.currentTimeMillis(), null);
                    }
                    break;
            }
        }
    }
