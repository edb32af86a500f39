package app.route;

import android.net.Uri;

/**
 * Content URI of the geo border provider; its queries append their own path segment.
 */
public abstract class GeoBorderContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.geoborders/geoborder");
}
