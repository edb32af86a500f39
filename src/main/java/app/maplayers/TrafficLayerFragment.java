/*
 * Keeps traffic points on the map in step with the camera and the road-closure preference.
 * onMapReady registers trafficIntentReceiver for the traffic-point service's local broadcast and
 * posts a one-off runnable 2.5 s later. onResume and camera changes reschedule refreshTask 200 ms
 * out on mainHandler, so a burst of changes yields one run. requestTrafficPoints sends the visible
 * bounds to TrafficPointJobIntentService. Taps on cached markers ask that service for the tapped
 * point's details. onDestroyView cancels the pending refresh, clears the cache and unregisters the
 * receiver.
 */
package app.maplayers;

import app.billing.PoiMarker;

import app.chatbot.MapOverlayItem;

import app.chatbot.MapUtils;

import app.core.MultiTypeHolder;

import app.receivers.DelegatingReceiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;

public class TrafficLayerFragment extends PoisLayerMapFragment {

    /**
     * Main-looper handler; each removeCallbacks followed by postDelayed on it leaves at most one
     * refreshTask pending.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final MapLayerRunnable refreshTask = new MapLayerRunnable(this, 1);
    public final DelegatingReceiver trafficIntentReceiver = new DelegatingReceiver(this, 17);
    public final MultiTypeHolder markerCache = new MultiTypeHolder(7);
    public Float zoomLevel;
    /**
     * Gates requestTrafficPoints and is cleared in onDestroyView.
     */
    public boolean isMapReady = false;
    public GoogleMap googleMap;
    /**
     * Starts false, so no query is sent until onResume has read the preference.
     */
    public boolean roadClosuresEnabled = false;
    public final void requestTrafficPoints() {
        // Returns quietly while the activity is gone or the map is missing or not ready.
        if (MapUtils.isActivityGone(getActivity()) || googleMap == null || !isMapReady) {
            return;
        }
        if (!roadClosuresEnabled) {
            return;
        }
        // A RuntimeRemoteException from the Maps calls below is swallowed, and that query is
        // skipped.
        try {
            // Null bounds mean there is nothing to query.
            LatLngBounds latLngBounds = getVisibleBounds();
            if (latLngBounds == null) {
                return;
            }
            // The service's enqueueQuery takes the route library's bounds type, not the Google
            // Maps one.
            LatLonBounds ltlnbounds = MapUtils.toLatLonBounds(latLngBounds);
            Context context = getContext();
            if (context != null) {
                TrafficPointJobIntentService.enqueueQuery(context, ltlnbounds);
            }
        } catch (RuntimeRemoteException ignored) {}
    }

    @Override
    public void onDestroyView() {
        // Marks the map not ready and cancels the pending refresh before dropping the map
        // reference.
        isMapReady = false;
        mainHandler.removeCallbacks(refreshTask);
        markerCache.clearAll();
        if (googleMap != null) {
            googleMap = null;
        }
        Context context = getContext();
        if (context != null) {
            // Pairs with the registration in onMapReady.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(trafficIntentReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        Context context = getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(trafficIntentReceiver, intentFilter);
            // Runs once, 2500 ms after the map arrives, and is posted only when a context was
            // available for the registration.
            new Handler(Looper.getMainLooper()).postDelayed(new MapLayerRunnable(this, 0), 2500L);
        }
        super.onMapReady(googleMap);
    }

    @Override
    public void onPause() {
        super.onPause();
        // No refresh runs while paused; onResume schedules a new one.
        mainHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            boolean showRoadClosures = true;
            try {
                // Defaults to true; a ClassCastException from a value stored under another type
                // also leaves it true.
                showRoadClosures = MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_ROAD_CLOSURES", true);
            } catch (ClassCastException ignored) {}
            roadClosuresEnabled = showRoadClosures;
            if (!roadClosuresEnabled) {
                // With road closures off, the cached traffic markers are dropped.
                markerCache.clearAll();
            }
            mainHandler.removeCallbacks(refreshTask);
            mainHandler.postDelayed(refreshTask, 200L);
        }
    }

    @Override
    public void notifyCameraChanged() {
        // Debounces refreshes: three changes 50 ms apart give one run, 200 ms after the last
        // change.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 200L);
        super.notifyCameraChanged();
    }

    @Override
    public void onCameraMove() {
        // Cancels the refresh while the camera is still moving; the next camera change reschedules
        // it.
        mainHandler.removeCallbacks(refreshTask);
        super.onCameraMove();
    }

    @Override
    public final boolean onMarkerClicked(Marker marker) {
        // The cache is looked up by the map marker's id.
        String tag = marker.getId();
        MapOverlayItem item = markerCache.getByTag(tag);
        if (item != null) {
            final Context context = getContext();
            if (context != null) {
                PoiMarker place = item.asPlace();
                if (place != null) {
                    Long poiId = place.numericId;
                    if (poiId != null) {
                        // Ask the service for the details of the tapped traffic point
                        Context applicationContext = context.getApplicationContext();
                        Intent intent = new Intent(applicationContext, TrafficPointJobIntentService.class).setAction(
                                "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.action.query_trafficpoint");
                        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.bundle",
                                MapUtils.singleValueBundle(poiId,
                                "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.param_poiid"));
                        // The request goes through the application context under a fixed job id,
                        // with the point id packed in a bundle extra.
                        JobIntentService.enqueueWork(applicationContext, TrafficPointJobIntentService.class, 2147480647, intent);
                    }
                }
            }
            // A cached marker consumes the click even when no request is sent because the context,
            // place or id is missing.
            return true;
        } else {
            // Markers not found in the cache are left to the superclass.
            return super.onMarkerClicked(marker);
        }
    }

    @Override
    public void onPoiSettingChanged() {
        super.onPoiSettingChanged();
        // Cleared after the superclass has handled the setting change.
        markerCache.clearAll();
    }
}
