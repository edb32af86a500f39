/*
 * Manages two SQLite databases from one SQLiteOpenHelper class, chosen by kind: kind 1 opens
 * route.db, with route, route-shape, placemark, corridor and entrance tables, and kind 0 opens
 * geoborder.db, with a table of bounding boxes plus per-region vertex tables. Most insert methods
 * stage rows in the _temp tables. rebuildTables then swaps those tables into the live set 0
 * (unsuffixed names) or set 1 (_1 suffix) in one transaction, and the emptied old tables become
 * the next _temp set. Border lookups filter boxes in queryGeoBorders, then test candidates with an
 * even-odd polygon test in containsPoint, which builds a missing vertex table from assets on first
 * use. The fields scratch, context and queryArgs hold different objects per kind and are reused
 * across calls, so each method works only on a helper of the kind that set up what it casts.
 */
package app.route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import androidx.annotation.Nullable;

import app.chatbot.MapUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * One class serves both databases; the constructor, onCreate and onUpgrade all branch on kind, so
 * each instance stands for one database and should be used only through the methods that match its
 * kind.
 */
public final class RouteDbHelper extends SQLiteOpenHelper {
    /**
     * Fixed for the helper's life and read by every switch: 1 selects route.db and its scratch
     * objects, while 0 also makes onCreate and onUpgrade build the geoborder schema.
     */
    public final int kind;
    /**
     * Holds a compiled Pattern for kinds other than 1, used as the vertex-file delimiter in
     * containsPoint, and a reused ContentValues for kind 1, cleared and refilled by each insert
     * method. Methods cast it without checks, so calling them on the wrong kind throws
     * ClassCastException.
     */
    public final Object scratch;
    /**
     * Holds the application Context for kinds other than 1, which onCreate and containsPoint cast
     * to open assets; for kind 1 it holds a four-element String array that no method here reads.
     */
    public final Object context;
    /**
     * Reused selection-argument array, overwritten on each query and passed directly as
     * selectionArgs: length 4 for kinds other than 1, filled by queryGeoBorders, and length 1 for
     * kind 1, holding the shape id in queryRouteShapeById.
     */
    public final String[] queryArgs;

    public RouteDbHelper(final Context context, final int kind) {
        // Separate file names give the two kinds independent schema versions, 28 for route.db and
        // 3 for geoborder.db, so raising one version runs onUpgrade only for that database. The
        // application Context is passed so the helper does not keep the caller's Context.
        super(context.getApplicationContext(), (kind == 1) ? "route.db" : "geoborder.db", null, (kind == 1) ? 28 : 3);
        this.kind = kind;
        switch (kind) {
            default: {
                // A token ends at a single comma or at a run of whitespace, so both "12.5 -3.25"
                // and "12.5,-3.25" yield the two tokens 12.5 and -3.25.
                scratch = Pattern.compile("(,)|(\\p{javaWhitespace}+)");
                this.context = context.getApplicationContext();
                queryArgs = new String[4];
                break;
            }
            case 1: {
                // Kind 1 needs one slot, for the shape id bound in queryRouteShapeById.
                queryArgs = new String[1];
                this.context = new String[4];
                // One ContentValues is shared by all insert methods; each clears it first, so
                // values from an earlier row never carry into the next.
                scratch = new ContentValues();
                break;
            }
        }
    }

    /**
     * Runs when the database file is first created, inside the helper's transaction. Kind 0
     * rebuilds the geoborder table from the bundled JSON asset; other kinds create the route
     * tables and the two placemark views.
     */
    @Override
    public final void onCreate(final SQLiteDatabase database) {
        switch (kind) {
            case 0: {
                // Dropping first lets onUpgrade reuse this branch to rebuild the table and its
                // indexes from the asset, discarding older rows.
                database.execSQL("DROP INDEX IF EXISTS `idxgeoborder_data2_data1`");
                database.execSQL("DROP INDEX IF EXISTS `idxgeoborder_data2b_data1b`");
                database.execSQL("DROP TABLE IF EXISTS `geoborder`");

                // _data1/_data1b and _data2/_data2b are the lower and upper bounds that
                // queryGeoBorders compares latitude and longitude against; _data12 and _data10
                // together name the vertex table that containsPoint reads.
                database.execSQL("CREATE TABLE IF NOT EXISTS `geoborder` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data1b` REAL NOT NULL, `_data2b` REAL NOT NULL, `_data10` TEXT DEFAULT NULL, `_data12` TEXT DEFAULT NULL)");
                try {
                    // A missing or unreadable asset leaves an empty table rather than failing
                    // creation. The per-region vertex tables are not made here; containsPoint
                    // makes each on demand.
                    importJson(database, ((Context) context).getAssets().open("geo_borders/1.json"));
                }
                catch (IOException ignore) {}
                // The indexes are created after the import, so the bulk insert does not update
                // them row by row; they cover the two box corners that queryGeoBorders filters on.
                database.execSQL("CREATE INDEX IF NOT EXISTS `idxgeoborder_data2_data1` ON `geoborder` (`_data2` ASC, `_data1` DESC)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `idxgeoborder_data2b_data1b` ON `geoborder` (`_data2b` ASC, `_data1b` DESC)");
                break;
            }
            default: {
                createTables(database);

                // Joins each placemark to its route shape by _pdata1 = routeshapes._id and adds
                // the shape's _rdata2, _rdata3, _rdata12 and _rdata13. The inner join leaves out
                // placemarks whose _pdata1 is NULL or matches no shape. filterPlacemarkColumns
                // accepts exactly this view's column names.
                database.execSQL("CREATE VIEW IF NOT EXISTS `viewplacemarks` AS SELECT placemarks._id, placemarks._pdata1, routeshapes._rdata2, routeshapes._rdata3, placemarks._pdata2, placemarks._pdata3, placemarks._pdata4, placemarks._pdata5, placemarks._pdata6, placemarks._pdata7, placemarks._pdata8, placemarks._pdata9,placemarks._pdata10, placemarks._pdata11, placemarks._pdata12, placemarks._pdata13, placemarks._pdata14,  placemarks._pdata15, placemarks._pdata16, placemarks._pdata17, placemarks._pdata18, placemarks._pdata19, placemarks._pdata20, placemarks._pdata21, placemarks._pdata22, placemarks._pdata23, placemarks._pdata24, placemarks._pdata25, placemarks._pdata26, placemarks._pdata27, placemarks._pdata28, placemarks._pdata29, placemarks._pdata30, placemarks._pdata31, placemarks._pdata32, placemarks._pdata33, placemarks._pdata34, placemarks._pdata35, placemarks._pdata36, routeshapes._rdata12, routeshapes._rdata13 From placemarks INNER JOIN routeshapes ON placemarks._pdata1=routeshapes._id ORDER BY placemarks._id ASC");
                // Same view over the set-1 tables, which rebuildTables fills when called with
                // version 1.
                database.execSQL("CREATE VIEW IF NOT EXISTS `viewplacemarks_1` AS SELECT placemarks_1._id, placemarks_1._pdata1, routeshapes_1._rdata2, routeshapes_1._rdata3, placemarks_1._pdata2, placemarks_1._pdata3, placemarks_1._pdata4, placemarks_1._pdata5, placemarks_1._pdata6, placemarks_1._pdata7, placemarks_1._pdata8, placemarks_1._pdata9, placemarks_1._pdata10, placemarks_1._pdata11, placemarks_1._pdata12, placemarks_1._pdata13, placemarks_1._pdata14, placemarks_1._pdata15, placemarks_1._pdata16, placemarks_1._pdata17, placemarks_1._pdata18, placemarks_1._pdata19, placemarks_1._pdata20, placemarks_1._pdata21, placemarks_1._pdata22, placemarks_1._pdata23, placemarks_1._pdata24, placemarks_1._pdata25, placemarks_1._pdata26, placemarks_1._pdata27, placemarks_1._pdata28, placemarks_1._pdata29, placemarks_1._pdata30, placemarks_1._pdata31, placemarks_1._pdata32, placemarks_1._pdata33, placemarks_1._pdata34, placemarks_1._pdata35, placemarks_1._pdata36, routeshapes_1._rdata12, routeshapes_1._rdata13 From placemarks_1 INNER JOIN routeshapes_1 ON placemarks_1._pdata1=routeshapes_1._id ORDER BY placemarks_1._id ASC");
                break;
            }
        }
    }

