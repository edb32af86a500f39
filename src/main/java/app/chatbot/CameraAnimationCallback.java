/*
 * Chains map camera animations and records the current one in the static MapUtils.cameraState,
 * which each new instance claims in its constructor. When a leg that has a toPosition finishes, it
 * animates on to that position with a follow-up callback whose target is null. That follow-up, or
 * a cancel, clears the slot only if the slot still points to itself, so a newer animation is never
 * wiped.
 */
package app.chatbot;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public final class CameraAnimationCallback implements GoogleMap.CancelableCallback {
    public final int duration;
    public final boolean started;
    public final GoogleMap map;
    public final CameraPosition fromPosition, toPosition;
    public CameraAnimationCallback(final GoogleMap map, final CameraPosition fromPosition, final CameraPosition toPosition, final int duration) {
        super();
        MapUtils.cameraState = this;
        started = true;
        this.map = map;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;
        this.duration = duration;
    }
    @Override
    public final void onCancel() {
        if (MapUtils.cameraState == this) {
            MapUtils.cameraState = null;
        }
    }
    @Override
    public final void onFinish() {
        if (toPosition != null) {
            // Second leg: move on to the target position in half the time
            final CameraUpdate update = CameraUpdateFactory.newCameraPosition(toPosition);
            // Example: a duration of 1000 gives a 500 ms leg. The follow-up keeps 1000, but never
            // reads it because its toPosition is null.
            map.animateCamera(update, duration / 2, new CameraAnimationCallback(map, toPosition, null, duration));
        } else if (MapUtils.cameraState == this) {
            MapUtils.cameraState = null;
        }
    }
}
