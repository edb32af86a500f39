// Stand-in for Play services' com.google.android.gms.location.LocationRequest (fused location
// can't run here): the priority, interval and distance of a location request.
package com.google.android.gms.location;

/**
 * Holds only priority, interval, minimum update interval and minimum distance, set once through
 * Builder; a minimum interval left at -1 takes the interval and a larger one is cut to it, so 5000
 * with interval 1000 gives 1000.
 */
public final class LocationRequest {
    private final int priority;
    private final long intervalMillis;
    private final long minUpdateIntervalMillis;
    private final float minUpdateDistanceMeters;

    private LocationRequest(Builder builder) {
        priority = builder.priority;
        intervalMillis = builder.intervalMillis;
        minUpdateIntervalMillis = builder.minUpdateIntervalMillis < 0
                ? builder.intervalMillis : Math.min(builder.minUpdateIntervalMillis, builder.intervalMillis);
        minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
    }

    public int getPriority() {
        return priority;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public float getMinUpdateDistanceMeters() {
        return minUpdateDistanceMeters;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis = -1;
        private float minUpdateDistanceMeters;

        public Builder(int priority, long intervalMillis) {
            if (intervalMillis < 0) {
                throw new IllegalArgumentException("intervalMillis must be greater than or equal to 0");
            }
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            if (minUpdateIntervalMillis < -1) {
                throw new IllegalArgumentException("minUpdateIntervalMillis must be greater than or equal to 0");
            }
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float minUpdateDistanceMeters) {
            if (minUpdateDistanceMeters < 0) {
                throw new IllegalArgumentException("minUpdateDistanceMeters must be greater than or equal to 0");
            }
            this.minUpdateDistanceMeters = minUpdateDistanceMeters;
            return this;
        }

        /** No effect here: the host's providers answer as they are. */
        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
