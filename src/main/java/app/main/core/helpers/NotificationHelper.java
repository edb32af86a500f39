package app.main.core.helpers;

import android.content.Context;
import android.database.ContentObserver;

import app.route.AppConfig;

/**
 * Tells the observers of the POI provider that the places of one type changed, so the lists and
 * map layers showing them load again.
 */
public final class NotificationHelper {
    public static void notifyPoiUpdated(Context context, int type, ContentObserver observer, boolean syncToNetwork) {
        context.getContentResolver().notifyChange(AppConfig.CONTENT_URI.buildUpon().appendPath("type")
                .appendPath(Integer.toString(type)).build(), observer, syncToNetwork);
    }
}
