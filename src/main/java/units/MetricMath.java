package units;

/**
 * Metric unit helpers of the app's measures.
 */
public final class MetricMath {
    private MetricMath() {
    }

    /**
     * Whole centimetres as {metres, centimetres}: 415 gives {4, 15}.
     */
    public static int[] toMetersAndCentimeters(final int centimeters) {
        return new int[]{centimeters / 100, centimeters % 100};
    }
}
