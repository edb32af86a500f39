/*
 * Chains a camera rotation onto the end of an earlier map animation. When the earlier animation
 * finishes, the camera turns to the stored bearing and then hands off to a CameraZoomCallback with
 * the stored target; a cancelled animation stops the chain.
 */
package app.ui;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute4.MainActivity;

public final class CameraBearingCallback2 implements GoogleMap.CancelableCallback {
    public final MainActivity mainActivity;
    public final float bearing;
    public final LatLng target;

    public CameraBearingCallback2(final MainActivity mainActivity, final float bearing, final LatLng target) {
        this.mainActivity = mainActivity;
        this.bearing = bearing;
        this.target = target;
    }

    /**
     * Cancellation does nothing, so neither the rotation nor the zoom step that follows runs.
     */
    @Override
    public final void onCancel() {}

    @Override
    public final void onFinish() {
        final MainActivity mainActivity = this.mainActivity;
        final GoogleMap googleMap = mainActivity.googleMap;
        // With no map on the activity the chain ends here.
        if (googleMap != null) {
            // The current camera position is copied and only its bearing is replaced, so target,
            // zoom and tilt stay as they are.
            final CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(googleMap.getCameraPosition()).bearing(this.bearing).build());
            // The 100 ms animation gets a CameraZoomCallback as its callback, so the next step
            // runs only once this rotation finishes.
            mainActivity.googleMap.animateCamera(update, 100, new CameraZoomCallback(mainActivity, this.target));
        }
    }
}
