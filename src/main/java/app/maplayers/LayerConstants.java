package app.maplayers;

/**
 * LayerConstants is the final map fragment of the layer chain.
 */
public final class LayerConstants extends WeatherLayerFragment {

    /**
     * This is a compile-time constant, so callers inline the value 0 when compiled.
     */
    public static final int DEFAULT_MODE = 0;

}
