package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.chatbot.MapUtils;
import app.roads.RoadPatterns;
import app.route.AlertsResult;

import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The main screen's receiver of the services' broadcasts (registered while the location service
 * is bound). It answers the account checks (registration prompt, news and update alerts,
 * activation), the route service's entrance choice and failed routes, the start of a voice
 * report, and database errors. Its dialogs hand their buttons to the listeners that take this
 * receiver.
 */
public final class IntentEventReceiver extends BroadcastReceiver {
    private static final String ACCOUNT = "com.albetia.smarttruckroute4.services.broadcast.account_intent_service";
    private static final String ROUTE = "com.albetia.smarttruckroute4.services.broadcast.route_intent_service";
    private static final String SPEECH = "com.albetia.smarttruckroute4.services.broadcast.text_to_speech_service";
    private static final String ERROR = "com.albetia.smarttruckroute4.broadcast.error";
    private static final String POIS = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service";

    /**
     * The request code of the main screen's own account check.
     */
    public static final int DEFAULT_CODE = 265;

    public final MainActivity activity;
    /**
     * The open parking survey, dismissed once answered.
     */
    public AlertDialog poiDialog;
    /**
     * Set while the registration prompt is up, so it is shown once.
     */
    public boolean registrationPrompted;

    public IntentEventReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MainActivity activity = this.activity;
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        String action = intent.getAction();
        if (ACCOUNT.equals(action)) {
            onAccountEvent(intent);
        } else if (ROUTE.equals(action)) {
            onRouteEvent(intent);
        } else if (SPEECH.equals(action)) {
            // The prompt has been spoken: the voice report records for ten seconds.
            if (intent.getBooleanExtra(SPEECH + "event_speech_recognition_start", false)) {
                new ProgressCountDownTimer(this).start();
            }
        } else if (ERROR.equals(action)) {
            Exception e = (Exception) intent.getSerializableExtra(ERROR + ".extra_error_exception");
            Toast.makeText(activity, e != null ? e.getMessage() : "Storage error", Toast.LENGTH_LONG).show();
        } else if (POIS.equals(action) && intent.getBooleanExtra(POIS + ".extra.result_poi_remove", false)
                && !intent.getBooleanExtra(POIS + ".extra.result_search_from", false)) {
            // The POI asked for from the main screen is gone: OK closes its card and drops it from
            // the history.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage("The POI no longer exists.");
            builder.setPositiveButton(android.R.string.ok,
                    new GeoPlacesClickListener(this, intent.getLongExtra(POIS + ".extra.result_poiid", -1L), 1));
            MapUtils.showDialog(builder.create());
        }
    }

    private void onAccountEvent(Intent intent) {
        MainActivity activity = this.activity;
        if (intent.hasExtra(ACCOUNT + ".extra_is_registration_required_result")
                && intent.getIntExtra(ACCOUNT + ".extra_request_code", -1) == DEFAULT_CODE) {
            // The device is not registered: the user is asked once to open the account screen.
            if (intent.getIntExtra(ACCOUNT + ".extra_is_registration_required_result", 0) != 0 && !registrationPrompted) {
                registrationPrompted = true;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage("Register this device to keep using the app.");
                builder.setPositiveButton("Register", new AccountDialogListener(this, 5));
                builder.setNeutralButton("Later", new AccountDialogListener(this, 0));
                MapUtils.showNonCancelableDialog(builder);
            }
        } else if (intent.hasExtra(ACCOUNT + ".extra_alert_notification_result")) {
            AlertsResult alerts = (AlertsResult) MapUtils.getParcelableExtraCompat(intent,
                    ACCOUNT + ".extra_alert_notification_result", AlertsResult.class);
            if (alerts != null && alerts.code == 200) {
                // Each news text is shown until it is dismissed once; dismissing stores its hash.
                showAlert(alerts.expiring, "ALERTS_EXPIRING", 0);
                showAlert(alerts.user, "ALERTS_USER", 1);
                showAlert(alerts.everyone, "ALERTS_EVERYONE", 2);
                if (!TextUtils.isEmpty(alerts.version) && !TextUtils.equals(MapUtils.getAppVersion(activity), alerts.version)) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle("Update available");
                    builder.setMessage(!TextUtils.isEmpty(alerts.updateMessage) ? alerts.updateMessage : "A new version is available.");
                    builder.setPositiveButton("Update", new AccountDialogListener(this, 3));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    MapUtils.showDialog(builder.create());
                }
            }
        } else if (intent.hasExtra(ACCOUNT + ".extra_activate_license_result")) {
            Toast.makeText(activity, intent.getIntExtra(ACCOUNT + ".extra_activate_license_result", 1) == 0
                    ? "License activated." : "The license could not be activated.", Toast.LENGTH_LONG).show();
        }
    }

    private void showAlert(String text, String key, int type) {
        if (TextUtils.isEmpty(text)
                || RoadPatterns.hash(text).equals(MapUtils.getPreferences(activity).getString(key, null))) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage(text);
        // OK cancels the dialog too, so the text is stored however the dialog is closed.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel());
        builder.setOnCancelListener(new DialogCancelListener(this, text, type));
        MapUtils.showDialog(builder.create());
    }

    private void onRouteEvent(Intent intent) {
        MainActivity activity = this.activity;
        int event = intent.getIntExtra(ROUTE + ".extra_event", -1);
        if (event == 9) {
            // The destination has truck entrances: the user picks one, or goes on without.
            Bundle bundle = intent.getBundleExtra(ROUTE + ".extra.route_entrances_bundle");
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle("Truck entrances");
            builder.setMessage("The destination has truck entrances. Choose the one to route to?");
            builder.setPositiveButton("Choose", new EntrancesDialogListener(this, bundle, 3));
            builder.setNegativeButton("Don't ask again", new EntrancesDialogListener(this, bundle, 1));
            MapUtils.showNonCancelableDialog(builder);
        } else if (event == 5 || event == 7) {
            // A route request has ended: the progress dialog goes, and a failure is reported.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
                MapUtils.setOrientationLock(activity, false);
            }
            int code = intent.getIntExtra(ROUTE + ".extra_code", -1);
            if (code == 8) {
                Toast.makeText(activity, "No network connection: the route was not calculated.", Toast.LENGTH_LONG).show();
            } else if (code > 0) {
                Route route = (Route) MapUtils.getParcelableExtraCompat(intent, ROUTE + ".extra.orig_route", Route.class);
                Vehicle vehicle = (Vehicle) MapUtils.getParcelableExtraCompat(intent, ROUTE + ".extra.orig_vehicle", Vehicle.class);
                Float speed = intent.hasExtra(ROUTE + ".extra.orig_speed") ? intent.getFloatExtra(ROUTE + ".extra.orig_speed", 0f) : null;
                Float heading = intent.hasExtra(ROUTE + ".extra.orig_heading") ? intent.getFloatExtra(ROUTE + ".extra.orig_heading", 0f) : null;
                String id = Integer.toString(code);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("Route error #" + id);
                builder.setMessage("The route could not be calculated. Send a report so it can be fixed?");
                builder.setPositiveButton("Report", new RouteDialogClickListener(this, route, id, vehicle, speed, heading, 0));
                builder.setNeutralButton("Clear route and report", new RouteDialogClickListener(this, route, id, vehicle, speed, heading, 1));
                builder.setNegativeButton(android.R.string.cancel, null);
                MapUtils.showDialog(builder.create());
            }
        }
    }
}
