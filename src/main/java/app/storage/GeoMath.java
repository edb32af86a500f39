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
}
