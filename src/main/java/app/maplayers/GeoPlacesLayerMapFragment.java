package app.maplayers;

import androidx.core.app.JobIntentService;

import app.receivers.DelegatingReceiver;

import app.billing.MapFragment;

import app.core.MultiTypeHolder;

import app.chatbot.MapUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.ColorInt;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

/**
 * GeoPlacesLayerMapFragment adds a geo places layer to the map.
 */
public class GeoPlacesLayerMapFragment extends MapFragment {

    /**
     * All polling goes through this handler on the main thread, so the lifecycle methods and run()
     * never race.
     */
    public final Handler handler2 = new Handler(Looper.getMainLooper());
    public final GeoPlacesRunnable pollRunnable =
            new GeoPlacesRunnable(this, 1);
    public final DelegatingReceiver receiver = new DelegatingReceiver(this, 14);
    /**
     * This is about 1.2 km. It comes from roughly 835 m per 0.0075 degrees on each axis at the
     * equator, combined as a diagonal.
     */
    public final float tolerance;

    public boolean ready = false;
    public boolean showPois = false;

    public GoogleMap map2;
    @ColorInt
    public int primaryColor;
    @ColorInt
    public int secondaryColor;
    public Float cachedZoom;
    public final MultiTypeHolder cache = new MultiTypeHolder(7);

    public GeoPlacesLayerMapFragment() {
        // distance in meters of a 0.0075 degree diagonal offset at the equator
        float[] result = new float[1];
        Location.distanceBetween(0.0, 0.0, 0.0075,
                0.0075, result);
        tolerance = result[0];
    }

    @Override
    public void onAttach(Context context) {
        this.primaryColor = ContextCompat.getColor(context, R.color.primaryColor);
        this.secondaryColor = ContextCompat.getColor(context, R.color.secondaryColor);
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // The 5 matches the id passed to .b(5, ...) in GeoPlacesRunnable's startup branch.
        LoaderManager.getInstance(this).destroyLoader(5);
        ready = false;
        // This cancels only the poll. The startup runnable is posted on its own Handler, so it
        // relies on the map2 null check instead.
        handler2.removeCallbacks(pollRunnable);
        cache.clearAll();
        if (map2 != null) {
            map2 = null;
        }
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(receiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map2 = googleMap;
        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(receiver, filter);
            // The first query waits 2.5 s. Until then ready stays false and polls do nothing.
            new Handler(Looper.getMainLooper()).postDelayed(new GeoPlacesRunnable(this,
                            0),
                    2500L);
        }
        super.onMapReady(googleMap);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler2.removeCallbacks(pollRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            boolean showFavorites = true;
            try {
                // getBoolean throws ClassCastException if the key holds a non-boolean value. In
                // that case the default of true is kept.
                showFavorites = MapUtils.getPreferences(context)
                        .getBoolean("PREFS_SHOW_FAVORITES", true);
            } catch (ClassCastException ignored) {
            }
            // Places are shown only when both favorites and POIs are enabled. Turning either off
            // empties the cache.
            showPois = showFavorites
                    && MapUtils.getPreferences(context)
                    .getBoolean("PREFS_MAP_OPTIONS_POIS", true);
            if (!showPois) {
                cache.clearAll();
            }
            handler2.removeCallbacks(pollRunnable);
            // Calling removeCallbacks first keeps at most one poll pending, fired 200 ms after the
            // last trigger.
            handler2.postDelayed(pollRunnable, 200L);
        }
    }

    @Override
    public void notifyCameraChanged() {
        handler2.removeCallbacks(pollRunnable);
        // This debounces camera moves. A burst of changes within 200 ms yields a single query.
        handler2.postDelayed(pollRunnable, 200L);
        super.notifyCameraChanged();
    }

    @Override
    public void onCameraMove() {
        handler2.removeCallbacks(pollRunnable);
    }

    @Override
    public void onPoiSettingChanged() {
        cache.clearAll();
    }

    public final void queryInBounds() {
        if (!MapUtils.isActivityGone(getActivity()) && map2 != null && ready && showPois) {
            try {
                // Map calls can throw RuntimeRemoteException. The catch below skips this query,
                // and the next camera change retries.
                LatLngBounds visibleBounds = getVisibleBounds();
                if (visibleBounds != null) {
                    LatLonBounds bounds = MapUtils.toLatLonBounds(visibleBounds);
                    Context context = getContext();
                    if (context != null) {
                        Context applicationContext = context.getApplicationContext();
                        Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class);
                        intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_in_bounds");
                        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_latlonbounds",
                                bounds);
                        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
                    }
                }
            } catch (RuntimeRemoteException ignored) {
            }
        }
    }

}
