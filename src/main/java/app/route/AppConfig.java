package app.route;

import android.net.Uri;

import java.util.concurrent.TimeUnit;

/**
 * Content URIs of the POI provider, and the age after which a cached POI row is fetched again from
 * the server.
 */
public abstract class AppConfig {
    public static final Uri CONTENT_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.pois/poi");
    public static final Uri CATEGORIES_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.pois/poi_category");
    public static final long POI_MAX_AGE = TimeUnit.HOURS.toMillis(1);
}
