package app.route;

import android.net.Uri;

/**
 * Content URI of the weather queries; query_weather_from_server with PARAM_LAT and PARAM_LON gives
 * the latest observation near the point.
 */
public abstract class WeatherContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.control/weather");
}
