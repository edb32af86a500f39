/*
 * A camera-animation callback that, once the earlier animation finishes, turns the map to face
 * from the segment's end position toward its destination placemark. It keeps the current target,
 * zoom and tilt, animates only the rotation over 100 ms, and then hands on to CameraZoomCallback
 * with the destination. A cancelled animation does nothing, so no rotation follows it, and nothing
 * happens when the map or either position is null.
 */
package app.ui;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.albetia.smarttruckroute4.MainActivity;

import app.chatbot.MapUtils;
import app.route.RouteSegment;

public final class CameraBearingCallback implements GoogleMap.CancelableCallback {
    public final MainActivity activity;
    public final RouteSegment navPanel;
    public CameraBearingCallback(MainActivity activity, RouteSegment panel) {
        this.activity = activity;
        this.navPanel = panel;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onFinish() {
        MainActivity act = this.activity;
        if (act.googleMap != null) {
            RouteSegment segment = this.navPanel;
            if (segment.endPosition != null && segment.destPlacemark != null) {
                // Location.distanceBetween writes the distance in metres to index 0 and the
                // initial bearing in degrees to index 1. Two slots are enough because the final
                // bearing is not needed.
                float[] distance = new float[2];
                Location.distanceBetween(
                        segment.endPosition.lat,
                        segment.endPosition.lon,
                        segment.destPlacemark.position.lat,
                        segment.destPlacemark.position.lon,
                        distance
                );
                float targetBearing = distance[1];
                CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(
                        new com.google.android.gms.maps.model.CameraPosition.Builder(act.googleMap.getCameraPosition())
                                .bearing(targetBearing)
                                .build()
                );
                CameraZoomCallback callback = new CameraZoomCallback(act, MapUtils.toLatLng(segment.destPlacemark.position));
                act.googleMap.animateCamera(update, 100, callback);
            }
        }
    }
}
