package com.albetia.smarttruckroute4;

import app.geocoding.GeocoderHelper;

import app.billing.BaseActivity;
import app.base.LoadingDialog;
import app.base.MapHost;

import app.route.Placemark;
import app.route.RouteManager;
import app.prefs.RoutingPrefs;
import app.ui.ActivityHost;
import app.ui.DelayedTaskRunnable;
import app.ui.MainActivityTask;
import app.ui.MainCancelListener;
import app.ui.NavPanelListener;

import app.maplayers.LayerListener;
import app.maplayers.LayerCallback;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.VehicleSettingsFragment;
import app.markers.MarkerRegistry;
import app.chatbot.MapOverlayItem;
import app.chatbot.MapUtils;
import app.location.RouteBinder;
import app.launcher.ActivityLauncher;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import j$.util.DesugarCollections;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Owns the map, markers and navigation panel. Turns stored activity results and deep-link intents
 * into map selection, search and routing requests.
 */
public class MainActivity
        extends BaseActivity
        implements GeocoderHelper,
        MapHost,
        LayerListener,
        LayerCallback,
        NavPanelListener,
        ActivityHost {
    public GoogleMap googleMap;
    public Marker placeMarker;
    public Marker destinationMarker;
    public boolean avoidFerries;
    public MarkerRegistry markerRegistry;
    public NavPanelFragment navPanelFragment;
    public Bundle activityResultBundle;
    public Point screenSize;
    public long lastActionTime;
    public boolean dashedRoute;
    public int cameraPaddingTop;
    public int cameraPaddingBottom;
    public Toolbar toolbar;
    public boolean autoZoomMore;
    public DrawerLayout drawerLayout;
    public TextView distanceLabel;
    public RouteBinder routeBinder;
    public Handler mainHandler;
    public ActivityLauncher searchLauncher;
    public View contentView;
    public LoadingDialog progressDialog;
    public ActivityLauncher dataLauncher;
    public boolean inFollowMode = false;
    public boolean routePending = false;
    public final DelayedTaskRunnable cameraRunnable = new DelayedTaskRunnable(this, 2);
    public boolean cameraMoving = false;

    /**
     * Handles a stored activity result. The stored result is dropped once handled; it is kept
     * when the map is not ready yet.
     */
    public final void handleActivityResult() {
        // Nothing runs while the activity is finishing or destroyed, and the stored result is
        // kept.
        if (!MapUtils.isFinishingOrDestroyed(this) && activityResultBundle != null) {
            int i = activityResultBundle.getInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE");
            int i2 = activityResultBundle.getInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE");
            Intent intent = (Intent) MapUtils.getParcelableFromBundle(activityResultBundle, "BUNDLE_ACTIVITYRESULT_DATA", Intent.class);
            // Each branch sets this to false only when the map or its markers are not ready. The
            // bundle then stays stored for a later call. Unusable input (empty text, missing row,
            // null place) still counts as handled, so it is dropped rather than retried on every
            // call.
            boolean clearResult = true;
            if (i == 243) {
                // Voice search
                if (i2 == -1 && intent != null) {
                    boolean handled = false;
                    ArrayList<String> input = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                    if (input != null && !input.isEmpty()) {
                        String input_string = input.get(0);
                        if (!TextUtils.isEmpty(input_string)) {
                            Intent intent3 = new Intent(this, SearchActivity.class).putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_HINT", input_string);
                            GoogleMap map = this.googleMap;
                            if (map != null) {
                                if (searchLauncher != null) {
                                    LatLng cam_target = map.getCameraPosition().target;
                                    searchLauncher.launch(intent3.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LAT", cam_target.latitude).putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LON", cam_target.longitude));
                                }
                                // Counts as handled once the map exists, even when searchLauncher
                                // is null and nothing is launched.
                                handled = true;
                            }
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    clearResult = handled;
                }
            } else if (i == 246) {
                if (i2 == -1 && intent != null) {
                    if (intent.hasExtra("com.albetia.smarttruckroute4.RouteDetailsActivity.extra_route_details_result")) {
                        int placeIndex = intent.getIntExtra("com.albetia.smarttruckroute4.RouteDetailsActivity.extra_route_details_result", -1);
                        // The index comes from the route details result, with -1 when the extra
                        // has no value. A place that is not found, or has no registered marker,
                        // selects nothing.
                        Placemark route = RouteManager.getInstance().getPlace(placeIndex, false);
                        if (route != null) {
                            MapOverlayItem ml_item = this.markerRegistry.findByTarget(route);
                            if (ml_item != null) {
                                handleMarkerSelection(ml_item.marker);
                            }
                        }
                    } else if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                        // Navigation mode is left before the search result is applied.
                        this.applyNavigationMode(false, false);
                        clearResult = handleSearchResult(intent);
                    }
                }
            } else if (i == 248) {
                // Only results with RESULT_OK (-1) and non-null data are looked at. Anything else
                // leaves clearResult true and drops the stored result.
                if (i2 == -1 && intent != null) {
                    boolean handled = false;
                    Cursor cursor = null;
                    try {
                        Uri dataUri = intent.getData();
                        if (dataUri != null) {
                            cursor = this.getContentResolver().query(dataUri, new String[]{"data1"}, null, null, null);
                            if (cursor != null && MapUtils.moveToFirstSafely(cursor)) {
                                String address = cursor.getString(cursor.getColumnIndex("data1"));
                                if (!TextUtils.isEmpty(address)) {
                                    if (this.googleMap != null) {
                                        // "latitude, longitude" pair
                                        Matcher matcher = Pattern.compile("^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))\\s*$", 32).matcher(address);
                                        if (matcher.matches()) {
                                            try {
                                                double latitude = Double.parseDouble(matcher.group(1));
                                                double longitude = Double.parseDouble(matcher.group(2));
                                                this.onMapClicked(new LatLng(latitude, longitude));
                                            } catch (NullPointerException | NumberFormatException unused) {
                                            }
                                        } else {
                                            GeocoderJobIntentService.startGeocodeName(this, address, 10, 248L, false, false);
                                        }
                                        handled = true;
                                    }
                                } else {
                                    handled = true;
                                }
                            } else {
                                handled = true;
                            }
                        } else {
                            handled = true;
                        }
                    } catch (IllegalArgumentException a1) {
                        handled = true;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    clearResult = handled;
                }
            } else if (i == 250) {
                if (i2 == -1 && intent != null && intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                    GeoPlace endPlace;
                    Bundle resultBundle = intent.getBundleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
                    if (resultBundle != null) {
                        endPlace = (GeoPlace) MapUtils.getParcelableFromBundle(resultBundle, "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
                    } else {
                        endPlace = null;
                    }
                    boolean handled = false;
                    Location location2 = Application.getLastLocation();
                    // Routing from the last known fix needs the screen size, map, both markers and
                    // a location. Without any of them the result is kept; with them but without a
                    // destination it is dropped.
                    if (this.screenSize != null && this.googleMap != null && this.placeMarker != null && this.destinationMarker != null && location2 != null) {
                        if (endPlace != null) {
                            Route.Builder builder = new Route.Builder();
                            builder.startPosition = new GeoPlace.Builder(location2).build();
                            builder.endPosition = endPlace;
                            RelativeSizeSpan builder2 = SettingsPrefs.enlargedSpan;
                            builder.setType(RoutePreferencesFragment.getRouteType(this));
                            builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
                            builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                            builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                            builder.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
                            builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
                            builder.simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
                            builder.dropAvoidPoints = RoutingPrefs.isDropAvoidPoints(this);
                            builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                            builder.maxSpeed = MapUtils.getMaxSpeed(this);
                            Route route3 = builder.build();
                            int type = route3.type;
                            // Route types 1, 2 and 21 use Vehicle.create(0). Every other type
                            // loads the saved vehicle.
                            Vehicle vehicle2 = (type == 1 || type == 2 || type == 21)
                                    ? Vehicle.create(0)
                                    : VehicleSettingsFragment.loadVehicle(this);
                            // Existing route state, panel, overlays and selection are all cleared
                            // before the loading dialog is shown and the new route is queued.
                            closeInfoCard();
                            this.applyNavigationMode(false, false);
                            RouteManager.getInstance().clearAll();
                            this.redrawRoute(null, null, true);
                            this.navPanelFragment.resetPanel();
                            this.resetMapOverlays();
                            this.clearPlaceInfo();
                            showSelectedPlace(null);
                            // The dialog is kept in progressDialog. Touches outside it do not
                            // dismiss it.
                            final LoadingDialog c0 = LoadingDialog.showLoading(this, this.getString(R.string.loading_dialog_title), new MainCancelListener(this, 0));
                            this.progressDialog = c0;
                            if (c0 != null) {
                                c0.setCanceledOnTouchOutside(false);
                            }
                            // Speed and bearing are passed only when the last fix carries them,
                            // otherwise null.
                            RouteJobIntentService.enqueueRoute(this, route3, vehicle2,
                                    location2.hasSpeed() ? Float.valueOf(location2.getSpeed()) : null,
                                    location2.hasBearing() ? Float.valueOf(location2.getBearing()) : null,
                                    0, null);
                        }
                        handled = true;
                    }
                    clearResult = handled;
                }
            } else if (i == 251) {
                if (i2 == -1 && intent != null) {
                    if (intent.hasExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_destination")) {
                        GeoPlace viaPlace = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.viaactivity.extra_via_destination", GeoPlace.class);
                        if (viaPlace != null) {
                            GeoPlace startPlace2 = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.viaactivity.extra_via_start", GeoPlace.class);
                            List<GeoPlace> parcelableListExtra2;
                            GeoPlace[] via_list;
                            // A missing or unreadable list extra gives null rather than an empty
                            // array.
                            if (intent.hasExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_list")
                                    && (parcelableListExtra2 = MapUtils.getParcelableListExtra(intent, "com.albetia.smarttruckroute4.viaactivity.extra_via_list", GeoPlace.class)) != null) {
                                via_list = new GeoPlace[parcelableListExtra2.size()];
                                parcelableListExtra2.toArray(via_list);
                            } else {
                                via_list = null;
                            }
                            // Avoid points are carried over from the current route only when it
                            // has some. With no current route, or an empty list, null is passed
                            // instead.
                            Route r = RouteManager.getInstance().getRoute();
                            if (r != null) {
                                ArrayList avoidPlaces = r.avoidPlaces;
                                GeoPlace[] avoid_list;
                                if (!avoidPlaces.isEmpty()) {
                                    // Copies the avoid points into a new array, so later changes
                                    // to the route's list do not reach the request.
                                    List unmodifiableList = DesugarCollections.unmodifiableList(avoidPlaces);
                                    avoid_list = new GeoPlace[unmodifiableList.size()];
                                    unmodifiableList.toArray(avoid_list);
                                } else {
                                    avoid_list = null;
                                }
                                if (startPlace2 != null) {
                                    // A start named with this sentinel text goes to
                                    // startRoutePreview. Any other start goes to
                                    // startNavigationRoute, and no start at all routes from the
                                    // current location.
                                    if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(startPlace2.name)) {
                                        this.startRoutePreview(startPlace2, viaPlace, via_list, avoid_list);
                                    } else {
                                        this.startNavigationRoute(startPlace2, viaPlace, via_list, avoid_list);
                                    }
                                } else {
                                    this.startRouteFromCurrentLocation(viaPlace, via_list, avoid_list);
                                }
                            } else if (startPlace2 != null) {
                                if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(startPlace2.name)) {
                                    this.startRoutePreview(startPlace2, viaPlace, via_list, null);
                                } else {
                                    this.startNavigationRoute(startPlace2, viaPlace, via_list, null);
                                }
                            } else {
                                this.startRouteFromCurrentLocation(viaPlace, via_list, null);
                            }
                        }
                    } else if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                        clearResult = handleSearchResult(intent);
                    }
                }
            } else if (i == 254) {
                if (i2 == -1 && intent != null) {
                    if (intent.hasExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_destination")) {
                        GeoPlace destination = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_destination", GeoPlace.class);
                        if (destination != null) {
                            GeoPlace startPlace2 = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_start", GeoPlace.class);
                            List<GeoPlace> parcelableListExtra2;
                            GeoPlace[] pathLinks;
                            if (intent.hasExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list")
                                    && (parcelableListExtra2 = MapUtils.getParcelableListExtra(intent, "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list", GeoPlace.class)) != null) {
                                pathLinks = new GeoPlace[parcelableListExtra2.size()];
                                parcelableListExtra2.toArray(pathLinks);
                            } else {
                                pathLinks = null;
                            }
                            // The chosen start is used only when the route-show-start setting is
                            // on. Otherwise the route starts from the current location, and the
                            // start from the intent is ignored.
                            if (startPlace2 != null && SettingsPrefs.isRouteShowStart(this)) {
                                this.startNavigationRoute(startPlace2, destination, pathLinks, null);
                            } else {
                                this.startRouteFromCurrentLocation(destination, pathLinks, null);
                            }
                        }
                    } else if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                        clearResult = handleSearchResult(intent);
                    }
                }
            } else if (i == 273) {
                if (i2 == -1 && intent != null
                        && intent.hasExtra("com.albetia.smarttruckroute4.entrancesactivity.extra_entrances_bundle")) {
                    Bundle bundle = intent.getBundleExtra("com.albetia.smarttruckroute4.entrancesactivity.extra_entrances_bundle");
                    boolean handled = false;
                    Location location = Application.getLastLocation();
                    if (this.screenSize != null && this.googleMap != null && this.placeMarker != null && this.destinationMarker != null && location != null) {
                        if (bundle != null) {
                            // Re-requests the original route and vehicle carried in the bundle,
                            // replacing only the start with the last known location.
                            Route route = (Route) MapUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.extra.orig_route", Route.class);
                            Vehicle vehicle = (Vehicle) MapUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.extra.orig_vehicle", Vehicle.class);
                            if (route != null && vehicle != null) {
                                Route.Builder builder4 = new Route.Builder(route);
                                builder4.startPosition = new GeoPlace.Builder(location).build();
                                Route route7 = builder4.build();
                                closeInfoCard();
                                this.applyNavigationMode(false, false);
                                RouteManager.getInstance().clearAll();
                                this.redrawRoute(null, null, true);
                                this.navPanelFragment.resetPanel();
                                this.resetMapOverlays();
                                this.clearPlaceInfo();
                                showSelectedPlace(null);
                                final LoadingDialog loadingDialog2 = LoadingDialog.showLoading(this, this.getString(R.string.loading_dialog_title), new MainCancelListener(this, 1));
                                this.progressDialog = loadingDialog2;
                                if (loadingDialog2 != null) {
                                    loadingDialog2.setCanceledOnTouchOutside(false);
                                }
                                final Float speed = location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null;
                                Float bearing = location.hasBearing() ? Float.valueOf(location.getBearing()) : null;
                                // Passes 9 in place of 0 when the use-entrances setting is on.
                                RouteJobIntentService.enqueueRoute(this, route7, vehicle, speed, bearing, SettingsPrefs.isUseEntrances(this) ? 9 : 0, null);
                            }
                        }
                        // Once the map and location are ready the result is dropped, even when the
                        // bundle, route or vehicle is missing.
                        handled = true;
                    }
                    clearResult = handled;
                }
            } else if (i == 272 && i2 == -1 && intent != null
                    && intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                // Writes 272 under the result-code key into the intent itself, not into the stored
                // bundle, before handing it on. The other search-result paths pass their intent
                // without this extra.
                intent.putExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE", 272);
                clearResult = handleSearchResult(intent);
            } else if (i == 244 || i == 272) {
                // 272 without a search result is handled like 244
                if (i2 == -1 && intent != null) {
                    if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                        clearResult = handleSearchResult(intent);
                    } else if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_FROM_TO_RESULT")) {
                        GeoPlace routeStart;
                        GeoPlace routeEnd;
                        Bundle resultBundle2 = intent.getBundleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_FROM_TO_RESULT");
                        if (resultBundle2 != null) {
                            routeStart = (GeoPlace) MapUtils.getParcelableFromBundle(resultBundle2, "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_FROM_RESULT", GeoPlace.class);
                            routeEnd = (GeoPlace) MapUtils.getParcelableFromBundle(resultBundle2, "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_TO_RESULT", GeoPlace.class);
                        } else {
                            routeEnd = null;
                            routeStart = null;
                        }
                        boolean handled = false;
                        // This path needs no device location, because both ends come from the
                        // search result.
                        if (this.screenSize != null && this.googleMap != null && this.placeMarker != null && this.destinationMarker != null) {
                            if (routeStart != null && routeEnd != null) {
                                Route.Builder builder22 = new Route.Builder();
                                builder22.startPosition = routeStart;
                                builder22.endPosition = routeEnd;
                                // Keeps the chosen start as given, rather than the device position
                                // used by the other routing paths.
                                builder22.preserveStart = true;
                                RelativeSizeSpan route_builder = SettingsPrefs.enlargedSpan;
                                builder22.setType(RoutePreferencesFragment.getRouteType(this));
                                builder22.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
                                builder22.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                                builder22.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                                builder22.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
                                builder22.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
                                builder22.simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
                                builder22.dropAvoidPoints = RoutingPrefs.isDropAvoidPoints(this);
                                builder22.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                                builder22.maxSpeed = MapUtils.getMaxSpeed(this);
                                Route route8 = builder22.build();
                                int routeType = route8.type;
                                Vehicle vehicle3 = (routeType == 1 || routeType == 2 || routeType == 21)
                                        ? Vehicle.create(0)
                                        : VehicleSettingsFragment.loadVehicle(this);
                                closeInfoCard();
                                this.applyNavigationMode(false, false);
                                RouteManager.getInstance().clearAll();
                                this.redrawRoute(null, null, true);
                                this.navPanelFragment.resetPanel();
                                this.resetMapOverlays();
                                this.clearPlaceInfo();
                                showSelectedPlace(null);
                                final LoadingDialog ldEnd = LoadingDialog.showLoading(this, this.getString(R.string.loading_dialog_title), new MainCancelListener(this, 2));
                                this.progressDialog = ldEnd;
                                if (ldEnd != null) {
                                    ldEnd.setCanceledOnTouchOutside(false);
                                }
                                // No speed or bearing is passed, since the start is not the
                                // device's own position.
                                RouteJobIntentService.enqueueRoute(this, route8, vehicle3, null, null, 0, null);
                            }
                            handled = true;
                        }
                        clearResult = handled;
                    }
                }
            }
            // Clearing and nulling the bundle is what makes a result run only once. A result that
            // is kept runs again in full on the next call.
            if (clearResult) {
                activityResultBundle.clear();
                activityResultBundle = null;
            }
        }
    }

    /**
     * Handles the help, route_to and support actions by posting a delayed task and consuming the
     * intent. Any other action, or none, returns the intent's data URI unchanged for the caller.
     */
    public final Uri handleDeepLinkAction(Intent intent) {
        String deeplink_action = intent.getAction();
        if (deeplink_action != null && !TextUtils.isEmpty(deeplink_action)) {
            switch (deeplink_action) {
                case "com.albetia.smarttruckroute4.help":
                    if (this.mainHandler != null) {
                        // Help and support run after 3.5 s, route_to after 1.5 s.
                        this.mainHandler.postDelayed(new MainActivityTask(this, 2), 3500L);
                    }
                    // Clearing the action and data stops the same intent from firing the task
                    // again if it is handled a second time. This happens even when mainHandler is
                    // null and no task was posted.
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                case "com.albetia.smarttruckroute4.route_to":
                    if (this.mainHandler != null) {
                        this.mainHandler.postDelayed(new MainActivityTask(this, 0), 1500L);
                    }
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                case "com.albetia.smarttruckroute4.support":
                    if (this.mainHandler != null) {
                        this.mainHandler.postDelayed(new MainActivityTask(this, 1), 3500L);
                    }
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                default:
                    break;
            }
        }
        return intent.getData();
    }
}
