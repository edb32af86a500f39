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
}
