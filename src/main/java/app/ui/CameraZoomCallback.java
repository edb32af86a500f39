/*
 * Keeps zooming the main map out one step after each finished animation, until the target point is
 * no longer above the top of the screen or the minimum zoom is reached.
 */
package app.ui;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute4.MainActivity;

public final class CameraZoomCallback implements GoogleMap.CancelableCallback {
    public final MainActivity activity;
    public final LatLng target;

    public CameraZoomCallback(MainActivity mainActivity, LatLng latLng) {
        this.activity = mainActivity;
        this.target = latLng;
    }

    @Override // com.google.android.gms.maps.GoogleMap.CancelableCallback
    public final void onFinish() {
        try {
            // A negative screen y means the target lies above the visible map. Passing this
            // callback to animateCamera makes each 100 ms zoom-out step call onFinish again, and
            // the loop ends once y is 0 or more, the zoom reaches the minimum, or googleMap is
            // null.
            if (this.activity.googleMap != null && this.activity.googleMap.getCameraPosition().zoom > this.activity.googleMap.getMinZoomLevel() && this.activity.googleMap.getProjection().toScreenLocation(this.target).y < 0) {
                this.activity.googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
            }
        } catch (IllegalStateException unused) {
        }
    }

    /**
     * A cancelled step ends the zoom-out loop, because nothing re-arms it here.
     */
    @Override // com.google.android.gms.maps.GoogleMap.CancelableCallback
    public final void onCancel() {
    }
}
