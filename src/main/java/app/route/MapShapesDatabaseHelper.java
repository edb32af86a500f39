package app.route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.billing.HttpFetcher;
import app.intents.IntentFactory;
import app.roads.RoadPatterns;

import com.albetia.route_lib.model.Vehicle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map shapes database: the circles the user draws (mapshapescircles) and the road
 * restrictions fetched from the server (mapshapesrestrictions). Both tables keep each row's
 * bounding box, north latitude in _data1b, east longitude in _data2b, south latitude in _data1c and
 * west longitude in _data2c, for the in-bounds queries. _data19 is a row's key: a second row with
 * the same key replaces the first.
 */
public final class MapShapesDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The restriction columns the server may send, and their SQL types.
     */
    public static final String[][] restrictionColumns = {
            {"_data1", "REAL"}, {"_data2", "REAL"}, {"_data5", "TEXT"}, {"_data15", "TEXT"}, {"_data20", "INTEGER"},
            {"_cdms38", "INTEGER"}, {"_cdms39", "INTEGER"}, {"_cdms39wt", "TEXT"}, {"_cdms41", "INTEGER"},
            {"_cdms42", "INTEGER"}, {"_cdms43", "INTEGER"}, {"_cdms44", "INTEGER"}, {"_cdms45", "INTEGER"},
            {"_cdms46", "INTEGER"}, {"_cdms46wt", "TEXT"}, {"_cdms46l", "TEXT"}, {"_cdms53", "INTEGER"},
            {"_cdms75", "INTEGER"}, {"_cdms75wt", "TEXT"}, {"_cdms75l", "TEXT"}, {"_cdms81", "INTEGER"},
            {"_cdms82", "INTEGER"}
    };

    public MapShapesDatabaseHelper(final Context context) {
        super(context.getApplicationContext(), "mapshapes.db", null, 1);
    }

    @Override
    public final void onCreate(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `mapshapescircles` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data26` REAL NOT NULL, `_data19` TEXT UNIQUE, `_data24` INTEGER, `_data1b` REAL, `_data2b` REAL, `_data1c` REAL, `_data2c` REAL)");
        final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `mapshapesrestrictions` (`_id` INTEGER PRIMARY KEY");
        for (final String[] column : restrictionColumns) {
            sql.append(", `").append(column[0]).append("` ").append(column[1]);
        }
        sql.append(", `_data19` TEXT UNIQUE, `_data24` INTEGER, `_data1b` REAL, `_data2b` REAL, `_data1c` REAL, `_data2c` REAL)");
        database.execSQL(sql.toString());
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS `mapshapescircles`");
        database.execSQL("DROP TABLE IF EXISTS `mapshapesrestrictions`");
        onCreate(database);
    }

    public final Cursor queryCircles(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder, final String limit) {
        return getReadableDatabase().query("mapshapescircles", projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    public final Cursor queryCirclesInBounds(final String[] projection, final double south, final double west, final double north, final double east, final String selection, final String[] selectionArgs, final String sortOrder, final String limit) {
        return queryInBounds("mapshapescircles", projection, south, west, north, east, selection, selectionArgs, sortOrder, limit);
    }

    public final Cursor queryRestrictionsInBounds(final String[] projection, final double south, final double west, final double north, final double east, final String selection, final String[] selectionArgs, final String sortOrder, final String limit) {
        return queryInBounds("mapshapesrestrictions", projection, south, west, north, east, selection, selectionArgs, sortOrder, limit);
    }

    /**
     * Rows whose bounding box meets the given one, edges included. The caller's selection is
     * added with AND, its arguments bound after the four bounds.
     */
    public final Cursor queryInBounds(final String table, final String[] projection, final double south, final double west, final double north, final double east, final String selection, final String[] selectionArgs, final String sortOrder, final String limit) {
        String where = "`_data1c` <= ? AND `_data1b` >= ? AND `_data2c` <= ? AND `_data2b` >= ?";
        String[] args = {Double.toString(north), Double.toString(south), Double.toString(east), Double.toString(west)};
        if (selection != null && !selection.isEmpty()) {
            where = "(" + where + ") AND (" + selection + ")";
            if (selectionArgs != null && selectionArgs.length > 0) {
                final String[] allArgs = new String[args.length + selectionArgs.length];
                System.arraycopy(args, 0, allArgs, 0, args.length);
                System.arraycopy(selectionArgs, 0, allArgs, args.length, selectionArgs.length);
                args = allArgs;
            }
        }
        return getReadableDatabase().query(table, projection, where, args, null, null, sortOrder, limit);
    }

    /**
     * Asks the server for the restrictions met by a route of this type and vehicle inside the
     * bounds, and stores them. Blocks for up to 5 s to connect and 60 s to read. The cursor has one
     * row, "count": the number of restrictions stored, or -1 when no server answered.
     */
    public final Cursor queryRestrictionsFromServer(final int routeType, final int avoidTolls, final int avoidTunnels, final int avoidWeighStations, final int avoidBorderCrossings, final Vehicle vehicle, final double south, final double west, final double north, final double east) {
        final MatrixCursor countCursor = new MatrixCursor(new String[] {"count"}, 1);
        int count = 0;
        final HttpFetcher fetcher = IntentFactory.createFetcher("https://main.example/truckroutes2/services/get_restrictions.php",
                "https://backup.example/truckroutes2/services/get_restrictions.php");
        fetcher.usePost = true;
        fetcher.connectTimeout = 5000;
        fetcher.readTimeout = 60000;
        fetcher.doInput = true;
        fetcher.addParam("route_type", Integer.toString(routeType));
        fetcher.addParam("avoid_tolls", Integer.toString(avoidTolls));
        fetcher.addParam("avoid_tunnels", Integer.toString(avoidTunnels));
        fetcher.addParam("avoid_weigh_stations", Integer.toString(avoidWeighStations));
        fetcher.addParam("avoid_border_crossings", Integer.toString(avoidBorderCrossings));
        try {
            fetcher.addParam("vehicle", vehicle.toJson().toString());
        } catch (final JSONException ignored) {
            // a vehicle that cannot be written is left out
        }
        fetcher.addParam("south", Double.toString(south));
        fetcher.addParam("west", Double.toString(west));
        fetcher.addParam("north", Double.toString(north));
        fetcher.addParam("east", Double.toString(east));
        if (!fetcher.execute()) {
            count = -1;
        } else {
            try {
                final JSONObject root = new JSONObject(fetcher.getResponseBody());
                // Only code 200 with a "result" array stores anything; the array holds one object
                // per restriction, keyed by column name.
                if (root.optInt("code", 0) == 200 && root.optJSONArray("result") != null) {
                    final JSONArray result = root.getJSONArray("result");
                    final SQLiteDatabase database = getWritableDatabase();
                    database.beginTransaction();
                    try {
                        for (int i = 0; i < result.length(); i++) {
                            if (insertRestriction(database, result.getJSONObject(i)) != -1L) count++;
                        }
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }
            } catch (final JSONException ignored) {
                // a malformed answer stores nothing
                count = 0;
            }
        }
        countCursor.addRow(new Object[] {count});
        return countCursor;
    }

    /**
     * Stores one restriction: its known columns, its key (the server's "id", else the hash of its
     * columns) and the bounding box of its position and polylines. Returns the row id, or -1 when
     * it has no position.
     */
    public static long insertRestriction(final SQLiteDatabase database, final JSONObject json) throws JSONException {
        final ContentValues values = new ContentValues();
        for (final String[] column : restrictionColumns) {
            if (!json.has(column[0]) || json.isNull(column[0])) continue;
            switch (column[1]) {
                case "REAL":
                    values.put(column[0], json.getDouble(column[0]));
                    break;
                case "INTEGER":
                    values.put(column[0], json.getInt(column[0]));
                    break;
                default:
                    values.put(column[0], json.getString(column[0]));
                    break;
            }
        }
        final Double latitude = values.getAsDouble("_data1");
        final Double longitude = values.getAsDouble("_data2");
        if (latitude == null || longitude == null) return -1L;
        double north = latitude, south = latitude, east = longitude, west = longitude;
        // _data5 holds polylines as "lat,lon|lat,lon#lat,lon"; unreadable points are skipped.
        final String polylines = values.getAsString("_data5");
        if (polylines != null) {
            for (final String point : polylines.split("[#|]")) {
                final String[] parts = point.split(",");
                if (parts.length < 2) continue;
                try {
                    final double lat = Double.parseDouble(parts[0]);
                    final double lon = Double.parseDouble(parts[1]);
                    north = Math.max(north, lat);
                    south = Math.min(south, lat);
                    east = Math.max(east, lon);
                    west = Math.min(west, lon);
                } catch (final NumberFormatException ignored) {
                }
            }
        }
        values.put("_data1b", north);
        values.put("_data2b", east);
        values.put("_data1c", south);
        values.put("_data2c", west);
        values.put("_data19", json.has("id") ? json.getString("id") : RoadPatterns.hash(json.toString()));
        values.put("_data24", System.currentTimeMillis());
        return database.insertWithOnConflict("mapshapesrestrictions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
