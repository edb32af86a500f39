package app.maplayers;

import androidx.core.app.JobIntentService;

import app.receivers.DelegatingReceiver;

import app.billing.PoiMarker;

import app.chatbot.MapOverlayItem;

import app.chatbot.MapUtils;

import app.core.MultiTypeHolder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * PoisLayerMapFragment adds a points of interest layer to the map.
 */
public class PoisLayerMapFragment extends GeoPlacesLayerMapFragment {

    public final Handler handler3 = new Handler(Looper.getMainLooper());
    /**
     * This is reused for every poll so removeCallbacks can find and cancel it.
     */
    public final PoisRunnable pollRunnable2 = new PoisRunnable(this, 1);
    public final DelegatingReceiver receiver2 = new DelegatingReceiver(this, 16);

    public boolean ready2 = false;

    public GoogleMap map3;
    public Float cachedZoom2;
    public final MultiTypeHolder cache2 = new MultiTypeHolder(7);

    @Override
    public void onDestroyView() {
        // Clearing ready2 makes any poll that still runs do nothing. map3 is also nulled for the
        // delayed startup run.
        ready2 = false;
        handler3.removeCallbacks(pollRunnable2);
        cache2.clearAll();
        if (map3 != null) {
            map3 = null;
        }
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(receiver2);
        }
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map3 = googleMap;
        if (getContext() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service");
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(receiver2, filter);
            // The first query waits 2.5 s. queryPois does nothing until this run sets ready2.
            new Handler(Looper.getMainLooper()).postDelayed(new PoisRunnable(this, 0),
                    2500L);
        }
        super.onMapReady(googleMap);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler3.removeCallbacks(pollRunnable2);
    }

    @Override
    public void onResume() {
        super.onResume();
        schedulePoll();
    }

    @Override
    public void notifyCameraChanged() {
        handler3.removeCallbacks(pollRunnable2);
        handler3.postDelayed(pollRunnable2, 200L);
        super.notifyCameraChanged();
    }

    @Override
    public void onCameraMove() {
        handler3.removeCallbacks(pollRunnable2);
        super.onCameraMove();
    }

    @Override
    public boolean onMarkerClicked(Marker marker) {
        String id = marker.getId();
        // Only markers held in cache2 are handled here. Others fall through to the lower layers.
        MapOverlayItem item = cache2.getByTag(id);
        if (item != null) {
            Context context = getContext();
            if (context != null) {
                PoiMarker poi = item.asPlace();
                if (poi != null && poi.numericId != null) {
                    PoiJobIntentService.startQueryPoi(context, poi.numericId,
                            false);
                }
            }
            // A marker from this layer counts as consumed even when it has no numericId and no
            // query was sent.
            return true;
        }
        return super.onMarkerClicked(marker);
    }

    @Override
    public void onPoiSettingChanged() {
        // super clears the geo places cache. This layer then clears its own.
        super.onPoiSettingChanged();
        cache2.clearAll();
    }

    public final void queryPois() {
        FragmentActivity activity = getActivity();
        // cameraPosition is required because its zoom goes into the request.
        if (!MapUtils.isActivityGone(activity) && map3 != null && cameraPosition != null
                && ready2) {
            LatLngBounds visibleBounds = getVisibleBounds();
            if (visibleBounds != null) {
                LatLonBounds latLonBounds = MapUtils.toLatLonBounds(visibleBounds);
                double zoom = cameraPosition.zoom;
                Context applicationContext = activity.getApplicationContext();
                // stop queries still running before sending the new one
                synchronized (PoiJobIntentService.stopLock) {
                    // The flag is set under PoiJobIntentService.lock before the stop intent is
                    // enqueued.
                    PoiJobIntentService.stopRequested = true;
                }
                // The stop intent and the query below are enqueued with the same value,
                // 2147472647, and the stop goes first.
                JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647,
                        new Intent(applicationContext, PoiJobIntentService.class).setAction(
                                "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.stop_running_intents"));
                Context queryContext = activity.getApplicationContext();
                Intent intent = new Intent(queryContext, PoiJobIntentService.class).setAction(
                        "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.query_in_bounds");
                // The keys pair with the values below by position: north, east, south and west
                // come from the northeast and southwest corners, and show carries the zoom.
                String[] keys = {"com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_n",
                        "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_e",
                        "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_s",
                        "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_w",
                        "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_show"};
                LatLon northeast = latLonBounds.northeast;
                LatLon southwest = latLonBounds.southwest;
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.bundle",
                        MapUtils.createBundle(keys, Double.valueOf(northeast.lat),
                                Double.valueOf(northeast.lon),
                                Double.valueOf(southwest.lat),
                                Double.valueOf(southwest.lon), Double.valueOf(zoom)));
                JobIntentService.enqueueWork(queryContext, PoiJobIntentService.class, 2147472647, intent);
            }
        }
    }

    public final void schedulePoll() {
        handler3.removeCallbacks(pollRunnable2);
        // This debounces to one pending poll, 200 ms after the last call.
        handler3.postDelayed(pollRunnable2, 200L);
    }

}
