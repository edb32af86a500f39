package app.maplayers;

/**
 * WeatherLayerFragment requires its host context to implement this; it calls back
 * through a cast to MainActivity.
 */
public interface WeatherLayerListener {
}
