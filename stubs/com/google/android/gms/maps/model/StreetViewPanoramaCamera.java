// Stand-in for the Maps SDK's com.google.android.gms.maps.model.StreetViewPanoramaCamera (Play
// services can't run here): the direction a Street View panorama is looked at.
package com.google.android.gms.maps.model;

/**
 * Clamps zoom to 0 or more and wraps bearing into 0 to 360 (-30 gives 330); a tilt outside -90 to
 * 90 throws.
 */
public final class StreetViewPanoramaCamera {
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        if (tilt < -90f || tilt > 90f) {
            throw new IllegalArgumentException("Tilt needs to be between -90 and 90 inclusive: " + tilt);
        }
        this.zoom = Math.max(zoom, 0f);
        this.tilt = tilt;
        this.bearing = ((bearing % 360f) + 360f) % 360f;
    }

    public static final class Builder {
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder() {
        }

        public Builder(StreetViewPanoramaCamera previous) {
            zoom = previous.zoom;
            tilt = previous.tilt;
            bearing = previous.bearing;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public StreetViewPanoramaCamera build() {
            return new StreetViewPanoramaCamera(zoom, tilt, bearing);
        }
    }
}
