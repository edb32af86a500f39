package app.route;

import android.net.Uri;

import java.util.concurrent.TimeUnit;

/**
 * Content URI of the traffic points (server id _data15, position _data1/_data2, name _data3,
 * category _data23 and the time it was stored _data25); the provider's paths trafficpoint_type, trafficpointid and
 * in_bounds are appended to it.
 */
public abstract class TrafficPointContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.control/trafficpoint");
    /**
     * A stored name older than this is fetched again from the server.
     */
    public static final long NAME_CACHE_EXPIRATION_MILLIS = TimeUnit.DAYS.toMillis(7);
}
