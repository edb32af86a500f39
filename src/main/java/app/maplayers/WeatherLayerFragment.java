/*
 * Draws the weather layers: radar and snowfall ground overlays, of which at most one is on at a
 * time, and weather point markers. setRadarVisible and setSnowfallVisible toggle the overlays and
 * either enqueue a first fetch on WeatherGovJobIntentService or hand off to notifyCameraChanged.
 * notifyCameraChanged throttles further fetches by elapsed time, hides the overlays when zoomed in
 * past 10 or while navigating, and rescales marker icons. Service results arrive through
 * weatherReceiver, registered in onMapReady. The host activity must implement WeatherLayerListener
 * and is also cast to MainActivity to show or hide its views.
 */
package app.maplayers;

import app.tasks.DelayedAction;

import app.receivers.DelegatingReceiver;

import app.chatbot.MapOverlayItem;

import app.chatbot.MapUtils;

import app.core.MultiTypeHolder;

import app.route.RouteManager;

import app.settings.SettingsPrefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.GroundOverlay;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class WeatherLayerFragment extends FcmLayerMapFragment {

    public static final long fetchIntervalMillis = TimeUnit.MINUTES.toMillis(15);
    public static final long fastFetchIntervalMillis = fetchIntervalMillis * 2;

    /**
     * Set in onAttach and cast to MainActivity wherever views are shown or hidden.
     */
    public WeatherLayerListener listener;
    public final MultiTypeHolder markerCache = new MultiTypeHolder(7);
    /**
     * Looked up in onActivityCreated and nulled in onDestroyView, so every use checks for null.
     */
    public View radarLegendView;
    public View snowfallLegendView;
    /**
     * Null until an overlay exists; while null, turning a layer on enqueues a fetch instead of
     * showing it.
     */
    public GroundOverlay radarOverlay;
    public GroundOverlay snowfallOverlay;
    /**
     * The user's layer choice; after either setter is called with true, at most one of the two is
     * true.
     */
    public boolean radarVisible = false;
    public boolean snowfallVisible = false;
    /**
     * SystemClock.elapsedRealtime stamps of the last enqueued request; they start at zero, so the
     * first throttle check passes.
     */
    public long lastRadarFetch;
    public long lastSnowfallFetch;
    public GoogleMap googleMap;
    /**
     * Zoom seen on the previous camera notification; null until the first one with a camera
     * position.
     */
    public Float lastZoom;
    /**
     * While either flag is set, setRefreshPending(false) only records the flag and does not post a
     * refresh.
     */
    public boolean radarDirty = false;
    public boolean snowfallDirty = false;
    /**
     * Choose the service's cache interval instead of the two-minute throttle in
     * notifyCameraChanged.
     */
    public boolean radarFetchFast, snowfallFetchFast;
    public boolean refreshPending = false;


    public WeatherLayerFragment() {
    }

    /**
     * With true, or with false and both dirty flags clear, this clears the flags, removes any
     * pending refreshTask and posts it to run next on the main thread.
     */
    public final void setRefreshPending(boolean pending) {
        refreshPending = pending;
        if (pending || (!radarDirty && !snowfallDirty)) {
            handler.removeCallbacks(refreshTask);
            radarDirty = false;
            snowfallDirty = false;
            handler.post(refreshTask);
        }
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DelayedAction refreshTask = new DelayedAction(this, 16);
    public final DelegatingReceiver weatherReceiver = new DelegatingReceiver(this, 18);

    /**
     * The legends live in the activity's layout, not the fragment's, so they are found through the
     * activity.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            radarLegendView = activity.findViewById(R.id.text_radar_legend);
            snowfallLegendView = activity.findViewById(R.id.text_snowfall_legend);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails fast with a message that names the
            // interface.
            listener = (WeatherLayerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement WeatherLayerMapFragment.WeatherLayerMapFragmentListener");
        }
    }

    @Override
    public final void onDestroyView() {
        // Removes both overlays from the map before dropping the references.
        if (radarOverlay != null) {
            radarOverlay.remove();
            radarOverlay = null;
        }
        if (snowfallOverlay != null) {
            snowfallOverlay.remove();
            snowfallOverlay = null;
        }
        if (googleMap != null) {
            googleMap = null;
        }
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(weatherReceiver);
        }
        // Cancels the pending refresh and resets the refresh state so a new view starts clean.
        handler.removeCallbacks(refreshTask);
        radarDirty = false;
        snowfallDirty = false;
        refreshPending = false;
        markerCache.clearAll();
        radarLegendView = null;
        snowfallLegendView = null;
        super.onDestroyView();
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service");
            // Pairs with the unregistration in onDestroyView.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(weatherReceiver, filter);
        }
        super.onMapReady(googleMap);
        // The superclass is told about the map even without a context; the route check needs one.
        if (context == null) {
            return;
        }
        // With a route and the high-winds setting on, the markers are shown and a refresh is
        // posted at once.
        if (RouteManager.getInstance().hasRoute() && SettingsPrefs.isHighWindsAlongRoute(context)) {
            setMarkersVisible(true);
            setRefreshPending(true);
        }
    }

    @Override
    public final void notifyCameraChanged() {
        boolean fetchNexrad = false, fetchSnowfall = false;
        Context context = getContext();
        // Without a context the superclass is not notified either.
        if (context == null) {
            return;
        }
        super.notifyCameraChanged();
        // Set by the superclass; null until its first camera notification.
        if (cameraPosition != null) {
            float zoom = cameraPosition.zoom;
            // Fetches happen only at zoom 10 or less, matching where the overlays are shown.
            if (zoom <= 10) {
                if (radarVisible) {
                    // Fast mode waits out the service's cache interval, otherwise two minutes: a
                    // last fetch at 100000 ms and now 200000 ms is 100 s, under 120 s, so nothing
                    // is sent.
                    if (radarFetchFast) {
                        if (SystemClock.elapsedRealtime() - lastRadarFetch > WeatherGovJobIntentService.weatherCacheMillis) {
                            fetchNexrad = true;
                        }
                    } else if ((SystemClock.elapsedRealtime() - lastRadarFetch) > TimeUnit.MINUTES.toMillis(2)) {
                        fetchNexrad = true;
                    }
                }
                // Radar comes first; snowfall is checked only when no radar fetch was queued in
                // this call.
                if (fetchNexrad) {
                    // Stamped when the request is queued, so the throttle counts from the request,
                    // not from the reply.
                    lastRadarFetch = SystemClock.elapsedRealtime();
                    Context applicationContext = context.getApplicationContext();
                    // Radar and snowfall requests share one fixed job id.
                    JobIntentService.enqueueWork(applicationContext, WeatherGovJobIntentService.class, 2147478647,
                            new Intent(applicationContext, WeatherGovJobIntentService.class).setAction(
                            "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_radar"));
                }
                else if (snowfallVisible) {
                    if (snowfallFetchFast) {
                        if (SystemClock.elapsedRealtime() - lastSnowfallFetch > WeatherGovJobIntentService.weatherCacheMillis) {
                            fetchSnowfall = true;
                        }
                    } else if ((SystemClock.elapsedRealtime() - lastSnowfallFetch) > TimeUnit.MINUTES.toMillis(2)) {
                        fetchSnowfall = true;
                    }
                    if (fetchSnowfall) {
                        lastSnowfallFetch = SystemClock.elapsedRealtime();
                        Context applicationContext = context.getApplicationContext();
                        JobIntentService.enqueueWork(applicationContext, WeatherGovJobIntentService.class, 2147478647,
                                new Intent(applicationContext, WeatherGovJobIntentService.class).setAction(
                                "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_snowfall"));
                    }
                }
            }
            if (radarOverlay != null) {
                // Zoomed in past 10 or navigating hides the overlay, and the loading view is
                // hidden only when the overlay was actually visible.
                if (zoom > 10 || Application.isNavigating()) {
                    if (radarOverlay.isVisible()) {
                        radarOverlay.setVisible(false);
                        ((MainActivity)listener).hideLoadingView();
                    }
                } else if (!radarOverlay.isVisible()) {
                    // Shown again only if the user still has radar selected.
                    if (radarVisible) {
                        radarOverlay.setVisible(true);
                        ((MainActivity)listener).showHintView();
                    }
                }
            }
            if (snowfallOverlay != null) {
                if (zoom > 10 || Application.isNavigating()) {
                    if (snowfallOverlay.isVisible()) {
                        snowfallOverlay.setVisible(false);
                        ((MainActivity)listener).hideLoadingView();
                    }
                } else if (!snowfallOverlay.isVisible()) {
                    // Shown again only if the user still has snowfall selected.
                    if (snowfallVisible) {
                        snowfallOverlay.setVisible(true);
                        ((MainActivity)listener).showHintView();
                    }
                }
            }

            // Rescale the weather point icons when the zoom level changes enough
            if (!((HashMap) markerCache.second).isEmpty()) {
                if (lastZoom != null) {
                    // Skips rescaling while both zooms are under 6.7: 5.0 to 6.5 does nothing, but
                    // 5.0 to 7.0 goes on to the bucket check.
                    if (!((lastZoom < 6.7f) && (zoom < 6.7f))) {
                        if (hasZoomBucketChanged(lastZoom, zoom)) {
                            int preferredSize = getPoiIconSize(zoom);
                            // Weather icons are drawn 16 larger than the superclass's POI icon
                            // size.
                            preferredSize += 16;
                            for (MapOverlayItem marker : (Collection<MapOverlayItem>) ((HashMap) markerCache.second).values()) {
                                if (marker.marker != null) {
                                    BitmapDescriptor iconDescriptor = MapUtils.getMarkerIcon(context, R.drawable.ic_weatherpoi, preferredSize, preferredSize, null);
                                    if (iconDescriptor != null) {
                                        marker.marker.setIcon(iconDescriptor);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Updated only when a camera position exists.
            lastZoom = zoom;
        }
    }

    /**
     * Turning snowfall on shows its legend and turns radar off; setRadarVisible(false) never calls
     * back here, so the mutual calls stop after one step.
     */
    public final void setSnowfallVisible(boolean visible) {
        snowfallVisible = visible;
        if (visible) {
            if (snowfallLegendView != null) {
                snowfallLegendView.setVisibility(View.VISIBLE);
            }
            setRadarVisible(false);
            if (snowfallOverlay == null) {
                // The first fetch is sent only when the zoom is known and at most 10; it then
                // returns without notifyCameraChanged, as there is no overlay to show yet.
                if (lastZoom != null && lastZoom <= 10) {
                    Context context = getContext();
                    if (context != null) {
                        lastSnowfallFetch = SystemClock.elapsedRealtime();
                        Context applicationContext = context.getApplicationContext();
                        JobIntentService.enqueueWork(applicationContext, WeatherGovJobIntentService.class, 2147478647,
                                new Intent(applicationContext, WeatherGovJobIntentService.class).setAction(
                                "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_snowfall"));
                    }
                    return;
                }
            }
            // With an overlay, or zoom unknown or past 10, notifyCameraChanged decides visibility
            // and any throttled refetch.
            notifyCameraChanged();
        } else {
            // Turning off hides the overlay but keeps it, so turning it on again shows it without
            // a new fetch.
            if (snowfallOverlay != null) {
                if (snowfallOverlay.isVisible()) {
                    snowfallOverlay.setVisible(false);
                }
            }
            if (snowfallLegendView != null) {
                snowfallLegendView.setVisibility(View.GONE);
            }
            // The loading view is hidden only when neither layer remains on.
            if (!radarVisible) {
                ((MainActivity) listener).hideLoadingView();
            }
        }
    }

    /**
     * Mirror of setSnowfallVisible for radar: turning it on shows the legend, turns snowfall off,
     * and either fetches once or runs notifyCameraChanged.
     */
    public final void setRadarVisible(boolean visible) {
        radarVisible = visible;
        if (visible) {
            if (radarLegendView != null) {
                radarLegendView.setVisibility(View.VISIBLE);
            }
            setSnowfallVisible(false);
            if (radarOverlay == null) {
                // Same first-fetch rule as snowfall: known zoom of at most 10, then return.
                if (lastZoom != null && lastZoom <= 10) {
                    Context context = getContext();
                    if (context != null) {
                        lastRadarFetch = SystemClock.elapsedRealtime();
                        Context applicationContext = context.getApplicationContext();
                        JobIntentService.enqueueWork(applicationContext, WeatherGovJobIntentService.class, 2147478647,
                                new Intent(applicationContext, WeatherGovJobIntentService.class).setAction(
                                "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_radar"));
                    }
                    return;
                }
            }
            notifyCameraChanged();
        } else {
            // Hides the radar overlay but keeps it for a later switch back on.
            if (radarOverlay != null) {
                if (radarOverlay.isVisible()) {
                    radarOverlay.setVisible(false);
                }
            }
            if (radarLegendView != null) {
                radarLegendView.setVisibility(View.GONE);
            }
            if (!snowfallVisible) {
                ((MainActivity) listener).hideLoadingView();
            }
        }
    }

    /**
     * The number of weather overlays switched on, radar and snowfall. The main screen shows their
     * legends while there is one.
     */
    public final int getLayerCount() {
        return (radarVisible ? 1 : 0) + (snowfallVisible ? 1 : 0);
    }

    /**
     * Drops the weather markers along the route and asks for them again, as after the route is
     * removed.
     */
    public final void reloadLayers() {
        markerCache.clearAll();
        setRefreshPending(true);
    }

    /**
     * Walks the cache's map values, skipping entries that have no map marker yet.
     */
    public final void setMarkersVisible(boolean visible) {
        for (MapOverlayItem poi : (Collection<MapOverlayItem>) ((HashMap) markerCache.second).values()) {
            if (poi.marker != null) {
                poi.marker.setVisible(visible);
            }
        }
    }

    @Override
    public final void onPoiSettingChanged() {
        super.onPoiSettingChanged();
        FragmentActivity context = getActivity();
        if (MapUtils.isActivityGone(context)) {
            return;
        }
        if (cameraPosition == null) {
            return;
        }
        // Unlike notifyCameraChanged, this recomputes every icon from the current zoom, with no
        // bucket check, since the POI setting itself changed.
        int preferredSize = getPoiIconSize(cameraPosition.zoom);
        preferredSize += 16;
        for (MapOverlayItem marker : (Collection<MapOverlayItem>) ((HashMap) markerCache.second).values()) {
            if (marker.marker != null) {
                BitmapDescriptor iconDescriptor = MapUtils.getMarkerIcon(context, R.drawable.ic_weatherpoi, preferredSize, preferredSize, null);
                if (iconDescriptor != null) {
                    marker.marker.setIcon(iconDescriptor);
                }
            }
        }
    }
}
