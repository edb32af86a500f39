package app.maplayers;

import app.billing.PoiMarker;

import app.chatbot.MapOverlayItem;

import app.chatbot.MapUtils;

import app.core.MultiTypeHolder;




import app.receivers.DelegatingReceiver;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Restriction;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.workers.MapShapesWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * MapShapesLayerMapFragment adds a map shapes layer to the map.
 */
public class MapShapesLayerMapFragment extends TrafficLayerFragment {

    private static final String STATE_POLYLINE_POINTS =
            "com.albetia.smarttruckroute4.map_layers.mapshapeslayermapfragment.key_polyline_points";

    public final Handler handler4 = new Handler(Looper.getMainLooper());
    public final MapShapesRunnable pollRunnable3 =
            new MapShapesRunnable(this, 0);
    public final DelegatingReceiver receiver3 =
            new DelegatingReceiver(this, 15);

    /**
     * While true, the next refresh only sends the delete_circles request and does no bounds query.
     * The following poll does that.
     */
    public boolean clearPending = Application.takeStartupFlag();
    public boolean ready = false;

    public List polylinePoints;
    public String selectedId = null;

    public GoogleMap map5;
    public final MultiTypeHolder shapes = new MultiTypeHolder(7);
    public final MultiTypeHolder pendingShapes = new MultiTypeHolder(7);
    public final HashMap shapeIndex = new HashMap<>();

    public final void clearShapes() {
        // shapes keeps entries that evictMatching spares, while pendingShapes and shapeIndex are
        // emptied completely.
        shapes.evictMatching(20000002, -1);
        pendingShapes.clearAll();
        shapeIndex.clear();
    }

    public final void refreshShapes() {
        FragmentActivity activity = getActivity();
        // All three conditions are needed. ready is set only by the 2.5 s startup run, so earlier
        // polls do nothing.
        if (!MapUtils.isActivityGone(activity) && map5 != null && ready) {
            if (clearPending) {
                // first refresh after startup deletes the stored circles
                HashMap inputValues = new HashMap<>();
                inputValues.put("ACTION",
                        "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.delete_circles");
                OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(MapShapesWorker.class);
                Data inputData = new Data.Builder().putAll(inputValues).build();
                requestBuilder.setInputData(inputData);
                OneTimeWorkRequest request = requestBuilder.build();
                WorkManager.getInstance(activity.getApplicationContext()).enqueue(request);
                // This runs once per startup flag. Later refreshes take the bounds query branch.
                clearPending = false;
            } else {
                try {
                    LatLngBounds visibleBounds = getVisibleBounds();
                    if (visibleBounds != null) {
                        LatLonBounds bounds = MapUtils.toLatLonBounds(visibleBounds);
                        // A RuntimeRemoteException from the map skips this refresh. The next
                        // camera change or resume schedules another.
                        MapShapesWorker.enqueueQueryInBounds(activity, bounds);
                    }
                } catch (RuntimeRemoteException ignored) {
                }
            }
        }
    }

    public final void selectShape(String id) {
        // The previous selection is restored first, so at most one shape is highlighted.
        if (selectedId != null) {
            deselectShape();
        }
        MapOverlayItem item = shapes.getByTag(id);
        if (item != null) {
            PoiMarker poiMarker = item.asPlace();
            if (poiMarker != null && poiMarker.kind == 20000002) {
                FragmentActivity activity = getActivity();
                if (!MapUtils.isActivityGone(activity)) {
                    final float density = MapUtils.getDensity(activity);
                    // The selected width is 10 dp, against 3 dp when deselected. At density 2.0
                    // that is 20 px versus 6 px.
                    item.polyline.setWidth(10f * density);
                    item.polyline.setColor(
                            ContextCompat.getColor(activity, R.color.routeStroke));
                    // A z-index of 10 draws the selected line above unselected ones at 6.
                    item.polyline.setZIndex(10);
                }
            }
        }
        // selectedId records the request even when no matching shape is found, so a later deselect
        // looks it up again.
        selectedId = id;
    }

    public final void deselectShape() {
        if (selectedId == null) {
            // Deselecting with nothing selected does nothing.
            return;
        }
        MapOverlayItem item = shapes.getByTag(selectedId);
        if (item != null) {
            PoiMarker poiMarker = item.asPlace();
            if (poiMarker != null && poiMarker.kind == 20000002) {
                FragmentActivity activity = getActivity();
                if (!MapUtils.isActivityGone(activity)) {
                    final float density = MapUtils.getDensity(activity);
                    item.polyline.setWidth(3f * density);
                    item.polyline.setColor(ContextCompat.getColor(activity, R.color.grid));
                    item.polyline.setZIndex(6);
                }
            }
        }
        selectedId = null;
    }

