package com.albetia.smarttruckroute4;

import D.g_2;

import E.h_2;

import E1.f_2;

import H2.a_2;

import H3.E_2;

import app.billing.BaseActivity;
import billing.LoadingDialog;
import billing.MapHost;

import app.route.Placemark;
import app.route.RouteManager;
import app.route.RouteSegment;

import app.ui.ActivityHost;
import app.ui.CameraBearingCallback;
import app.ui.DelayedTaskRunnable;
import app.ui.DialogClickHandler2;
import app.ui.IntentEventReceiver;
import app.ui.MainClickListener;
import app.ui.MainServiceConnection;
import app.ui.NavPanelClickListener2;

import app.maplayers.FcmLayerListener;
import maplayers.GradeInfo;
import app.maplayers.LayerConstants;

import app.settings.SettingsPrefs;

import app.location.LocationOverlayBinder;
import app.core.MultiTypeHolder;
import app.chatbot.MapOverlayItem;
import app.chatbot.MapUtils;

import e.c_2;

import h.e_2;
import h.k_2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * Main map screen. It owns the map markers, the nav panel actions, the bound location and
 * auxiliary services, and the activity launchers, and releases all of them in onDestroy.
 */
public class MainActivity
    extends BaseActivity implements f_2, MapHost, FcmLayerListener, GradeInfo, NavPanelClickListener2, ActivityHost {
    public GoogleMap googleMap;
    public Marker locationMarker;
    public Marker placeMarker;
    public Marker destinationMarker;
    public Circle accuracyCircle;
    public MultiTypeHolder markerRegistry;
    public NavPanelFragment navPanelFragment;
    public View infocardView;
    public long lastUpdateTime;
    public boolean alertsEnabled;
    public long lastActionTime;
    public boolean pendingOpenMessages;
    public View contentView;
    public int counter;
    public DrawerLayout drawerLayout;
    public e_2 drawerToggle;
    public NavigationView navigationView;
    public c_2 galleryLauncher;
    public LocationOverlayBinder routeCalculator;
    public c_2 loginLauncher;
    public c_2 locationPermissionLauncher;
    public c_2 settingsLauncher;
    public Handler handler;
    public c_2 vehicleLauncher;
    public c_2 routeDetailsLauncher;
    public View resultsPanelView;
    public c_2 placeLauncher;
    public c_2 searchLauncher;
    public k_2 activeDialog;
    public c_2 itineraryLauncher;
    public c_2 viaLauncher;
    public LoadingDialog loadingDialog;
    public c_2 addressPickerLauncher;
    public c_2 cameraLauncher;
    public c_2 contactPickerLauncher;
    public c_2 dataLauncher;
    public c_2 favoritesLauncher;
    public c_2 shortcutLauncher;
    public LayerConstants mapController;
    public final SparseArray markerDataMap;
    public float lastCameraBearing;
    public boolean inFollowMode;
    public boolean initialStateHandled;
    public boolean alertShown;
    public final DelayedTaskRunnable cameraRunnable;
    public boolean cameraMoving;
    public final DelayedTaskRunnable delayedRunnable;
    public final MainServiceConnection bindConnection;
    public final MainServiceConnection auxiliaryConnection;
    public final IntentEventReceiver broadcastReceiver;
    public a_2 pendingReportsDialog;

    public MainActivity() {
        markerDataMap = new SparseArray();
        // -1 marks the camera bearing as unset. The route-overview action resets it to the same
        // value before it animates the camera.
        lastCameraBearing = -1f;
        inFollowMode = false;
        initialStateHandled = false;
        alertShown = false;
        // The two delayed runnables and the two service connections share a class and differ only
        // by the integer tag passed here.
        cameraRunnable = new DelayedTaskRunnable(this, 2);
        cameraMoving = false;
        delayedRunnable = new DelayedTaskRunnable(this, 1);
        bindConnection =  new MainServiceConnection(this, 0);
        auxiliaryConnection = new MainServiceConnection(this, 1);
        broadcastReceiver = new IntentEventReceiver(this);
        pendingReportsDialog = null;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu options) {
        getMenuInflater().inflate(R.menu.options, options);
        // The speech menu item is hidden when the device has no speech recognizer.
        if (!SpeechRecognizer.isRecognitionAvailable(this))
            options.findItem(R.id.menu_speech).setVisible(false);
        return true;
    }

    @Override
    public final void onDestroy() {
        // Launchers are dropped first so that late callbacks find null and skip their launch. The
        // nav panel actions check routeDetailsLauncher for null for this reason.
        galleryLauncher = null;
        loginLauncher = null;
        locationPermissionLauncher = null;
        settingsLauncher = null;
        vehicleLauncher = null;
        routeDetailsLauncher = null;
        placeLauncher = null;
        searchLauncher = null;
        itineraryLauncher = null;
        viaLauncher = null;
        addressPickerLauncher = null;
        cameraLauncher = null;
        contactPickerLauncher = null;
        dataLauncher = null;
        favoritesLauncher = null;
        this.shortcutLauncher = null;
        final Handler currentHandler;
        if (this.handler != null) {
            currentHandler = this.handler;
            // A null token removes every pending callback and message, so no queued work runs
            // against a destroyed activity.
            currentHandler.removeCallbacksAndMessages(null);
            this.handler = null;
        }

        s0.b.a(this).d(this.broadcastReceiver);
        // Location updates are stopped before unbinding, while the service reference is still
        // reachable through routeCalculator.
        if (this.bindConnection.bound != false) {
            if (this.routeCalculator != null) {
                this.routeCalculator.service.stopLocationUpdates();
            }
            this.unbindService(this.bindConnection);
        }

        if (this.auxiliaryConnection.bound != false) {
            this.unbindService(this.auxiliaryConnection);
        }
        TextToSpeechService.stopRecording(this, true);

        q0.b.a(this).c(8);
        q0.b.a(this).c(9);
        q0.b.a(this).c(11);
        // A finishing activity is leaving for good. The saved navigate state, the foreground
        // services and the process-wide Application state are all reset. A plain recreation, such
        // as rotation, only clears the drawn route and keeps that state.
        if (this.isFinishing()) {
            MapUtils.getPreferences(this).edit().remove("PREFS_LAST_NAVIGATE_STATE").apply();
            Context context = this.getApplicationContext();
            this.stopService(new Intent(context, TextToSpeechService.class));
            this.stopService(new Intent(context, LocationUpdateService.class));
            this.stopService(new Intent(context, RouteUpdateService.class));
            this.redrawRoute(null, null, true);

            Application.setCurrentPlace(null, 0L);
            Application.setLastFetchTime(0L);
            Application.setNetworkAvailable(false);
            Application.setLastLocation(null);
            // The startup flag is set under the same lock other readers use, so they never see a
            // half-reset state.
            synchronized (Application.startupLock) {
                Application.startupFlag = true;
            }

            Application.requestRefresh();
        } else {
            this.redrawRoute(null, null, false);
        }

        if (this.activeDialog != null) {
            this.activeDialog.dismiss();
            this.activeDialog = null;
        }

        if (this.pendingReportsDialog != null) {
            this.pendingReportsDialog.dismiss();
            this.pendingReportsDialog = null;
        }

        this.markerDataMap.clear();
        if (this.navPanelFragment != null) {
            this.navPanelFragment.markerCache.clear();
        }

        this.googleMap = null;
        if (this.locationMarker != null) {
            this.locationMarker.remove();
            this.locationMarker = null;
        }

        if (this.placeMarker != null) {
            this.placeMarker.remove();
            this.placeMarker = null;
        }

        if (this.destinationMarker != null) {
            this.destinationMarker.remove();
            this.destinationMarker = null;
        }

        if (this.accuracyCircle != null) {
            this.accuracyCircle.remove();
            this.accuracyCircle = null;
        }

        // detach the drawer toggle from the drawer's listeners
        DrawerLayout drawer = this.drawerLayout;
        e_2 toggle = this.drawerToggle;
        if (toggle != null) {
            // The toggle is only removed if the drawer's listener list exists. Removing an absent
            // toggle is harmless.
            ArrayList listeners = drawer.y;
            if (listeners != null) {
                listeners.remove(toggle);
            }
        }

        ArrayList openDialogs = MapUtils.openDialogs;
        for (k_2 dialog : (ArrayList<k_2>) openDialogs) {
            // Each dismiss is guarded, because a dialog whose window is already gone can throw.
            // One failure must not stop the rest from closing.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }

        // The shared list is cleared after the loop, never during it, so the iteration is not
        // disturbed.
        openDialogs.clear();
        super.onDestroy();
    }

    @Override
    public void onNavPanelClick(View view) {
        final RouteSegment navinfo = this.navPanelFragment.routeStats;
        final int id = view.getId();
        switch (id) {
            case 2131362547:
            case 2131362556:
                if (navinfo != null) {
                    AnalyzeJobIntentService.enqueueAnalysis(this, navinfo);
                }
                break;
            case 2131362575:
                if (this.routeDetailsLauncher != null) {
                    Intent intent = new Intent(this, RouteDetailsActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.RouteDetailsActivity.extra_nav_info", navinfo);
                    this.routeDetailsLauncher.a(intent);
                }
                break;
            case 2131362567: {
                GeoPlace currentPlace = Application.getCurrentPlace();
                if (currentPlace != null) {
                    String poiId = currentPlace.poiId;
                    if (poiId != null && !TextUtils.isEmpty(poiId)) {
                        PoiJobIntentService.enqueuePoiDetails(this, Long.parseLong(poiId), false);
                    }
                }
                break;
            }
            case 2131362603:
                if (this.googleMap != null) {
                    // Zoom in and zoom out both restart the idle timing. With a network, the new
                    // zoom is cached. Offline, the cache is cleared and the camera move is made
                    // with the alternate flag.
                    this.lastActionTime = 0L;
                    this.lastUpdateTime = SystemClock.elapsedRealtime();
                    if (Application.isNetworkAvailable()) {
                        float zoom = this.googleMap.getCameraPosition().zoom + 1.0F;
                        MapUtils.cachedZoom = Float.valueOf(zoom);
                        MapUtils.moveCameraTo(this.googleMap, null, null, null, null, zoom, false, true);
                    } else {
                        MapUtils.cachedZoom = null;
                        MapUtils.moveCameraTo(this.googleMap, null, null, null, null,
                            this.googleMap.getCameraPosition().zoom + 1.0F, true, true);
                    }
                }
                break;
            case 2131362604:
                if (this.googleMap != null) {
                    this.lastActionTime = 0L;
                    this.lastUpdateTime = SystemClock.elapsedRealtime();
                    if (Application.isNetworkAvailable()) {
                        float zoom = this.googleMap.getCameraPosition().zoom - 1.0F;
                        MapUtils.cachedZoom = Float.valueOf(zoom);
                        MapUtils.moveCameraTo(this.googleMap, null, null, null, null, zoom, false, true);
                    } else {
                        MapUtils.cachedZoom = null;
                        MapUtils.moveCameraTo(this.googleMap, null, null, null, null,
                            this.googleMap.getCameraPosition().zoom - 1.0F, true, true);
                    }
                }
                break;
            case 2131362591:
                this.onNavMenuItemSelected(this.navigationView.getMenu().findItem(2131361901));
                break;
            case 2131362587: {
                Route routeInstance = RouteManager.getInstance2().getRoute();
                Vehicle vehicle_properties = RouteManager.getInstance2().getVehicle();
                if (routeInstance != null && vehicle_properties != null) {
                    MapUtils.setOrientationLock(this, true);
                    Location currentLocation = Application.getLastLocation();
                    GeoPlace start_place;
                    // The reroute starts from the last known fix. Without one, it falls back to
                    // the route's own start. The result is always unlocked, so it can be
                    // recalculated.
                    if (currentLocation == null) {
                        start_place = routeInstance.startPosition;
                    } else {
                        start_place = (new GeoPlace.Builder(currentLocation)).build();
                    }

                    Route.Builder routeBuilder = new Route.Builder(routeInstance);
                    routeBuilder.start = start_place;
                    routeBuilder.locked = false;
                    final Route reroute = routeBuilder.build();
                    this.infocardView.setVisibility(View.GONE);
                    this.maybeShowSurvey(null);
                    // Speed and bearing are passed only when the fix actually carries them.
                    // Otherwise null is sent rather than the 0 that Location reports.
                    RouteJobIntentService.enqueueRoute(this,
                        reroute,
                        vehicle_properties,
                        currentLocation != null && currentLocation.hasSpeed() ? Float.valueOf(currentLocation.getSpeed()) : null,
                        currentLocation != null && currentLocation.hasBearing() ? Float.valueOf(currentLocation.getBearing()) : null,
                        2, null);
                }
                break;
            }
            case 2131362564:
                // The first-message flag is cleared before the unread query runs, so the query
                // sees it as false.
                MapUtils.getPreferences(view.getContext()).edit().putBoolean("PREFS_FIRST_MESSAGE", false)
                    .apply();
                this.mapController.queryUnreadMessage();
                break;
            case 2131362599: {
                Menu menu = this.navigationView.getMenu();
                // Each shortcut item is shown with its saved label, or hidden when the label is
                // empty. Three fixed slots are checked.
                int[] menuIds = new int[]{R.id.nav_shortcuts_1, R.id.nav_shortcuts_2, R.id.nav_shortcuts_3};
                for (int mid : menuIds) {
                    String label = SettingsPrefs.getShortcutLabel(this, mid);
                    if (TextUtils.isEmpty(label)) {
                        menu.findItem(mid).setVisible(false);
                    } else {
                        menu.findItem(mid).setTitle(label).setVisible(true);
                    }
                }
                break;
            }
            case 2131362527:
                if (navinfo != null) {
                    // The overview starts at the current segment. For example, laneCount 5 gives
                    // index 4, and laneCount 0 or 1 gives index 0, so the index is never negative.
                    int segmentIndex = Math.max(navinfo.laneCount - 1, 0);
                    List shapePoints = RouteManager.getInstance2().getShapePoints();
                    // At least two shape points are needed for a meaningful bounds.
                    if (shapePoints != null && shapePoints.size() > 1 && this.googleMap != null) {
                        this.setFollowMode(false);
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        List routeLatLngs = MapUtils.toLatLngList(shapePoints);
                        try {
                            // listIterator throws when the index is past the end of the list. The
                            // catch then leaves the bounds with only the markers added below.
                            for (ListIterator iterator = routeLatLngs.listIterator(segmentIndex); iterator.hasNext(); boundsBuilder.include((LatLng) iterator.next())) {
                            }
                        } catch (IndexOutOfBoundsException ignored) {
                        }

                        // Only placemarks at or beyond the current segment are added to the
                        // bounds. Their visibility is also updated.
                        for (MapOverlayItem item : (Collection<MapOverlayItem>) ((HashMap) this.markerRegistry.second).values()) {
                            Placemark placemark = item.asGeoPoint();
                            if (placemark != null && placemark.index >= segmentIndex) {
                                boundsBuilder.include(MapUtils.toLatLng(placemark.position));
                                if (placemark.geoPlace != null) {
                                    boundsBuilder.include(MapUtils.toLatLng(placemark.geoPlace.position));
                                }

                                Marker marker = item.marker;
                                boolean makeVisible;
                                // A continue here skips the marker entirely, leaving its
                                // visibility as it was. Only the cases that break reach the
                                // setVisible calls below.
                                switch (placemark.type) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 15:
                                    case 16:
                                    case 17:
                                    case 18:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                    case 32:
                                    case 33:
                                    case 36:
                                    case 37:
                                    case 100:
                                    case 101:
                                    case 104:
                                    case 105:
                                    case 106:
                                    case 107:
                                    case 1000:
                                    case 1003:
                                    case 1004:
                                    case 1005:
                                    case 1006:
                                    case 1007:
                                    case 1008:
                                    case 10000:
                                    case 30000:
                                    case 240000:
                                    case 260000:
                                    case 280000:
                                    case 300000:
                                        // Markers in this group stay visible only when alerts are
                                        // on and the item uses the camera pin. All others are
                                        // hidden.
                                        makeVisible = this.alertsEnabled && item.iconResId == R.drawable.pin_camera
                                            && marker != null;
                                        break;
                                    case 9:
                                    case 12:
                                    case 90000:
                                    case 90001:
                                        continue;
                                    case 90002:
                                    case 90003:
                                    case 90004:
                                    case 90005:
                                    case 90006:
                                    case 90007:
                                    case 90008:
                                    case 90009:
                                    case 90010:
                                        // A non-flat marker of these types is left untouched. Flat
                                        // or null markers fall through into the 500/501 handling.
                                        if (marker != null && !marker.isFlat()) {
                                            continue;
                                        }
                                        // flat or missing markers are treated like types 500 and 501
                                    case 500:
                                    case 501:
                                        // Camera-pin items of these types are left untouched.
                                        // Every other marker is hidden.
                                        if (item.iconResId == R.drawable.pin_camera) {
                                            continue;
                                        }
                                        makeVisible = false;
                                        break;
                                    default:
                                        makeVisible = false;
                                        break;
                                }

                                if (makeVisible) {
                                    // makeVisible is only true when marker is non-null, so this
                                    // call cannot dereference null.
                                    marker.setVisible(true);
                                } else if (marker != null) {
                                    marker.setVisible(false);
                                }
                            }
                        }

                        // The bearing is reset before the overview animation. The callback
                        // receives navinfo when the animation ends.
                        this.lastCameraBearing = -1.0F;
                        try {
                            // build() throws IllegalStateException when no point was included. The
                            // outer catch then skips the camera move.
                            LatLngBounds zoomToBounds = boundsBuilder.build();

                            // The padding is 48 dp converted to pixels. For example, density 2.0
                            // gives 96 px.
                            int padding = Math.round(this.getResources().getDisplayMetrics().density * 48.0F);
                            CameraUpdate boundsUpdate;
                            try {
                                // This overload throws IllegalStateException if the map view has
                                // not been laid out yet. The fallback passes the screen size
                                // explicitly.
                                boundsUpdate = CameraUpdateFactory.newLatLngBounds(zoomToBounds, padding);
                            } catch (IllegalStateException notLaidOut) {
                                DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
                                boundsUpdate = CameraUpdateFactory.newLatLngBounds(zoomToBounds,
                                    displayMetrics.widthPixels,
                                    displayMetrics.heightPixels, padding);
                            }

                            // The camera is animated over 100 ms.
                            this.googleMap.animateCamera(boundsUpdate, 100, new CameraBearingCallback(this, navinfo));
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
                break;
            case 2131362526: {
                Location userLocation = Application.getLastLocation();
                if (userLocation != null) {
                    this.onMapClicked(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                }
                break;
            }
            case 2131362579:
            case 2131362578: {
                E_2 confirmBuilder = new E_2(this);
                confirmBuilder.g(2131953318);
                confirmBuilder.h(android.R.string.cancel, null);
                confirmBuilder.l(android.R.string.ok, new MainClickListener(this, 12));
                // Both ids open the same confirmation dialog. The OK action goes to
                // MainClickListener tag 12.
                MapUtils.showDialog(confirmBuilder.c());
                break;
            }
            case 2131362581:
            case 2131362580:
                if (navinfo != null) {
                    Placemark routeEnd = navinfo.endPlacemark;
                    if (routeEnd != null) {
                        GeoPlace endPlace = routeEnd.geoPlace;
                        if (endPlace != null) {
                            String endPlaceName = endPlace.getDisplayName();
                            // The end place name is shown in bold inside the save-route prompt.
                            String saveRouteMessage = this.getString(R.string.prompt_save_route, endPlaceName);

                            E_2 saveDialogBuilder = new E_2(this);

                            CharSequence styledMessage = MapUtils.applyStyleToText(saveRouteMessage, endPlaceName,
                                new StyleSpan(Typeface.BOLD));

                            ((h.i) saveDialogBuilder.g).f = styledMessage;

                            saveDialogBuilder.l(android.R.string.ok, new DialogClickHandler2(6, this, routeEnd));
                            saveDialogBuilder.h(android.R.string.cancel, null);

                            MapUtils.showDialog(saveDialogBuilder.c());
                        }
                    }
                }
                break;
            case 2131362747:
            case 2131362743:
            case 2131362749:
            case 2131362751:
            // One handler covers all incident reports. The police, accident and roadwork ids
            // enqueue a report directly. Any other id in this group starts a voice report.
            case 2131362583: {
                long report_time = System.currentTimeMillis();

                LatLon report_location;
                Float heading = null;
                Float speed;

                // The route position, and the heading values read from it, are only used at step
                // 0. Otherwise the location comes from the location marker, or the last fix, and
                // speed stays null.
                if (navinfo != null && navinfo.stepIndex == 0 && (report_location = navinfo.position) != null) {
                    heading = navinfo.initialHeading;
                    speed = navinfo.finalHeading;
                } else {
                    Marker marker = locationMarker;
                    if (marker != null) {
                        report_location = MapUtils.toLatLon(marker.getPosition());
                    } else {
                        Location lastLocation = Application.getLastLocation();
                        if (lastLocation != null) {
                            report_location = new LatLon(lastLocation.getLatitude(), lastLocation.getLongitude());
                        } else {
                            report_location = null;
                        }
                    }
                    speed = null;
                }

                // Nothing is reported when no location is known.
                if (report_location != null) {
                    if (id != 2131362747) {
                        if (id != 2131362743) {
                            if (id != 2131362749) {
                                // 0 is PERMISSION_GRANTED. Without audio permission, the request
                                // is made with code 262 and no voice report starts on this tap.
                                if (h_2.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != 0) {

                                    String[] permissionArray = new String[]{"android.permission.RECORD_AUDIO"};
                                    g_2.a(this, permissionArray, 262);

                                } else {

                                    String prompt = this.getString(R.string.text_tap_to_speak);

                                    MapUtils.showToastText(this, 1, prompt);

                                    if (TextToSpeechService.tts != null) {
                                        // The report context is stored on the service before any
                                        // speech starts, so it is already in place when
                                        // recognition begins.
                                        TextToSpeechService.lastLocation = report_location;
                                        TextToSpeechService.lastSpeechRate = heading;
                                        TextToSpeechService.lastPitch = speed;
                                        TextToSpeechService.startTime = report_time;
                                        // With an empty prompt, listening starts at once.
                                        // Otherwise the prompt is spoken, tagged with the
                                        // utterance id.
                                        if (TextUtils.isEmpty(prompt)) {
                                            SpeechRecognizer recognizer = TextToSpeechService.speechRecognizer;
                                            if (recognizer != null) {
                                                if (TextToSpeechService.lastLocation != null) {
                                                    // Any running recognition is cancelled before a new
                                                    // one starts. Results are limited to one, and 5000
                                                    // ms of silence ends the input.
                                                    recognizer.cancel();
                                                    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");

                                                    intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                                                    intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
                                                    intent.putExtra("calling_package", Application.instance.getPackageName());
                                                    intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 5000);
                                                    intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 5000);
                                                    TextToSpeechService.speechRecognizer.startListening(intent);
                                                }
                                            }
                                        } else {
                                            TextToSpeechService.tts.speak(prompt, 0, TextToSpeechService.speechParams, "INCIDENT_REPORT_UTTERANCE_ID");
                                        }
                                    }
                                }
                            } else {
                                ReportJobIntentService.enqueueIncidentReport(this, report_location, speed, heading, "roadwork", report_time);
                            }
                        } else {
                            ReportJobIntentService.enqueueIncidentReport(this, report_location, speed, heading, "accident", report_time);
                        }
                    } else {
                        ReportJobIntentService.enqueueIncidentReport(this, report_location, speed, heading, "police", report_time);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_open")) {
            // The flag is OR-ed in, so a later intent carrying false cannot clear a request that
            // is still pending.
            this.pendingOpenMessages |= intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_open",
                false);
            // The extra is removed so the same intent is not handled twice.
            intent.removeExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_open");
            // Messages are queried at once only when the cursor already has rows. Otherwise the
            // request stays pending in pendingOpenMessages.
            if (this.mapController != null && this.mapController.getCursorCount() > 0) {
                this.pendingOpenMessages = false;
                this.mapController.queryUnreadMessage();
            }
        }

        Uri intentData = this.handleDeepLinkAction(intent);
        if (intentData != null) {
            int updateStatus = this.handleIntentUri(intentData);
            // -1 means the URI was not handled, so the data is kept. Any other status consumes it.
            // Status 0 also marks the camera as moving.
            if (updateStatus != -1) {
                if (updateStatus == 0) {
                    this.cameraMoving = true;
                }
                intent.setData(null);
            }
        }
    }
}
