package app.ui;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.AlertDialog;

import app.chatbot.MapUtils;
import app.dialogs.DoubleInputDialog;
import app.location.NamedLatLng;
import app.roads.RoadPatterns;
import app.route.AccountInfo;
import app.route.AlertsResult;
import app.route.GradeInfo;
import app.route.RouteManager;
import app.route.RouteSegment;
import app.settings.SettingsPrefs;
import app.storage.GeoMath;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NavPanelFragment;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Collections;

/**
 * The main screen's receiver of the services' broadcasts (registered while the location service
 * is bound). It follows the location service's fixes (marker, camera, speed) and the route
 * update service's step analysis, draws a calculated route, answers the account checks
 * (subscription, registration prompt, news and update alerts, licence activation), the route
 * service's entrance choice and failed routes, the parking survey and its review request, a
 * tapped POI, the start of a voice report, and database errors. Its dialogs hand their buttons to
 * the listeners that take this receiver.
 */
public final class IntentEventReceiver extends BroadcastReceiver {
    private static final String ACCOUNT = "com.albetia.smarttruckroute4.services.broadcast.account_intent_service";
    private static final String ROUTE = "com.albetia.smarttruckroute4.services.broadcast.route_intent_service";
    private static final String SPEECH = "com.albetia.smarttruckroute4.services.broadcast.text_to_speech_service";
    private static final String ERROR = "com.albetia.smarttruckroute4.broadcast.error";
    private static final String LOCATION = "com.albetia.smarttruckroute4.services.broadcast.location_update_service";
    private static final String ROUTE_UPDATE = "com.albetia.smarttruckroute4.services.broadcast.route_update_service";
    private static final String POIS = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service";
    private static final String REPORT = "com.albetia.smarttruckroute4.services.broadcast.report_intent_service";
    private static final String STREETVIEW = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service";
    /**
     * The request code of the main screen's registration check (MainServiceConnection) and of the
     * registration it sends (DialogActionClickListener kind 3).
     */
    public static final int REGISTRATION_CODE = 253;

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
        if (LOCATION.equals(action)) {
            onLocationEvent(intent);
        } else if (ROUTE_UPDATE.equals(action)) {
            onRouteUpdate(intent);
        } else if (POIS.equals(action)) {
            onPoiEvent(intent);
        } else if (STREETVIEW.equals(action)) {
            onStreetViewEvent(intent);
        } else if (REPORT.equals(action)) {
            onReportEvent(intent);
        } else if (ACCOUNT.equals(action)) {
            onAccountEvent(intent);
        } else if (ROUTE.equals(action)) {
            onRouteEvent(intent);
        } else if (SPEECH.equals(action)) {
            // The prompt has been spoken: the voice report records for ten seconds.
            if (intent.getBooleanExtra(SPEECH + "event_speech_recognition_start", false)) {
                new ProgressCountDownTimer(this).start();
            } else if (intent.hasExtra(SPEECH + "event_voice_report_error")) {
                // The report's outcome: 0 sent, 9 nothing recognised, any other kept to be sent later.
                int result = intent.getIntExtra(SPEECH + "event_voice_report_error", 0);
                Toast.makeText(activity, result == 0 ? activity.getString(R.string.reportThankYou) : result == 9
                        ? activity.getString(R.string.voice_report_not_recognised)
                        : activity.getString(R.string.app_reportError, "").trim(), Toast.LENGTH_LONG).show();
            } else if (intent.hasExtra(SPEECH + "event_speech_recognition_error")) {
                Toast.makeText(activity, R.string.voice_report_not_recognised, Toast.LENGTH_LONG).show();
            }
        } else if (ERROR.equals(action)) {
            Exception e = (Exception) intent.getSerializableExtra(ERROR + ".extra_error_exception");
            Toast.makeText(activity, e != null ? e.getMessage() : "Storage error", Toast.LENGTH_LONG).show();
        }
    }

    private void onLocationEvent(Intent intent) {
        MainActivity activity = this.activity;
        switch (intent.getIntExtra(LOCATION + ".extra_event", -1)) {
            case 18: {
                Location location = (Location) MapUtils.getParcelableExtraCompat(intent, LOCATION + ".extra_location", Location.class);
                if (location != null) {
                    onLocation(location);
                }
                return;
            }
            case 16: {
                // The service has no location permission: the user is told why it is needed, then
                // asked again (Continue) or leaves (Exit), as in MainActivity.onLocationPermissionDenied.
                if (activity.awaitingLocationPermission) {
                    return;
                }
                activity.awaitingLocationPermission = true;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(R.string.location_permission_rationale);
                builder.setNegativeButton(R.string.btn_exit, new AccountDialogListener(this, 7));
                builder.setPositiveButton(R.string.btn_continue, new AccountDialogListener(this, 8));
                MapUtils.showNonCancelableDialog(builder);
                return;
            }
            case 22: {
                // The location settings don't allow the fix: the user is asked once to change
                // them, until they come back satisfied (request 256).
                PendingIntent resolution = (PendingIntent) MapUtils.getParcelableExtraCompat(intent, LOCATION + ".extra_pending_intent", PendingIntent.class);
                if (activity.alertShown) {
                    return;
                }
                activity.alertShown = true;
                if (resolution != null) {
                    activity.locationSettingsLauncher.launch(new IntentSenderRequest.Builder(resolution).build());
                } else {
                    // Not resolvable from here: the user is asked to turn location on in the
                    // location settings.
                    new MainClickListener(activity, 16).onClick(null);
                }
                return;
            }
            case 23: {
                GeoPlace place = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, LOCATION + ".extra_nearby_poi", GeoPlace.class);
                if (place != null && poiDialog == null) {
                    showParkingSurvey(place);
                }
                return;
            }
            default:
        }
    }

    /**
     * A fix: it becomes the last location, moves the marker, shows the speed and, for the first
     * fix or while following, the camera. A route that waited for a location is sent now; a
     * route on screen outside navigation is analysed for this fix (in navigation the route update
     * service does that).
     */
    private void onLocation(Location location) {
        MainActivity activity = this.activity;
        Application.setLastLocation(location);
        MainActivity.updateLocationMarker(activity, location);
        showSpeed(location);
        GoogleMap map = activity.googleMap;
        if (!activity.userLocated) {
            activity.userLocated = true;
            MainServiceConnection.showFirstLocation(activity, location);
        } else if (map != null && activity.mapController != null && Application.isNavigating()) {
            // In navigation the camera follows as when the service binds (MainServiceConnection):
            // toward the next maneuver near the start of a short step, otherwise by the speed.
            if (!location.hasBearing() && activity.locationMarker != null) {
                location.setBearing(activity.locationMarker.getRotation());
            }
            RouteSegment segment = activity.navPanelFragment.routeStats;
            activity.closeToNextStep = segment != null && segment.stepIndex == 0 && segment.duration < 1000.0d;
            Point point = activity.screenSize;
            if (activity.closeToNextStep && GeoMath.isRouteCameraEnabled(activity)) {
                MapUtils.updateCameraForLocation(map, location, true, activity.lastUpdateTime, activity.autoZoomEnabled, activity.trackingMode,
                        AnalyzeJobIntentService.isViaAhead(segment, SettingsPrefs.isUseMetric(activity)) ? segment.viaPlacemark : segment.startPlacemark,
                        activity.mapController.getBottomRight().x, activity.mapController.getBottomRight().y, activity.getCameraOffset());
            } else {
                MapUtils.updateCameraWithSpeed(map, location, true, point != null && point.x > point.y, activity.closeToNextStep ? activity.lastUpdateTime : 0L,
                        activity.autoZoomEnabled, activity.autoZoomMore, activity.autoZoomLess, activity.trackingMode, activity.closeToNextStep, activity.getCameraOffset());
            }
        } else if (map != null && activity.inFollowMode) {
            MapUtils.moveCameraTo(map, location.getLatitude(), location.getLongitude(), null, null, null, false, true);
        }
        if (activity.currentRoute != null) {
            sendWaitingRoute(location);
        } else if (!Application.isNavigating()) {
            MainActivity.startAnalyzeService(activity, activity);
        }
    }

    /** The nav panel's speed text, in the units of the settings. */
    private void showSpeed(Location location) {
        NavPanelFragment panel = activity.navPanelFragment;
        if (panel == null || panel.speedSecondaryText == null || !location.hasSpeed()) {
            return;
        }
        String number = activity.getString(R.string.number_format_large, (int) Math.round(location.getSpeed() * GeoMath.getSpeedFactor(activity)));
        panel.speedSecondaryText.setText(activity.getString(SettingsPrefs.isUseMetric(activity) ? R.string.unit_km : R.string.unit_mph, number));
        panel.speedPanel.setVisibility(View.VISIBLE);
    }

    /** The route startRouteFromCurrentLocation parked until a location was known, from here. */
    private void sendWaitingRoute(Location location) {
        MainActivity activity = this.activity;
        Route.Builder builder = new Route.Builder(activity.currentRoute);
        builder.startPosition = new GeoPlace.Builder(location).build();
        Vehicle vehicle = activity.vehicle;
        activity.currentRoute = null;
        activity.vehicle = null;
        activity.clearPlaceInfo();
        activity.infocardView.setVisibility(View.GONE);
        activity.maybeShowSurvey(null);
        RouteJobIntentService.enqueueRoute(activity, builder.build(), vehicle,
                location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
                location.hasBearing() ? Float.valueOf(location.getBearing()) : null,
                0, null);
    }

    /** The route update service's analysis of a fix: the route ahead, the nav panel's speed, a grade. */
    private void onRouteUpdate(Intent intent) {
        MainActivity activity = this.activity;
        NavPanelFragment panel = activity.navPanelFragment;
        RouteSegment info = (RouteSegment) MapUtils.getParcelableExtraCompat(intent, ROUTE_UPDATE + ".extra_nav_info", RouteSegment.class);
        if (info != null && panel != null) {
            panel.routeStats = info;
            activity.updateRoute(info, false);
            // The panel's lines that follow the route, as its own refreshes write them: the ETA
            // lines (as on the minute's tick), the heading (as on its tap) and the lanes.
            panel.etaDisplayText.setText(panel.formatEta(info.distToDest, info.destPlacemark));
            panel.etaDestinationTime.setText(panel.formatEta(info.slope, info.endPlacemark));
            panel.headingText.setText(panel.formatHeading(info.finalHeading));
            panel.showLaneAssist(info);
            if (panel.speedSecondaryText != null) {
                panel.speedSecondaryText.setText(panel.buildSpeedText(info)[0]);
                panel.speedPanel.setVisibility(View.VISIBLE);
            }
        }
        if (intent.getBooleanExtra(ROUTE_UPDATE + ".extra_is_grade_info", false) && panel != null) {
            GradeInfo grade = (GradeInfo) MapUtils.getParcelableExtraCompat(intent, ROUTE_UPDATE + ".extra_grade_info", GradeInfo.class);
            if (grade != null) {
                panel.showGradeWarning(activity, grade, false);
            }
        }
    }

    /** The parking survey of a place the truck stopped by: one answer, sent by its button. */
    private void showParkingSurvey(GeoPlace place) {
        MainActivity activity = this.activity;
        Integer[] answer = new Integer[1];
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_parking_survey, null);
        ((RadioGroup) view.findViewById(R.id.survey_answers)).setOnCheckedChangeListener((group, checkedId) -> answer[0] = checkedId);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(place.getName(true));
        builder.setMessage("Is truck parking available here now?");
        builder.setView(view);
        builder.setPositiveButton("Send", null);
        builder.setNegativeButton("Not now", null);
        // Only its buttons close it, and each clears poiDialog so the next survey can show.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener2(this, answer, place, 1));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new ActionClickListener3(this, 2));
        });
        poiDialog = dialog;
        MapUtils.showDialog(dialog);
    }

    /** The survey's answer: thanks, and a review asked for unless the place has the driver's own. */
    private void onReportEvent(Intent intent) {
        if (!intent.hasExtra(REPORT + ".extra_survey_parking_availability_result")) {
            return;
        }
        int result = intent.getIntExtra(REPORT + ".extra_survey_parking_availability_result", 2);
        if (result != 0 && result != -5) {
            return;
        }
        Toast.makeText(activity, "Thank you for your answer.", Toast.LENGTH_SHORT).show();
        GeoPlace place = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, REPORT + ".extra.survey_geoplace", GeoPlace.class);
        if (place != null && !intent.getBooleanExtra(REPORT + ".extra.survey_do_not_request_review", false)) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(place.getName(true));
            builder.setMessage("Write a review of this place?");
            builder.setPositiveButton("Write a review", new ReviewsDialogListener(this, place, 0));
            builder.setNeutralButton("Show place", new ReviewsDialogListener(this, place, 1));
            builder.setNegativeButton("Not now", null);
            MapUtils.showDialog(builder.create());
        }
    }

    /**
     * A POI looked up after a marker tap (MainActivity.handleMarkerSelection): its card opens as
     * for a POI the search screen hands back. While another screen is in front, that screen
     * answers its own look-ups.
     */
    private void onPoiEvent(Intent intent) {
        MainActivity activity = this.activity;
        if (activity.paused || !intent.hasExtra(POIS + ".extra.result_poiid")) {
            return;
        }
        long poiId = intent.getLongExtra(POIS + ".extra.result_poiid", -1L);
        GeoPlace place = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, POIS + ".extra.result_geoplace", GeoPlace.class);
        if (place == null) {
            // A server placeholder (2) is followed by the server's answer.
            if (intent.getIntExtra(POIS + ".extra.result_poiid_server", -1) == 2) {
                return;
            }
            if (intent.getBooleanExtra(POIS + ".extra.result_poi_remove", false)) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage("The POI no longer exists.");
                builder.setPositiveButton(android.R.string.ok, new GeoPlacesClickListener(this, poiId, 1));
                MapUtils.showDialog(builder.create());
            } else {
                Toast.makeText(activity, "The place was not found.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String search = "com.albetia.smarttruckroute4.SearchActivity";
        Intent result = new Intent()
                .putExtra(search + ".EXTRA_SEARCH_BUNDLE_RESULT", MapUtils.createBundle(
                        new String[]{search + ".EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", search + ".EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT"},
                        new Object[]{place, MapUtils.getParcelableExtraCompat(intent, POIS + ".extra.result_amenities", PoiAmenities.class)}))
                .putExtra(search + ".EXTRA_SEARCH_POI_TYPE", intent.getIntExtra(POIS + ".extra.result_type", 0))
                .putExtra(search + ".EXTRA_SEARCH_RESID_RESULT", intent.getIntExtra(POIS + ".extra.result_resid", 0));
        activity.handleSearchResult(result);
    }

    /**
     * The card's Street View image (request 259, InfocardFragment): the bottom bar shows it and
     * opens Street View on its panorama. An answer with no panorama (no imagery, or no
     * subscription) leaves the bar saying that Street View is not available for the place.
     */
    private void onStreetViewEvent(Intent intent) {
        MainActivity activity = this.activity;
        NamedLatLng panorama = StreetViewJobIntentService.readPanorama(intent);
        if (panorama == null || intent.getLongExtra(STREETVIEW + ".extra.result_request_code", 0L) != 259L) {
            return;
        }
        activity.nextPlace = MapUtils.getParcelableExtraCompat(intent, STREETVIEW + ".extra.result_orig_geoplace", GeoPlace.class);
        activity.pendingRouteInfo = panorama;
        Bitmap image = StreetViewJobIntentService.loadCachedBitmap(activity, intent.getStringExtra(STREETVIEW + ".extra.result_file_id"));
        if (image != null) {
            activity.streetViewImage.setImageBitmap(image);
        }
        activity.streetViewImage.setVisibility(View.VISIBLE);
    }

    private void onAccountEvent(Intent intent) {
        MainActivity activity = this.activity;
        int requestCode = intent.getIntExtra(ACCOUNT + ".extra_request_code", -1);
        if (intent.hasExtra(ACCOUNT + ".extra_account_result") && requestCode == DEFAULT_CODE) {
            AccountInfo account = (AccountInfo) MapUtils.getParcelableExtraCompat(intent, ACCOUNT + ".extra_account_result", AccountInfo.class);
            if (account == null) {
                return;
            }
            if (account.status == 0 && !TextUtils.isEmpty(account.orderId)) {
                // An order that is not active yet: its licence is activated by the phone number.
                showLicenseActivation(account.orderId);
            } else {
                // The subscription check: an unpaid account is told a subscription is required.
                MainActivity.showSubscriptionRequiredDialog(activity, account);
            }
        } else if (intent.hasExtra(ACCOUNT + ".extra_is_registration_required_result") && requestCode == REGISTRATION_CODE) {
            if (intent.getIntExtra(ACCOUNT + ".extra_is_registration_required_result", 0) == 0) {
                // Registered: the check is not sent again.
                SettingsPrefs.setUserRegistered(activity, 1);
            } else if (!registrationPrompted) {
                // The device is not registered: the user is asked once for the phone number.
                registrationPrompted = true;
                showRegistration();
            }
        } else if (intent.hasExtra(ACCOUNT + ".extra_set_registration_result") && requestCode == REGISTRATION_CODE) {
            if (intent.getBooleanExtra(ACCOUNT + ".extra_set_registration_result", false)) {
                SettingsPrefs.setUserRegistered(activity, 1);
                Toast.makeText(activity, "Registration complete.", Toast.LENGTH_SHORT).show();
            } else if (!registrationPrompted) {
                Toast.makeText(activity, "The phone number was not accepted.", Toast.LENGTH_SHORT).show();
                registrationPrompted = true;
                showRegistration();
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
            if (intent.getIntExtra(ACCOUNT + ".extra_activate_license_result", 1) == 0) {
                Toast.makeText(activity, "License activated.", Toast.LENGTH_LONG).show();
            } else {
                // Refused: the account screen shows the plans and the restore.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage("The license could not be activated.");
                builder.setPositiveButton("Account", new AccountDialogListener(this, 5));
                builder.setNegativeButton(android.R.string.cancel, null);
                MapUtils.showDialog(builder.create());
            }
        }
    }

    /** The registration input: the phone number goes out with request 253 (DialogActionClickListener kind 3). */
    private void showRegistration() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Register this device");
        builder.setMessage("Enter your phone number to register this device.");
        builder.setCancelable(false);
        builder.setPositiveButton("Register", null);
        builder.setNeutralButton("Later", new AccountDialogListener(this, 0));
        builder.setNegativeButton("Don't ask again", new AccountDialogListener(this, 2));
        DoubleInputDialog input = new DoubleInputDialog(builder.create());
        input.setOnShowListener(new DialogShowListener5(this, input, 4));
        input.firstInput.setHint("Phone number");
        input.firstInput.setInputType(InputType.TYPE_CLASS_PHONE);
        input.secondInput.setVisibility(View.GONE);
        input.disableCancelOnTouchOutside();
        MapUtils.enlargeDialogMessage(input);
    }

    /** The licence activation of an order by phone (DialogShowListener4 kind 2, ActionClickListener2 kind 2). */
    private void showLicenseActivation(String orderId) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Activate license");
        builder.setMessage("Enter your phone number to activate the license of order " + orderId + ".");
        builder.setPositiveButton("Activate", null);
        builder.setNegativeButton(android.R.string.cancel, null);
        DoubleInputDialog input = new DoubleInputDialog(builder.create());
        input.setOnShowListener(new DialogShowListener4(this, input, orderId, 2));
        input.firstInput.setHint("Phone number");
        input.firstInput.setInputType(InputType.TYPE_CLASS_PHONE);
        input.secondInput.setVisibility(View.GONE);
        input.disableCancelOnTouchOutside();
        MapUtils.enlargeDialogMessage(input);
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
        } else if (event == 16) {
            // The destination's entrances are resolved: the route is calculated to them.
            Bundle bundle = intent.getBundleExtra(ROUTE + ".extra.route_entrances_bundle");
            Route route = bundle == null ? null : (Route) MapUtils.getParcelableFromBundle(bundle, ROUTE + ".extra.orig_route", Route.class);
            Vehicle vehicle = bundle == null ? null : (Vehicle) MapUtils.getParcelableFromBundle(bundle, ROUTE + ".extra.orig_vehicle", Vehicle.class);
            if (route != null && vehicle != null && activity.handler6 != null) {
                activity.handler6.post(new RouteStartTask(this, route, vehicle, null, null, 0, 0));
            }
        } else if (event == 5 || event == 7) {
            // A route request has ended: the progress dialog goes, and a failure is reported.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
                MapUtils.setOrientationLock(activity, false);
            }
            int code = intent.getIntExtra(ROUTE + ".extra_code", -1);
            if (code == 0) {
                showRoute(event == 5);
            } else if (code == 8) {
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

    /**
     * A route calculated with code 0: drawn as on map load (MapEventListener), the drawer's route
     * items shown and the POIs along it queried. A new route (event 5) also gets its summary and
     * the camera on it, and one that starts where the truck is switches to navigation; a
     * recalculation on the way (event 7) keeps the camera and the mode.
     */
    private void showRoute(boolean created) {
        MainActivity activity = this.activity;
        RouteManager routeManager = RouteManager.getInstance2();
        Route route = routeManager.getRoute();
        if (route == null) {
            return;
        }
        activity.redrawRoute(routeManager.getShapePoints(), routeManager.findActiveShapeId(), false);
        activity.drawViaPolyline(routeManager.findActiveShapeIdAlt(), routeManager.getAltShapePoints());
        activity.drawRouteMarkers(route.endPosition, routeManager.getPlaces());
        activity.addAreaMarkers(Collections.unmodifiableList(route.avoidPlaces));
        activity.addHourMarkers(routeManager.getStopPoints());
        activity.drawPlaceMarkers(routeManager.getChangedPlaces());
        activity.configureMenu();
        PoiJobIntentService.startUpdateCorridor(activity, false);
        if (!created) {
            return;
        }
        activity.showPlaceInfo(route.endPosition);
        activity.zoomToRoute(routeManager.getShapePoints());
        // Within 304.8 m (1000 ft) of the fix counts as the current location, as the summary
        // reads it (MainActivity.showPlaceInfo).
        Location location = Application.getLastLocation();
        if (!route.preserveStart && location != null && activity.handler6 != null
                && GeoMath.distanceBetween(route.startPosition.latLon.lat, route.startPosition.latLon.lon,
                location.getLatitude(), location.getLongitude()) < 304.8) {
            MainActivity.showStatusToast(activity, true);
            activity.handler6.post(new MainRunnable(this, 1));
        }
    }
}
