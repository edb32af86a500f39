package com.albetia.smarttruckroute4;

import app.geocoder.GeocoderHelper;

import app.billing.BaseActivity;
import app.billing.MapHost;

import app.dialog.AlertDialogBuilder;
import app.alert.AlertParams;
import app.alert.AppAlertDialog;

import app.route.RouteManager;
import app.route.Placemark;

import app.work.WorkData;
import app.work.WorkRequest;
import app.ui.ActivityHost;
import app.ui.NavPanelClickListener2;
import app.ui.MainActivityClickListener;
import app.ui.MainActivityTask;
import app.ui.DelayedTaskRunnable;
import app.ui.NavPanelRunnable2;

import app.maplayers.FcmLayerListener;
import app.maplayers.LayerConstants;
import app.maplayers.GradeInfo;

import app.location.LocationOverlayBinder;
import app.location.NamedLatLng;
import app.location.RouteBinder;

import app.core.WorkSpec;
import app.core.MultiTypeHolder;
import app.core.WorkRequestBuilder;
import app.storage.WorkManagerHelper;
import app.chatbot.MapUtils;
import app.chatbot.MapOverlayItem;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.workers.MapShapesWorker;

import app.result.ActivityLauncher;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Main activity.
 */
public class MainActivity extends BaseActivity
        implements GeocoderHelper, MapHost, FcmLayerListener, GradeInfo, NavPanelClickListener2, ActivityHost {

    /**
     * The Google Maps map.
     */
    public GoogleMap     googleMap;
    public Marker        locationMarker;
    /** Bundle for returning a selected place back to {@link ViaActivity}. */
    public Bundle        viaBundle;
    public boolean       nightMode;
    /**
     * Place Marker, for showing a selected (or current) place.
     */
    public Marker        placeMarker;
    /** Bundle for returning a selected itinerary back to {@link ItinerariesActivity}. */
    public Bundle        itineraryBundle;
    public Marker        destinationMarker;
    public Polyline      routePolyline;
    public Polyline      altRoutePolyline;
    /** While set, the map padding is not updated. */
    public boolean       mapPaddingLocked;
    public Polyline      routeShadowPolyline;
    public Polyline      dashedPolyline;
    /** Visibility of the markers drawn with icon 2131231179. */
    public boolean       iconMarkersVisible;
    public int           pendingAction;
    /**
     * Holder of the markers and overlays of this activity.
     */
    public MultiTypeHolder markerRegistry;
    public boolean       fullScreen;
    /** Map overlay scale display. */
    public MapScaleView  mapScaleView;
    public boolean       cameraMoving;
    public NavPanelFragment navPanelFragment;
    public boolean       mapLoaded;
    public InfocardFragment infocardFragment;
    public boolean       firstLayoutDone;
    /**
     * ActivityResult extras.
     */
    public Bundle        activityResultBundle;
    /** Screen size. */
    public Point         screenSize;
    /** Retry counter. */
    public int           retryCount;
    /** Zoom level of the previous camera change; -1 before the first one. */
    public float         lastCameraBearing = -1.0F;
    /** Time of the last zoom change. */
    public long          lastUpdateTime;
    public GeoPlace      nextPlace;
    /** Whether the POI markers may be shown. */
    public boolean       poiLayerEnabled = false;
    public boolean       circlesVisible;
    public View          bottomBarView;
    /** Whether the markers drawn with icon 2131230906 are always shown. */
    public boolean       alertsEnabled;
    public NamedLatLng   pendingRouteInfo;
    /**
     * Current place displayed on the infocard view.
     */
    public GeoPlace      selectedPlace;
    /**
     * The list of places where the current place was chosen from.
     */
    public List          placeList;
    /** View with the results list. */
    public View          resultsPanelView;
    public View          bottomBarView2;
    public ActivityLauncher settingsLauncher;
    public LocationOverlayBinder routeCalculator;
    public ActivityLauncher overlayPermissionLauncher;
    public TextView      distanceText;
    public RouteBinder   mapTaskRunner;
    public ActivityLauncher reviewsLauncher;
    /** Main app handler. */
    public Handler       handler6;
    /** The banner panel displayed on top. */
    public View          bannerView;
    public ActivityLauncher viaLauncher;
    public ActivityLauncher itineraryLauncher;
    /** Loading view. */
    public View          actionView;
    public LayerConstants layerConstants;

    public final ArrayList<Polyline> stopPolylines = new ArrayList<>();

    public boolean       alertShown = false;
    public boolean       overlayPermissionPending = false;
    public boolean       overlayPromptShown = false;
    public final DelayedTaskRunnable delayedTaskRunnable = new DelayedTaskRunnable(this, 2);
    public boolean       voiceStarted = false;
    public boolean       voiceGuidanceEnabled = false;
    public final DelayedTaskRunnable voiceInitRunnable = new DelayedTaskRunnable(this, 0);

    /** Handles the result of an activity started by this activity. */
    public final void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // When the activity is gone nothing is touched, so a result bundle stored by an earlier
        // call stays as it was.
        if (MapUtils.isActivityGone(this)) {
            return;
        }

        // Every delivered result drops the stored one first, so only the latest deferred result
        // survives, and even an ignored request code clears it.
        if (activityResultBundle != null) {
            activityResultBundle.clear();
            activityResultBundle = null;
        }

        switch (requestCode) {
            case 240: {
                // restart the activity shortly
                final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // Relaunches the activity 500 ms later on the wall clock, in a fresh task.
                    // FLAG_CANCEL_CURRENT replaces any pending intent with request code 123456,
                    // and FLAG_IMMUTABLE is the mutability flag newer Android requires. Without an
                    // alarm service nothing is scheduled and the result is simply consumed.
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500L,
                            PendingIntent.getActivity(getApplicationContext(), 123456,
                                    new Intent(getApplicationContext(), MainActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                return;
            }
            case 241:
                // Only RESULT_OK restarts the location request; any other result is dropped.
                if (resultCode == RESULT_OK && routeCalculator != null) {
                    routeCalculator.resetLocationRequest();
                }
                return;
            case 242: {
                // Compares with 1, not RESULT_OK (which is -1). Music-stream volume keys are set
                // before voice initialization is posted, and with no handler nothing is posted.
                if (resultCode == 1) {
                    setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    if (handler6 != null) {
                        handler6.post(voiceInitRunnable);
                    }
                    return;
                }
                // Any other result turns voice guidance off before the user is asked what to do.
                voiceGuidanceEnabled = false;

                final AlertDialogBuilder builder = new AlertDialogBuilder(this);
                builder.setMessage(2131953344);
                builder.setPositiveButton(2131951789, new MainActivityClickListener(this, 19));
                builder.setNegativeButton(android.R.string.cancel, new MainActivityClickListener(this, 20));

                MapUtils.showDialog(builder.create());
                return;
            }
            // These results are only recorded here, as request code, result code and data under
            // fixed keys, and are handled later from the stored bundle.
            case 243:
            case 244:
            case 246:
            case 248:
            case 250:
            case 251:
            case 254:
            case 272:
            case 273:
                // kept for handling later in the lifecycle
                activityResultBundle = new Bundle();
                activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE", requestCode);
                activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE", resultCode);
                activityResultBundle.putParcelable("BUNDLE_ACTIVITYRESULT_DATA", data);
                return;
            case 256: {
                // alertShown is reset only when the location settings came back OK.
                if (resultCode == RESULT_OK) {
                    // all location settings satisfied
                    alertShown = false;
                    if (routeCalculator != null) {
                        routeCalculator.resetLocationRequest();
                    }
                    return;
                }
                // On failure the dialog is non-cancelable, so the user must pick one of the two
                // buttons.
                final AlertDialogBuilder builder = new AlertDialogBuilder(this);
                ((AlertParams) builder.params).cancelable = false;
                builder.setMessage(2131952470);
                builder.setNegativeButton(2131951821, new MainActivityClickListener(this, 17));
                builder.setPositiveButton(2131951830, new MainActivityClickListener(this, 18));
                final AppAlertDialog dialog = builder.create();
                // Together with cancelable=false, neither the back key nor an outside tap can
                // dismiss the dialog.
                dialog.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(dialog);
                return;
            }
            // The result code is not used; the overlay permission is read directly. Requests 257
            // and 258 differ only in the message, the positive label and the listener codes.
            case 257: {
                // Draw over other's permission
                if (Settings.canDrawOverlays(this)) {
                    overlayPermissionPending = false;
                    return;
                }
                final AlertDialogBuilder builder = new AlertDialogBuilder(this);
                ((AlertParams) builder.params).cancelable = false;
                builder.setMessage(2131952474);
                builder.setNeutralButton(2131951820, new MainActivityClickListener(this, 21));
                builder.setPositiveButton(2131951778, new MainActivityClickListener(this, 22));
                final AppAlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(dialog);
                return;
            }
            // Same flow as 257 with another message, positive label and listener codes.
            case 258: {
                // Draw over other's permission
                if (Settings.canDrawOverlays(this)) {
                    overlayPermissionPending = false;
                    return;
                }
                final AlertDialogBuilder builder = new AlertDialogBuilder(this);
                ((AlertParams) builder.params).cancelable = false;
                builder.setMessage(2131952475);
                builder.setNeutralButton(2131951820, new MainActivityClickListener(this, 23));
                builder.setPositiveButton(2131951779, new MainActivityClickListener(this, 24));

                final AppAlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(dialog);
                return;
            }
            case 264:
                // RESULT_OK needs nothing. A cancel and any other code each get their own message,
                // and both offer a button that opens Google Play.
                switch (resultCode) {
                    case RESULT_OK:
                        break;
                    case RESULT_CANCELED:
                        final AlertDialogBuilder builderCanceled = new AlertDialogBuilder(this);
                        ((AlertParams) builderCanceled.params).message =
                                "The update was cancelled.\nYou can manually install the update from Google Play later.";
                        builderCanceled.setPositiveButton(android.R.string.ok, null);
                        builderCanceled.setNeutralLabel("Open Google Play", new MainActivityClickListener(this, 25));
                        MapUtils.showDialog(builderCanceled.create());
                        break;
                    default:
                        final AlertDialogBuilder builder = new AlertDialogBuilder(this);
                        ((AlertParams) builder.params).message =
                                "There was a problem installing the update.\nPlease try again later or you can manually install the update from Google Play.";
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setNeutralLabel("Open Google Play", new MainActivityClickListener(this, 26));
                        MapUtils.showDialog(builder.create());
                }
                return;
            case 274:
                // The poi id arrives as a string extra. A missing, empty or non-numeric value is
                // dropped silently and no query is started.
                if (resultCode == RESULT_OK) {
                    // query the requested poi
                    if (data != null && data
                            .hasExtra("com.albetia.smarttruckroute4.ReviewsFragment.extra.poi_id")) {
                        final String strPoiId = data.getStringExtra("com.albetia.smarttruckroute4.ReviewsFragment.extra.poi_id");
                        if (!TextUtils.isEmpty(strPoiId)) {
                            try {
                                final long poiId = Long.parseLong(strPoiId);
                                PoiJobIntentService.startQueryPoi(this, poiId, true);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
                return;
            // Unknown request codes are ignored, but any stored result bundle has already been
            // cleared above.
            default:
                return;
        }
    }

    /** Updates the map padding, according to available space. */
    public final void updateMapPadding() {
        // Padding is only recomputed while unlocked and while Application.isNetworkAvailable()
        // returns true.
        if (mapPaddingLocked || !Application.isNetworkAvailable()) {
            return;
        }

        // Before the screen size is known, the update is retried once after 1 s. Without a handler
        // there is no retry.
        if (screenSize == null) {
            if (handler6 != null) {
                handler6.postDelayed(new NavPanelRunnable2(this, 1), 1000L);
            }

            return;
        }

        final NavPanelFragment navPanelFragment = this.navPanelFragment;

        // Bottom padding comes from lastStateFlag only while the header bar is visible. A hidden
        // header, or a zero flag, takes the branch below.
        int paddingBottom;
        if (navPanelFragment.headerBar.getVisibility() != View.VISIBLE) {
            paddingBottom = 0;
        } else {
            paddingBottom = navPanelFragment.lastStateFlag;
        }
        // Top padding is the panel height plus a third of what is left. For example, decor 1800
        // and panel 300 give 300 + (int)(1500 * 0.3333) = 300 + 499 = 799.
        if (paddingBottom == 0) {
            final int deviceHeight = getWindow().getDecorView().getHeight();
            // view height
            final View topPanelView = navPanelFragment.panelBackground;
            final int viewHeight;
            if (topPanelView != null) {
                viewHeight = topPanelView.getHeight();
            } else {
                viewHeight = 0;
            }
            // a third of the remaining height
            setMapPadding(0, viewHeight + (int) ((deviceHeight - viewHeight) * 0.3333F), 0, 0);
        } else {
            final Route route = RouteManager.getInstance2().getRoute();
            int horizontalPadding = 0;
            // The left card counts only when the route has a via and the card is visible; the
            // right card counts whenever it is visible. Their sum is applied to both sides, e.g.
            // 40 + 60 gives 100 left and 100 right. Without a route it is 0.
            if (route != null) {
                int paddingLeft = 0;
                if (route.hasVia()) {
                    final View paddingLeftView = navPanelFragment.leftPanelCard;
                    if (paddingLeftView != null && paddingLeftView.getVisibility() == View.VISIBLE) {
                        paddingLeft = navPanelFragment.pendingWarnDistance;
                    }
                }
                int paddingRight = 0;
                final View paddingRightView = navPanelFragment.rightPanelCard;
                if (paddingRightView != null && paddingRightView.getVisibility() == View.VISIBLE) {
                    paddingRight = navPanelFragment.lastRouteIndex;
                }
                horizontalPadding = paddingLeft + paddingRight;
            }
            // For screenSize.y = 1200 this is 1200 + 400 = 1600.
            final int topSpace = screenSize.y + screenSize.y / 3;
            setMapPadding(horizontalPadding, topSpace, horizontalPadding, paddingBottom);
        }
    }

    /** Updates markers, circles, polylines and the scale bar after a camera change. */
    public final void onCameraZoomChanged(final CameraPosition cameraPosition) {
        // marker visibility when crossing zoom 16
        Boolean layerExpanded = null;
        // Acts only when zoom 16 is crossed, with exactly 16 counting as expanded. The -1 start
        // value makes the first call always pick a state. For example, 15.5 to 16.0 gives TRUE,
        // while 16.2 to 17 gives null and leaves the markers alone.
        if ((lastCameraBearing == -1.0F || lastCameraBearing < 16.0F) && cameraPosition.zoom >= 16.0F) {
            layerExpanded = Boolean.TRUE;
        } else if ((lastCameraBearing == -1.0F || lastCameraBearing >= 16.0F) && cameraPosition.zoom < 16.0F) {
            layerExpanded = Boolean.FALSE;
        }
        if (layerExpanded != null) {
            // Markers without a Placemark are left untouched.
            for (final MapOverlayItem marker : (Collection<MapOverlayItem>) ((HashMap) markerRegistry.markers).values()) {
                final Placemark place = marker.asGeoPoint();
                if (place == null) {
                    continue;
                }
                final Marker mapMarker = marker.marker;
                // whether the alert markers may be forced visible
                final boolean alertType;
                // For these four types only icon-2131231179 markers change, and they follow
                // iconMarkersVisible whatever the zoom. Other markers of these types are never
                // changed here.
                switch (place.type) {
                    case 9:
                    case 12:
                    case 90000:
                    case 90001:
                        if (mapMarker != null && marker.iconResId == 2131231179) {
                            mapMarker.setVisible(iconMarkersVisible);
                        }
                        continue;
                    // Icon-2131231179 markers get iconMarkersVisible. Non-flat markers stop there;
                    // flat ones with icon 2131230906 are skipped, and the rest fall through to the
                    // common rule.
                    case 90002:
                    case 90003:
                    case 90004:
                    case 90005:
                    case 90006:
                    case 90007:
                    case 90008:
                    case 90009:
                    case 90010:
                        if (mapMarker != null) {
                            if (marker.iconResId == 2131231179) {
                                mapMarker.setVisible(iconMarkersVisible);
                            }
                            if (!mapMarker.isFlat()) {
                                continue;
                            }
                        }
                        if (marker.iconResId == 2131230906) {
                            continue;
                        }
                        alertType = true;
                        break;
                    // Icon-2131230906 markers of these two types are never changed here.
                    case 500:
                    case 501:
                        if (marker.iconResId == 2131230906) {
                            continue;
                        }
                        alertType = true;
                        break;
                    // Because the two groups above already skip icon 2131230906, the forced show
                    // below can only apply to the types listed here.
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
                        alertType = true;
                        break;
                    default:
                        alertType = false;
                        break;
                }
                // With alerts enabled, such markers are shown regardless of zoom or navigation.
                if (alertType && alertsEnabled && marker.iconResId == 2131230906 && mapMarker != null) {
                    mapMarker.setVisible(true);
                    continue;
                }
                // Icon-2131231179 markers follow iconMarkersVisible. Icon-2131230906 markers
                // follow the zoom but stay hidden while navigating. All others follow the zoom.
                if (mapMarker != null) {
                    if (marker.iconResId == 2131231179) {
                        mapMarker.setVisible(iconMarkersVisible);
                    } else if (marker.iconResId == 2131230906) {
                        mapMarker.setVisible(!isNavigating() && layerExpanded);
                    } else {
                        mapMarker.setVisible(layerExpanded);
                    }
                }
            }
            // reset the location marker info window, which was hidden...
            if (locationMarker != null) {
                // Shows the location marker info window again after the visibility changes.
                locationMarker.showInfoWindow();
            }
        }

        //show/hide the pois overlay
        Boolean poiLayerExpanded = null;
        // POI threshold is zoom 8. Crossing upward shows kind-5 markers only if poiLayerEnabled
        // and PREFS_MAP_OPTIONS_POIS (default true) both hold. A later change to either waits for
        // the next crossing.
        if ((lastCameraBearing == -1.0F || lastCameraBearing < 8.0F) && cameraPosition.zoom >= 8.0F) {
            poiLayerExpanded = poiLayerEnabled
                    && MapUtils.getPreferences(this)
                    .getBoolean("PREFS_MAP_OPTIONS_POIS", true);
        } else if ((lastCameraBearing == -1.0F || lastCameraBearing >= 8.0F) && cameraPosition.zoom < 8.0F) {
            poiLayerExpanded = Boolean.FALSE;
        }
        if (poiLayerExpanded != null) {
            for (final MapOverlayItem marker : (Collection<MapOverlayItem>) ((HashMap) markerRegistry.markers).values()) {
                if (marker.kind != 5) {
                    continue;
                }
                final Marker mapMarker = marker.marker;
                if (mapMarker != null) {
                    mapMarker.setVisible(poiLayerExpanded);
                }
            }
            // reset the location marker info window, which was hidden...
            if (locationMarker != null) {
                locationMarker.showInfoWindow();
            }
        }

        // handle circle visibility; zoomed out shows only the markers with alpha 0.9
        Boolean circleLayerCollapsed = null;
        // Circle threshold is zoom 5.4. Below it only kind-6 markers with alpha exactly 0.9 stay
        // visible and every circle is hidden; all of this requires circlesVisible. A circle whose
        // marker is null is not updated.
        if ((lastCameraBearing == -1.0F || lastCameraBearing < 5.4F) && cameraPosition.zoom >= 5.4F) {
            circleLayerCollapsed = Boolean.FALSE;
        } else if ((lastCameraBearing == -1.0F || lastCameraBearing >= 5.4F) && cameraPosition.zoom < 5.4F) {
            circleLayerCollapsed = Boolean.TRUE;
        }
        if (circleLayerCollapsed != null) {
            for (final MapOverlayItem marker : (Collection<MapOverlayItem>) ((HashMap) markerRegistry.markers).values()) {
                if (marker.kind != 6) {
                    continue;
                }
                final Marker mapMarker = marker.marker;
                if (mapMarker != null) {
                    mapMarker.setVisible(circlesVisible && (!circleLayerCollapsed || mapMarker.getAlpha() == 0.9F));
                    final Circle circle = marker.circle;
                    if (circle != null) {
                        circle.setVisible(circlesVisible && !circleLayerCollapsed);
                    }
                }
            }
        }
        // lines width for all polylines
        final float stroke = getStrokePixels(cameraPosition.zoom);
        // Widths are refreshed on every call, not only on crossings. Each is compared first so
        // unchanged lines are not set again.
        if (routePolyline != null && routePolyline.getWidth() != stroke) {
            routePolyline.setWidth(stroke);
        }
        if (routeShadowPolyline != null && routeShadowPolyline.getWidth() != stroke) {
            routeShadowPolyline.setWidth(stroke);
        }
        if (altRoutePolyline != null && altRoutePolyline.getWidth() != stroke) {
            altRoutePolyline.setWidth(stroke);
        }
        if (dashedPolyline != null && dashedPolyline.getWidth() != stroke) {
            dashedPolyline.setWidth(stroke);
        }
        for (final Polyline polyline : stopPolylines) {
            if (polyline.getWidth() != stroke) {
                polyline.setWidth(stroke);
            }
        }
        // update the last zoom timestamp
        if (lastCameraBearing != cameraPosition.zoom) {
            // Only a real zoom change stamps the time; a pan or tilt at the same zoom does not.
            lastUpdateTime = SystemClock.elapsedRealtime();
        }

        // update the visibility of the scale bar widget
        if (cameraPosition.tilt != 0.0F || Application.isNetworkAvailable()) {
            // The scale bar is hidden whenever the map is tilted or
            // Application.isNetworkAvailable() returns true. The visibility checks avoid redundant
            // updates.
            if (mapScaleView.getVisibility() != View.GONE) {
                mapScaleView.setVisibility(View.GONE);
            }
        } else {
            if (mapScaleView.getVisibility() != View.VISIBLE) {
                mapScaleView.setVisibility(View.VISIBLE);
            }
            mapScaleView.invalidate();
        }

        // Must come last: every threshold check above compares against the previous zoom, so
        // storing it earlier would hide every crossing.
        lastCameraBearing = cameraPosition.zoom;
    }

    /**
     * Turns off a map overlay (1 weather, 2 snowfall) and tells the user.
     */
    public final void disableMapOverlay(final int overlay) {
        if (MapUtils.isActivityGone(this)) {
            return;
        }

        // Both overlays show the same toast.
        final int toastResId = 2131953261;

        // The preference and the layer flag are both cleared, so the overlay stays off on the next
        // start. Other values do nothing, not even the toast.
        switch (overlay) {
            case 0x1: // weather
                MapUtils.showToastResource(this, toastResId, 0);
                MapUtils.getPreferences(this).edit()
                        .putBoolean("PREFS_MAP_OPTIONS_WEATHER", false).apply();
                layerConstants.setWeatherEnabled(false);
                break;
            case 0x2: // snow
                MapUtils.showToastResource(this, toastResId, 0);
                MapUtils.getPreferences(this).edit()
                        .putBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false).apply();
                layerConstants.setSnowfallEnabled(false);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the loading view.
     */
    public final void hideLoadingView() {
        if (MapUtils.isActivityGone(this)) {
            return;
        }

        if (actionView != null) {
            actionView.setVisibility(View.GONE);
        }
    }


    /**
     * Closes the information card panel.
     *
     * @return Whether the card was open and has been closed.
     */
    public final boolean closeInfoCard() {
        // The shape is deselected even when no card is open.
        if (layerConstants != null) {
            layerConstants.deselectShape();
        }

        // infocardFragment must not be null here.
        if (infocardFragment.isVisible()) {
            infocardFragment.dismiss();
            // reset...
            if (placeMarker != null && placeMarker.isVisible()) {
                placeMarker.setVisible(false);
            }
            if (destinationMarker != null && destinationMarker.isVisible()) {
                destinationMarker.setVisible(false);
            }
            bottomBarView.setVisibility(View.GONE);
            nextPlace = null;
            pendingRouteInfo = null;
            resultsPanelView.setVisibility(View.GONE);
            selectedPlace = null;
            placeList = null;
            MapUtils.fadeIn(bannerView);
            // A commit after the state is saved throws IllegalStateException; it is ignored so the
            // rest of the reset still runs.
            try {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                transaction.remove(infocardFragment);
                transaction.commit();
            } catch (IllegalStateException ignored) {
            }

            if (handler6 != null) {
                handler6.postDelayed(new MainActivityTask(this, 4), 500L);
            }
            // An itinerary bundle wins over a via bundle. The chosen bundle is always dropped,
            // even when its launcher is null and nothing is launched.
            if (itineraryBundle != null) {
                if (itineraryLauncher != null) {
                    itineraryLauncher.launch(new Intent(this, ItinerariesActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle", itineraryBundle));
                }
                itineraryBundle = null;
            } else if (viaBundle != null) {
                if (viaLauncher != null) {
                    viaLauncher.launch(new Intent(this, ViaActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_bundle", viaBundle));
                }
                viaBundle = null;
            }
            return true;
        }
        // Clear the bundle for ViaActivity and ItinerariesActivity results
        viaBundle = null;
        // With no open card, both bundles are dropped so a stale one cannot be relaunched later.
        itineraryBundle = null;

        return false;
    }

    /**
     * Adds a circle of the given radius around the place to the map.
     */
    public final boolean addRadiusCircle(final GeoPlace place, final double radius) {
        // Returns false only when the activity is gone or the map is missing. A radius of 0 or
        // less returns true without adding anything.
        if (MapUtils.isActivityGone(this) || googleMap == null) {
            return false;
        }

        if (radius > 0.0) {
            final HashMap<String, Object> data = new HashMap<>();
            // The circle is created by MapShapesWorker in the background, with the position passed
            // as its string form.
            data.put("ACTION",
                    "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.insert_circle");
            data.put("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlon",
                    place.position.toString());
            data.put("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_radius", radius);

            final WorkRequestBuilder requestBuilder = new WorkRequestBuilder(MapShapesWorker.class);
            final WorkData inputData = new WorkData(data);
            WorkData.serialize(inputData);
            ((WorkSpec) requestBuilder.workSpec).input = inputData;
            final WorkRequest bgWork = requestBuilder.build();
            WorkManagerHelper.getInstance(getApplicationContext())
                    .enqueue(bgWork);

            // PREFS_HINT_DELETE_CIRCLE: 0 shows the hint once and stores 1, 1 shows it with a "Do
            // not remind again" button, and 2 suppresses it.
            int op = MapUtils.getPreferences(this).getInt("PREFS_HINT_DELETE_CIRCLE", 0);
            if (op != 2) {
                final AlertDialogBuilder builder = new AlertDialogBuilder(this);
                ((AlertParams) builder.params).message =
                        "To remove the newly created circle, tap on it to display a button for removal.";
                builder.setPositiveButton(android.R.string.ok, null);

                if (op == 1) {
                    builder.setNeutralLabel("Do not remind again", new MainActivityClickListener(this, 1));
                } else {
                    MapUtils.getPreferences(this).edit().putInt("PREFS_HINT_DELETE_CIRCLE", 1).apply();
                }
                MapUtils.showDialog(builder.create());
            }
        }
        return true;
    }

    /**
     * Updates the list with place results.
     *
     * @param place The selected {@link GeoPlace}.
     * @param found The list of results that the selected place belongs.
     * @return Whether the list was updated.
     */
    public final boolean showPlaceResults(final GeoPlace place, final List found) {
        // The panel is shown only for a non-empty list. An empty or null list, or a gone activity,
        // clears selectedPlace and placeList and returns false.
        if (!MapUtils.isActivityGone(this)) {
            placeList = found;
            if (found != null && !found.isEmpty()) {
                this.selectedPlace = place;

                resultsPanelView.setVisibility(View.VISIBLE);
                return true;
            }
            // no results, hide the list
            resultsPanelView.setVisibility(View.GONE);
        }

        selectedPlace = null;
        placeList = null;

        return false;
    }

    /**
     * Centers the camera on a location.
     *
     * @param target The location to center the camera on.
     * @return Whether the camera was moved.
     */
    public final boolean moveCameraTo(final LatLon target) {
        // target must not be null once the map exists. The camera arguments match those used in
        // showPlaceInfo.
        if (googleMap != null) {
            MapUtils.moveCameraTo(googleMap,
                    target.lat, target.lon,
                    0.0f,
                    0.0f,
                    -2.f,
                    true, true);
            return true;
        }
        return false;
    }

    /** Shows the info card for the desired place; returns true when the map is not ready. */
    public final boolean showPlaceInfo(final Placemark place) {
        // The return value is inverted: true means the map or markers were not ready and nothing
        // was done.
        if (googleMap == null || placeMarker == null || destinationMarker == null) {
            return true;
        }

        MapUtils.fadeOut(bannerView);

        infocardFragment.prepare();
        infocardFragment.setPlace(place, null);

        // update the overlay markers
        final LatLon coords = place.position;
        final LatLng pinPosition = MapUtils.toLatLng(coords);
        // Both markers are moved to the place but left hidden.
        placeMarker.setPosition(pinPosition);
        placeMarker.setVisible(false);
        destinationMarker.setPosition(pinPosition);
        destinationMarker.setVisible(false);

        final float tiltZoom = -2.f;

        MapUtils.moveCameraTo(googleMap,
                coords.lat, coords.lon,
                0.0f,
                0.0f,
                tiltZoom,
                true, true);
        return false;
    }
}
