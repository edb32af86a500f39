/*
 * Exposes a database of circle shapes and restriction shapes through Android URIs. A static
 * UriMatcher turns each incoming URI into a numeric code, and each operation switches on that
 * code. Delete, insert and query send the work to the database helper. After a change they notify
 * observers on the contract's circles or restrictions URI, and query cursors watch those same URIs
 * so they see the change. onCreate must have run and built the helper before any other method, and
 * update always throws.
 */
package com.albetia.route_lib;

import app.route.MapShapesContract;
import app.route.MapShapesDatabaseHelper;

import app.storage.GeoMath;

import app.roads.RoadPatterns;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.albetia.route_lib.model.Vehicle;

import org.json.JSONException;
import org.json.JSONObject;

public class MapShapesContentProvider extends ContentProvider {

    /**
     * Shared by every instance and filled once in the static block, so every operation routes URIs
     * through the same code table.
     */
    public static final UriMatcher uriMatcher;
    /**
     * Null until onCreate succeeds; every delete, insert and query goes through it.
     */
    public MapShapesDatabaseHelper dbHelper;

    static {

        // -1 is the code returned for a URI that matches nothing; each switch sends it to its
        // default branch, which throws.
        uriMatcher = new UriMatcher(-1);
        // "#" matches only a numeric segment, so "mapshapescircles/in_bounds" reaches code 5 and
        // never code 4, and "mapshapescircles/12" reaches code 4.
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.mapshapes", "mapshapes", 1);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.mapshapes", "mapshapes/#", 2);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.mapshapes", "mapshapescircles", 3);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.mapshapes", "mapshapescircles/#", 4);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.mapshapes", "mapshapescircles/in_bounds", 5);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.mapshapes", "mapshapesrestrictions", 6);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.mapshapes", "mapshapesrestrictions/#", 7);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.mapshapes", "mapshapesrestrictions/in_bounds", 8);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.mapshapes", "mapshapesrestrictions/from_server", 9);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.mapshapes", "mapshapesrestrictions/count", 10);
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {

        Uri uri2;
        int i;
        // Only codes 3, 4 and 6 are handled; a restriction by id (code 7) or any bounds or count
        // URI falls to the exception.
        switch (uriMatcher.match(uri)) {
            case 4:
                try {
                    // "#" already guaranteed digits, but a segment too long for a long, such as
                    // twenty digits, still throws NumberFormatException and is reported as an
                    // invalid item.
                    long id = Long.parseLong(uri.getLastPathSegment());
                    // The id is bound as a selection argument, and any caller selection is ignored
                    // for a single item.
                    i = dbHelper.getWritableDatabase().delete("mapshapescircles", "_id = ?", new String[] {Long.toString(id)});
                    uri2 = MapShapesContract.circlesUri;
                    break;
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
            case 3:
                // a where clause of "1" deletes all rows and still reports how many were removed
                i = dbHelper.getWritableDatabase().delete("mapshapescircles", selection == null ? "1" : selection, selectionArgs);
                uri2 = MapShapesContract.circlesUri;
                break;
            case 6:
                // Works like the circles case: a null selection becomes "1" so every restriction
                // row is removed and counted.
                i = dbHelper.getWritableDatabase().delete("mapshapesrestrictions", selection == null ? "1" : selection, selectionArgs);
                uri2 = MapShapesContract.restrictionsUri;
                break;
            default:
                throw new IllegalArgumentException("unsupported delete for: " + uri);
        }

        // notify content change observers of the changed table
        if (i > 0) {
            Context context = getContext();
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                if (uri2 != null) {
                    resolver.notifyChange(uri2, null);
                }
            }
        }

        // Number of rows removed; 0 skips the change notification above.
        return i;
    }

    @Override
    public final String getType(Uri uri) {

        // Only codes 1 to 4, 6 and 7 have a type; bounds, from_server and count URIs and unmatched
        // URIs all reach the null return.
        switch (uriMatcher.match(uri))
        {
            case 1:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.route_lib.provider.mapshapes_mapshapes";
            case 2:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.route_lib.provider.mapshapes_mapshapes";
            case 3:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.route_lib.provider.mapshapes_mapshapescircles";
            case 4:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.route_lib.provider.mapshapes_mapshapescircles";
            case 6:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.route_lib.provider.mapshapes_mapshapesrestrictions";
            case 7:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.route_lib.provider.mapshapes_mapshapesrestrictions";
        }

        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {

        Uri uri2;
        long id;

        switch (uriMatcher.match(uri))
        {
            case 3:
            {
                // Works on a copy, so the columns added or removed below never show up in the
                // caller's values.
                ContentValues circleValues = new ContentValues(values);
                Double latitude = circleValues.getAsDouble("_data1");
                Double longitude = circleValues.getAsDouble("_data2");
                Float radius = circleValues.getAsFloat("_data26");
                // If latitude, longitude or radius is missing, nothing is written; id -1 then
                // suppresses the notification and makes the method return null.
                if (latitude != null && longitude != null && radius != null) {
                    // Dropping any caller-supplied _id lets the database assign the row id.
                    circleValues.remove("_id");
                    // The hash input is plain string concatenation: latitude 45.5, longitude -73.6
                    // and radius 100.0 give "45.5-73.6100.0".
                    circleValues.put("_data19", RoadPatterns.hash("" + latitude + longitude + radius));
                    // Insert time in epoch milliseconds.
                    circleValues.put("_data24", Long.valueOf(System.currentTimeMillis()));
                    // bounding box of the circle: points at bearings 0, 90, 180 and 270
                    double[] point = new double[2];
                    // One array is reused for all four bearings. North and south keep only
                    // point[0], written to the latitude-prefixed columns. East and west keep only
                    // point[1], written to the longitude-prefixed columns. Together the four
                    // columns bound the circle.
                    GeoMath.destination(latitude, longitude, 0.0F, radius, point);
                    circleValues.put("_data1b", Double.valueOf(point[0]));
                    GeoMath.destination(latitude, longitude, 90.0F, radius, point);
                    circleValues.put("_data2b", Double.valueOf(point[1]));
                    GeoMath.destination(latitude, longitude, 180.0F, radius, point);
                    circleValues.put("_data1c", Double.valueOf(point[0]));
                    GeoMath.destination(latitude, longitude, 270.0F, radius, point);
                    circleValues.put("_data2c", Double.valueOf(point[1]));
                    // With CONFLICT_REPLACE, a row that breaks a constraint replaces the existing
                    // row instead of failing; -1 still means the insert failed.
                    id = dbHelper.getWritableDatabase().insertWithOnConflict("mapshapescircles", null, circleValues, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    id = -1L;
                }
                uri2 = MapShapesContract.circlesUri;
                break;
            }
            default:
                throw new IllegalArgumentException("unsupported insert for: " + uri);
        }

        // notify content change observers of the changed table
        if (id != -1) {
            Context context = getContext();
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                if (uri2 != null) {
                    resolver.notifyChange(uri2, null);
                }
            }
        }

        if ((id == -1)) {
            return null;
        }

        // The new id is appended to the request URI, so inserting into ".../mapshapescircles" with
        // id 12 returns ".../mapshapescircles/12".
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public final boolean onCreate() {

        Context context = getContext();
        // Without a context no helper is built and false is returned, so later calls would use a
        // null helper.
        if (context == null) {
            return false;
        }
        dbHelper = new MapShapesDatabaseHelper(context);
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor;
        Uri uri2;

        switch (uriMatcher.match(uri))
        {
            case 3:
                // PARAM_LIMIT is passed on as text and is null when the URI lacks it.
                cursor = dbHelper.queryCircles(projection, selection, selectionArgs, sortOrder, uri.getQueryParameter("PARAM_LIMIT"));
                uri2 = MapShapesContract.circlesUri;
                break;
            case 4:
                try {
                    long id = Long.parseLong(uri.getLastPathSegment());
                    // A single id needs no sort order or limit, and the caller's selection is
                    // replaced.
                    cursor = dbHelper.queryCircles(projection, "_id = ?", new String[] {Long.toString(id)}, null, null);
                    uri2 = MapShapesContract.circlesUri;
                    break;
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
            case 5:
                try {
                    // A missing bound makes getQueryParameter return null, and
                    // Double.parseDouble(null) throws NullPointerException. That exception and bad
                    // number text both become IllegalArgumentException.
                    double inSouth = Double.parseDouble(uri.getQueryParameter("PARAM_SOUTH"));
                    double inWest = Double.parseDouble(uri.getQueryParameter("PARAM_WEST"));
                    double inNorth = Double.parseDouble(uri.getQueryParameter("PARAM_NORTH"));
                    double inEast = Double.parseDouble(uri.getQueryParameter("PARAM_EAST"));
                    cursor = dbHelper.queryCirclesInBounds(projection, inSouth, inWest, inNorth, inEast, selection, selectionArgs, sortOrder, uri.getQueryParameter("PARAM_LIMIT"));
                    uri2 = MapShapesContract.circlesUri;
                    break;
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
            case 8:
                try {
                    double inSouth = Double.parseDouble(uri.getQueryParameter("PARAM_SOUTH"));
                    double inWest = Double.parseDouble(uri.getQueryParameter("PARAM_WEST"));
                    double inNorth = Double.parseDouble(uri.getQueryParameter("PARAM_NORTH"));
                    double inEast = Double.parseDouble(uri.getQueryParameter("PARAM_EAST"));
                    // Same four-bound parsing as the circles case, but it reads the restrictions
                    // table and its cursor watches the restrictions URI.
                    cursor = dbHelper.queryRestrictionsInBounds(projection, inSouth, inWest, inNorth, inEast, selection, selectionArgs, sortOrder, uri.getQueryParameter("PARAM_LIMIT"));
                    uri2 = MapShapesContract.restrictionsUri;
                    break;
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
            case 9:
                try {
                    // Every one of the five flags and PARAM_VEHICLE is required; a missing one,
                    // non-numeric text or malformed vehicle JSON ends in IllegalArgumentException.
                    int inRouteType = Integer.parseInt(uri.getQueryParameter("PARAM_ROUTE_TYPE"));
                    int inAvoidTolls = Integer.parseInt(uri.getQueryParameter("PARAM_AVOID_TOLLS"));
                    int inAvoidTunnels = Integer.parseInt(uri.getQueryParameter("PARAM_AVOID_TUNNELS"));
                    int inAvoidWeightStations = Integer.parseInt(uri.getQueryParameter("PARAM_AVOID_WEIGH_STATIONS"));
                    int inAvoidBorderCrossings = Integer.parseInt(uri.getQueryParameter("PARAM_AVOID_BORDER_CROSSINGS"));
                    Vehicle vehicle = Vehicle.fromJson(new JSONObject(uri.getQueryParameter("PARAM_VEHICLE"))).build();
                    double inSouth = Double.parseDouble(uri.getQueryParameter("PARAM_SOUTH"));
                    double inWest = Double.parseDouble(uri.getQueryParameter("PARAM_WEST"));
                    double inNorth = Double.parseDouble(uri.getQueryParameter("PARAM_NORTH"));
                    double inEast = Double.parseDouble(uri.getQueryParameter("PARAM_EAST"));
                    cursor = dbHelper.queryRestrictionsFromServer(inRouteType, inAvoidTolls, inAvoidTunnels, inAvoidWeightStations, inAvoidBorderCrossings, vehicle, inSouth, inWest, inNorth, inEast);
                    // a count of -1 asks for the request to be made once more
                    if (cursor.moveToFirst()) {
                        if (cursor.getInt(cursor.getColumnIndexOrThrow("count")) == -1) {
                            cursor.close();
                            // The vehicle is rebuilt from the same JSON, not reused from the first
                            // request.
                            Vehicle retryVehicle = Vehicle.fromJson(new JSONObject(uri.getQueryParameter("PARAM_VEHICLE"))).build();
                            cursor = dbHelper.queryRestrictionsFromServer(inRouteType, inAvoidTolls, inAvoidTunnels, inAvoidWeightStations, inAvoidBorderCrossings, retryVehicle, inSouth, inWest, inNorth, inEast);
                        }
                    }
                    // moveToFirst moved the cursor, so it is rewound to before the first row,
                    // where callers expect a fresh cursor to start.
                    cursor.moveToPosition(-1);
                    uri2 = MapShapesContract.restrictionsUri;
                    break;
                } catch (NumberFormatException | NullPointerException | JSONException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
            case 10:
            {
                // One row with one "count" column holding the total rows in the restrictions
                // table; projection, selection and sort order are ignored.
                MatrixCursor countCursor = new MatrixCursor(new String[] {"count"});
                cursor = countCursor;
                countCursor.addRow(new Long[] {Long.valueOf(DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "mapshapesrestrictions"))});
                uri2 = MapShapesContract.restrictionsUri;
                break;
            }
            default:
                throw new IllegalArgumentException("unsupported query for: " + uri);
        }

        // make sure we create a listener on the Uri provided so we propagate new content updates to the cursor
        Context context = getContext();
        if (context != null) {
            ContentResolver resolver = context.getContentResolver();
            if ((uri2 != null) && (cursor != null)) {
                cursor.setNotificationUri(resolver, uri2);
                // A from_server query also fires a change on the restrictions URI, so other
                // cursors watching restrictions are told to reload.
                if (9 == uriMatcher.match(uri)) {
                    resolver.notifyChange(uri2, null);
                }
            }
        }

        return cursor;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Stored rows can't be changed through this provider: every URI, matched or not, is
        // rejected.
        throw new IllegalArgumentException("unsupported update for: " + uri);
    }
}
