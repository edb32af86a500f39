package com.albetia.smarttruckroute4;

import app.util.ContextColorHelper;

import app.geo.GeocoderHelper;

import app.handler.DatePickerListener;

import app.billing.BaseActivity;
import app.billing.MapHost;

import app.route.RouteManager;
import app.route.Placemark;
import app.route.RouteSegment;
import app.storage.GeoMath;
import app.ui.ActivityHost;
import app.ui.NavPanelClickListener2;

import app.maplayers.FcmLayerListener;
import app.maplayers.GradeInfo;
import app.settings.SettingsPrefs;
import app.settings.NavSettingsFragment;
import app.core.MultiTypeHolder;
import app.core.WorkRequestBuilder;
import app.location.RouteBinder;
import app.chatbot.MapUtils;
import app.chatbot.MapOverlayItem;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Messenger;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;

import app.launch.ActivityLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Map overlays of the route: route, stop line, via route and connector polylines,
// place markers and the dash and width settings they use.
public class MainActivity extends BaseActivity
        implements GeocoderHelper, MapHost, FcmLayerListener, GradeInfo, ActivityHost, NavPanelClickListener2 {

    public GoogleMap googleMap;

    public boolean dashedRoute;

    public Polyline routePolyline;
    public Polyline altRoutePolyline;

    public Polyline routeShadowPolyline;

    public Polyline dashedPolyline;

    public MultiTypeHolder markerRegistry;

    public long lastUpdateTime;

    public View detailView;

    public int routeColor;

    public boolean fullScreen;

    public RouteBinder mapTaskRunner;

    public TextView distanceValueTextView;

    public ActivityLauncher dataLauncher;
    public ActivityLauncher errorDialog;
    public ActivityLauncher menuLauncher;
    public ActivityLauncher confirmDialog;

    public Route currentRoute;

    public final SparseArray markerDataMap = new SparseArray<>();

    /**
     * Starts at -1 and is passed as the zoom argument of the width and dash helpers. With
     * navigation on, that gives the narrowest width, 4.
     */
    public float lastCameraBearing = -1.0F;

    /**
     * Holds the lines tagged "stopline". They are removed and the list emptied in redrawRoute.
     */
    public final ArrayList stopPolylines = new ArrayList<>();

    public boolean inFollowMode = false;

    public boolean auxFlag = false;

    public boolean alertShown = false;
    public boolean cameraMoving = false;

    public final Messenger handlerMessenger = new Messenger(new DatePickerListener(this, Looper.getMainLooper(), 2));

    /**
     * Keyed by the place's info string. Cleared only when redrawRoute is called with
     * emphasize_leg.
     */
    public final HashMap iconCache = new HashMap<>();

    public RouteSegment lastRouteState = null;

    public final void updateRoute(RouteSegment lastLocation, boolean forceRedraw) {

        if(googleMap == null || routePolyline == null)
            return;

        if (lastLocation.stepIndex == 0) {

            Placemark placemark = lastLocation.destPlacemark;
            List shapePoints;

            // dashed connector from the current position to the maneuver
            if( placemark.equals(lastLocation.startPlacemark) && placemark.routeShapeId-1 <= lastLocation.laneCount
                    && lastLocation.distance > GeoMath.getMinDistance(this) ) {

                // Created once. Later calls only move its two points.
                if(dashedPolyline == null) {

                    final LatLon p1 = placemark.position;
                    final LatLon p0 = lastLocation.position;

                    PolylineOptions dashedPolylineOptions = new PolylineOptions()
                            .color(routeColor)
                            .width(getStrokePixels(lastCameraBearing))
                            .geodesic(true)
                            .zIndex(0.8f)
                            .add(MapUtils.toLatLng(p0), MapUtils.toLatLng(p1))
                            .pattern(getDashPattern());

                    dashedPolyline = googleMap.addPolyline(dashedPolylineOptions);
                }

                // refresh the connector at most every 5 seconds
                if(lastRouteState != null && lastRouteState.position != lastLocation.position
                        && lastLocation.timestamp - lastRouteState.timestamp >= 5000) {
                    shapePoints = new ArrayList<LatLng>(2);
                    shapePoints.add(MapUtils.toLatLng(lastLocation.position));
                    shapePoints.add(MapUtils.toLatLng(placemark.position));

                    dashedPolyline.setPoints(shapePoints);
                }
            } else {
                if(dashedPolyline != null) {
                    dashedPolyline.remove();
                    dashedPolyline = null;
                }
            }

            // stop line
            final Placemark stopPlacemark = lastLocation.endPlacemark;

            if(stopPlacemark != null && ( forceRedraw || (lastRouteState == null || !stopPlacemark.equals(lastRouteState.endPlacemark)))) {

                final boolean trafficEnabled = MapUtils.getPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);

                // A null result counts as navigation off.
                final Boolean navigationOn = GeoMath.isNavigationOn(this);
                final boolean nav_is_on = navigationOn != null && navigationOn;

                RouteManager routeManager = RouteManager.getInstance2();
                shapePoints = MapUtils.toLatLngList(routeManager.getShapePoints());

                int stopShapeId = stopPlacemark.routeShapeId;

                // With navigation and traffic on, the stop's own position replaces the shape point
                // at the stop index. The next point is moved onto it too, so that segment has zero
                // length. Needs stopShapeId + 1 to be a valid index of the list.
                if (nav_is_on && trafficEnabled) {
                    // stop next segment with traffic
                    shapePoints.set(stopShapeId, MapUtils.toLatLng(stopPlacemark.position));
                    shapePoints.set(stopShapeId+1, (LatLng) shapePoints.get(stopShapeId));
                }

                // part of the route up to the stop
                try {
                    List<LatLng> pointsSubList;

                    // The end index is exclusive, so the stop point itself is included. If the
                    // stop index is out of range, the exception is swallowed and altRoutePolyline
                    // keeps its old points.
                    pointsSubList = shapePoints.subList(0, stopShapeId + 1);

                    if (altRoutePolyline == null) {

                        PolylineOptions polylineOptions = new PolylineOptions()
                                .color(routeColor)
                                .width(getStrokePixels(lastCameraBearing))
                                .geodesic(true)
                                .zIndex(0.6f)
                                .pattern(buildDashPattern(lastCameraBearing, false))
                                .addAll(pointsSubList);

                        altRoutePolyline = googleMap.addPolyline(polylineOptions);

                    } else {

                        if (forceRedraw) {
                            altRoutePolyline.setWidth(getStrokePixels(lastCameraBearing));
                            altRoutePolyline.setPattern(buildDashPattern(lastCameraBearing, false));
                        }

                        altRoutePolyline.setPoints(pointsSubList);
                    } }
                catch (IndexOutOfBoundsException e) {
                }

                // main route cut
                try {
                    MapUtils.discard("updating RouteVia polyline");

                    Integer currentShapeId = routeManager.findActiveShapeId();
                    // An active index before the stop or past the last point is dropped, so the
                    // main line then runs from the stop to the end of the route.
                    if (currentShapeId == null || (currentShapeId < stopShapeId || currentShapeId >= shapePoints.size()))
                        currentShapeId = null;

                    List<LatLng> pointsSubList;

                    try {
                        // subList throws IllegalArgumentException when the start is past the end,
                        // for example a stop index beyond the active index's range. It is rethrown
                        // as IndexOutOfBoundsException so the one catch below handles both cases
                        // and leaves the main line as it was.
                        pointsSubList = shapePoints.subList(stopShapeId, currentShapeId != null ? currentShapeId + 1 : shapePoints.size());

                    } catch (IllegalArgumentException e) {
                        throw new IndexOutOfBoundsException(e.getMessage());
                    }

                    // While a stop is drawn the main line takes a resource colour. It goes back to
                    // routeColor only in the branch for a removed stop or a forced redraw.
                    routePolyline.setColor(ContextColorHelper.getColor(this, 2131099780));

                    if (forceRedraw) {
                        routePolyline.setWidth(getStrokePixels(lastCameraBearing));
                        routePolyline.setPattern(buildDashPattern(lastCameraBearing, false));
                    }

                    routePolyline.setPoints(pointsSubList);


                    // The stop line starts at the active point, the same point the main line ends
                    // on, so the two lines join. Only the first polyline tagged "stopline" is
                    // updated.
                    if(currentShapeId != null) {
                        pointsSubList = shapePoints.subList(currentShapeId, shapePoints.size());

                        for (Polyline polyline : (ArrayList<Polyline>) stopPolylines) {
                            if ("stopline".equals(polyline.getTag())) {
                                polyline.setPoints(pointsSubList);

                                if (forceRedraw) {
                                    polyline.setWidth(getStrokePixels(lastCameraBearing));
                                    polyline.setPattern(buildDashPattern(lastCameraBearing, true));
                                }

                                break;
                            }
                        }
                    }

                } catch (IndexOutOfBoundsException e) {
                }

            } else if( forceRedraw || (lastRouteState != null && lastRouteState.endPlacemark != null && stopPlacemark == null)) {
                // the stop was removed or a redraw is forced: restore the full route

                RouteManager routeManager = RouteManager.getInstance2();

                List<LatLng> latLngList = MapUtils.toLatLngList(routeManager.getShapePoints());

                routePolyline.setColor(routeColor);

                if (forceRedraw) {
                    routePolyline.setWidth(getStrokePixels(lastCameraBearing));
                    routePolyline.setPattern(buildDashPattern(lastCameraBearing, false));
                }

                // The same join as the stop case: the route ends on the active point and the stop
                // line starts there.
                Integer currentShapeId2 = routeManager.findActiveShapeId();

                if(currentShapeId2 != null) {

                    final List<LatLng> pointsSubList = latLngList.subList(0, currentShapeId2+1);

                    routePolyline.setPoints(pointsSubList);

                    for (Polyline polyline : (ArrayList<Polyline>) stopPolylines) {
                        if ("stopline".equals(polyline.getTag())) {
                            polyline.setPoints(latLngList.subList(currentShapeId2, latLngList.size()));

                            if (forceRedraw) {
                                polyline.setWidth(getStrokePixels(lastCameraBearing));
                                polyline.setPattern(buildDashPattern(lastCameraBearing, true));
                            }

                            break;
                        } } } else
                    routePolyline.setPoints(latLngList);
            }

            // The via line is only resized and re-trimmed on a forced redraw. It is cut to the
            // active via point inclusive, or shown whole without one.
            if( forceRedraw && routeShadowPolyline != null ) {

                RouteManager routeManager = RouteManager.getInstance2();

                List<LatLng> shapeList = MapUtils.toLatLngList(routeManager.getAltShapePoints());

                routeShadowPolyline.setWidth(getStrokePixels(lastCameraBearing));
                routeShadowPolyline.setPattern(buildDashPattern(lastCameraBearing, false));

                Integer currentShapeId2 = routeManager.findActiveShapeIdAlt();

                if(currentShapeId2 == null) {
                    routeShadowPolyline.setPoints(shapeList);
                } else {
                    final List<LatLng> pointsSubList = shapeList.subList(0, currentShapeId2+1);

                    routeShadowPolyline.setPoints(pointsSubList);
                } }

            // Saved only for step-0 updates. It drives the stop-change check and the connector
            // timing.
            lastRouteState = lastLocation;
        } }

    public final void redrawRoute(List shapePoints, Integer currentShapeId, boolean emphasize_leg) {

        if (googleMap != null) {

            if (routePolyline != null) {
                routePolyline.remove();
                routePolyline = null;
            }

            if (altRoutePolyline != null) {
                altRoutePolyline.remove();
                altRoutePolyline = null;
            }

            if (dashedPolyline != null) {
                dashedPolyline.remove();
                dashedPolyline = null;
            }

            for (Polyline polyline : (ArrayList<Polyline>) stopPolylines) {
                polyline.remove();
            }

            stopPolylines.clear();
            markerRegistry.clearAll();

            // Clearing the cache forces every place icon to be rendered again on the next
            // drawPlaceMarkers.
            if (emphasize_leg)
                iconCache.clear();

            lastRouteState = null;

            if (shapePoints != null) {

                List<LatLng> latLngList = MapUtils.toLatLngList(shapePoints);

                // route line
                PolylineOptions polylineOptions = new PolylineOptions()
                        .color(routeColor)
                        .width(getStrokePixels(lastCameraBearing))
                        .geodesic(true)
                        .pattern(buildDashPattern(lastCameraBearing, false))
                        .zIndex(0.5f);

                if (currentShapeId != null) {

                    try {

                        // The route runs up to and including the active point, and the stop line
                        // continues from it with the always-dashed pattern. If the index is out of
                        // range, the whole route goes into one line and no stop line is made.
                        List<LatLng> pointsSubList = latLngList.subList(0, currentShapeId + 1);

                        polylineOptions.addAll(pointsSubList);

                        // the route after the stop is drawn as a separate stop line
                        PolylineOptions stopLineOptions = new PolylineOptions()
                                .color(polylineOptions.getColor())
                                .width(getStrokePixels(lastCameraBearing))
                                .geodesic(polylineOptions.isGeodesic())
                                .zIndex(0.7f)
                                .addAll(latLngList.subList(currentShapeId, latLngList.size()))
                                .pattern(buildDashPattern(lastCameraBearing, true));

                        final Polyline polyline = googleMap.addPolyline(stopLineOptions);
                        polyline.setTag("stopline");
                        stopPolylines.add(polyline);
                    }catch (IndexOutOfBoundsException e) {
                        polylineOptions.addAll(latLngList);
                    }
                } else {
                    polylineOptions.addAll(latLngList);
                }

                // add to polyline layer
                routePolyline = googleMap.addPolyline(polylineOptions);
            } else if (routeShadowPolyline != null) {
                routeShadowPolyline.remove();
                routeShadowPolyline = null;
            }
        }
    }

    /**
     * Always removes the previous via line. A new one is drawn only with at least two points, cut
     * to the via index inclusive, or in full if that index is out of range.
     */
    public final void drawViaPolyline(Integer leg_via_shape_id, List shapePoints) {

        if (googleMap != null) {
            if (routeShadowPolyline != null) {
                routeShadowPolyline.remove();
                routeShadowPolyline = null;
            }

            if(shapePoints != null && shapePoints.size() > 1) {

                    List<LatLng> latLngList = MapUtils.toLatLngList(shapePoints);

                    // via route line
                    PolylineOptions polylineOptions = new PolylineOptions()
                            .color(ContextColorHelper.getColor(this, 2131099727))
                            .width(getStrokePixels(lastCameraBearing))
                            .geodesic(true)
                            .zIndex(0.4f)
                            .pattern(buildDashPattern(lastCameraBearing, false))
                            .clickable(true);

                    if (leg_via_shape_id != null) {

                        try {

                            List pointsSubList = latLngList.subList(0, leg_via_shape_id + 1);

                            polylineOptions.addAll(pointsSubList);
                        } catch (IndexOutOfBoundsException e) {
                            polylineOptions.addAll(latLngList);
                        }
                    } else {

                        polylineOptions.addAll(latLngList);

                    }

                    // add to polyline layer
                    routeShadowPolyline = googleMap.addPolyline(polylineOptions);

            }
        }
    }

    public final void drawPlaceMarkers(ArrayList geoPlaces) {

        if(googleMap != null && !geoPlaces.isEmpty()) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null)
                return;

            View pinImageLayout = inflater.inflate(2131558486,
                    new LinearLayout(this), false);
            ImageView pinImage = pinImageLayout.findViewById(R.id.pin_image);
            TextView drTextView = pinImageLayout.findViewById(R.id.text_os);
            TextView osTextView = pinImageLayout.findViewById(R.id.text_dr);

            WorkRequestBuilder workRequestBuilder = new WorkRequestBuilder(this);
            workRequestBuilder.setBackground(new ColorDrawable(Color.TRANSPARENT));
            workRequestBuilder.setContentView(pinImageLayout);

            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(2.0f);

            // One inflated layout is reused for every place. makeIcon renders its current state,
            // so the pin image and both texts must be set before the icon is made. A place whose
            // info string is already cached reuses the old icon without rendering.
            for(GeoPlace currentPlace : (ArrayList<GeoPlace>) geoPlaces) {

                String layerValue = currentPlace.info;

                if(layerValue == null || TextUtils.isEmpty(layerValue))
                    continue;

                // two values separated by '|'
                String[] layerValues = layerValue.split("\\|");

                if(layerValues.length > 1) {

                    try {

                        // DR first
                        int dr = Integer.parseInt(layerValues[0]);

                        if(dr == 0) {

                            // hide view if no text
                            pinImage.setVisibility(View.GONE);
                            drTextView.setVisibility(View.GONE);

                        } else {
                            String stopsFormatted;
                            // A positive value is shown as is with one string, a negative one as
                            // its absolute value with another. For "-3|5" the first text shows "3"
                            // and the second "5", each with the number enlarged 2x.
                            if (dr>0) {
                                stopsFormatted = getString( 2131953333, layerValues[0] );
                            } else {
                                layerValues[0] = Integer.toString( Math.abs(dr) );
                                stopsFormatted = getString( 2131953332, layerValues[0]);
                            }
                            CharSequence textSequence = MapUtils.applyStyleToText(stopsFormatted, layerValues[0], relativeSizeSpan);

                            drTextView.setText(textSequence);

                            pinImage.setVisibility(View.VISIBLE);
                            drTextView.setVisibility(View.VISIBLE);
                        }

                        // offset second
                        int offset = Integer.parseInt(layerValues[1]);

                        // Zero in the second value means no marker for this place at all. Zero in
                        // the first only hides the pin and the first text.
                        if(offset == 0) {
                            // no marker without an offset
                            continue;
                        } else {
                            String stopsFormatted;
                            if (offset>0) {
                                stopsFormatted = getString( 2131953333, layerValues[1] );
                            } else {
                                layerValues[1] = Integer.toString( Math.abs(offset) );
                                stopsFormatted = getString( 2131953332, layerValues[1]);
                            }
                            CharSequence textSequence = MapUtils.applyStyleToText(stopsFormatted, layerValues[1], relativeSizeSpan);

                            osTextView.setText(textSequence);
                        }

                        // icons are cached by their value
                        BitmapDescriptor descriptor = (BitmapDescriptor) iconCache.get(currentPlace.info);
                        if(descriptor == null) {
                            descriptor = BitmapDescriptorFactory.fromBitmap(workRequestBuilder.makeIcon());
                            iconCache.put(currentPlace.info, descriptor);
                        }

                        // Anchored at the bottom centre and added hidden. The registry is keyed by
                        // marker id.
                        final Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(MapUtils.toLatLng(currentPlace.location))
                                .icon(descriptor)
                                .anchor(0.5f, 1.0f)
                                .alpha(0.9f)
                                .flat(false)
                                .zIndex(24f)
                                .draggable(false)
                                .visible(false));

                        if (marker != null)
                            markerRegistry.putRequest(marker.getId(),
                                    new MapOverlayItem(marker, currentPlace));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
            }
        }

    }

    /**
     * With navigation on, the width steps by zoom: below 15 gives 4, 15 gives 8, 18 gives 14, 20
     * and above gives 16. With navigation off, zoom is ignored: 18 with traffic shown, otherwise
     * 14.
     */
    public final float getRouteWidthForZoom(float zoom) {
        final Boolean navigationOn = GeoMath.isNavigationOn(this);
        final boolean nav_is_on = navigationOn != null && navigationOn;

        float zoomWidth;

        if( nav_is_on ) {
            if( zoom >= 20f )
                zoomWidth = 16;
            else if( zoom >= 18  )
                zoomWidth = 14;
            else if( zoom >= 15 )
                zoomWidth = 8;
            else
                zoomWidth = 4;
        } else {
            SharedPreferences settings = MapUtils.getPreferences(this);

            boolean trafficEnabled = settings.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
            if (trafficEnabled)
                zoomWidth = 18;
            else
                zoomWidth = 14;
        }

        return zoomWidth;
    }

    /**
     * With from_start true a pattern is always returned. Otherwise null, meaning a solid line,
     * unless PREFS_DASHED_ROUTE1 is true. A value stored under that key with another type counts
     * as off. The dash is 1.5 times the gap. For example, width 14, route width 1.0 and density
     * 2.0 give a 42 px dash and a 28 px gap.
     */
    public final ArrayList buildDashPattern(float zoom, boolean from_start) {

        if (!from_start) {
            RelativeSizeSpan relativeSizeSpan = SettingsPrefs.enlargedSpan;
            String defaultInterval = NavSettingsFragment.defaultInterval;

            boolean dashed_route_enabled = false;
            try {
                SharedPreferences settings = MapUtils.getPreferences(this);
                dashed_route_enabled = settings.getBoolean("PREFS_DASHED_ROUTE1", false);
            } catch (ClassCastException e) {
            }

            if(!dashed_route_enabled)
                return null;
        }

        float zoom_width = getRouteWidthForZoom(zoom);
        float route_width = SettingsPrefs.getRouteWidth(this);

        ArrayList pattern = new ArrayList(2);
        pattern.add( new Dash(1.5f * zoom_width * route_width * getResources().getDisplayMetrics().density) );
        pattern.add( new Gap(zoom_width * route_width * getResources().getDisplayMetrics().density) );

        return pattern;
    }
}
