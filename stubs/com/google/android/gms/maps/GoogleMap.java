// Stand-in for the Maps SDK's com.google.android.gms.maps.GoogleMap (Play services can't run
// here): draws nothing, but hands back the markers and polylines the app puts on it, and keeps
// the camera. The camera target is at the centre of the map view less its padding.
// Camera changes apply at once; the camera listeners, animation callbacks and the loaded callback are posted to
// the main looper, as the real map calls them later on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Markers, polylines and circles take ids from one counter shared by all three, so adding one of
 * each in turn gives m0, pl1 and ci2; every camera update is worked out against the view size less
 * padding, then clamped to zoom 2 to 21.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPoiClickListener {
        void onPoiClick(PointOfInterest poi);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;
    private int nextId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private CancelableCallback runningAnimation;
    private Runnable runningAnimationEnd;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    OnCameraIdleListener onCameraIdleListener;
    OnCameraMoveListener onCameraMoveListener;
    OnCameraMoveStartedListener onCameraMoveStartedListener;

    GoogleMap(View view) {
        this.view = view;
    }

    void setView(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker("m" + nextId++, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline("pl" + nextId++, options);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle("ci" + nextId++, options);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return new GroundOverlay(options);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Fixed at 21 here, while the real map's maximum depends on the map type and the camera's
     * place.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(camera, paddingLeft + width() / 2.0, paddingTop + height() / 2.0);
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        move(update);
        handler.post(() -> cameraMoved(null));
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /** The camera is at its end at once; the callback's onFinish follows on the main looper unless stopped first. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs goes unused here, unlike the real map, which eases the camera over that many
        // milliseconds.
        stopAnimation();
        move(update);
        runningAnimation = callback;
        runningAnimationEnd = () -> {
            runningAnimation = null;
            runningAnimationEnd = null;
            cameraMoved(callback);
        };
        handler.post(runningAnimationEnd);
    }

    /** Stops a camera animation whose end has not been reported yet; its callback gets onCancel. */
    public void stopAnimation() {
        CancelableCallback callback = runningAnimation;
        if (runningAnimationEnd != null) {
            handler.removeCallbacks(runningAnimationEnd);
            runningAnimation = null;
            runningAnimationEnd = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void move(CameraUpdate update) {
        CameraPosition next = update.move.apply(camera, width(), height());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = zoom == next.zoom ? next : new CameraPosition(next.target, zoom, next.tilt, next.bearing);
    }

    private void cameraMoved(CancelableCallback callback) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        if (callback != null) {
            callback.onFinish();
        }
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    /** Width of the map view less its padding. */
    private int width() {
        return view == null ? 0 : Math.max(view.getWidth() - paddingLeft - paddingRight, 0);
    }

    /** Height of the map view less its padding. */
    private int height() {
        return view == null ? 0 : Math.max(view.getHeight() - paddingTop - paddingBottom, 0);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /**
     * Ignored here, unlike the real map, which switches its tiles to the given type.
     */
    public void setMapType(int type) {
    }

    /** True, as the style's JSON is not checked here. */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    /**
     * Always true here; the real map returns false where indoor maps can't be enabled.
     */
    public boolean setIndoorEnabled(boolean enabled) {
        return true;
    }

    /** There are no tiles to wait for: the callback is posted to the main looper at once. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(callback::onMapLoaded);
        }
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    /**
     * This and the click setters below keep nothing, so no click, long click, marker, circle,
     * polyline or point-of-interest tap is ever delivered, unlike the real map.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
    }

    public void setOnPoiClickListener(OnPoiClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }
}