    /**
     * Kind 0 rebuilds the border table by reusing onCreate. Other kinds drop every route table,
     * staging table and view and recreate them empty, so stored routes are lost, while
     * route_entrances is not dropped and keeps its rows.
     */
    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        switch (kind) {
            case 0: {
                // onCreate drops only geoborder and its two indexes, so every old border row is
                // re-imported, but vertex tables that containsPoint already built stay in place.
                onCreate(database);
                break;
            }
            default: {
                // Indexes are dropped by the names createRouteIndex gives them,
                // idx<table>_rdata3_rdata2.
                dropRouteIndex(database, "routeshapes");
                dropRouteIndex(database, "routeshapes_1");

                database.execSQL("DROP VIEW IF EXISTS `viewplacemarks`");
                database.execSQL("DROP VIEW IF EXISTS `viewplacemarks_1`");

                // The _temp staging tables go too, so rows staged by the insert methods but not
                // yet swapped in by rebuildTables are lost.
                database.execSQL("DROP TABLE IF EXISTS `routeshapes`");
                database.execSQL("DROP TABLE IF EXISTS `routeshapes_1`");
                database.execSQL("DROP TABLE IF EXISTS `routeshapes_temp`");

                database.execSQL("DROP TABLE IF EXISTS `placemarks`");
                database.execSQL("DROP TABLE IF EXISTS `placemarks_1`");
                database.execSQL("DROP TABLE IF EXISTS `placemarks_temp`");

                database.execSQL("DROP TABLE IF EXISTS `routeshapecorridor`");
                database.execSQL("DROP TABLE IF EXISTS `routeshapecorridor_1`");
                database.execSQL("DROP TABLE IF EXISTS `routeshapecorridor_temp`");

                database.execSQL("DROP TABLE IF EXISTS `milemarkercorridor`");
                database.execSQL("DROP TABLE IF EXISTS `milemarkercorridor_1`");
                database.execSQL("DROP TABLE IF EXISTS `milemarkercorridor_temp`");

                database.execSQL("DROP TABLE IF EXISTS `route`");
                database.execSQL("DROP TABLE IF EXISTS `route_temp`");

                createTables(database);

                database.execSQL("CREATE VIEW IF NOT EXISTS `viewplacemarks` AS SELECT placemarks._id, placemarks._pdata1, routeshapes._rdata2, routeshapes._rdata3, placemarks._pdata2, placemarks._pdata3, placemarks._pdata4, placemarks._pdata5, placemarks._pdata6, placemarks._pdata7, placemarks._pdata8, placemarks._pdata9,placemarks._pdata10, placemarks._pdata11, placemarks._pdata12, placemarks._pdata13, placemarks._pdata14,  placemarks._pdata15, placemarks._pdata16, placemarks._pdata17, placemarks._pdata18, placemarks._pdata19, placemarks._pdata20, placemarks._pdata21, placemarks._pdata22, placemarks._pdata23, placemarks._pdata24, placemarks._pdata25, placemarks._pdata26, placemarks._pdata27, placemarks._pdata28, placemarks._pdata29, placemarks._pdata30, placemarks._pdata31, placemarks._pdata32, placemarks._pdata33, placemarks._pdata34, placemarks._pdata35, placemarks._pdata36, routeshapes._rdata12, routeshapes._rdata13 From placemarks INNER JOIN routeshapes ON placemarks._pdata1=routeshapes._id ORDER BY placemarks._id ASC");
                database.execSQL("CREATE VIEW IF NOT EXISTS `viewplacemarks_1` AS SELECT placemarks_1._id, placemarks_1._pdata1, routeshapes_1._rdata2, routeshapes_1._rdata3, placemarks_1._pdata2, placemarks_1._pdata3, placemarks_1._pdata4, placemarks_1._pdata5, placemarks_1._pdata6, placemarks_1._pdata7, placemarks_1._pdata8, placemarks_1._pdata9, placemarks_1._pdata10, placemarks_1._pdata11, placemarks_1._pdata12, placemarks_1._pdata13, placemarks_1._pdata14, placemarks_1._pdata15, placemarks_1._pdata16, placemarks_1._pdata17, placemarks_1._pdata18, placemarks_1._pdata19, placemarks_1._pdata20, placemarks_1._pdata21, placemarks_1._pdata22, placemarks_1._pdata23, placemarks_1._pdata24, placemarks_1._pdata25, placemarks_1._pdata26, placemarks_1._pdata27, placemarks_1._pdata28, placemarks_1._pdata29, placemarks_1._pdata30, placemarks_1._pdata31, placemarks_1._pdata32, placemarks_1._pdata33, placemarks_1._pdata34, placemarks_1._pdata35, placemarks_1._pdata36, routeshapes_1._rdata12, routeshapes_1._rdata13 From placemarks_1 INNER JOIN routeshapes_1 ON placemarks_1._pdata1=routeshapes_1._id ORDER BY placemarks_1._id ASC");
                break;
            }
        }
    }

    /**
     * Creates every route-database table if missing and leaves existing rows alone, so both
     * onCreate and onUpgrade can call it. Within each table family the live set, the _1 set and
     * the _temp set share one layout, which rebuildTables relies on when it swaps them by
     * renaming.
     */
    public static void createTables(final SQLiteDatabase database) {
        // region Tables
        database.execSQL("CREATE TABLE IF NOT EXISTS `route_entrances` (`_id` INTEGER PRIMARY KEY, `_rdata2` REAL, `_rdata3` REAL, `_rdata18` TEXT DEFAULT NULL, `_rdata19` REAL, `_rdata20` REAL)");
        // route and route_temp each hold the two JSON texts from insertRoute; only set 0 has a
        // route table.
        database.execSQL("CREATE TABLE IF NOT EXISTS `route` (`_id` INTEGER PRIMARY KEY, `json_route` TEXT, `json_vehicle` TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `route_temp` (`_id` INTEGER PRIMARY KEY, `json_route` TEXT, `json_vehicle` TEXT)");

        // _pdata25–28, _pdata29–32 and _pdata33–36 are three ramp groups of four that
        // insertPlacemark fills together; insertPlacemark never writes _pdata3, so it stays NULL.
        database.execSQL("CREATE TABLE IF NOT EXISTS `placemarks` (`_id` INTEGER PRIMARY KEY, `_pdata1` INTEGER, `_pdata2` TEXT, `_pdata3` TEXT, `_pdata4` TEXT DEFAULT NULL, `_pdata5` INTEGER DEFAULT NULL, `_pdata6` TEXT DEFAULT NULL, `_pdata7` TEXT DEFAULT NULL, `_pdata8` REAL DEFAULT NULL, `_pdata9` REAL DEFAULT NULL, `_pdata10` INTEGER, `_pdata11` TEXT, `_pdata12` REAL, `_pdata13` REAL, `_pdata14` INTEGER, `_pdata15` REAL, `_pdata16` REAL, `_pdata17` INTEGER, `_pdata18` REAL, `_pdata19` REAL, `_pdata20` INTEGER, `_pdata21` REAL, `_pdata22` REAL, `_pdata23` INTEGER, `_pdata24` TEXT, `_pdata25` INTEGER, `_pdata26` TEXT, `_pdata27` TEXT, `_pdata28` TEXT, `_pdata29` INTEGER, `_pdata30` TEXT, `_pdata31` TEXT, `_pdata32` TEXT, `_pdata33` INTEGER, `_pdata34` TEXT, `_pdata35` TEXT, `_pdata36` TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `placemarks_1` (`_id` INTEGER PRIMARY KEY, `_pdata1` INTEGER, `_pdata2` TEXT, `_pdata3` TEXT, `_pdata4` TEXT DEFAULT NULL, `_pdata5` INTEGER DEFAULT NULL, `_pdata6` TEXT DEFAULT NULL, `_pdata7` TEXT DEFAULT NULL, `_pdata8` REAL DEFAULT NULL, `_pdata9` REAL DEFAULT NULL, `_pdata10` INTEGER, `_pdata11` TEXT, `_pdata12` REAL, `_pdata13` REAL, `_pdata14` INTEGER, `_pdata15` REAL, `_pdata16` REAL, `_pdata17` INTEGER, `_pdata18` REAL, `_pdata19` REAL, `_pdata20` INTEGER, `_pdata21` REAL, `_pdata22` REAL, `_pdata23` INTEGER, `_pdata24` TEXT, `_pdata25` INTEGER, `_pdata26` TEXT, `_pdata27` TEXT, `_pdata28` TEXT, `_pdata29` INTEGER, `_pdata30` TEXT, `_pdata31` TEXT, `_pdata32` TEXT, `_pdata33` INTEGER, `_pdata34` TEXT, `_pdata35` TEXT, `_pdata36` TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `placemarks_temp` (`_id` INTEGER PRIMARY KEY, `_pdata1` INTEGER, `_pdata2` TEXT, `_pdata3` TEXT, `_pdata4` TEXT DEFAULT NULL, `_pdata5` INTEGER DEFAULT NULL, `_pdata6` TEXT DEFAULT NULL, `_pdata7` TEXT DEFAULT NULL, `_pdata8` REAL DEFAULT NULL, `_pdata9` REAL DEFAULT NULL, `_pdata10` INTEGER, `_pdata11` TEXT, `_pdata12` REAL, `_pdata13` REAL, `_pdata14` INTEGER, `_pdata15` REAL, `_pdata16` REAL, `_pdata17` INTEGER, `_pdata18` REAL, `_pdata19` REAL, `_pdata20` INTEGER, `_pdata21` REAL, `_pdata22` REAL, `_pdata23` INTEGER, `_pdata24` TEXT, `_pdata25` INTEGER, `_pdata26` TEXT, `_pdata27` TEXT, `_pdata28` TEXT, `_pdata29` INTEGER, `_pdata30` TEXT, `_pdata31` TEXT, `_pdata32` TEXT, `_pdata33` INTEGER, `_pdata34` TEXT, `_pdata35` TEXT, `_pdata36` TEXT)");

        // _id is set explicitly by insertRouteShape, so it is the shape id that placemarks
        // reference through _pdata1 and that the views join on.
        database.execSQL("CREATE TABLE IF NOT EXISTS `routeshapes` (`_id` INTEGER PRIMARY KEY, `_rdata1` INTEGER, `_rdata2` REAL, `_rdata3` REAL, `_rdata4` REAL, `_rdata21` REAL, `_rdata5` REAL, `_rdata6` REAL DEFAULT NULL, `_rdata7` INTEGER, `_rdata12` TEXT, `_rdata13` TEXT, `_rdata14` INTEGER, `_rdata15` INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `routeshapes_1` (`_id` INTEGER PRIMARY KEY, `_rdata1` INTEGER, `_rdata2` REAL, `_rdata3` REAL, `_rdata4` REAL, `_rdata21` REAL, `_rdata5` REAL, `_rdata6` REAL DEFAULT NULL, `_rdata7` INTEGER, `_rdata12` TEXT, `_rdata13` TEXT, `_rdata14` INTEGER, `_rdata15` INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `routeshapes_temp` (`_id` INTEGER PRIMARY KEY, `_rdata1` INTEGER, `_rdata2` REAL, `_rdata3` REAL, `_rdata4` REAL, `_rdata21` REAL, `_rdata5` REAL, `_rdata6` REAL DEFAULT NULL, `_rdata7` INTEGER, `_rdata12` TEXT, `_rdata13` TEXT, `_rdata14` INTEGER, `_rdata15` INTEGER)");

        // Corridor tables hold one segment per row as the x1, y1, x2, y2 values of
        // insertRouteShapeCorridor or insertMileMarkerCorridor; SQLite assigns _id because those
        // methods do not set it.
        database.execSQL("CREATE TABLE IF NOT EXISTS `routeshapecorridor` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `routeshapecorridor_1` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `routeshapecorridor_temp` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");

        database.execSQL("CREATE TABLE IF NOT EXISTS `milemarkercorridor` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `milemarkercorridor_1` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `milemarkercorridor_temp` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");

        // endregion Tables
    }

    /**
     * Expects one JSON array of objects and runs in its own transaction. Called from onCreate, it
     * nests inside the helper's transaction, and a nested transaction that ends without success
     * makes the outer one roll back when it ends. An IOException empties the table and lets the
     * outer one commit; other exceptions roll back and propagate.
     */
    public static void importJson(final SQLiteDatabase database, final InputStream inputStream) {
        try {
            database.beginTransaction();
            final JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            // The stream must start with a JSON array of objects; any other first token throws
            // IllegalStateException.
            reader.beginArray();
            while (reader.hasNext()) {
                // The six fields are reset for each object, so a value from one entry never fills
                // a gap in the next.
                Double data1 = null;
                Double data2 = null;
                Double data1b = null;
                Double data2b = null;
                String data10 = null;
                String data12 = null;

                reader.beginObject();
                while (reader.hasNext()) {
                    try {
                        switch (reader.nextName()) {
                            // Keys map to columns as s to _data1, w to _data2, n to _data1b, e to
                            // _data2b, r to _data10 and c to _data12; a JSON null is skipped and
                            // leaves its field unset.
                            case "s": {
                                if (reader.peek() == JsonToken.NULL) reader.skipValue();
                                else data1 = reader.nextDouble();
                                break;
                            }
                            case "w": {
                                if (reader.peek() == JsonToken.NULL) reader.skipValue();
                                else data2 = reader.nextDouble();
                                break;
                            }
                            case "n": {
                                if (reader.peek() == JsonToken.NULL) reader.skipValue();
                                else data1b = reader.nextDouble();
                                break;
                            }
                            case "e": {
                                if (reader.peek() == JsonToken.NULL) reader.skipValue();
                                else data2b = reader.nextDouble();
                                break;
                            }
                            case "r": {
                                if (reader.peek() == JsonToken.NULL) reader.skipValue();
                                else data10 = reader.nextString();
                                break;
                            }
                            case "c": {
                                if (reader.peek() == JsonToken.NULL) reader.skipValue();
                                else data12 = reader.nextString();
                                break;
                            }
                            // Unknown keys are skipped, so extra fields in an entry do not stop
                            // the import.
                            default: {
                                reader.skipValue();
                                break;
                            }
                        }
                    }
                    catch (final IllegalStateException | NumberFormatException ignore) {
                        // The failed read leaves the value unread: skip it and keep reading the
                        // remaining fields.
                        reader.skipValue();
                    }
                }
                // An entry is stored only when all six fields were read. For example, an object
                // without "c", or with "s": "x", which nextDouble rejects, is dropped without a
                // log.
                if (data1 != null && data2 != null && data1b != null && data2b != null && data10 != null && data12 != null) {
                    final ContentValues contentValues = new ContentValues(6);
                    contentValues.put("_data1", data1);
                    contentValues.put("_data2", data2);
                    contentValues.put("_data1b", data1b);
                    contentValues.put("_data2b", data2b);
                    contentValues.put("_data10", data10);
                    contentValues.put("_data12", data12);
                    // insert returns -1 on failure; the row is logged and the import continues
                    // with the next entry.
                    if (database.insert("geoborder", null, contentValues) == -1) Log.e("RouteLib_ERROR", "error inserting: " + contentValues);
                }
                reader.endObject();
            }
            reader.endArray();
            // Closing the reader also closes inputStream.
            reader.close();
            database.setTransactionSuccessful();
        }
        catch (final IOException ignore) {
            // onCreate imports into the table it has just made, so this drops only the rows read.
            database.delete("geoborder", null, null);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Returns every row of the set-0 routeshapes table ordered by _id. Unknown column names are
     * dropped by filterRouteShapeColumns, an empty array selects all columns, and a null array
     * throws because the filter reads its length.
     */
    public final Cursor queryRouteShapes(final String[] columnNames) {
        return getReadableDatabase().query("routeshapes", filterRouteShapeColumns(columnNames, false), null, null, null, null, "_id ASC");
    }

    /**
     * Looks up one set-0 shape by _id; the id is bound through queryArgs slot 0, which helpers of
     * every kind have.
     */
    public final Cursor queryRouteShapeById(final long shapeId, final String[] columnNames) {
        queryArgs[0] = Long.toString(shapeId);
        return getReadableDatabase().query("routeshapes", filterRouteShapeColumns(columnNames, false), "_id=?", queryArgs, null, null, null);
    }

    /**
     * Finds the border row whose box contains the point, using containsPoint when several boxes
     * match. It needs a helper of a kind other than 1, since it fills four queryArgs slots.
     * filterSQL is appended verbatim after the box test, and its ? placeholders are bound from
     * filterParams. With zero or one box match the query cursor is returned as is; with more, the
     * result is a MatrixCursor holding the first row whose polygon contains the point, or no row.
     */
    public final Cursor queryGeoBorders(final String[] columns, final double latitude, final double longitude, @Nullable final String filterSQL, @Nullable final String[] filterParams, final String orderBy) {
        // The four box placeholders take longitude, longitude, latitude, latitude in this order,
        // matching the selection below: _data2b >= lon, _data2 <= lon, _data1 <= lat, _data1b >=
        // lat.
        final String encodedLongitude = Double.toString(longitude);
        queryArgs[0] = encodedLongitude;
        queryArgs[1] = encodedLongitude;
        final String encodedLatitude = Double.toString(latitude);
        queryArgs[2] = encodedLatitude;
        queryArgs[3] = encodedLatitude;
        final String selection;
        final String[] selectionArgs;
        if (filterSQL == null || filterSQL.isEmpty()) {
            // A box matches when _data2 <= longitude <= _data2b and _data1 <= latitude <= _data1b,
            // edges included. Example: a box with _data1 10, _data1b 20, _data2 30 and _data2b 40
            // matches latitude 15, longitude 35, but not latitude 15, longitude 41.
            selection = "(_data2b >= ? AND _data2 <= ?) AND (_data1 <= ? AND _data1b >= ?)";
            selectionArgs = queryArgs;
        }
        else {
            // The parentheses around both parts keep an OR inside filterSQL from escaping the box
            // test.
            selection = "((_data2b >= ? AND _data2 <= ?) AND (_data1 <= ? AND _data1b >= ?)) AND (" + filterSQL + ")";
            // With a filter but no params, filterSQL must contain no placeholders, since only the
            // four box arguments are bound.
            if (filterParams == null || filterParams.length <= 0) {
                selectionArgs = queryArgs;
            }
            else {
                // Box arguments come first because their placeholders precede filterSQL's; for
                // example, filterParams {"X"} gives {lon, lon, lat, lat, "X"}.
                selectionArgs = new String[queryArgs.length + filterParams.length];
                System.arraycopy(queryArgs, 0, selectionArgs, 0, queryArgs.length);
                System.arraycopy(filterParams, 0, selectionArgs, queryArgs.length, filterParams.length);
            }
        }
        final SQLiteDatabase database = getReadableDatabase();
        final String[] filteredColumns;
        // Names are whitelisted against the geoborder columns; others are dropped silently, and
        // null or empty means all columns. Leaving out _data10 or _data12 makes the polygon step
        // below throw when two or more rows match.
        if (columns != null && columns.length != 0) {
            final ArrayList<String> list = new ArrayList<>(columns.length);
            for (final String column : columns) {
                switch (column) {
                    case "_id":
                        list.add("_id");
                        break;
                    case "_data1":
                        list.add("_data1");
                        break;
                    case "_data2":
                        list.add("_data2");
                        break;
                    case "_data1b":
                        list.add("_data1b");
                        break;
                    case "_data2b":
                        list.add("_data2b");
                        break;
                    case "_data10":
                        list.add("_data10");
                        break;
                    case "_data12":
                        list.add("_data12");
                        break;
                }
            }
            filteredColumns = list.toArray(new String[list.size()]);
        }
        else {
            filteredColumns = null;
        }
        // No limit is set, so every overlapping box is returned in orderBy order, and that order
        // decides which polygon is tested first.
        final Cursor cursor = database.query("geoborder", filteredColumns, selection, selectionArgs, null, null, orderBy, null);
        // A single candidate is returned on its box alone; the polygon test runs only when two or
        // more boxes contain the point.
        if (cursor.getCount() > 1 && MapUtils.moveToFirstSafely(cursor)) {
            try {
                final int sovereigntyIndex = cursor.getColumnIndexOrThrow("_data12");
                final int codeIndex = cursor.getColumnIndexOrThrow("_data10");
                Boolean inPolygon;
                do {
                    final String code = cursor.getString(codeIndex);
                    final String sovereignty = cursor.getString(sovereigntyIndex);
                    // containsPoint returns null when the vertex table was missing and it built
                    // the table during that call, or when the table has no rows; one retry reads a
                    // freshly built table. A second null leaves that row unmatched and the loop
                    // moves on.
                    if ((inPolygon = containsPoint(latitude, longitude, code, sovereignty)) == null) inPolygon = containsPoint(latitude, longitude, code, sovereignty);
                    // Stops at the first polygon that contains the point; later rows are not
                    // tested.
                    if (Boolean.TRUE.equals(inPolygon)) break;
                }
                while (cursor.moveToNext());
                // The matching row is copied into a MatrixCursor because the query cursor is
                // closed in the finally block before the caller reads anything.
                if (Boolean.TRUE.equals(inPolygon)) {
                    final String[] columnNames = cursor.getColumnNames();
                    final MatrixCursor matrixCursor = new MatrixCursor(columnNames, 1);
                    final MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                    for (int i = 0, length = columnNames.length; i < length; ++i) {
                        // Each value is copied with the getter for its stored type, so a NULL
                        // stays NULL in the copy.
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                rowBuilder.add(cursor.getInt(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                rowBuilder.add(cursor.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                rowBuilder.add(cursor.getString(i));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                rowBuilder.add(cursor.getBlob(i));
                                break;
                            case Cursor.FIELD_TYPE_NULL:
                            default:
                                rowBuilder.add(null);
                                break;
                        }
                    }
                    return matrixCursor;
                }
                // No candidate contained the point. The empty cursor keeps the same column names,
                // so callers can still resolve column indexes.
                return new MatrixCursor(cursor.getColumnNames(), 0);
            }
            finally {
                // Closes the query cursor on every path out of this block, including the exception
                // from getColumnIndexOrThrow.
                cursor.close();
            }
        }
        // Returned open; the caller owns it and closes it.
        return cursor;
    }

    /**
     * Runs an even-odd ray test of the point (pX, pY) against the polygon stored in table
     * <sovereignty>_<table> as (_data1, _data2) vertices in _id order. queryGeoBorders passes
     * latitude as pX and longitude as pY. Returns TRUE or FALSE from the test, or null when the
     * table is empty or missing; a missing table is built from the asset geo_borders/<tableName>
     * so the next call can answer. Needs a helper of a kind other than 1 for its Context and
     * Pattern casts.
     */
    public Boolean containsPoint(final double pX, final double pY, final String table, final String sovereignty) {
        // For example, sovereignty "A" and table "B" give the vertex table A_B and the asset
        // geo_borders/A_B.
        final String tableName = sovereignty + '_' + table;
        try {
            double vX;
            double vY;
            Cursor vertices;
            boolean inPolygon;
            // Ordering by _id makes the edges follow insertion order, which is the order of the
            // pairs in the asset file.
            vertices = getReadableDatabase().query(tableName, new String[] {"_data1", "_data2"}, null, null, null, null, "_id");
            try {
                // An empty table yields null, not FALSE, so queryGeoBorders retries once and then
                // moves on.
                if (!MapUtils.moveToFirstSafely(vertices)) return null;
                inPolygon = false;
                double p1X;
                double p1Y;
                final double p0X;
                final double p0Y;
                // The first vertex is kept as p0 to close the ring after the loop; v tracks the
                // previous vertex of the current edge.
                p0X = vX = vertices.getDouble(0);
                p0Y = vY = vertices.getDouble(1);
                while (vertices.moveToNext()) {
                    p1X = vertices.getDouble(0);
                    p1Y = vertices.getDouble(1);
                    // Toggles when the edge from v to p1 spans pX, with one end above pX and the
                    // other at or below it, and pY is below the edge's value at pX. Spanning makes
                    // vX differ from p1X, so the division never divides by zero. Example: for the
                    // square (0,0),(0,2),(2,2),(2,0) and the point (1,1), edge (0,2)→(2,2) spans 1
                    // and gives 2, and 1 < 2, so inPolygon becomes true. The closing edge
                    // (2,0)→(0,0) gives 0, so it leaves the result true.
                    if ((p1X > pX != vX > pX) && (pY < (vY - p1Y) * (pX - p1X) / (vX - p1X) + p1Y)) inPolygon = !inPolygon;
                    vX = p1X;
                    vY = p1Y;
                }
                // Closes the ring with the edge from the last vertex back to the first. If the
                // asset repeats the first vertex at the end, this edge has both ends at one X and
                // never toggles.
                if ((p0X > pX != vX > pX) && (pY < (vY - p0Y) * (pX - p0X) / (vX - p0X) + p0Y)) inPolygon = !inPolygon;
            }
            finally {
                vertices.close();
            }
            return inPolygon;
        }
        catch (final SQLiteException exception) {
            final String message = exception.getMessage();
            // Only a missing table starts a build; any other SQLite error falls through to return
            // null.
            if (message != null && message.startsWith("no such table:")) {
                final SQLiteDatabase database = getWritableDatabase();
                try {
                    final long transactionTimeMillisStart = SystemClock.elapsedRealtime();
                    // The CREATE and all inserts share one transaction, so a failed parse also
                    // rolls back the new table and the next call tries the build again.
                    database.beginTransaction();
                    final ContentValues vertexValues = new ContentValues(2);
                    database.execSQL("CREATE TABLE IF NOT EXISTS `" + tableName + "` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL)");
                    // Reads the asset named exactly like the table as ISO-8859-1 text, through a
                    // 64 KiB buffer.
                    final Scanner scanner = new Scanner(new BufferedInputStream(((Context) context).getAssets().open("geo_borders/" + tableName), 65536), "ISO-8859-1");
                    try {
                        scanner.useDelimiter((Pattern) this.scratch);
                        while (scanner.hasNext()) {
                            // Values are read in pairs, first _data1 then _data2, and each put
                            // overwrites the previous pair in the reused ContentValues. An odd
                            // count makes the second next() throw NoSuchElementException, and a
                            // non-numeric token throws NumberFormatException; either ends in
                            // rollback.
                            vertexValues.put("_data1", Double.parseDouble(scanner.next()));
                            vertexValues.put("_data2", Double.parseDouble(scanner.next()));
                            database.insert(tableName, null, vertexValues);
                        }
                    }
                    finally {
                        scanner.close();
                    }
                    // Reached only after the whole file has been parsed; without it,
                    // endTransaction below discards the table.
                    database.setTransactionSuccessful();
                    // Logs the build time in seconds with one decimal; for example, 2340 ms
                    // elapsed prints as 2.3 seconds.
                    Log.i("RouteLib", String.format(Locale.US, "%s created in %.1f seconds", tableName, (SystemClock.elapsedRealtime() - transactionTimeMillisStart) / 1000.0));
                }
                catch (final NoSuchElementException | IOException | NumberFormatException ignore) {}
                finally {
                    // Commits when success was set and rolls back otherwise, including after a
                    // swallowed asset or parse error.
                    database.endTransaction();
                }
            }
        }
        // Reached after a build attempt or any other SQLite error; null tells queryGeoBorders the
        // answer is not known yet.
        return null;
    }

    /**
     * Replaces the staged route. route_temp is emptied first, so it holds one row that
     * rebuildTables(0) later swaps into route. Needs a kind 1 helper for the ContentValues cast.
     */
    public final void insertRoute(final String routeJson, final String vehicleJson) {
        final SQLiteDatabase database = getWritableDatabase();
        database.delete("route_temp", null, null);
        final ContentValues contentValues = (ContentValues) scratch;
        contentValues.clear();
        contentValues.put("json_route", routeJson);
        contentValues.put("json_vehicle", vehicleJson);
        database.insert("route_temp", null, contentValues);
    }

    /**
     * Stages one route shape in routeshapes_temp under the given shapeId and stores a derived time
     * in _rdata5. A shapeId already staged makes insert return -1, and the earlier row stays.
     * Needs a kind 1 helper.
     */
    public final void insertRouteShape(final long shapeId, @Nullable final Long mileMarkerId, final double latitude, final double longitude, final double distance, final double bearing, final double cost, final int mileMarkerRange, @Nullable final String type, @Nullable final String name, @Nullable final Integer lanes, final boolean toll, final int slope) {
        final double timeSeconds;
        final int absoluteSlope = Math.abs(slope);
        // The sign of mileMarkerRange and of slope picks a scale for each, 1609.34 when positive
        // and 1000 when negative. The smaller of the two, compared after converting by 1.60934 or
        // its inverse 0.621371, becomes the divisor, and a zero mileMarkerRange gives 0. Example
        // with distance 3218.68 and mileMarkerRange 60: slope 0 gives 3218.68/(1609.34*60)*60 =
        // 2.0, slope 30 gives 3218.68/(30*1609.34)*60 = 4.0, and slope -50 passes 0.621371*50 < 60
        // and gives 3218.68/(50*1000)*60 = 3.862416.
        if (mileMarkerRange == 0) timeSeconds = 0.0;
        else if (mileMarkerRange > 0) timeSeconds = (slope > 0 && slope < mileMarkerRange) ? distance / (slope * 1609.34) * 60.0 : (slope < 0 && 0.621371 * absoluteSlope < mileMarkerRange) ? distance / (absoluteSlope * 1000.0) * 60.0 : (distance / (1609.34 * mileMarkerRange) * 60.0);
        else timeSeconds = (slope < 0 && absoluteSlope < Math.abs(mileMarkerRange)) ? distance / (absoluteSlope * 1000.0) * 60.0 : (slope > 0 && 1.60934 * slope < Math.abs(mileMarkerRange)) ? distance / (slope * 1609.34) * 60.0 : distance / (Math.abs(mileMarkerRange) * 1000.0) * 60.0;
        final SQLiteDatabase database = getWritableDatabase();
        final ContentValues contentValues = (ContentValues) scratch;
        contentValues.clear();
        contentValues.put("_id", shapeId);
        // When mileMarkerId is null, _rdata1 is left out and SQLite stores NULL, because the
        // shared ContentValues was cleared above.
        if (mileMarkerId != null) contentValues.put("_rdata1", mileMarkerId);
        contentValues.put("_rdata2", latitude);
        contentValues.put("_rdata3", longitude);
        contentValues.put("_rdata4", distance);
        contentValues.put("_rdata21", bearing);
        // Rounds to six decimal places, half up, through the decimal string; for example,
        // 3.8624159 is stored as 3.862416.
        contentValues.put("_rdata5", new BigDecimal(Double.toString(timeSeconds)).setScale(Math.max(6, 0), RoundingMode.HALF_UP).doubleValue());
        contentValues.put("_rdata6", cost);
        contentValues.put("_rdata7", mileMarkerRange);
        // type, name and lanes are written as explicit NULLs when absent, which has the same
        // effect as leaving them out of the cleared ContentValues.
        if (type != null) contentValues.put("_rdata12", type);
        else contentValues.putNull("_rdata12");
        if (name != null) contentValues.put("_rdata13", name);
        else contentValues.putNull("_rdata13");
        if (lanes != null) contentValues.put("_rdata14", lanes);
        else contentValues.putNull("_rdata14");
        // The boolean is stored as 1 or 0 in the INTEGER column.
        contentValues.put("_rdata15", toll ? 1 : 0);
        database.insert("routeshapes_temp", null, contentValues);
    }

    /**
     * Stages one route-corridor segment in routeshapecorridor_temp; rebuildTables later moves the
     * rows into the live set. Needs a kind 1 helper.
     */
    public final void insertRouteShapeCorridor(final double x1, final double y1, final double x2, final double y2) {
        final SQLiteDatabase database = getWritableDatabase();
        final ContentValues contentValues = (ContentValues) scratch;
        contentValues.clear();
        contentValues.put("_rdata8", x1);
        contentValues.put("_rdata9", y1);
        contentValues.put("_rdata10", x2);
        contentValues.put("_rdata11", y2);
        database.insert("routeshapecorridor_temp", null, contentValues);
    }

    /**
     * Same as insertRouteShapeCorridor, but it stages into milemarkercorridor_temp.
     */
    public final void insertMileMarkerCorridor(final double x1, final double y1, final double x2, final double y2) {
        final SQLiteDatabase database = getWritableDatabase();
        final ContentValues contentValues = (ContentValues) scratch;
        contentValues.clear();
        contentValues.put("_rdata8", x1);
        contentValues.put("_rdata9", y1);
        contentValues.put("_rdata10", x2);
        contentValues.put("_rdata11", y2);
        database.insert("milemarkercorridor_temp", null, contentValues);
    }

    /**
     * Writes straight to route_entrances, which has no _temp or _1 copy, so the row is live at
     * once and is kept by rebuildTables and onUpgrade. Returns the new rowid, or -1 when insert
     * fails.
     */
    public final long insertRouteEntrance(final double latitude, final double longitude, final String customer, final double entranceLatitude, final double entranceLongitude) {
        final SQLiteDatabase database = getWritableDatabase();
        final ContentValues contentValues = (ContentValues) scratch;
        contentValues.clear();
        contentValues.put("_rdata2", latitude);
        contentValues.put("_rdata3", longitude);
        contentValues.put("_rdata18", customer);
        contentValues.put("_rdata19", entranceLatitude);
        contentValues.put("_rdata20", entranceLongitude);
        return database.insert("route_entrances", null, contentValues);
    }

    /**
     * Stages one placemark in placemarks_temp under placemarkId. Empty or null strings and null
     * boxed numbers are left out, so those columns read NULL. Needs a kind 1 helper.
     */
    public final void insertPlacemark(final long placemarkId, @Nullable final Long shapeId, final String stationName, @Nullable final String address, @Nullable final Integer zip, @Nullable final String city, @Nullable final String state, @Nullable final Double latitude, @Nullable final Double longitude, final int shieldType, @Nullable final String routeRef, final double tLatitude, final double tLongitude, final int bearing, final float pricePerGallon, final float pricePerGallonDiesel, final int amenities, final double maxLatitude, final double minLatitude, final int level, final double maxLongitude, final double minLongitude, final int hazmat, @Nullable final String exit, @Nullable final Integer Ramp1Number, @Nullable final String Ramp1Type, @Nullable final String Ramp1Dir, @Nullable final String Ramp1Name, @Nullable final Integer Ramp2Number, @Nullable final String Ramp2Type, @Nullable final String Ramp2Dir, @Nullable final String Ramp2Name, @Nullable final Integer Ramp3Number, @Nullable final String Ramp3Type, @Nullable final String Ramp3Dir, @Nullable final String Ramp3Name) {
        final SQLiteDatabase database = getWritableDatabase();
        final ContentValues contentValues = (ContentValues) scratch;
        contentValues.clear();
        contentValues.put("_id", placemarkId);
        // A null shapeId is stored as NULL, and that placemark then drops out of the views' inner
        // join.
        contentValues.put("_pdata1", shapeId);
        if (!TextUtils.isEmpty(stationName)) contentValues.put("_pdata2", stationName);
        if (!TextUtils.isEmpty(address)) contentValues.put("_pdata4", address);
        if (zip != null) contentValues.put("_pdata5", zip);
        if (!TextUtils.isEmpty(city)) contentValues.put("_pdata6", city);
        if (!TextUtils.isEmpty(state)) contentValues.put("_pdata7", state);
        if (latitude != null) contentValues.put("_pdata8", latitude);
        if (longitude != null) contentValues.put("_pdata9", longitude);
        contentValues.put("_pdata10", shieldType);
        if (!TextUtils.isEmpty(routeRef)) contentValues.put("_pdata11", routeRef);
        contentValues.put("_pdata12", tLatitude);
        contentValues.put("_pdata13", tLongitude);
        contentValues.put("_pdata14", bearing);
        contentValues.put("_pdata15", pricePerGallon);
        contentValues.put("_pdata16", pricePerGallonDiesel);
        contentValues.put("_pdata17", amenities);
        contentValues.put("_pdata18", maxLatitude);
        contentValues.put("_pdata19", minLatitude);
        contentValues.put("_pdata20", level);
        contentValues.put("_pdata21", maxLongitude);
        contentValues.put("_pdata22", minLongitude);
        contentValues.put("_pdata23", hazmat);
        if (!TextUtils.isEmpty(exit)) contentValues.put("_pdata24", exit);
        // A ramp group is stored only when both its number and a non-empty type are given; its
        // direction and name are then added only if non-empty. Example: Ramp2Number 4 with an
        // empty Ramp2Type leaves _pdata29 to _pdata32 NULL even when Ramp2Name is set.
        if (Ramp1Number != null && !TextUtils.isEmpty(Ramp1Type)) {
            contentValues.put("_pdata25", Ramp1Number);
            contentValues.put("_pdata26", Ramp1Type);
            if (!TextUtils.isEmpty(Ramp1Dir)) contentValues.put("_pdata27", Ramp1Dir);
            if (!TextUtils.isEmpty(Ramp1Name)) contentValues.put("_pdata28", Ramp1Name);
        }
        if (Ramp2Number != null && !TextUtils.isEmpty(Ramp2Type)) {
            contentValues.put("_pdata29", Ramp2Number);
            contentValues.put("_pdata30", Ramp2Type);
            if (!TextUtils.isEmpty(Ramp2Dir)) contentValues.put("_pdata31", Ramp2Dir);
            if (!TextUtils.isEmpty(Ramp2Name)) contentValues.put("_pdata32", Ramp2Name);
        }
        if (Ramp3Number != null && !TextUtils.isEmpty(Ramp3Type)) {
            contentValues.put("_pdata33", Ramp3Number);
            contentValues.put("_pdata34", Ramp3Type);
            if (!TextUtils.isEmpty(Ramp3Dir)) contentValues.put("_pdata35", Ramp3Dir);
            if (!TextUtils.isEmpty(Ramp3Name)) contentValues.put("_pdata36", Ramp3Name);
        }
        // A placemarkId already staged makes insert return -1, and the new row is not stored.
        database.insert("placemarks_temp", null, contentValues);
    }

    /**
     * Builds the index name the same way as createRouteIndex, for example
     * idxrouteshapes_rdata3_rdata2 for routeshapes. tableName is pasted into the SQL, so it should
     * be one of this class's table names.
     */
    public static void dropRouteIndex(final SQLiteDatabase database, final String tableName) {
        database.execSQL("DROP INDEX IF EXISTS `" + ("idx" + tableName + "_rdata3_rdata2") + "`");
    }

    /**
     * Ends a transaction the caller began on the writable database; it commits only if
     * setTransactionSuccessful was called in between, and otherwise rolls back.
     */
    public final void endTransaction2() {
        getWritableDatabase().endTransaction();
    }

    /**
     * Names go into the SQL unquoted, so they must be plain identifiers; renaming onto a name that
     * a table already uses throws SQLiteException.
     */
    public static void renameTable(final SQLiteDatabase database, final String sourceTable, final String targetTable) {
        database.execSQL("ALTER TABLE " + sourceTable + " RENAME TO " + targetTable);
    }

    /**
     * The index covers _rdata3 ascending, then _rdata2 descending. IF NOT EXISTS checks only the
     * name, so if an index with that name is still attached to another table, this call does
     * nothing.
     */
    public static void createRouteIndex(final SQLiteDatabase database, final String tableName) {
        database.execSQL("CREATE INDEX IF NOT EXISTS `" + ("idx" + tableName + "_rdata3_rdata2") + "` ON `" + tableName + "` (`_rdata3` ASC, `_rdata2` DESC)");
    }

    /**
     * Publishes the staged _temp tables as set 0 or set 1 in one transaction by a three-way rename
     * through placeholder names, then returns the emptied old tables as the new _temp set. A
     * failed step throws, skips setTransactionSuccessful and rolls back the whole swap. Any
     * version other than 0 or 1 commits an empty transaction. Needs the route database schema.
     */
    public final void rebuildTables(final int version) {
        final SQLiteDatabase database = getWritableDatabase();
        try {
            database.beginTransaction();
            if (version == 0) {
                // The index keeps its name when its table is renamed. If it stayed, it would
                // follow the old table to routeshapes_temp, and CREATE INDEX IF NOT EXISTS below
                // would find the name taken and skip the new live table.
                dropRouteIndex(database, "routeshapes");
                // The outgoing live tables are emptied before they become the _temp set, so the
                // next staging run starts with no rows.
                database.delete("routeshapes", null, null);
                database.delete("placemarks", null, null);
                database.delete("routeshapecorridor", null, null);
                database.delete("milemarkercorridor", null, null);

                // foo, bar, baz and qux hold the old tables only during the swap; if a table
                // already uses one of these names, the rename throws and the swap rolls back.
                renameTable(database, "routeshapes", "foo");
                renameTable(database, "placemarks", "bar");
                renameTable(database, "routeshapecorridor", "baz");
                renameTable(database, "milemarkercorridor", "qux");

                // The staged tables now take the live names.
                renameTable(database, "routeshapes_temp", "routeshapes");
                renameTable(database, "placemarks_temp", "placemarks");
                renameTable(database, "routeshapecorridor_temp", "routeshapecorridor");
                renameTable(database, "milemarkercorridor_temp", "milemarkercorridor");

                // The new live routeshapes gets its index under the name freed above.
                createRouteIndex(database, "routeshapes");

                // The former live tables, now empty, take the _temp names, so the insert methods
                // can stage the next build.
                renameTable(database, "foo", "routeshapes_temp");
                renameTable(database, "bar", "placemarks_temp");
                renameTable(database, "baz", "routeshapecorridor_temp");
                renameTable(database, "qux", "milemarkercorridor_temp");

                // Only set 0 swaps the route table. The old route row is deleted, and the row
                // staged by insertRoute takes its place, which leaves route_temp empty afterwards.
                database.delete("route", null, null);

                renameTable(database, "route", "corge");
                renameTable(database, "route_temp", "route");
                renameTable(database, "corge", "route_temp");
            }
            else if (version == 1) {
                // Set 1 follows the same steps on the _1 tables and leaves route and route_temp
                // untouched.
                dropRouteIndex(database, "routeshapes_1");
                database.delete("routeshapes_1", null, null);
                database.delete("placemarks_1", null, null);
                database.delete("routeshapecorridor_1", null, null);
                database.delete("milemarkercorridor_1", null, null);

                renameTable(database, "routeshapes_1", "foo");
                renameTable(database, "placemarks_1", "bar");
                renameTable(database, "routeshapecorridor_1", "baz");
                renameTable(database, "milemarkercorridor_1", "qux");

                renameTable(database, "routeshapes_temp", "routeshapes_1");
                renameTable(database, "placemarks_temp", "placemarks_1");
                renameTable(database, "routeshapecorridor_temp", "routeshapecorridor_1");
                renameTable(database, "milemarkercorridor_temp", "milemarkercorridor_1");

                createRouteIndex(database, "routeshapes_1");

                renameTable(database, "foo", "routeshapes_temp");
                renameTable(database, "bar", "placemarks_temp");
                renameTable(database, "baz", "routeshapecorridor_temp");
                renameTable(database, "qux", "milemarkercorridor_temp");
            }
            // Reached only if every step above succeeded; an exception skips it, so endTransaction
            // rolls back.
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Whitelists names against the viewplacemarks columns, keeping the caller's order and
     * duplicates and dropping unknown names. An empty array returns null, which
     * SQLiteDatabase.query reads as all columns; a null array throws NullPointerException.
     */
    public static String[] filterPlacemarkColumns(final String[] columns) {
        if (columns.length == 0) return null;
        else {
            final ArrayList<String> list = new ArrayList<>(columns.length);
            for (final String column : columns) {
                switch (column) {
                    case "_id":
                        list.add("_id");
                        break;
                    case "_pdata1":
                        list.add("_pdata1");
                        break;
                    case "_pdata2":
                        list.add("_pdata2");
                        break;
                    case "_pdata3":
                        list.add("_pdata3");
                        break;
                    case "_pdata4":
                        list.add("_pdata4");
                        break;
                    case "_pdata5":
                        list.add("_pdata5");
                        break;
                    case "_pdata6":
                        list.add("_pdata6");
                        break;
                    case "_pdata7":
                        list.add("_pdata7");
                        break;
                    case "_pdata8":
                        list.add("_pdata8");
                        break;
                    case "_pdata9":
                        list.add("_pdata9");
                        break;
                    case "_pdata10":
                        list.add("_pdata10");
                        break;
                    case "_pdata11":
                        list.add("_pdata11");
                        break;
                    case "_pdata12":
                        list.add("_pdata12");
                        break;
                    case "_pdata13":
                        list.add("_pdata13");
                        break;
                    case "_pdata14":
                        list.add("_pdata14");
                        break;
                    case "_pdata15":
                        list.add("_pdata15");
                        break;
                    case "_pdata16":
                        list.add("_pdata16");
                        break;
                    case "_pdata17":
                        list.add("_pdata17");
                        break;
                    case "_pdata18":
                        list.add("_pdata18");
                        break;
                    case "_pdata19":
                        list.add("_pdata19");
                        break;
                    case "_pdata20":
                        list.add("_pdata20");
                        break;
                    case "_pdata21":
                        list.add("_pdata21");
                        break;
                    case "_pdata22":
                        list.add("_pdata22");
                        break;
                    case "_pdata23":
                        list.add("_pdata23");
                        break;
                    case "_pdata24":
                        list.add("_pdata24");
                        break;
                    case "_pdata25":
                        list.add("_pdata25");
                        break;
                    case "_pdata26":
                        list.add("_pdata26");
                        break;
                    case "_pdata27":
                        list.add("_pdata27");
                        break;
                    case "_pdata28":
                        list.add("_pdata28");
                        break;
                    case "_pdata29":
                        list.add("_pdata29");
                        break;
                    case "_pdata30":
                        list.add("_pdata30");
                        break;
                    case "_pdata31":
                        list.add("_pdata31");
                        break;
                    case "_pdata32":
                        list.add("_pdata32");
                        break;
                    case "_pdata33":
                        list.add("_pdata33");
                        break;
                    case "_pdata34":
                        list.add("_pdata34");
                        break;
                    case "_pdata35":
                        list.add("_pdata35");
                        break;
                    case "_pdata36":
                        list.add("_pdata36");
                        break;
                    // These _rdata names are the route-shape columns the views add, so this filter
                    // fits viewplacemarks and viewplacemarks_1 rather than the placemarks tables.
                    case "_rdata2":
                        list.add("_rdata2");
                        break;
                    case "_rdata3":
                        list.add("_rdata3");
                        break;
                    case "_rdata12":
                        list.add("_rdata12");
                        break;
                    case "_rdata13":
                        list.add("_rdata13");
                        break;
                }
            }
            // If every name was unknown, the result is an empty array, not null.
            return list.toArray(new String[list.size()]);
        }
    }

    /**
     * Whitelists names against the routeshapes columns the same way. _rdata17 passes only when
     * keepRoutesIndex is true, and queryRouteShapes and queryRouteShapeById both pass false.
     */
    public static String[] filterRouteShapeColumns(final String[] columns, final boolean keepRoutesIndex) {
        if (columns.length == 0) return null;
        else {
            final ArrayList<String> list = new ArrayList<>(columns.length);
            for (final String column : columns) {
                switch (column) {
                    case "_id":
                        list.add("_id");
                        break;
                    case "_rdata1":
                        list.add("_rdata1");
                        break;
                    case "_rdata2":
                        list.add("_rdata2");
                        break;
                    case "_rdata3":
                        list.add("_rdata3");
                        break;
                    case "_rdata4":
                        list.add("_rdata4");
                        break;
                    case "_rdata21":
                        list.add("_rdata21");
                        break;
                    case "_rdata5":
                        list.add("_rdata5");
                        break;
                    case "_rdata6":
                        list.add("_rdata6");
                        break;
                    case "_rdata7":
                        list.add("_rdata7");
                        break;
                    case "_rdata12":
                        list.add("_rdata12");
                        break;
                    case "_rdata13":
                        list.add("_rdata13");
                        break;
                    case "_rdata14":
                        list.add("_rdata14");
                        break;
                    case "_rdata15":
                        list.add("_rdata15");
                        break;
                    // The routeshapes tables made in createTables have no _rdata17 column, so a
                    // caller passing true must query a source that provides it.
                    case "_rdata17":
                        if (keepRoutesIndex) list.add("_rdata17");
                        break;
                }
            }
            return list.toArray(new String[list.size()]);
        }
    }

    /**
     * Whitelists names against the corridor columns that routeshapecorridor and milemarkercorridor
     * share with their _1 and _temp copies, with the same empty-array and unknown-name rules as
     * the other filters.
     */
    public static String[] filterCorridorColumns(final String[] columns) {
        if (columns.length == 0) return null;
        else {
            final ArrayList<String> list = new ArrayList<>(columns.length);
            for (final String column : columns) {
                switch (column) {
                    case "_id":
                        list.add("_id");
                        break;
                    case "_rdata8":
                        list.add("_rdata8");
                        break;
                    case "_rdata9":
                        list.add("_rdata9");
                        break;
                    case "_rdata10":
                        list.add("_rdata10");
                        break;
                    case "_rdata11":
                        list.add("_rdata11");
                        break;
                }
            }
            return list.toArray(new String[list.size()]);
        }
    }
}
