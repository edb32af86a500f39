package util;

/**
 * Angle helpers for map geometry.
 */
public final class GeoMath {
    private GeoMath() {
    }

    /**
     * The bearing in [0, 360): -90 gives 270, 450 gives 90.
     */
    public static float normalizeBearing(final float bearing) {
        final float value = bearing % 360f;
        return value < 0f ? value + 360f : value;
    }
}
