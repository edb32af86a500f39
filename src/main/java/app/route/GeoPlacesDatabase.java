package app.route;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of RouteProvider. `geoplaces` holds the places the user looked at and the
 * favorites, in the columns GeoPlace.toContentValues writes: a favorite is a row with its marker
 * JSON in _data20 (and the marker's folder in _data36, NULL when it has none); a row without a
 * marker is a history entry. _data21 is the time the row was last written. `itineraries` holds
 * one row per itinerary: its label (_data3) and its places as JSON text (_idata1).
 */
public final class GeoPlacesDatabase extends SQLiteOpenHelper {

    public GeoPlacesDatabase(final Context context) {
        super(context.getApplicationContext(), "geoplaces.db", null, 1);
    }

    @Override
    public final void onCreate(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `geoplaces` (`_id` INTEGER PRIMARY KEY, `_data1` REAL, `_data2` REAL, `_data1b` REAL, `_data2b` REAL, `_data3` TEXT, `_data4` TEXT, `_data5` TEXT, `_data6` TEXT, `_data7` TEXT, `_data8` TEXT, `_data9` TEXT, `_data10` TEXT, `_data11` TEXT, `_data12` TEXT, `_data13` TEXT, `_data14` TEXT, `_data15` TEXT, `_data16` TEXT, `_data17` TEXT, `_data18` TEXT, `_data19` TEXT, `_data20` TEXT, `_data21` INTEGER, `_data23` INTEGER, `_data26` TEXT, `_data30` TEXT, `_data31` TEXT, `_data36` TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `itineraries` (`_id` INTEGER PRIMARY KEY, `_data3` TEXT, `_idata1` TEXT)");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        onCreate(database);
    }
}
