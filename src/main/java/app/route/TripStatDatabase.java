package app.route;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.TimeUnit;

/**
 * The trip statistics database of TripStatContentProvider: the last fix (tripstat_cache), the
 * odometer of each region and country plus the trip odometer under "_TRIP" (tripstat_odo: time
 * _data5, distance not yet reported _data6, distance _data7, region _data10, country _data12, last
 * report attempt _data25), the reports waiting to be sent (pending_reports), the ELD duty log
 * (eld) and the recorded fixes (telemetry). Distances are in metres, times in milliseconds.
 */
public final class TripStatDatabase extends SQLiteOpenHelper {
    /**
     * A fix more than this after the last one starts a new leg instead of being measured from it.
     */
    public static final long CACHE_EXPIRY = TimeUnit.MINUTES.toMillis(5);
    /**
     * The time between two reports of a region's distance, unless one is asked for now.
     */
    public static final long SYNC_INTERVAL = TimeUnit.DAYS.toMillis(1);
    /**
     * Selection arguments reused by the provider, one and two of them; calls on one instance must
     * not overlap across threads.
     */
    public final String[] singleArgs = new String[1];
    public final String[] pairArgs = new String[2];
    /**
     * Location.distanceBetween's results: distance and the two bearings.
     */
    public final float[] distanceResult = new float[3];

    public TripStatDatabase(final Context context) {
        super(context.getApplicationContext(), "tripstat.db", null, 1);
    }

    @Override
    public final void onCreate(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `tripstat_cache` (`_id` INTEGER PRIMARY KEY, `_data1` REAL, `_data2` REAL, `_data3` REAL, `_data4` REAL, `_data5` INTEGER, `_data10` TEXT, `_data12` TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `tripstat_odo` (`_id` INTEGER PRIMARY KEY, `_data5` INTEGER, `_data6` REAL DEFAULT 0, `_data7` REAL DEFAULT 0, `_data10` TEXT, `_data12` TEXT, `_data25` INTEGER DEFAULT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `pending_reports` (`_id` INTEGER PRIMARY KEY, `_data1` REAL, `_data2` REAL, `_data3` REAL, `_data4` REAL, `_data5` INTEGER, `_data9` TEXT, `_data11` INTEGER, `_data12` TEXT, `_data13` INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `eld` (`_id` INTEGER PRIMARY KEY, `_data1` REAL, `_data2` REAL, `_data5` INTEGER, `_data7` REAL DEFAULT 0, `_data8` INTEGER, `_data10` TEXT, `_data12` TEXT, `_data23` INTEGER, `_data24` INTEGER, `_data25` INTEGER DEFAULT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `telemetry` (`_id` INTEGER PRIMARY KEY, `_data1` REAL, `_data2` REAL, `_data3` REAL, `_data4` REAL, `_data5` INTEGER, `_data14` TEXT, `_data15` REAL, `_data16` REAL, `_data17` INTEGER, `_data18` INTEGER, `_data19` TEXT)");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        onCreate(database);
    }

    /**
     * The odometer row of a region and country ("_TRIP" for both gives the trip odometer): its
     * distance, region, country and time.
     */
    public final Cursor queryDistance(final String region, final String country) {
        return getReadableDatabase().query("tripstat_odo", new String[] {"_data7", "_data10", "_data12", "_data5"}, "`_data10` = ? AND `_data12` = ?", new String[] {region, country}, null, null, null, "1");
    }
}
