package app.route;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored push messages: one row per message, with its id (_data90), type (_data91), sender
 * (_data92), sent time (_data93), time to live (_data94), JSON data (_data95) and read flag (_data96,
 * NULL until read).
 */
public final class FirebaseMessagingDatabase extends SQLiteOpenHelper {
    /**
     * kind 0, the only one the app opens, is the messages table.
     */
    public FirebaseMessagingDatabase(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version, final int kind) {
        super(context, name, factory, version);
    }

    @Override
    public final void onCreate(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `firebasemessaging` (`_id` INTEGER PRIMARY KEY, `_data90` TEXT NOT NULL, `_data91` TEXT DEFAULT NULL, `_data92` TEXT DEFAULT NULL, `_data93` INTEGER DEFAULT NULL, `_data94` INTEGER DEFAULT NULL, `_data95` TEXT DEFAULT NULL, `_data96` INTEGER DEFAULT NULL)");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Messages are a cache of what the server sent, so an upgrade starts over.
        database.execSQL("DROP TABLE IF EXISTS `firebasemessaging`");
        onCreate(database);
    }
}
