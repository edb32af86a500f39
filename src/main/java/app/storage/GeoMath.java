package app.storage;

/**
 * Unit helpers of the app's measures.
 */
public final class GeoMath {
    private GeoMath() {
    }

    /**
     * Whole inches as {feet, inches}: 162 gives {13, 6}.
     */
    public static int[] toFeetAndInches(final int inches) {
        return new int[]{inches / 12, inches % 12};
    }

    /**
     * The bearing in [0, 360): -90 gives 270, 450 gives 90.
     */
    public static float normalizeBearing(final float bearing) {
        final float value = bearing % 360f;
        return value < 0f ? value + 360f : value;
    }

    /**
     * The point reached from (latitude, longitude) after distance metres on the great circle
     * leaving at bearing degrees, on a sphere of the earth's mean radius (6371009 m): latitude
     * into result[0], longitude (in [-180, 180)) into result[1].
     */
    public static void destination(final double latitude, final double longitude, final float bearing, final float distance, final double[] result) {
        final double angle = distance / 6371009.0;
        final double theta = Math.toRadians(bearing);
        final double phi1 = Math.toRadians(latitude);
        final double lambda1 = Math.toRadians(longitude);
        final double sinPhi2 = Math.sin(phi1) * Math.cos(angle) + Math.cos(phi1) * Math.sin(angle) * Math.cos(theta);
        final double phi2 = Math.asin(sinPhi2);
        final double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(angle) * Math.cos(phi1), Math.cos(angle) - Math.sin(phi1) * sinPhi2);
        result[0] = Math.toDegrees(phi2);
        result[1] = ((Math.toDegrees(lambda2) + 540.0) % 360.0) - 180.0;
    }
}
