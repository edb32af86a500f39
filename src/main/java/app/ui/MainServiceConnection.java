/*
 * Connects the main map screen to its two bound services: mode 0 for the location service and any
 * other mode for the route update service. On connecting, each stores its binder on the activity
 * and sets bound. The location side also registers the broadcast receiver, starts account and data
 * queries, checks overlay permission and shows the last known location. While navigating, it
 * recenters the camera and starts route updates or binds the route service. Either service may
 * connect first, so each side checks the other connection's bound flag before starting route
 * updates; disconnecting clears the binder field and the flag.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;

import com.google.android.gms.maps.GoogleMap;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;
import app.location.LocationOverlayBinder;
import app.location.RouteBinder;
import app.route.RouteManager;
import app.route.RouteSegment;
import app.chatbot.MapUtils;
import app.settings.SettingsPrefs;
import app.storage.GeoMath;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.app.JobIntentService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertDialog;

public final class MainServiceConnection implements ServiceConnection {
    public final MainActivity activity;
    public final int mode;
    /**
     * True between onServiceConnected and onServiceDisconnected for this connection; the other
     * connection reads it to decide which side starts route updates.
     */
    public boolean bound;

    public MainServiceConnection(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.bound = false;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        int mode = this.mode;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0: {
                // A binder of any other type is ignored entirely: nothing is stored, bound stays
                // false and no receiver is registered.
                if (iBinder instanceof LocationOverlayBinder) {
                    mainActivity.routeCalculator = (LocationOverlayBinder) iBinder;
                    this.bound = true;
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.route_update_service");
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.route_intent_service");
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service");
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service");
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service");
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service");
                    intentFilter.addAction("com.albetia.smarttruckroute4.broadcast.error");
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.text_to_speech_service");
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.report_intent_service");
                    intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service");
                    // The same receiver instance is unregistered when this connection is lost.
                    LocalBroadcastManager.getInstance(mainActivity).registerReceiver(mainActivity.serviceReceiver, intentFilter);
                    // Account details are requested on every connect, regardless of the download
                    // flag and settings below.
                    AccountJobIntentService.enqueueGetAccount(mainActivity, 265);
                    // The POI categories and the traffic points changed on the server are
                    // downloaded once a main-screen session: MainActivity sets the download flag
                    // again when it finishes.
                    if (Application.downloadFlag) {
                        Application.downloadFlag = false;
                        PoiJobIntentService.startQueryCategories(mainActivity);
                        TrafficPointJobIntentService.enqueueQueryNewPoints(mainActivity);
                    }
                    // With isEldEnabled on and overlay permission granted, the location permission
                    // request follows. Without the permission, a prompt is shown at most once per
                    // activity, tracked by overlayPromptShown. With the setting off, the location
                    // overlay is turned off.
                    if (SettingsPrefs.isEldEnabled(mainActivity)) {
                        if (Settings.canDrawOverlays(mainActivity)) {
                            mainActivity.requestLocationPermission();
                        } else if (!mainActivity.overlayPromptShown) {
                            mainActivity.overlayPromptShown = true;
                            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mainActivity);
                            // The prompt cannot be dismissed by back or an outside touch, so only
                            // its positive button, handled by ClickDispatcher mode 6, closes it.
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setMessage(2131952474);
                            alertDialogBuilder.setPositiveButton(2131951820, new ClickDispatcher(this, 6));
                            AlertDialog dialog = alertDialogBuilder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            MapUtils.showDialog(dialog);
                        }
                    } else {
                        mainActivity.routeCalculator.setOverlayVisible(false);
                    }
                    LocationOverlayBinder locationOverlayBinder = mainActivity.routeCalculator;
                    boolean serviceRunning = LocationUpdateService.running;
                    // Without a known location, the route, if any, is shown while userLocated is
                    // still false. With one, it is stored app-wide and the marker moves, and the
                    // first located fix calls showFirstLocation.
                    Location lastLocation = locationOverlayBinder.service.findLastLocation();
                    if (lastLocation == null) {
                        if (!mainActivity.userLocated) {
                            RouteManager routeManager = RouteManager.getInstance();
                            Route route = routeManager.getRoute();
                            if (route != null) {
                                mainActivity.showPlaceInfo(route.endPosition);
                                mainActivity.zoomToRoute(routeManager.getShapePoints());
                            }
                        }
                    } else {
                        Application.setLastLocation(lastLocation);
                        MainActivity.updateLocationMarker(mainActivity, lastLocation);
                        if (!mainActivity.userLocated) {
                            mainActivity.userLocated = true;
                            showFirstLocation(mainActivity, lastLocation);
                        }
                    }
                    mainActivity.routeCalculator.resetLocationRequest();
                    // The registration status is checked only outside dashedRoute mode and while
                    // no registration value is stored.
                    if (!mainActivity.dashedRoute && SettingsPrefs.getUserRegistered(mainActivity) == null) {
                        SharedPreferences preferences = MapUtils.getPreferences(mainActivity);
                        // The counter starts below zero, so the registration query is sent only every few connections
                        int askCounter = preferences.getInt("SHOULD_ASK_USER_REGISTERED_STATUS", -5);
                        // Trace from the default -5: successive connects store -4, -3, -2, -1, 0
                        // and 1. On the seventh connect the value read is 1, so the key is removed
                        // and the query is sent, and the cycle restarts from -5.
                        boolean shouldAsk = askCounter > 0;
                        if (shouldAsk) {
                            preferences.edit().remove("SHOULD_ASK_USER_REGISTERED_STATUS").apply();
                        } else {
                            preferences.edit().putInt("SHOULD_ASK_USER_REGISTERED_STATUS", askCounter + 1).apply();
                        }
                        if (shouldAsk) {
                            Context applicationContext = mainActivity.getApplicationContext();
                            Intent intent2 = new Intent(applicationContext, AccountJobIntentService.class);
                            intent2.setAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.get_is_registration_required");
                            intent2.putExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_request_code", 253);
                            JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, intent2);
                        }
                    }
                    if (Application.isNavigating()) {
                        LocationOverlayBinder locationOverlayBinder2 = mainActivity.routeCalculator;
                        Location currentLocation = locationOverlayBinder2.service.findLastLocation();
                        if (currentLocation != null) {
                            // A fix without a bearing takes the marker's current rotation, so the
                            // camera update below uses the heading the marker already shows.
                            if (!currentLocation.hasBearing() && mainActivity.locationMarker != null) {
                                currentLocation.setBearing(mainActivity.locationMarker.getRotation());
                            }
                            // lastUpdateTime is reset to 0 before it is passed to the camera
                            // updater in the close-to-step branches.
                            mainActivity.lastUpdateTime = 0L;
                            RouteSegment routeSegment = mainActivity.navPanelFragment.routeStats;
                            // The next step counts as close only at step index 0 with a duration
                            // under 1000, so 999.0 qualifies and 1000.0 does not; the result is
                            // also kept on the activity.
                            mainActivity.closeToNextStep = routeSegment != null && routeSegment.stepIndex == 0 && routeSegment.duration < 1000.0d;
                            if (mainActivity.googleMap != null && mainActivity.mapController != null) {
                                // There are three camera paths. Close to the step with the route
                                // camera enabled, the location is framed against a placemark
                                // within the map controller's bottom-right bounds. Close without
                                // it, updateCameraWithSpeed gets a final true flag; otherwise it
                                // gets time 0 and false. Landscape is passed as screen width
                                // greater than height.
                                if (mainActivity.closeToNextStep) {
                                    if (GeoMath.isRouteCameraEnabled(mainActivity)) {
                                        GoogleMap googleMap = mainActivity.googleMap;
                                        Point point = mainActivity.screenSize;
                                        if (point != null) {
                                            int x = point.x;
                                            int y = point.y;
                                        }
                                        // The via placemark is used when isViaAhead returns true
                                        // for the segment and the metric setting; otherwise the
                                        // segment's start placemark is used.
                                        MapUtils.updateCameraForLocation(googleMap, currentLocation, true, mainActivity.lastUpdateTime, mainActivity.autoZoomEnabled, mainActivity.trackingMode,
                                                AnalyzeJobIntentService.isViaAhead(routeSegment, SettingsPrefs.isUseMetric(mainActivity)) ? routeSegment.viaPlacemark : routeSegment.startPlacemark,
                                                mainActivity.mapController.getBottomRight().x, mainActivity.mapController.getBottomRight().y, mainActivity.getCameraOffset());
                                    } else {
                                        GoogleMap googleMap2 = mainActivity.googleMap;
                                        Point point2 = mainActivity.screenSize;
                                        MapUtils.updateCameraWithSpeed(googleMap2, currentLocation, true, point2 != null && point2.x > point2.y, mainActivity.lastUpdateTime, mainActivity.autoZoomEnabled, mainActivity.autoZoomMore, mainActivity.autoZoomLess, mainActivity.trackingMode, true, mainActivity.getCameraOffset());
                                    }
                                } else {
                                    GoogleMap googleMap3 = mainActivity.googleMap;
                                    Point point3 = mainActivity.screenSize;
                                    MapUtils.updateCameraWithSpeed(googleMap3, currentLocation, true, point3 != null && point3.x > point3.y, 0L, mainActivity.autoZoomEnabled, mainActivity.autoZoomMore, mainActivity.autoZoomLess, mainActivity.trackingMode, false, mainActivity.getCameraOffset());
                                }
                            }
                        }
                        // If the route service is already bound, analysis of the current fix is
                        // queued on it and route updates start. Otherwise the route service is
                        // bound with flag 1 (BIND_AUTO_CREATE), and that connection's own callback
                        // starts them.
                        MainServiceConnection routeConnection = mainActivity.routeServiceConnection;
                        if (routeConnection.bound) {
                            if (currentLocation != null) {
                                RouteBinder routeBinder = mainActivity.mapTaskRunner;
                                int jobId = RouteUpdateService.notificationFlag;
                                RouteUpdateService service = routeBinder.service;
                                service.getClass();
                                AnalyzeJobIntentService.enqueueAnalyze(service, currentLocation);
                            }
                            mainActivity.mapTaskRunner.startRouteUpdates();
                        } else {
                            mainActivity.bindService(new Intent(mainActivity.getApplicationContext(), RouteUpdateService.class), routeConnection, 1);
                        }
                    }
                    return;
                }
                return;
            }
            default: {
                // Route updates start here only when the location connection is already bound and
                // navigation is on; otherwise the location branch starts them later.
                mainActivity.mapTaskRunner = (RouteBinder) iBinder;
                bound = true;
                MainServiceConnection locationConnection = mainActivity.bindConnection;
                if (locationConnection.bound && Application.isNavigating()) {
                    // The app-wide last location stored by the location side is used instead of
                    // querying the service. Analysis is skipped when none is stored, but route
                    // updates start either way.
                    Location location = Application.getLastLocation();
                    RouteBinder routeBinder2 = mainActivity.mapTaskRunner;
                    if (location != null) {
                        int jobId2 = RouteUpdateService.notificationFlag;
                        RouteUpdateService service2 = routeBinder2.service;
                        service2.getClass();
                        AnalyzeJobIntentService.enqueueAnalyze(service2, location);
                    }
                    mainActivity.mapTaskRunner.startRouteUpdates();
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        switch (mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // Mode 0 undoes its connect by unregistering the receiver and dropping the
                // location binder; other modes only drop the route binder. Neither branch unbinds
                // the service.
                LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(mainActivity.serviceReceiver);
                this.bound = false;
                mainActivity.routeCalculator = null;
                return;
            }
            default:
                this.bound = false;
                this.activity.mapTaskRunner = null;
                return;
        }
    }

    /**
     * The first known location (on binding with one, or the first fix after it): a handled deep
     * link consumes the intent data, otherwise the map takes the mode for the place and shows the
     * route or the driver.
     */
    static void showFirstLocation(MainActivity mainActivity, Location lastLocation) {
        Intent intent = mainActivity.getIntent();
        // A null URI from handleDeepLinkAction leads straight to the default map setup.
        Uri uri = mainActivity.handleDeepLinkAction(intent);
        boolean showDefault = true;
        if (uri != null) {
            // A handled link consumes the intent data; -1, 0 and 2 skip the default map setup
            switch (mainActivity.handleIntentUri(uri)) {
                // Of the skipping results, only -1 leaves the intent data in place. Any result
                // other than -1, 0 and 2 clears the data and still runs the default setup.
                case -1:
                    showDefault = false;
                    break;
                case 0:
                    mainActivity.cameraMoving = true;
                    showDefault = false;
                    intent.setData(null);
                    break;
                case 2:
                    showDefault = false;
                    intent.setData(null);
                    break;
                default:
                    intent.setData(null);
                    break;
            }
        }
        if (showDefault) {
            mainActivity.updateMapForMode(mainActivity.mapMode);
            RouteManager routeManager2 = RouteManager.getInstance();
            Route route2 = routeManager2.getRoute();
            if (route2 != null) {
                // With a route but not navigating, the route analysis is started
                // here.
                if (!Application.isNavigating()) {
                    MainActivity.startAnalyzeService(mainActivity, mainActivity);
                }
                mainActivity.showPlaceInfo(route2.endPosition);
                mainActivity.zoomToRoute(routeManager2.getShapePoints());
            } else if (mainActivity.googleMap != null) {
                // Without a route, the camera centers on the location's latitude and longitude,
                // passing -2.0f and the remaining arguments unchanged to moveCameraTo; with no map
                // yet, nothing moves.
                MapUtils.moveCameraTo(mainActivity.googleMap, lastLocation.getLatitude(), lastLocation.getLongitude(), null, null, -2.0f, false, true);
            }
        }
    }
}
