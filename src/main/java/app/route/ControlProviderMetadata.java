package app.route;

import android.net.Uri;

/**
 * Tables of the control provider that have no contract of their own.
 */
public abstract class ControlProviderMetadata {
    /**
     * The Street View answers, one row per cache key _svcdata1: copyright _svcdata2, date
     * _svcdata3, position _svcdata4/_svcdata5, pano id _svcdata6, bearing _svcdata7 and the time
     * the row was stored _data21.
     */
    public abstract static class Images {
        public static final Uri CONTENT_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.control/images");
    }
}
