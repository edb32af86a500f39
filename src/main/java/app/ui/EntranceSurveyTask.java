/*
 * Runnable that asks, once the vehicle has stopped, whether the entrance of a place was correct;
 * place must be set before it runs. It asks only when there is no route or the route ends at that
 * place, and the last location is recent with speed at most 3 mph. When the location or speed test
 * fails it reposts itself on the activity handler a minute later. After showing the dialog, or
 * when the route ends elsewhere, it clears place, so later runs do nothing until place is set
 * again.
 */
package app.ui;

import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.text.style.StyleSpan;

import app.chatbot.MapUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.route.RouteManager;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import java.util.concurrent.TimeUnit;

public final class EntranceSurveyTask implements Runnable {
        public final MainActivity activity;
        public final long delayMillis;
        public GeoPlace place;

        public EntranceSurveyTask(MainActivity activity) {
            this.activity = activity;
            // Retry interval of one minute, 60000 ms.
            delayMillis = TimeUnit.MINUTES.toMillis(1);
        }

        @Override
        public void run() {
            if (place != null) {
                final MainActivity activity = this.activity;
                if (!MapUtils.isActivityGone(activity)) {
                    final Route route = RouteManager.getInstance2().getRoute();
                    // A route ending somewhere else ends the survey without asking, since place is
                    // cleared below.
                    if (route == null || route.endPosition.equals(place)) {
                        final Location location = Application.getLastLocation();
                        // speed in m/s converted to mph
                        if (location != null && LocationUpdateService.isRecent(location) && location.getSpeed() * 2.23694 <= 3.0) {
                            final GeoPlace place = this.place;
                            final String name = place.getName(true);
                            final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
                            alertDialogBuilder.setTitle(R.string.title_yes_and_no_entrance);
                            String message = "Was the entrance to " + name + " correct?";
                            // The place name inside the message is shown in bold.
                            final CharSequence styledMessage = MapUtils.applyStyleToText(message, name, new StyleSpan(Typeface.BOLD));
                            alertDialogBuilder.setMessage(styledMessage);
                            // The three buttons map to listener kinds 0, 1 and 2: Yes, No and
                            // Ignore.
                            alertDialogBuilder.setPositiveButton("Yes", new EntranceSurveyClickListener(this, place, 0));
                            alertDialogBuilder.setNegativeButton("No", new EntranceSurveyClickListener(this, place, 1));
                            alertDialogBuilder.setNeutralButton("Ignore", new EntranceSurveyClickListener(this, place, 2));
                            MapUtils.showDialog(alertDialogBuilder.create());
                            // The time the survey was shown is stored under
                            // PREFS_LAST_ENTRANCE_SURVEY.
                            MapUtils.getPreferences(activity)
                                    .edit().putLong("PREFS_LAST_ENTRANCE_SURVEY", System.currentTimeMillis()).apply();
                        } else {
                            // wait more and check again
                            final Handler handler = activity.handler6;
                            if (handler != null) {
                                handler.postDelayed(this, delayMillis);
                            }
                            // Returning here keeps place set so the reposted run can still ask.
                            // With no handler nothing is reposted, and place simply stays set.
                            return;
                        }
                    }
                    // Reached after the dialog is shown or when the route ends elsewhere; a gone
                    // activity skips this and leaves place set.
                    place = null;
                }
            }
        }
    }