    public final void deleteShape(Context context, String id) {
        MapOverlayItem item = shapes.getByTag(id);
        if (item != null) {
            PoiMarker poiMarker = item.asPlace();
            // The worker delete is sent only for items with a numericId. The item is removed from
            // shapes in either case.
            if (poiMarker != null && poiMarker.numericId != null) {
                HashMap inputValues = new HashMap<>();
                inputValues.put("ACTION",
                        "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.delete_circle");
                inputValues.put("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_id",
                        poiMarker.numericId);
                OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(MapShapesWorker.class);
                Data inputData = new Data.Builder().putAll(inputValues).build();
                requestBuilder.setInputData(inputData);
                OneTimeWorkRequest request = requestBuilder.build();
                WorkManager.getInstance(context.getApplicationContext()).enqueue(request);
            }
            shapes.removeRequest(item);
        }
    }

    public final Restriction getRestriction(String id) {
        MapOverlayItem item = shapes.getByTag(id);
        if (item != null) {
            PoiMarker poiMarker = item.asPlace();
            if (poiMarker != null && poiMarker.kind == 20000002) {
                return poiMarker.restriction;
            }
        } else {
            item = pendingShapes.getByTag(id);
            if (item != null) {
                PoiMarker poiMarker = item.asPlace();
                if (poiMarker != null && poiMarker.kind == 20000002) {
                    return poiMarker.restriction;
                }
            }
        }
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        String str = null;
        if (savedInstanceState != null) {
            str = savedInstanceState.getString(STATE_POLYLINE_POINTS);
        }
        if (str != null) {
            final String[] pointStrings = str.split("\\|");
            // A string with no '|' is not restored. Pairs that are not two parseable numbers are
            // skipped, and an all-invalid list becomes null.
            if (pointStrings.length > 1) {
                polylinePoints = new ArrayList<>(pointStrings.length);
                LatLng latLng;
                double lat;
                double lng;
                for (String pointStr : pointStrings) {
                    String[] latLngStrings = pointStr.split(",");
                    // For example, "12.5,-3.25|12.6,-3.3" restores two points.
                    if (latLngStrings.length == 2) {
                        try {
                            lat = Double.parseDouble(latLngStrings[0]);
                            lng = Double.parseDouble(latLngStrings[1]);
                            latLng = new LatLng(lat, lng);
                            polylinePoints.add(latLng);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                if (polylinePoints.isEmpty()) {
                    polylinePoints = null;
                }
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // ready is cleared so a poll still queued finds the layer not ready. map5 is nulled for
        // the delayed startup run.
        ready = false;
        handler4.removeCallbacks(pollRunnable3);
        shapes.clearAll();
        pendingShapes.clearAll();
        shapeIndex.clear();
        if (map5 != null) {
            map5 = null;
        }
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(receiver3);
        }
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map5 = googleMap;
        if (getContext() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker");
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(receiver3, filter);
            // The startup run uses mode 1, the ready-setting branch of MapShapesRunnable. It is
            // posted on a fresh Handler, not handler4.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new MapShapesRunnable(this, 1),
                    2500L);
        }
        super.onMapReady(googleMap);
    }

    @Override
    public final void onPause() {
        super.onPause();
        handler4.removeCallbacks(pollRunnable3);
    }

    @Override
    public final void onResume() {
        super.onResume();
        handler4.removeCallbacks(pollRunnable3);
        handler4.postDelayed(pollRunnable3, 200L);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedId != null) {
            final MapOverlayItem item = shapes.getByTag(selectedId);
            if (item != null) {
                PoiMarker poiMarker = item.asPlace();
                // Points are saved only for a selected shape of kind 20000002, joined with '|' in
                // the form onCreateView splits.
                if (poiMarker != null && poiMarker.kind == 20000002) {
                    StringBuilder saveString = new StringBuilder();
                    List<LatLng> points = item.polyline.getPoints();
                    String delimiter;
                    for (LatLng latLng : points) {
                        delimiter = saveString.length() > 0 ? "|" : "";
                        saveString.append(delimiter)
                                .append(MapUtils.toLatLon(latLng));
                    }
                    // A polyline with no points writes nothing, so the restore sees a null string.
                    if (saveString.length() > 0) {
                        outState.putString(STATE_POLYLINE_POINTS, saveString.toString());
                    }
                }
            }
        }
    }

    @Override
    public void notifyCameraChanged() {
        handler4.removeCallbacks(pollRunnable3);
        handler4.postDelayed(pollRunnable3, 200L);
        super.notifyCameraChanged();
    }

    @Override
    public final void onCameraMove() {
        // This cancels the pending poll while the camera moves, and does not post a new one.
        handler4.removeCallbacks(pollRunnable3);
        super.onCameraMove();
    }

}
