/*
 * Holds the base content URI that the map shape URIs extend.
 */
package app.route;

import android.net.Uri;

public abstract class ProviderContract {
    public static final Uri authorityUri = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.mapshapes");
}
