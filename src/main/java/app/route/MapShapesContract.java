/*
 * Content URIs for map shape circles and restrictions, each made by appending a path segment to
 * the shared provider authority URI.
 */
package app.route;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class MapShapesContract implements BaseColumns
{
    public static final Uri circlesUri = Uri.withAppendedPath(ProviderContract.authorityUri, "mapshapescircles");
    public static final Uri restrictionsUri = Uri.withAppendedPath(ProviderContract.authorityUri, "mapshapesrestrictions");
}
