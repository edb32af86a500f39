package app.main.data;

import android.net.Uri;

/**
 * Content URI of the load board provider: loads near a point fetched from the server, loads in
 * bounds or by id, their visibility and the removal of expired ones. No provider of the tree
 * serves it yet, so queries answer null.
 */
public abstract class LoadsContract {
    public abstract static class LoadsEndpoint {
        public static final Uri CONTENT_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.loads/loads");
    }
}
