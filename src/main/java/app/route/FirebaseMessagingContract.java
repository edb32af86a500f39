package app.route;

import android.net.Uri;

/**
 * Content URI of the stored push messages; a message's own URI appends its id.
 */
public abstract class FirebaseMessagingContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.firebasemessaging/firebasemessaging");
}
