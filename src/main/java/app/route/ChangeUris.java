package app.route;

import android.net.Uri;

/**
 * Content URIs of the trip statistics provider: trip legs, pending reports, ELD status and
 * telemetry. Changes are notified on the same URIs.
 */
public abstract class ChangeUris {
    public static final Uri TRIPSTATS_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.tripstats/tripstat");
    public static final Uri REPORTS_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.tripstats/pending_reports");
    public static final Uri ELD_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.tripstats/eld");
    public static final Uri TELEMETRY_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.tripstats/telemetry");
}
