package com.albetia.smarttruckroute4;

import app.menu.MenuItems;
import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import app.geo.GeocoderHelper;

import app.billing.BaseActivity;
import app.billing.MapHost;
import app.maplayers.FcmLayerListener;
import app.maplayers.LayerConstants;
import app.maplayers.MarkerClickListener;
import app.chatbot.MapOverlayItem;
import app.chatbot.MapUtils;
import app.route.Placemark;
import app.route.RouteManager;
import app.route.RouteSegment;
import app.settings.SettingsPreferences;
import app.storage.GeoMath;
import app.ui.ActivityHost;
import app.ui.DelayedTaskRunnable;
import app.ui.MainActivityTask;
import app.ui.MainServiceConnection;
import app.ui.NavPanelClickListener2;
import app.core.MultiTypeHolder;
import app.location.RouteBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import e.c_2;

import h.e_2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Main map screen: owns the Google map, the route polylines and markers, and the
 * navigation/overview mode switch. Most fields are written from several callbacks, so read every
 * use before changing one.
 */
public class MainActivity extends BaseActivity
        implements GeocoderHelper, MapHost, FcmLayerListener,
        MarkerClickListener, NavPanelClickListener2, ActivityHost {
    // Google map
    public GoogleMap googleMap;
    public boolean flagB;
    public Marker locationMarker;
    public boolean fullScreen;
    public boolean flagD;
    public boolean autoZoomEnabled;
    public boolean autoZoomMore;
    // Route graphics
    public Polyline routePolyline;
    public boolean autoZoomLess;
    public Polyline altRoutePolyline;
    public boolean flagH;
    public Polyline routeShadowPolyline;
    public boolean flagH1;
    public Polyline dashedPolyline;
    public int counterK;
    public MultiTypeHolder markerRegistry;
    public boolean nightMode;
    public MapScaleView mapScaleView;
    public NavPanelFragment navPanelFragment;
    public InfocardFragment infocardFragment;
    public View infocardView;
    public TextView destinationText;
    public Point screenSize;
    public TextView distanceTextView;
    public int defaultStatusBarColor;
    public TextView poiButtonLabel;
    public View panelView;
    public long lastUpdateTime;
    public TextView headingTextView;
    public boolean alertsEnabled;
    public long lastActionTime;
    public View bannerView;
    public int routeColor;
    public EditText searchEditText;
    public e_2 drawerToggle;
    public NavigationView navigationView;
    public View infoPanelView;
    public View bottomPanelView;
    public TextView distanceLabel;
    public TextView secondaryLabel;
    public RouteBinder mapTaskRunner;
    public c_2 errorDialog;
    public View headerView;
    public ImageView mapTypeIcon;
    public Handler handler;
    public c_2 confirmDialog;
    public View bottomBarView2;
    public c_2 viaLauncher;
    public View headerView2;
    public View bottomBarView;
    public TextView distanceValueTextView;
    public TextView distanceLabel2;
    public c_2 cameraLauncher;
    public c_2 dataLauncher;
    public LayerConstants mapController;
    public final SparseArray markerDataMap = new SparseArray<>();
    /**
     * -1 means no value yet; zoomToRoute resets it to -1. It feeds the stroke width and dash
     * patterns in updatePolylineStyles.
     */
    public float lastCameraBearing = -1.0F;
    /**
     * Polylines tagged "stopline" get a dash pattern and all others a dot pattern; see
     * updatePolylineStyles.
     */
    public final ArrayList<Polyline> stopPolylines = new ArrayList<>();
    public boolean isMapDark = false;
    public final DelayedTaskRunnable cameraRunnable = new DelayedTaskRunnable(this, 2);
    public boolean isCameraMoving = false;
    /**
     * Index 0 connection; the route service below is only touched while this one is bound.
     */
    public final MainServiceConnection bindConnection = new MainServiceConnection(this, 0);
    public final MainServiceConnection routeServiceConnection = new MainServiceConnection(this, 1);
    /**
     * Any non-zero value makes applyNavigationMode a no-op and trims the side menu in
     * updateOptionsMenu.
     */
    public int mapPickingMode = 0;

    /**
     * Switches between navigation and overview using the flag held by
     * Application.isNetworkAvailable()/setNetworkAvailable. Panel visibility, the marker icon and
     * the camera are refreshed on every call, not only when the mode changes.
     */
    public final void applyNavigationMode(boolean isNavigating, boolean forceUpdate) {
        if (mapPickingMode != 0) {
            return;
        }
        // On Android 13+, turning navigation on asks for notification permission first when it is
        // missing and a rationale should be shown. The mode is then left unchanged, and the caller
        // must invoke this again after the result for request code 263.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && isNavigating
                && !Application.isNetworkAvailable()
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.POST_NOTIFICATIONS")) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 263);
            return;
        }
        // The mode is only rewritten when it differs or forceUpdate is set, so repeated calls with
        // the same value skip the layout work below.
        if (forceUpdate || Application.isNetworkAvailable() != isNavigating) {
            Application.setNetworkAvailable(isNavigating);
            // Clearing the cached zoom and the last action time makes the next camera update start
            // from scratch in the new mode.
            MapUtils.cachedZoom = null;
            lastActionTime = 0L;
            if (Application.isNetworkAvailable()) {
                infocardView.setVisibility(View.GONE);
                distanceValueTextView.setVisibility(View.GONE);
                distanceLabel2.setVisibility(View.GONE);
                mapScaleView.setVisibility(View.GONE);
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.g();
                }
                refreshLayout();
            } else {
                distanceValueTextView.setVisibility(View.VISIBLE);
                distanceLabel2.setVisibility(View.VISIBLE);
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.w();
                }
                // Overview drops the map padding back to zero on all sides.
                setMapPadding(0, 0, 0, 0);
                boolean dimDisplay = MapUtils.getPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
                getWindow().setStatusBarColor(dimDisplay
                        ? ContextCompat.getColor(this, R.color.dark_primaryLight)
                        : defaultStatusBarColor);
                navigationView.n.g.getChildAt(0)
                        .setBackgroundResource(R.drawable.nav_header_bg_day);
                // An IllegalStateException from the window flags or the fragment transaction is
                // swallowed so the switch still completes. If it comes from the window step, the
                // nav panel transaction is skipped.
                try {
                    if (fullScreen) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                    FragmentManager supportFragmentManager = getSupportFragmentManager();
                    BackStackRecord transaction = new BackStackRecord(supportFragmentManager);
                    transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                    transaction.j(navPanelFragment);
                    transaction.h(true);
                } catch (IllegalStateException ignored) {
                }
                TextToSpeechService.speak(this, null, 0);
            }
        }

        // Shown only in overview and only when the map controller has at least one cursor.
        View infoPanel = this.infoPanelView;
        boolean shouldShow = !Application.isNetworkAvailable()
                && this.mapController != null
                && this.mapController.getCursorCount() >= 1;
        infoPanel.setVisibility(shouldShow ? View.VISIBLE : View.GONE);

        refreshPendingBanner();
        this.headerView.setVisibility(
                !Application.isNetworkAvailable()
                        && this.flagD
                        ? View.VISIBLE : View.GONE);
        this.headerView2.setVisibility(
                !Application.isNetworkAvailable()
                        && !MapUtils.isRestricted(this)
                        && RouteManager.getInstance2().hasRoute()
                        ? View.VISIBLE : View.GONE);
        // Runs after the flag is final so the icon matches the current mode.
        MapUtils.updateMarkerIcon(this, locationMarker, Application.isNetworkAvailable());
        if (Application.isNetworkAvailable()) {
            // Camera and route service work need the first connection bound; without it nothing
            // below happens, even in navigation mode.
            if (bindConnection.bound) {
                Location location = Application.getLastLocation();
                if (location != null) {
                    // A fix without a bearing borrows the marker's current rotation so the camera
                    // keeps its heading instead of snapping.
                    if (!location.hasBearing()) {
                        if (locationMarker != null) {
                            location.setBearing(locationMarker.getRotation());
                        }
                    }
                    // Reset to 0 before the camera calls so they see no previous update time.
                    lastUpdateTime = 0L;
                    RouteSegment segment = navPanelFragment.currentSegment;
                    // True only on step 0 with a duration under 1000.0. The result is also kept in
                    // flagH1 for other code.
                    boolean nearStart = segment != null
                            && segment.stepIndex == 0
                            && segment.duration < 1000.0;
                    flagH1 = nearStart;

                    GoogleMap map = this.googleMap;
                    if (map != null && mapController != null) {
                        if (nearStart) {
                            if (GeoMath.isRouteCameraEnabled(this)) {
                                Point point = screenSize;
                                if (point != null) {
                                    int width = point.x;
                                    int height = point.y;
                                }
                                // The placemark passed in depends on useViaPlacemark for the
                                // current unit system: the segment's via placemark, otherwise its
                                // start placemark.
                                MapUtils.updateCameraForLocation(
                                        googleMap,
                                        location,
                                        true,
                                        lastUpdateTime,
                                        autoZoomEnabled,
                                        flagH,
                                        AnalyzeJobIntentService.useViaPlacemark(segment,
                                                SettingsPreferences.useImperialUnits(this))
                                                ? segment.viaPlacemark : segment.startPlacemark,
                                        mapController.getMapSize().x, mapController.getMapSize().y,
                                        isRouteActive());
                            } else {
                                Point point = screenSize;
                                // The landscape flag is true only when the width exceeds the
                                // height, and false when screenSize is still null.
                                MapUtils.updateCameraWithSpeed(
                                        googleMap,
                                        location,
                                        true,
                                        point != null && point.x > point.y,
                                        lastUpdateTime,
                                        autoZoomEnabled,
                                        autoZoomMore,
                                        autoZoomLess,
                                        flagH,
                                        true,
                                        isRouteActive());
                            }
                        } else {
                            Point point = screenSize;
                            MapUtils.updateCameraWithSpeed(
                                    map,
                                    location,
                                    true,
                                    point != null && point.x > point.y,
                                    0L, autoZoomEnabled, autoZoomMore, autoZoomLess,
                                    flagH,
                                    false,
                                    isRouteActive());
                        }
                    }
                }
                // The location is handed to the route service only when it is already bound.
                // Otherwise it is bound with BIND_AUTO_CREATE and this branch is not retried here.
                if (routeServiceConnection.bound) {
                    if (location != null) {
                        RouteUpdateService service = mapTaskRunner.service;
                        service.refresh();
                        AnalyzeJobIntentService.processLocation(service, location);
                    }
                    mapTaskRunner.startRouteUpdates();
                } else {
                    bindService(new Intent(getApplicationContext(), RouteUpdateService.class),
                            routeServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        } else if (routeServiceConnection.bound) {
            // Leave the foreground state and drop the overlay of the route service
            RouteUpdateService service = mapTaskRunner.service;
            // In overview the service stays bound, but it stops receiving local broadcasts and
            // leaves the foreground.
            LocalBroadcastManager.getInstance(service).unregisterReceiver(service.receiver);
            if (service.isForeground) {
                service.stopForeground(true);
                // Cleared so a later switch does not call stopForeground a second time.
                service.isForeground = false;
            }
            if (service.overlayView != null) {
                ViewManager windowManager = (WindowManager) service.getSystemService("window");
                if (windowManager != null) {
                    windowManager.removeView(service.overlayView);
                }
                // Nulled after removal so a repeated overview switch does not remove the same view
                // again.
                service.overlayView = null;
            }
            service.overlayParams = null;
        }
    }

    /**
     * Reapplies color, pattern and width to every route polyline. The POI label's start compound
     * drawable must be a GradientDrawable. mutate() is called first so the tint does not spread to
     * other drawables sharing its state.
     */
    public final void updatePolylineStyles() {
        int color;
        if (nightMode) {
            try {
                // Night and day keep separate color keys. A stored non-int value throws
                // ClassCastException, and the default route color is used instead.
                color = MapUtils.getPreferences(this).getInt("PREFS_COLOR_ROUTE1_NIGHT",
                        ContextCompat.getColor(this, R.color.map_route_default));
            } catch (ClassCastException e1) {
                color = ContextCompat.getColor(this, R.color.map_route_default);
            }
        } else {
            try {
                color = MapUtils.getPreferences(this).getInt("PREFS_COLOR_ROUTE1",
                        ContextCompat.getColor(this, R.color.map_route_default));
            } catch (ClassCastException e1) {
                color = ContextCompat.getColor(this, R.color.map_route_default);
            }
        }
        routeColor = color;

        float e = getStrokePixels(lastCameraBearing);
        if (routePolyline != null) {
            // While an alternative is shown, the main route takes the map_route_alt color and the
            // alternative takes the user's route color.
            if (altRoutePolyline == null) {
                routePolyline.setColor(routeColor);
            } else {
                routePolyline.setColor(ContextCompat.getColor(this, R.color.map_route_alt));
            }
            routePolyline.setPattern(buildDashPattern(lastCameraBearing, false));
            routePolyline.setWidth(e);
        }
        if (routeShadowPolyline != null) {
            routeShadowPolyline.setPattern(buildDashPattern(lastCameraBearing, false));
            routeShadowPolyline.setWidth(e);
        }
        if (altRoutePolyline != null) {
            altRoutePolyline.setColor(routeColor);
            altRoutePolyline.setPattern(buildDashPattern(lastCameraBearing, false));
            altRoutePolyline.setWidth(e);
        }
        if (dashedPolyline != null) {
            dashedPolyline.setColor(routeColor);
            dashedPolyline.setPattern(getDashPattern());
            dashedPolyline.setWidth(e);
        }
        for (Polyline polyline : stopPolylines) {
            if ("stopline".equals(polyline.getTag())) {
                polyline.setPattern(buildDashPattern(lastCameraBearing, true));
            } else {
                polyline.setPattern(getDotPattern(lastCameraBearing));
            }
            polyline.setWidth(e);
        }
        ((GradientDrawable) poiButtonLabel.getCompoundDrawablesRelative()[0].mutate()).setColor(routeColor);
    }

    /**
     * Fills the info card for a place. The name line comes from the place; times and distances
     * come from the route manager's placemarks.
     */
    public final void showPlaceInfo(GeoPlace place) {
        if (MapUtils.isActivityGone(this)) {
            return;
        }
        distanceTextView.setText(place.getDisplayName());

        boolean useImperial = SettingsPreferences.useImperialUnits(this);
        RouteManager routeManager = RouteManager.getInstance2();
        Placemark placemark = routeManager.getPlace(0, false);
        if (placemark == null) {
            poiButtonLabel.setText(null);
            poiButtonLabel.setVisibility(View.GONE);
            destinationText.setText(R.string.unknown_location);
        } else {
            // Layover time is added so the first line shows the total time to reach the
            // destination.
            double d2 = placemark.timeToDest + placemark.layoverTime;
            String label1 = MapUtils.formatDurationMinutes(this, d2, false).toString();
            CharSequence label2 = MapUtils.formatDistance(this, placemark.distToDest, useImperial, true, false,
                    new CharacterStyle[0]);
            poiButtonLabel.setText(label1 + "\n" + label2.toString());
            poiButtonLabel.setVisibility(View.VISIBLE);
            Route route = routeManager.getRoute();
            if (route != null) {
                Location location = Application.getLastLocation();
                boolean preserveStart = route.preserveStart;
                LatLon position;
                // 304.8 m is 1000 ft. Within that distance of the fix, and when the start is not
                // preserved, the text reads "current location".
                if (!preserveStart && location != null
                        && GeoMath.distanceMeters((position = placemark.position).latitude, position.longitude,
                        location.getLatitude(), location.getLongitude()) < 304.8) {
                    destinationText.setText(R.string.current_location);
                } else if (preserveStart && placemark.geoPlace != null) {
                    destinationText.setText(placemark.geoPlace.getDisplayName());
                } else {
                    destinationText.setText(R.string.unknown_location);
                }
            } else {
                destinationText.setText(R.string.unknown_location);
            }
        }

        Placemark next = routeManager.getPlace(0, true);
        String line1;
        String line2;
        if (next == null) {
            headingTextView.setText(null);
            panelView.setVisibility(View.GONE);
        } else {
            if (placemark == null) {
                line1 = MapUtils.formatDurationMinutes(this, next.timeToDest + next.layoverTime, false).toString();
                line2 = MapUtils.formatDistance(this, next.distToDest, useImperial, true, false,
                        new CharacterStyle[0]).toString();
            } else {
                // The second line shows the change relative to the first placemark. For example,
                // 3600 against 3000 gives d4 = 600, shown as "( +" plus the formatted 600 plus "
                // )". A zero difference shows the absolute value instead.
                double d4 = next.timeToDest - placemark.timeToDest;
                double d5 = next.distToDest - placemark.distToDest;
                String line2a = d4 == 0.0
                        ? MapUtils.formatDurationMinutes(this, next.timeToDest, false).toString()
                        : "( " + (d4 < 0.0 ? "-" : "+") +
                        MapUtils.formatDurationMinutes(this, Math.abs(d4), false) + " )";
                String line2b = d5 == 0.0
                        ? MapUtils.formatDistance(this, next.distToDest, useImperial, true, false,
                        new CharacterStyle[0]).toString()
                        : "( " + (d5 < 0.0 ? "-" : "+") +
                        MapUtils.formatDistance(this, Math.abs(d5), useImperial, true, false)
                        + " )";
                line1 = line2a;
                line2 = line2b;
            }
            headingTextView.setText(line1 + "\n" + line2);
            panelView.setVisibility(View.VISIBLE);
        }
        // The card stays hidden in navigation mode and while the infocard fragment is showing.
        infocardView.setVisibility(Application.isNetworkAvailable() || infocardFragment.isVisible()
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Fits the camera to the route plus every registered placemark and its place location. Needs
     * at least two points and a map, and turns follow mode off.
     */
    public final void zoomToRoute(List latLongs) {
        if (latLongs == null || latLongs.size() <= 1 || this.googleMap == null) {
            return;
        }
        setFollowMode(false);
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (LatLng latLng : (ArrayList<LatLng>) MapUtils.toLatLngList(latLongs)) {
            boundsBuilder.include(latLng);
        }
        for (MapOverlayItem item : (Collection<MapOverlayItem>) ((HashMap) markerRegistry.second).values()) {
            Placemark placemark = item.asGeoPoint();
            if (placemark == null) {
                continue;
            }
            // Bounds are extended before the type switch, so markers hidden below still count
            // toward the fitted area.
            boundsBuilder.include(MapUtils.toLatLng(placemark.position));
            GeoPlace geoPlace = placemark.geoPlace;
            if (geoPlace != null) {
                boundsBuilder.include(MapUtils.toLatLng(geoPlace.location));
            }
            final Marker marker = item.marker;
            // Types 9, 12, 90000 and 90001 keep their visibility. The long list is hidden unless
            // alerts are on and the icon is flag_alert, in which case it is forced visible.
            // Non-flat 90002–90010 markers are kept; flat ones fall through to the 500/501 rule,
            // which keeps flag_alert icons. Everything else is hidden.
            switch (placemark.type) {
                case 9:
                case 12:
                case 90000:
                case 90001:
                    // These markers keep their visibility
                    continue;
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
                    if (this.alertsEnabled && item.iconResId == R.drawable.flag_alert && marker != null) {
                        marker.setVisible(true);
                        continue;
                    }
                    break;
                case 90002:
                case 90003:
                case 90004:
                case 90005:
                case 90006:
                case 90007:
                case 90008:
                case 90009:
                case 90010:
                    if (marker != null && !marker.isFlat()) {
                        continue;
                    }
                    // fall through
                case 500:
                case 501:
                    if (item.iconResId == R.drawable.flag_alert) {
                        continue;
                    }
                    break;
                default:
                    break;
            }
            if (marker != null) {
                marker.setVisible(false);
            }
        }
        this.lastCameraBearing = -1.0F;
        LatLngBounds bounds = boundsBuilder.build();
        // 48 dp of padding in pixels; for example, density 2.75 gives 132 px.
        int dp48 = Math.round(getResources().getDisplayMetrics().density * 48.0F);
        CameraUpdate cameraUpdate;
        try {
            // The two-argument form throws IllegalStateException before the map has been laid out.
            // The fallback sizes the bounds to the full display instead.
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, dp48);
        } catch (IllegalStateException ex) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, dm.widthPixels, dm.heightPixels, dp48);
        }
        try {
            this.googleMap.animateCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.postDelayed(new MainActivityTask(this, 6), 1000L);
            }
        }
    }

    public final void clearPlaceInfo() {
        if (MapUtils.isActivityGone(this)) {
            return;
        }
        infocardView.setVisibility(View.GONE);
        destinationText.setText(null);
        distanceTextView.setText(null);
        poiButtonLabel.setText(null);
        headingTextView.setText(null);
    }

    /**
     * Rebuilds the side menu. In picking mode, shortcuts, the item chain, ELD, speedometer and the
     * route group are all hidden.
     */
    public final void updateOptionsMenu() {
        if (MapUtils.isActivityGone(this)) {
            return;
        }
        Menu menu = navigationView.getMenu();
        int[] shortcutIds = {R.id.nav_shortcut_1, R.id.nav_shortcut_2, R.id.nav_shortcut_3};
        if (mapPickingMode != 0) {
            for (int id : shortcutIds) {
                menu.findItem(id).setVisible(false);
            }
            MenuItem item = menu.findItem(2131361887);
            // Each updateAndFind call gets an id and its item and returns the item passed in with
            // the next id. Keep the order and the id pairs matched.
            item = MenuItems.updateAndFind(this, 2131361887, item, menu, 2131361897);
            item = MenuItems.updateAndFind(this, 2131361897, item, menu, 2131361901);
            item = MenuItems.updateAndFind(this, 2131361901, item, menu, 2131361906);
            item = MenuItems.updateAndFind(this, 2131361906, item, menu, 2131361907);
            item = MenuItems.updateAndFind(this, 2131361907, item, menu, 2131361886);
            item = MenuItems.updateAndFind(this, 2131361886, item, menu, 2131361895);
            item.setVisible(false);
            menu.findItem(R.id.nav_eld_settings).setVisible(false);
            menu.findItem(2131361894).setVisible(false);
            menu.findItem(2131361896).setVisible(false);
            menu.findItem(R.id.nav_speedometer).setVisible(false);
            menu.setGroupVisible(R.id.menu_route_ops, false);
            return;
        }
        for (int id : shortcutIds) {
            String title = SettingsPreferences.getShortcutLabel(this, id);
            // A shortcut with an empty label is hidden rather than shown untitled.
            if (TextUtils.isEmpty(title)) {
                menu.findItem(id).setVisible(false);
            } else {
                menu.findItem(id).setTitle(title).setVisible(true);
            }
        }
        MenuItem item = menu.findItem(2131361887);
        item = MenuItems.updateAndFind(this, 2131361887, item, menu, 2131361897);
        item = MenuItems.updateAndFind(this, 2131361897, item, menu, 2131361901);
        item = MenuItems.updateAndFind(this, 2131361901, item, menu, 2131361906);
        item = MenuItems.updateAndFind(this, 2131361906, item, menu, 2131361907);
        item = MenuItems.updateAndFind(this, 2131361907, item, menu, 2131361886);
        item = MenuItems.updateAndFind(this, 2131361886, item, menu, 2131361895);
        item = MenuItems.updateAndFind(this, 2131361895, item, menu, R.id.nav_eld_settings);
        item.setVisible(SettingsPreferences.isEldEnabled(this)
                && SettingsPreferences.isSideMenuItemEnabled(this, R.id.nav_eld_settings));
        item = menu.findItem(2131361894);
        item = MenuItems.updateAndFind(this, 2131361894, item, menu, 2131361896);
        item = MenuItems.updateAndFind(this, 2131361896, item, menu, R.id.nav_speedometer);
        item.setVisible(SettingsPreferences.isSideMenuItemEnabled(this, R.id.nav_speedometer));
        if (RouteManager.getInstance2().hasRoute()) {
            menu.setGroupVisible(R.id.menu_route_ops, true);
            item = menu.findItem(2131361899);
            item = MenuItems.updateAndFind(this, 2131361899, item, menu, 2131361900);
            item = MenuItems.updateAndFind(this, 2131361900, item, menu, 2131361909);
            item = MenuItems.updateAndFind(this, 2131361909, item, menu, 2131361892);
            item = MenuItems.updateAndFind(this, 2131361892, item, menu, R.id.nav_route_copy);
            item.setVisible(SettingsPreferences.isSideMenuItemEnabled(this, R.id.nav_route_copy));
            // When a route exists but the card text is empty and no route is active, the card is
            // refilled from the last place.
            if (!isRouteActive() && (TextUtils.isEmpty(destinationText.getText())
                    || TextUtils.isEmpty(distanceTextView.getText()))) {
                Placemark placemark = RouteManager.getInstance2().getLastPlace();
                if (placemark != null && placemark.geoPlace != null) {
                    showPlaceInfo(placemark.geoPlace);
                }
            }
        } else {
            menu.setGroupVisible(R.id.menu_route_ops, false);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 264 is forwarded; other results go to the base class alone.
        if (requestCode == 264) {
            handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfiguration) {
        // The drawer toggle must be resynced after a configuration change; the field is assumed
        // non-null here.
        super.onConfigurationChanged(newConfiguration);
        e_2 toggle = this.drawerToggle;
        toggle.a.i();
        toggle.e();
    }
}
