package app.route;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of ControlContentProvider: the saved vehicles (vehicles), the preconfigured ones
 * (vehicles_preconfigured), the traffic points (trafficpoint) with each category's last download
 * time (trafficpoint_type: type _data23, server time _data24) and the Street View answers (images).
 */
public final class ControlDatabase extends SQLiteOpenHelper {
    public ControlDatabase(final Context context) {
        super(context.getApplicationContext(), "control.db", null, 2);
    }

    @Override
    public final void onCreate(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `vehicles` (`_id` INTEGER PRIMARY KEY, `_data3` TEXT, `_vdata1` TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `vehicles_preconfigured` (`_id` INTEGER PRIMARY KEY, `_data3` TEXT, `_vdata1` TEXT, `_vdata3` TEXT)");
        // _data4 is only read with the name; nothing stores it yet
        database.execSQL("CREATE TABLE IF NOT EXISTS `trafficpoint` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data3` TEXT, `_data4` TEXT, `_data15` INTEGER NOT NULL UNIQUE, `_data23` INTEGER, `_data25` INTEGER)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `idxtrafficpoint_data1_data2` ON `trafficpoint` (`_data1`, `_data2`)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `trafficpoint_type` (`_id` INTEGER PRIMARY KEY, `_data23` INTEGER NOT NULL UNIQUE, `_data24` INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `images` (`_id` INTEGER PRIMARY KEY, `_svcdata1` TEXT NOT NULL UNIQUE, `_svcdata2` TEXT, `_svcdata3` TEXT, `_svcdata4` REAL, `_svcdata5` REAL, `_svcdata6` TEXT, `_svcdata7` REAL, `_data21` INTEGER)");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // version 2 stores each traffic point's category: the cached points and their download
        // times are dropped, so the next pass downloads every category again
        if (oldVersion < 2) {
            database.execSQL("DROP TABLE IF EXISTS `trafficpoint`");
            database.execSQL("DROP TABLE IF EXISTS `trafficpoint_type`");
        }
        onCreate(database);
    }
}
