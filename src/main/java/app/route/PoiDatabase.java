package app.route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

/**
 * The POI database of PoiContentProvider. Table poi holds one row per POI of a category: type
 * _data23, server id _data15, position _data1/_data2, name _data3, chain _data22, store id _data30,
 * highway side _data32, the details fetchPoi adds (_data6 to _data13, _data24, _data33, _data34,
 * _data100 to _data111, _data200 to _data203), the refresh time _data25, the label zoom _data27,
 * the selection mark _data28 (1 along the route, 2 a mile marker on the route, 3 near the route, 4
 * on the map) and the import mark _data35. Table poi_category holds each category's type (_data23)
 * and the server time (_data24) of its last download. Type 10000001 is the mile markers.
 */
public final class PoiDatabase extends SQLiteOpenHelper {
    public PoiDatabase(final Context context) {
        super(context.getApplicationContext(), "poi.db", null, 1);
    }

    @Override
    public final void onCreate(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `poi` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data3` TEXT, `_data6` TEXT, `_data9` TEXT, `_data10` TEXT, `_data11` TEXT, `_data13` TEXT, `_data15` INTEGER NOT NULL, `_data22` INTEGER, `_data23` INTEGER NOT NULL, `_data24` INTEGER, `_data25` INTEGER, `_data26` REAL, `_data27` REAL DEFAULT 4.0, `_data28` INTEGER, `_data30` TEXT, `_data32` TEXT, `_data33` REAL, `_data34` INTEGER, `_data35` INTEGER, "
                + "`_data100` INTEGER, `_data101` INTEGER, `_data102` INTEGER, `_data103` INTEGER, `_data104` INTEGER, `_data105` INTEGER, `_data106` INTEGER, `_data106a` INTEGER, `_data106b` INTEGER, `_data107` TEXT, `_data108` REAL, `_data109` REAL, `_data110` REAL, `_data111` REAL, "
                + "`_data200` INTEGER, `_data201` INTEGER, `_data202` TEXT, `_data203` TEXT, UNIQUE (`_data23`, `_data15`))");
        database.execSQL("CREATE INDEX IF NOT EXISTS `idxpoi_data1_data2` ON `poi` (`_data1`, `_data2`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `idxpoi_data15` ON `poi` (`_data15`)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `poi_category` (`_id` INTEGER PRIMARY KEY, `_data23` INTEGER NOT NULL UNIQUE, `_data24` INTEGER)");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        onCreate(database);
    }

    /**
     * The deprecated lock switch of SQLiteDatabase; an import turns it off while it runs.
     */
    @SuppressWarnings("deprecation")
    public final void setUpdatesEnabled(final boolean enabled) {
        getWritableDatabase().setLockingEnabled(enabled);
    }

    /**
     * Ends the transaction open on the writable database, if there is one.
     */
    public final void endTransaction() {
        final SQLiteDatabase database = getWritableDatabase();
        if (database.inTransaction()) database.endTransaction();
    }

    /**
     * Stores an imported POI: a POI already stored under its type and server id gets the new
     * values, others are added. Returns the row id, -1 on failure.
     */
    public final long insertPoi(final ContentValues values) {
        final SQLiteDatabase database = getWritableDatabase();
        final String[] key = {values.getAsString("_data23"), values.getAsString("_data15")};
        final Cursor cursor = database.query("poi", new String[] {"_id"}, "`_data23` = ? AND `_data15` = ?", key, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                final long id = cursor.getLong(0);
                return database.update("poi", values, "`_id` = ?", new String[] {Long.toString(id)}) == 1 ? id : -1L;
            }
        } finally {
            cursor.close();
        }
        return database.insert("poi", null, values);
    }

    /**
     * Deletes the POIs of a category that the last import did not bring (no import mark), and
     * clears the mark for the next import. Returns the number deleted.
     */
    public final int removeStalePois(final int type) {
        final SQLiteDatabase database = getWritableDatabase();
        final String[] args = {Integer.toString(type)};
        final int removed = database.delete("poi", "`_data23` = ? AND (`_data35` IS NULL OR `_data35` != 1)", args);
        final ContentValues cleared = new ContentValues(1);
        cleared.putNull("_data35");
        database.update("poi", cleared, "`_data23` = ?", args);
        return removed;
    }

    public final Cursor queryPoiById(final long serverId, final String[] projection) {
        return getReadableDatabase().query("poi", projection, "`_data15` = ?", new String[] {Long.toString(serverId)}, null, null, null);
    }

    public final int updatePoi(final long serverId, final ContentValues values) {
        return getWritableDatabase().update("poi", values, "`_data15` = ?", new String[] {Long.toString(serverId)});
    }

    /**
     * Stamps the POI's refresh time with now.
     */
    public final int markPoiRefreshed(final long serverId) {
        final ContentValues values = new ContentValues(1);
        values.put("_data25", System.currentTimeMillis());
        return updatePoi(serverId, values);
    }

    public final int deletePoi(final long serverId) {
        return getWritableDatabase().delete("poi", "`_data15` = ?", new String[] {Long.toString(serverId)});
    }

    public final Cursor queryPois(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder, final String limit) {
        return getReadableDatabase().query("poi", projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    /**
     * The POIs nearest first (unless sortOrder says otherwise).
     */
    public final Cursor queryNearest(final String[] projection, final double latitude, final double longitude, final String selection, final String[] selectionArgs, final String sortOrder) {
        if (sortOrder != null) return getReadableDatabase().query("poi", projection, selection, selectionArgs, null, null, sortOrder);
        return queryNearestFirst(projection, latitude, longitude, selection, selectionArgs == null ? new String[0] : selectionArgs);
    }

    /**
     * The POIs of a category with a store id.
     */
    public final Cursor queryByStore(final int type, final String storeId, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder, final String limit) {
        final String[] where = and("`_data23` = ? AND `_data30` = ?", new String[] {Integer.toString(type), storeId}, selection, selectionArgs);
        return getReadableDatabase().query("poi", projection, where[0], argsOf(where), null, null, sortOrder, limit);
    }

    /**
     * The POIs inside the bounds, edges included; nearest the centre first when one is given and
     * sortOrder is null.
     */
    public final Cursor queryInBounds(final String[] projection, final Double latitude, final Double longitude, final double south, final double west, final double north, final double east, final String selection, final String[] selectionArgs, final String sortOrder) {
        final String[] where = and("`_data1` >= ? AND `_data1` <= ? AND `_data2` >= ? AND `_data2` <= ?",
                new String[] {Double.toString(south), Double.toString(north), Double.toString(west), Double.toString(east)}, selection, selectionArgs);
        if (sortOrder != null || latitude == null || longitude == null) return getReadableDatabase().query("poi", projection, where[0], argsOf(where), null, null, sortOrder);
        return queryNearestFirst(projection, latitude, longitude, where[0], argsOf(where));
    }

    /**
     * True when the category was never downloaded or the server's copy is newer.
     */
    public final boolean needsCategoryUpdate(final int type, final long modified) {
        final Cursor cursor = getReadableDatabase().query("poi_category", new String[] {"_data24"}, "`_data23` = ?", new String[] {Integer.toString(type)}, null, null, null);
        try {
            return !cursor.moveToFirst() || cursor.isNull(0) || cursor.getLong(0) < modified;
        } finally {
            cursor.close();
        }
    }

    public final Cursor queryCategory(final long type, final String[] projection) {
        return getReadableDatabase().query("poi_category", projection, "`_data23` = ?", new String[] {Long.toString(type)}, null, null, null);
    }

    /**
     * Marks the unmarked POIs inside the bounds, other than mile markers. Returns how many.
     */
    public final int selectPoisInBounds(final double south, final double west, final double north, final double east, final int mark) {
        final ContentValues values = new ContentValues(1);
        values.put("_data28", mark);
        return getWritableDatabase().update("poi", values, "`_data28` IS NULL AND `_data23` != 10000001 AND `_data1` >= ? AND `_data1` <= ? AND `_data2` >= ? AND `_data2` <= ?",
                new String[] {Double.toString(south), Double.toString(north), Double.toString(west), Double.toString(east)});
    }

    /**
     * Marks the mile markers inside the bounds with 2. Returns how many.
     */
    public final int selectMileMarkersInBounds(final double south, final double west, final double north, final double east) {
        final ContentValues values = new ContentValues(1);
        values.put("_data28", 2);
        return getWritableDatabase().update("poi", values, "`_data23` = 10000001 AND `_data1` >= ? AND `_data1` <= ? AND `_data2` >= ? AND `_data2` <= ?",
                new String[] {Double.toString(south), Double.toString(north), Double.toString(west), Double.toString(east)});
    }

    /**
     * Orders by the squared distance in degrees, longitude scaled by the latitude's cosine; the
     * centre is bound after the selection's arguments.
     */
    public final Cursor queryNearestFirst(final String[] projection, final double latitude, final double longitude, final String selection, final String[] selectionArgs) {
        final double scale = Math.cos(Math.toRadians(latitude));
        final String sql = SQLiteQueryBuilder.buildQueryString(false, "poi", projection, selection, null, null,
                "((`_data1` - ?) * (`_data1` - ?) + (`_data2` - ?) * (`_data2` - ?) * ?) ASC", null);
        final String[] args = new String[selectionArgs.length + 5];
        System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        args[selectionArgs.length] = Double.toString(latitude);
        args[selectionArgs.length + 1] = Double.toString(latitude);
        args[selectionArgs.length + 2] = Double.toString(longitude);
        args[selectionArgs.length + 3] = Double.toString(longitude);
        args[selectionArgs.length + 4] = Double.toString(scale * scale);
        return getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * The clause with the caller's selection added by AND: [0] the selection, [1...] its
     * arguments, the clause's own first.
     */
    public static String[] and(final String clause, final String[] clauseArgs, final String selection, final String[] selectionArgs) {
        final boolean extra = selection != null && !selection.isEmpty();
        final int count = clauseArgs.length + (extra && selectionArgs != null ? selectionArgs.length : 0);
        final String[] result = new String[count + 1];
        result[0] = extra ? "(" + clause + ") AND (" + selection + ")" : clause;
        System.arraycopy(clauseArgs, 0, result, 1, clauseArgs.length);
        if (extra && selectionArgs != null) System.arraycopy(selectionArgs, 0, result, 1 + clauseArgs.length, selectionArgs.length);
        return result;
    }

    public static String[] argsOf(final String[] where) {
        final String[] args = new String[where.length - 1];
        System.arraycopy(where, 1, args, 0, args.length);
        return args;
    }
}
