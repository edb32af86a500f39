package app.route;

import android.net.Uri;

/**
 * The favorites screen's top level (RouteProvider): the favorites out of folders, and one row for
 * each folder while no selection (search) is given.
 */
public abstract class FavoritesContract {
    public static final Uri FAVORITES_URI = Uri.withAppendedPath(RouteProvider.URI_FAVORITES, "top_level");
}
