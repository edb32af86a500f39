package com.albetia.smarttruckroute4;

import activity.ActivityLauncher;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import app.billing.BaseActivity;
import billing.LoadingDialog;
import billing.MapListener;
import app.billing.PoiMarker;
import app.chatbot.MapOverlayItem;
import app.chatbot.MapUtils;
import app.core.MultiTypeHolder;
import geocoding.GeocoderHelper;
import app.location.NamedLatLng;
import app.maplayers.FcmLayerListener;
import maplayers.GradeInfo;
import app.maplayers.LayerConstants;
import app.route.Placemark;
import app.route.RouteManager;
import app.settings.SettingsPrefs;
import storage.GeoMath;
import app.ui.ActivityHost;
import app.ui.MainCancelListener;
import app.ui.NavPanelClickListener2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;

public class MainActivity extends BaseActivity implements GeocoderHelper, MapListener,
    FcmLayerListener, GradeInfo, NavPanelClickListener2, ActivityHost
{
    // map
    public GoogleMap map;
    public boolean tiltMode, resetTilt = false;
    public boolean satelliteView = false;
    public boolean departed = false;
    public long startTime;
    public int busyCount = 0; // non-zero while marker taps are to be ignored
    public Marker pinMarker, positionMarker, altPositionMarker;
    public LayerConstants layers;
    public MultiTypeHolder overlayItems; // tappable map overlay items
    public LoadingDialog loadingDialog;

    // street view preview
    public GeoPlace previewPlace;
    public NamedLatLng previewLocation;
    public EditText searchEdit;

    public Point displaySize;

    // info and side panels
    public InfocardFragment infocardFragment;
    public Route lastRoute;
    public Vehicle lastVehicle;

    public boolean exitPending;
    public View streetViewProgress;
    public ImageView streetViewImage;
    public View routePanel;
    public NavigationView navigationView;
    public View adPanel;
    public View headerIcons;

    public Bundle routeRequestState, routeRequestExtras;

    public ActivityLauncher permissionLauncher, settingsLauncher, resultLauncher;

    public boolean unlockAnimation;

    /**
     * Drops the via point p from the active route and queues a new route request. Returns false
     * without changing anything when p is not a via point with a place, or when no route or
     * vehicle is active.
     */
    public final boolean removeViaPoint(final Placemark p) {
        if (p.type != 12 || p.geoPlace == null) return false; // 12: via point

        final Location l = Application.getLastLocation();
        final RouteManager rm = RouteManager.getInstance2();
        final Route cr = rm.getRoute();
        final Vehicle v = rm.getVehicle();
        if (cr == null || v == null) return false;

        MapUtils.setOrientationLock(this, true);

        // position of the placemark among the route's via places
        int count = -1;
        // count starts at -1 and goes up once for every via placemark walked, including p itself,
        // so it ends as p's zero-based position among the vias. For example, if p is the second
        // via, count ends at 1. The walk stops at p or at the last place (nextVia == -1).
        for (Placemark pi = rm.getPlace(0, false);
            pi != null; pi = rm.getPlace(pi.nextVia, false)) {
                if (pi.type == 12) count++;
                if (pi.index == p.index || pi.nextVia == -1) break;
        }

        // restart from the current location unless the route keeps its start
        final boolean preserve = cr.preserveStart;
        // Without a location fix, or when preserveStart is set, the route keeps its existing
        // start.
        final GeoPlace subst = l != null && !preserve ? new GeoPlace.Builder(l).build() : cr.startPosition;
        final Route.Builder rb = new Route.Builder(cr);
        rb.startPosition = subst;

        // The range check covers count staying at -1 when no via is walked, and a walk that finds
        // more vias than the route lists.
        if (count >= 0 && count < rb.viaPlaces.size()) rb.viaPlaces.remove(count);
        final Route r = rb.build();
        lastRoute = null; lastVehicle = null;
        routePanel.setVisibility(View.GONE);
        maybeShowSurvey(null);
        // Speed and bearing are sent only when the new start is the current location. Otherwise
        // they are null.
        RouteJobIntentService.enqueueRoute(this, r, v,
            l != null && !preserve && l.hasSpeed() ? l.getSpeed() : null,
            l != null && !preserve && l.hasBearing() ? l.getBearing() : null,
            5, null);

        return true;
    }

    public final boolean rerouteFrom(GeoPlace target) {
        final RouteManager rm = RouteManager.getInstance2();
        final Route cr = rm.getRoute();
        final Vehicle v = rm.getVehicle();
        if (cr == null || v == null) return false;
        routeRequestState = routeRequestExtras = null;
        final Route.Builder rb = new Route.Builder(cr);
        rb.startPosition = target;
        // Setting preserveStart keeps target as the start in later rebuilds. removeViaPoint then
        // reuses it instead of the current location.
        rb.preserveStart = true;
        MapUtils.setOrientationLock(this, true);

        loadingDialog = LoadingDialog.showLoading(this,
            getString(R.string.dialog_loading_route), new MainCancelListener(this, 6));
        // Touching outside does not dismiss the dialog, so it closes only through the cancel
        // listener or when the route arrives.
        if (loadingDialog != null) loadingDialog.setCanceledOnTouchOutside(false);
        lastRoute = null; lastVehicle = null;
        clearPlaceInfo();
        routePanel.setVisibility(View.GONE);
        maybeShowSurvey(null);
        RouteJobIntentService.enqueueRoute(this, rb.build(), v, null, null, 0, null);

        return true;
    }

    public final boolean showStreetViewPreview(Placemark p) {
        // Any previous preview is cleared even when this returns false.
        previewLocation = null; previewPlace = null;
        if (MapUtils.isActivityGone(this) || !SettingsPrefs.isStreetViewEnabled(this)) return false;
        streetViewImage.setVisibility(View.INVISIBLE);
        streetViewProgress.setVisibility(View.VISIBLE);
        streetViewImage.setImageDrawable(null);
        final int width = 160, height = 90;
        final boolean satLayer = false, metered = GeoMath.isLowDataMode(this);
        final long stamp = 260L;
        StreetViewJobIntentService.enqueueImagePlacemark(this, p, width, height, satLayer, metered, stamp);
        return true;
    }

    /**
     * Shows the info card for a tapped marker and centres the camera on it. Returning true reports
     * the tap as handled. Returning false leaves the map's default marker behaviour in place.
     */
    public final boolean handleMarkerClick(Marker m) {
        // While the map or screen size is not ready, or while busyCount is non-zero, taps are
        // swallowed rather than passed on.
        if (map == null || displaySize == null || busyCount != 0) return true;
        final boolean wide = displaySize.x > displaySize.y;
        // Only one of width and height is non-zero, so the later width > height test repeats the
        // landscape check.
        final int width = wide ? displaySize.x : 0, height = wide ? 0 : displaySize.y;
        LatLng loc;

        final String id = m.getId();
        // match the marker against overlay items, search results, wind alerts and restrictions
        final MapOverlayItem tc = overlayItems.getByTag(id);
        if (tc != null) {
            final Placemark p = tc.asGeoPoint();
            if (p != null) {
                // camera markers open the street view screen
                if (tc.iconResId == R.drawable.ic_cctv_traffic) {
                    startActivity(new Intent(this, StreetViewActivity.class).
                            putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.placemark", p));
                    // This returns early, so camera markers get no info card and no camera move.
                    return true;
                }

                infocardFragment.reset();
                infocardFragment.showPlacemark(p, null);
                loc = m.getPosition();
            }
            else {
                // Items of kind 3 carry a GeoPlace payload, and the cast relies on that.
                GeoPlace r = tc.kind == 3 ? (GeoPlace) tc.payload : null;
                if (r != null) {
                    infocardFragment.reset();
                    infocardFragment.showAvoidPlace(r);
                    loc = MapUtils.toLatLng(r.location);
                }
                else loc = null;
            }
        }
        else {
            MapOverlayItem place = layers.placeHolder.getByTag(id);
            if (place != null) {
                // Only kinds 2 and 3 carry a GeoPlace payload.
                GeoPlace r = place.kind == 2 || place.kind == 3 ?
                    (GeoPlace) place.payload : null;
                if (r == null) loc = null;
                else {
                    final LatLon g = r.location;
                    final String poi = r.poiId;
                    if (poi == null) {
                        GeoPlacesJobIntentService.enqueueUpdateHistory(this, r, null);
                        infocardFragment.reset();
                        infocardFragment.showPlaceWithFavorite(r, null);
                        loc = MapUtils.toLatLng(g);
                    }
                    else try {
                        // A numeric poiId hands the lookup to the POI service. loc stays null, so
                        // the method reaches the marker-id checks below and usually returns false.
                        PoiJobIntentService.startQueryPoi(this, Integer.parseInt(poi), false);
                        loc = null;
                    } catch (NumberFormatException e) {
                        GeoPlacesJobIntentService.enqueueUpdateHistory(this, r, null);
                        infocardFragment.reset();
                        infocardFragment.showPlaceWithFavorite(r, null);
                        loc = MapUtils.toLatLng(g);
                    }
                }
            }
            else {
                MapOverlayItem windMarker = layers.windHolder.getByTag(id);
                if (windMarker != null) {
                    PoiMarker w = windMarker.asPlace();
                    if (w == null) loc = null;
                    else {
                        GeoPlace.Builder b = new GeoPlace.Builder(0);
                        b.name = "High Wind Alert";
                        b.desc = "See below for latest weather update";
                        loc = w.position;
                        b.setLocation(loc.latitude, loc.longitude);
                        GeoPlace r = b.build();
                        infocardFragment.reset();
                        infocardFragment.showCustomPlace(r);
                    }
                }
                else {
                    Restriction res = layers.getRestriction(id);
                    if (res != null) {
                        loc = m.getPosition();
                        GeoPlace.Builder b = new GeoPlace.Builder(0);
                        b.setLocation(loc.latitude, loc.longitude);
                        b.name = getString(R.string.restriction_info_deco);
                        GeoPlace r = b.build();
                        infocardFragment.reset();
                        infocardFragment.showRestriction(r, res);
                    }
                    else loc = null;
                }
            }
        }

        if (loc != null) {
            setFollowMode(false);

            ActionBar ab = getSupportActionBar();
            if (ab != null) ab.hide();

            // leave room for the info card: on the side in landscape, on top otherwise
            if (width > height) setMapPadding(width, 0, 0, 0);
            else setMapPadding(0, height, 0, 0);

            MapUtils.fadeOut(headerIcons);
            routePanel.setVisibility(View.GONE);

            if (positionMarker != null) {
                positionMarker.setPosition(loc);
                positionMarker.setVisible(false);
            }
            if (altPositionMarker != null) {
                altPositionMarker.setPosition(loc);
                altPositionMarker.setVisible(false);
            }
            MapUtils.moveCameraTo(map, loc.latitude, loc.longitude, 0, 0, -2, true, true);

            if (!infocardFragment.isVisible()) {
                // commit() throws IllegalStateException once the activity state is saved. In that
                // case the card stays hidden, although the camera has already moved.
                try {
                    getSupportFragmentManager().beginTransaction().
                        setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0).
                        show(infocardFragment).
                        commit();
                } catch (IllegalStateException ignored) {
                }
            }
            return true;
        }
        else if ((positionMarker != null && id.equals(positionMarker.getId())) ||
                 (altPositionMarker != null && id.equals(altPositionMarker.getId())) ||
                 (pinMarker != null && id.equals(pinMarker.getId()))) {
            loc = m.getPosition();
            MapUtils.moveCameraTo(map, loc.latitude, loc.longitude, 0, 0, -2, true, true);
            return true;
        }
        return false;
    }

}
