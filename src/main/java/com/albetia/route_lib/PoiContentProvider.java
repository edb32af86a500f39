/*
 * Serves a local SQLite store of points of interest through a content provider. A static
 * UriMatcher turns each request URI into an integer code, and query, insert and update switch on
 * that code to call PoiDatabase or to make HTTP requests. A single row can be refreshed from the
 * remote places service by fetchPoi, which writes the fetched fields back into the row and then
 * reads the row again. A whole category can be loaded by downloading a gzip file and streaming its
 * JSON array through importPoiStream inside one transaction. Update either sets _data28 on rows
 * inside given bounds or route corridors, or sets a per-type _data27 value. Writes that change
 * anything notify AppConfig.CONTENT_URI, which is also the notification URI set on every cursor
 * this provider returns.
 */
package com.albetia.route_lib;

import app.intents.IntentFactory;

import app.billing.HttpFetcher;

import app.route.AppConfig;
import app.route.GzipDownloadHandler;
import app.route.PoiDatabase;
import app.route.PoiInputStream;
import app.route.RouteManager;

import app.chatbot.MapUtils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.albetia.route_lib.model.LatLonBounds;

import java.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiContentProvider extends ContentProvider {

    /**
     * Assigned only in onCreate. Every other method dereferences it without a check, so they all
     * depend on onCreate having returned true.
     */
    public PoiDatabase dbHelper;

    /**
     * Static and shared by all instances. The static block fills it once when the class loads, and
     * each match result is one of the integer codes declared below.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes returned by uriMatcher.match. The query, insert and update switches decide which
     * operations each URI supports, and any code a method does not list falls to its default
     * branch, which throws.
     */
    public static final int ALL_POI = 1;
    public static final int POI_NEARBY = 5;
    public static final int POI_CORRIDOR = 7;
    public static final int POI_NEARBY_BY_ID = 8;
    public static final int POI_ID = 2;
    public static final int SEARCH_POI_ID = 3;
    public static final int POI_TYPE = 6;
    public static final int ONLINE_POI_ID = 4;
    public static final int UPDATE_POI = 9;
    public static final int UPDATE_POI_IN_DB = 10;

    //MatrixCursor Column Names
    public static final String[] UPDATE_COLUMNS = {"_data23", "_data24"};
    static {
        // In these patterns "#" matches one segment of digits and "*" matches any one segment, so
        // a URI only reaches a case whose digit segment is non-empty.
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.pois", "poi", ALL_POI);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.pois", "poi/#", POI_ID);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.pois", "poi/poiid/#", SEARCH_POI_ID);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.pois", "poi/poiid_server/#", ONLINE_POI_ID);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.pois", "poi/in_bounds", POI_NEARBY);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.pois", "poi/type/#", POI_TYPE);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.pois", "poi/corridor", POI_CORRIDOR);
        // A matching URI has the four path segments poi, storeid, a number and a text segment.
        // query reads segments 2 and 3 as the type and the serial.
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.pois", "poi/storeid/#/*", POI_NEARBY_BY_ID);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.pois", "poi_category", UPDATE_POI);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.pois", "poi_category/#", UPDATE_POI_IN_DB);
    }

    /**
     * Returns false when there is no context or when reading throws an IOException, and true
     * otherwise. The finally block always ends the transaction and turns updates back on, even
     * when another exception propagates out. The caller owns the stream, which is read only
     * through the JsonReader built from it.
     */
    public final boolean importPoiStream(final FileInputStream stream, final int type, final long size) {
        final Context context = getContext();
        if (context == null) return false;
        try {
            try {
                // A failure to begin is ignored, so the import still runs, but without a
                // transaction around it.
                dbHelper.getWritableDatabase().beginTransaction();
            } catch (SQLiteException | IllegalStateException ignore) {
            }
            // Updates stay off for the whole import and are turned back on only in the outer
            // finally.
            dbHelper.setUpdatesEnabled(false);
            // The JSON is read from a PoiInputStream built from the raw stream, the type and the
            // size. It is not read from the FileInputStream directly.
            final JsonReader reader = new JsonReader(new PoiInputStream(context, stream, type, size));
            try {
                // The payload must be a JSON array of objects. Any other top-level value makes
                // beginArray throw an IllegalStateException, which is not caught here.
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    // These are reset for each object, so a field missing from one object never
                    // takes its value from the previous object.
                    Long id = null;
                    Double latitude = null;
                    Double longitude = null;
                    Integer chain = null;
                    String serial = null;
                    String loc = null;
                    while (reader.hasNext()) {
                        final String name;
                        try {
                            name = reader.nextName();
                            switch (name) {
                                case "id" -> {
                                    // JsonReader.nextString accepts both a JSON string and a JSON
                                    // number, so "id": 42 and "id": "42" both give 42. Only an
                                    // explicit null is skipped.
                                    if (reader.peek() != JsonToken.NULL)
                                        id = Long.parseLong(reader.nextString());
                                    else reader.skipValue();
                                }
                                case "lat" -> {
                                    if (reader.peek() != JsonToken.NULL)
                                        latitude = Double.parseDouble(reader.nextString());
                                    else reader.skipValue();
                                }
                                case "lng" -> {
                                    if (reader.peek() != JsonToken.NULL)
                                        longitude = Double.parseDouble(reader.nextString());
                                    else reader.skipValue();
                                }
                                case "chain" -> {
                                    if (reader.peek() != JsonToken.NULL)
                                        chain = Integer.parseInt(reader.nextString());
                                    else reader.skipValue();
                                }
                                case "sid" -> {
                                    if (reader.peek() != JsonToken.NULL)
                                        serial = reader.nextString();
                                    else reader.skipValue();
                                }
                                case "hwy_location" -> {
                                    if (reader.peek() != JsonToken.NULL)
                                        loc = reader.nextString();
                                    else reader.skipValue();
                                }
                                // nextString throws an IllegalStateException for a nested object,
                                // array or boolean. In those cases the catch block below skips the
                                // value instead.
                                default -> {
                                    if (reader.peek() != JsonToken.NULL)
                                        Log.i("PoiService", "Unprocessed Field, Value = " + name + ", " + reader.nextString());
                                    else {
                                        Log.i("PoiService", "Unprocessed Field, Value = " + name + ", (null)");
                                        reader.skipValue();
                                    }
                                }
                            }
                        } catch (IllegalStateException ignore) {
                            // Consumes the value that nextString rejected. Without this the reader
                            // would sit on that value, and the next nextName call would fail.
                            reader.skipValue();
                        } catch (NumberFormatException ignore) {
                        }
                    }
                    // An object is stored only when id, lat and lng all parsed. Rows with missing
                    // or bad values are dropped without any log entry.
                    if (id != null && latitude != null && longitude != null) {
                        // The capacity is only a hint. ContentValues grows to hold all eight
                        // columns written below.
                        final ContentValues values = new ContentValues(4);
                        values.put("_data23", type);
                        values.put("_data15", id);
                        values.put("_data1", latitude);
                        values.put("_data2", longitude);
                        // chain, sid and hwy_location are written as explicit nulls when absent,
                        // so every inserted row has the same set of columns.
                        if (chain == null)
                            values.putNull("_data22");
                        else values.put("_data22", chain);
                        if (serial == null)
                            values.putNull("_data30");
                        else values.put("_data30", serial);
                        if (loc == null)
                            values.putNull("_data32");
                        else values.put("_data32", loc);
                        values.put("_data35", 1);
                        // A failed insert returns -1, which is logged and does not stop the
                        // import. The remaining objects are still inserted.
                        if (dbHelper.insertPoi(values) == -1)
                            Log.e("RouteLib_ERROR", "error inserting: " + values);
                    }
                    reader.endObject();
                }
                reader.endArray();
            } finally {
                try {
                    // Closing the reader is expected to close the stream chain under it. An error
                    // while closing is ignored, so it cannot hide the result of the parse.
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            // Runs only after the whole array has been read, inside the same transaction as the
            // inserts. Its count is only logged.
            final int removedPois = dbHelper.removeStalePois(type);
            Log.i("PoiService", removedPois + " POI(s) removed from " + type);
            try {
                // Reached only after all inserts and the stale-row removal have run. An
                // IOException earlier in the method skips this mark, and the method returns false.
                dbHelper.getWritableDatabase().setTransactionSuccessful();
            } catch (SQLiteException | IllegalStateException ignore) {
            }
            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            dbHelper.endTransaction();
            dbHelper.setUpdatesEnabled(true);
        }
    }

    /**
     * Writes nothing when the name is absent and a SQL null when the value is JSON null. Otherwise
     * it parses the string form of the value; for example "12" becomes 12, while "12.5" fails to
     * parse and leaves the key unset.
     */
    public static void putIntField(ContentValues values, final String key, final JSONObject json, final String name) {
        if (json.has(name)) {
            if (json.isNull(name))
                values.putNull(key);
            else
                try {
                    // org.json getString converts a numeric value to its string form, so both 12
                    // and "12" reach parseInt as "12".
                    values.put(key, Integer.parseInt(json.getString(name)));
                } catch (JSONException | NumberFormatException ignore) {
                }
        }
    }

    /**
     * Same rules as putIntField, parsed as a double. For example "3.25" becomes 3.25, and text
     * that does not parse leaves the key unset.
     */
    public static void putDoubleField(ContentValues values, final String key, final JSONObject json, final String name) {
        if (json.has(name)) {
            if (json.isNull(name))
                values.putNull(key);
            else
                try {
                    values.put(key, Double.parseDouble(json.getString(name)));
                } catch (JSONException | NumberFormatException ignore) {
                }
        }
    }

    /**
     * Returns true when the key was written, either as a value or as null, and false when the name
     * is absent. fetchPoi uses this result to fall back from region to state.
     */
    public static boolean putStringField(ContentValues values, final String key, final JSONObject json, final String name) {
        if (json.has(name)) {
            if (json.isNull(name)) {
                values.putNull(key);
                return true;
            }
            try {
                values.put(key, json.getString(name));
                return true;
            } catch (JSONException ignore) {
            }
        }
        return false;
    }

    /**
     * Returns true even when the value written is null. That is why callers also check getAsLong
     * for null before scaling the value.
     */
    public static boolean putLongField(ContentValues values, final String key, final JSONObject json, final String name) {
        if (json.has(name)) {
            if (json.isNull(name)) {
                values.putNull(key);
                return true;
            }
            try {
                values.put(key, Long.parseLong(json.getString(name)));
                return true;
            } catch (JSONException | NumberFormatException ignore) {
            }
        }
        return false;
    }

    /**
     * selection is the POI id as decimal text. Returns the updated local row with the caller's
     * projection on status 200, and an empty two-column cursor on status 404. It returns null when
     * the request fails, the JSON is malformed, or the id is not a number.
     */
    public final Cursor fetchPoi(final String selection, final String[] projectionIn) {
        int type = -1;
        Cursor cursor = null;
        try {
            // Looks up the stored _data23 of the row so the request can ask for hours for
            // particular types. type stays -1 when the row is missing or the id does not parse.
            cursor = dbHelper.queryPoiById(Long.parseLong(selection), new String[]{"_data23"});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    type = cursor.getInt(0);
                }
            }
        } catch (NumberFormatException ignore) {
        } finally {
            // This lookup cursor is closed before the network call, and the variable is reused
            // later for the returned cursor.
            if (cursor != null)
                cursor.close();
        }
        final HttpFetcher httpFetcher = IntentFactory.createFetcher("https://main.poi-host.example/places/", "https://backup.poi-host.example/places/");
        httpFetcher.usePost = false;
        // The request is a GET with the id as its only parameter, apart from the optional
        // openingHours flag added below.
        httpFetcher.addParam("id", selection);
        // These three type codes are the same ones the switch further down maps to an hours
        // object, so the flag is sent only for types whose hours are read.
        if (type == 9710 || type == 9720 || type == 10000026) {
            httpFetcher.addParam("openingHours", "1");
        }
        httpFetcher.connectTimeout = 5000;
        httpFetcher.readTimeout = 60000;
        httpFetcher.doInput = true;
        if (httpFetcher.execute()) {
            final String jSonString = httpFetcher.getResponseBody();
            try {
                final JSONObject poiJSON = new JSONObject(jSonString);
                // The status is read as text and then parsed, so the service may send it either as
                // a number or as a string.
                final int status = Integer.parseInt(poiJSON.getString("status"));
                if (status == 200) {
                    final JSONObject details = poiJSON.getJSONObject("details");
                    final ContentValues ret_Values = new ContentValues(11);
                    // lat and lng are required. If either is missing, a JSONException is thrown
                    // before any write, and the method returns null with the row unchanged.
                    ret_Values.put("_data1", Double.parseDouble(details.getString("lat")));
                    ret_Values.put("_data2", Double.parseDouble(details.getString("lng")));
                    putStringField(ret_Values, "_data3", details, "name");
                    putStringField(ret_Values, "_data6", details, "addr");
                    putStringField(ret_Values, "_data9", details, "city");
                    // state is read only when region is absent. A region that is JSON null still
                    // counts as written, so state is not read in that case.
                    if (!putStringField(ret_Values, "_data10", details, "region"))
                        putStringField(ret_Values, "_data10", details, "state");
                    putStringField(ret_Values, "_data11", details, "zip");
                    putStringField(ret_Values, "_data13", details, "phone");
                    putIntField(ret_Values, "_data22", details, "chain");
                    putStringField(ret_Values, "_data30", details, "sid");
                    putLongField(ret_Values, "_data24", details, "modified");
                    putStringField(ret_Values, "_data32", details, "hwy_location");
                    putDoubleField(ret_Values, "_data33", details, "avgRating");
                    putIntField(ret_Values, "_data34", details, "totalReviews");
                    //Amenities
                    putIntField(ret_Values, "_data100", details, "wifi");
                    putIntField(ret_Values, "_data101", details, "idle");
                    putIntField(ret_Values, "_data102", details, "scale");
                    putIntField(ret_Values, "_data103", details, "service");
                    putIntField(ret_Values, "_data104", details, "wash");
                    putIntField(ret_Values, "_data105", details, "showers");
                    //Parking
                    putIntField(ret_Values, "_data106", details, "parking_spaces");
                    putIntField(ret_Values, "_data106a", details, "parking_spaces_available");
                    // A value that is present and non-null is multiplied by 1000, so 1500 is
                    // stored as 1500000. An absent or unparseable value leaves the key unset.
                    if (putLongField(ret_Values, "_data106b", details, "parking_spaces_timestamp")
                            && ret_Values.getAsLong("_data106b") != null) {
                        ret_Values.put("_data106b", ret_Values.getAsLong("_data106b") * 1000);
                    }
                    putStringField(ret_Values, "_data107", details, "restaurants");
                    //Fuel Prices
                    putDoubleField(ret_Values, "_data108", details, "unleaded");
                    putDoubleField(ret_Values, "_data109", details, "midgrade");
                    putDoubleField(ret_Values, "_data110", details, "premium");
                    putDoubleField(ret_Values, "_data111", details, "diesel");
                    //Gas Price Survey
                    putIntField(ret_Values, "_data200", details, "survey_is_open");
                    if (putLongField(ret_Values, "_data201", details, "survey_timestamp")
                            && ret_Values.getAsLong("_data201") != null) {
                        ret_Values.put("_data201", ret_Values.getAsLong("_data201") * 1000);
                    }
                    final JSONObject hours;
                    // Type 9710 reads opening_hours, while 9720 and 10000026 read
                    // parking_spaces_hours. For every other type, including -1, both hours columns
                    // become null.
                    switch (type) {
                        case 9710 ->
                                hours = details.optJSONObject("opening_hours");
                        case 9720, 10000026 ->
                                hours = details.optJSONObject("parking_spaces_hours");
                        default -> hours = null;
                    }
                    // Both columns are written as explicit nulls, so the update clears any hours
                    // stored earlier instead of leaving them in place.
                    if (hours == null) {
                        ret_Values.putNull("_data202");
                        ret_Values.putNull("_data203");
                    } else {
                        final JSONArray periods = hours.optJSONArray("periods");
                        if (periods == null)
                            ret_Values.putNull("_data202");
                        else ret_Values.put("_data202", periods.toString());
                        final JSONArray reports = hours.optJSONArray("previous_reports");
                        if (reports == null)
                            ret_Values.putNull("_data203");
                        else ret_Values.put("_data203", reports.toString());
                    }
                    // This refresh time is what insert compares with AppConfig.POI_MAX_AGE to
                    // decide whether a row is stale.
                    ret_Values.put("_data25", System.currentTimeMillis());
                    // A non-numeric selection throws here. The NumberFormatException is caught
                    // below, and the method then returns null without writing anything.
                    final long id = Long.parseLong(selection);
                    dbHelper.updatePoi(id, ret_Values);
                    dbHelper.markPoiRefreshed(id);
                    // The caller owns this cursor and must close it.
                    cursor = dbHelper.queryPoiById(id, projectionIn);
                    return cursor;
                }
                if (status == 404) {
                    //id no longer exists in the Server Db, remove from local database as well
                    dbHelper.deletePoi(Long.parseLong(selection));
                    // This empty cursor, as opposed to null, tells callers that the request worked
                    // but the row is gone. insert treats it as a miss and returns null.
                    return new MatrixCursor(new String[]{"_id", "_data15"}, 0);
                }
            } catch (JSONException | NumberFormatException ignore) {
            }
        }

        return null;
    }

    @Override
    public final boolean onCreate() {
        final Context context = getContext();
        // Without a context, dbHelper is never created and the provider reports that it failed to
        // start.
        if (context == null) return false;
        dbHelper = new PoiDatabase(context);
        return true;
    }

    @Override
    public final String getType(Uri uri) {
        // Only the full list and single-row URIs have a MIME type. Every other code, including the
        // ones query handles, gets null.
        return switch (uriMatcher.match(uri)) {
            case ALL_POI ->
                    "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.route_lib.provider.pois_poi";
            case POI_ID ->
                    "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.route_lib.provider.pois_poi";
            default -> null;
        };
    }

    @Override
    public final Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            // Results are sorted by distance only when PARAM_LAT and PARAM_LON are both present
            // and numeric. If either is missing or unparseable, for example PARAM_LAT=abc, the
            // plain query with PARAM_LIMIT is used instead.
            case ALL_POI -> {
                try {
                    final double latitude = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_LAT")));
                    final double longitude = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_LON")));
                    uri.getQueryParameter("PARAM_LIMIT");
                    cursor = dbHelper.queryNearest(projectionIn, latitude, longitude, selection, selectionArgs, sortOrder);
                } catch (NumberFormatException | NullPointerException ignore) {
                    cursor = dbHelper.queryPois(projectionIn, selection, selectionArgs, sortOrder, uri.getQueryParameter("PARAM_LIMIT"));
                }
            }
            case POI_ID -> {
                try {
                    final long id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    // The id is parsed and then turned back into text, so a segment of "007" is
                    // matched as _id 7.
                    cursor = dbHelper.queryPois(projectionIn, "_id = ?", new String[]{Long.toString(id)}, null, null);
                } catch (NumberFormatException | NullPointerException ignore) {
                    // A segment that is all digits but too large for a long ends up here as an
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
            }
            case SEARCH_POI_ID -> {
                try {
                    final long id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    final Cursor rawQCursor = dbHelper.queryPoiById(id, projectionIn);
                    cursor = rawQCursor;
                } catch (NumberFormatException | NullPointerException ignore) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
            }
            case ONLINE_POI_ID -> {
                final String selection_POI_ID = uri.getLastPathSegment();
                // Makes a network request on the calling thread. The result may be null, the empty
                // deletion cursor, or the refreshed row.
                cursor = fetchPoi(selection_POI_ID, projectionIn);
            }
            case POI_NEARBY_BY_ID -> {
                try {
                    final List<String> list = uri.getPathSegments();
                    // The matcher pattern already guarantees four segments. For example
                    // poi/storeid/5540/AB12 gives type 5540 and serial AB12.
                    if (list.size() > 3) {
                        final int type = Integer.parseInt(list.get(2));
                        final String serial = list.get(3);
                        cursor = dbHelper.queryByStore(
                                type, serial, projectionIn, selection, selectionArgs, sortOrder, uri.getQueryParameter("PARAM_LIMIT")
                        );
                    }
                } catch (NumberFormatException | NullPointerException ignore) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
            }
            case POI_NEARBY -> {
                // The center point is optional; without it both coordinates are passed as null
                Double latitude;
                Double longitude = null;
                try {
                    latitude = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_LAT")));
                    longitude = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_LON")));
                } catch (NumberFormatException | NullPointerException ignore) {
                    latitude = null;
                }
                try {
                    // All four bounds are required. A missing or non-numeric bound becomes an
                    // IllegalArgumentException, even when the center point was given.
                    final double south = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH")));
                    final double west = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST")));
                    final double north = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH")));
                    final double east = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST")));
                    final String maxCategory = uri.getQueryParameter("PARAM_LIMIT");
                    cursor = dbHelper.queryInBounds(projectionIn, latitude, longitude, south, west, north, east, selection, selectionArgs, sortOrder);
                } catch (NumberFormatException | NullPointerException ignore) {
                    throw new IllegalArgumentException("invalid param: " + uri);
                }
            }
            case UPDATE_POI -> {
                // The serial is sent only when present. The request is made in either case.
                final String serial = uri.getQueryParameter("PARAM_SERIAL");
                // The columns are _data23 and _data24, filled with a type and its modified value.
                // The cursor is returned empty when the request fails, the code is not 200, or the
                // JSON cannot be read.
                final MatrixCursor matrixCursor = new MatrixCursor(UPDATE_COLUMNS);
                final HttpFetcher httpFetcher = IntentFactory.createFetcher(
                        "https://main.poi-host.example/places/client_updates/new_poi.php",
                        "https://backup.poi-host.example/places/client_updates/new_poi.php");
                httpFetcher.usePost = true;
                httpFetcher.connectTimeout = 5000;
                httpFetcher.readTimeout = 60000;
                httpFetcher.doInput = true;
                if (serial != null) {
                    httpFetcher.addParam("serial", serial);
                }
                if (httpFetcher.execute()) {
                    try {
                        final String jSonString = httpFetcher.getResponseBody();
                        final JSONObject poiJSON = new JSONObject(jSonString);
                        final int code = Integer.parseInt(poiJSON.getString("code"));
                        if (code == 200) {
                            final JSONArray jSonArray = poiJSON.getJSONArray("poi_list");
                            final int count = jSonArray.length();
                            // Each entry is parsed separately, so one malformed entry is skipped
                            // without losing the others.
                            for (int i = 0; i < count; i++) {
                                try {
                                    final JSONObject details = jSonArray.getJSONObject(i);
                                    final int type = Integer.parseInt(details.getString("type"));
                                    final long modified = Long.parseLong(details.getString("modified"));
                                    String.format("Type:%s | Modified:%d", type, modified);
                                    // A row is added only for the types that needsCategoryUpdate
                                    // reports, given the modified value from the server.
                                    if (dbHelper.needsCategoryUpdate(type, modified))
                                        matrixCursor.addRow(new Object[]{type, modified});
                                } catch (JSONException | NumberFormatException ignore) {
                                }
                            }
                        } else {
                            // For a non-200 code the server's message is logged. A missing message
                            // throws a JSONException, which the outer catch ignores.
                            Log.w("PoiService", "Code: " + code + " Msg: " + poiJSON.getString("message"));
                        }
                    } catch (JSONException | NumberFormatException ignore) {
                    }
                }
                cursor = matrixCursor;
            }
            case UPDATE_POI_IN_DB -> {
                try {
                    final long id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    cursor = dbHelper.queryCategory(id, projectionIn);
                } catch (NumberFormatException | NullPointerException ignore) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
            }
            default -> {
                throw new IllegalArgumentException("unsupported query for: " + uri);
            }
        }

        final Context context = getContext();
        if (context != null && cursor != null) {
            // Every cursor watches the same shared URI whatever URI it was queried with, so any
            // notification from insert or update refreshes all of them.
            cursor.setNotificationUri(context.getContentResolver(), AppConfig.CONTENT_URI);
        }
        return cursor;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        // Each branch assigns id. The value -1 means nothing was inserted or refreshed, and the
        // method then returns null without notifying.
        long id;
        switch (uriMatcher.match(uri)) {
            // Refreshes the row from the server only when _data25 is null or older than
            // AppConfig.POI_MAX_AGE. For example, a row refreshed POI_MAX_AGE + 1 ms ago is
            // fetched again, while a fresher row returns null.
            case SEARCH_POI_ID -> {
                final String lastSegment = uri.getLastPathSegment();
                //Get Old Values
                final Cursor cursor;
                if (lastSegment != null && (cursor = dbHelper.queryPoiById(Long.parseLong(lastSegment), new String[]{"_data25"})) != null) {
                    try {
                        if (MapUtils.moveToFirstSafely(cursor) && (cursor.isNull(0) || (System.currentTimeMillis() - cursor.getLong(0)) > AppConfig.POI_MAX_AGE)) {
                            // Only the _id column is requested, because all that is needed here is
                            // the refreshed row's id.
                            final Cursor mCursor = fetchPoi(lastSegment, new String[]{"_id"});
                            if (mCursor != null) {
                                try {
                                    if (MapUtils.moveToFirstSafely(mCursor)) {
                                        id = mCursor.getLong(0);
                                    } else id = -1;
                                } finally {
                                    mCursor.close();
                                }
                            } else id = -1;
                        } else id = -1;
                    } finally {
                        cursor.close();
                    }
                } else id = -1;
            }
            // Downloads a whole category. It needs PARAM_SERIAL and an integer _data23 in values;
            // if either is missing, id becomes -1 and no request is sent.
            case UPDATE_POI -> {
                final String serial = uri.getQueryParameter("PARAM_SERIAL");
                final HttpFetcher httpFetcher = IntentFactory.createFetcher(
                        "https://main.poi-host.example/places/client_updates/get_poi.php",
                        "https://backup.poi-host.example/places/client_updates/get_poi.php");
                httpFetcher.usePost = true;
                httpFetcher.connectTimeout = 5000;
                httpFetcher.readTimeout = 60000;
                httpFetcher.doInput = true;
                if (serial != null) {
                    httpFetcher.addParam("serial", serial);
                    if (values.containsKey("_data23")) {
                        final Integer type = values.getAsInteger("_data23");
                        if (type != null) {
                            // The type parameter is sent as text read from the same _data23 value.
                            httpFetcher.addParam("type", values.getAsString("_data23"));
                            final Context context = getContext();
                            if (context != null) {
                                // The files are named after the type, for example 5540.poi and
                                // 5540.gz, so two imports of the same type at once would share the
                                // same files.
                                final File poi = new File(context.getCacheDir(), type + ".poi");
                                final File file = new File(context.getCacheDir(), type + ".gz");
                                try {
                                    final long[] sizes = new long[2];
                                    // The handler writes into sizes. The code below imports only
                                    // when sizes[0] equals 1, and it passes sizes[1] to
                                    // importPoiStream as the size.
                                    httpFetcher.streamCloser = new GzipDownloadHandler(file, poi, sizes, 0);
                                    if (httpFetcher.execute()) {
                                        if (sizes[0] == 1) {
                                            final long currentRealTime = SystemClock.elapsedRealtime();
                                            try {
                                                final FileInputStream fileInputStream = new FileInputStream(poi);
                                                if (importPoiStream(fileInputStream, type, sizes[1])) {
                                                    double timeTaken = (double) (SystemClock.elapsedRealtime() - currentRealTime) / 1000;
                                                    // Logs the size as kilobytes with one decimal, so a
                                                    // sizes[1] of 2048 prints "2.0 KB", and the elapsed
                                                    // time in seconds.
                                                    String message = String.format(Locale.US, "%s (%,.1f KB) processed in %.1f sec", poi.getName(), (double) sizes[1] / 1024, timeTaken);
                                                    Log.i("PoiService", message);
                                                    // The category row is written only after a
                                                    // successful import. It replaces any existing row
                                                    // that conflicts, using all of the caller's values.
                                                    id = dbHelper.getWritableDatabase().insertWithOnConflict("poi_category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                                                } else {
                                                    double timeTaken = (double) (SystemClock.elapsedRealtime() - currentRealTime) / 1000;
                                                    String message = String.format(Locale.US, "%s (%,.1f KB) failed in %.1f sec", poi.getName(), (double) sizes[1] / 1024, timeTaken);
                                                    Log.i("PoiService", message);
                                                    id = -1;
                                                }
                                            } catch (FileNotFoundException ignore) {
                                                id = -1;
                                            }
                                        } else id = -1;
                                    } else id = -1;
                                } finally {
                                    // Both cache files are deleted whatever the outcome, including
                                    // when an exception propagates.
                                    file.delete();
                                    poi.delete();
                                }
                            } else id = -1;
                        } else id = -1;
                    } else id = -1;
                } else id = -1;
            }
            default -> {
                throw new IllegalArgumentException("unsupported insert for: " + uri);
            }
        }

        if (id == -1) return null;
        final Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(AppConfig.CONTENT_URI, null);
        }
        // Appends the id to the request URI as it stands. For example, a refresh through
        // poi/poiid/42 whose row has _id 42 returns poi/poiid/42/42.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count;
        switch (uriMatcher.match(uri)) {
            case ALL_POI -> {
                // The caller's selection and arguments are passed unchanged to the poi table,
                // inside a transaction of their own.
                final SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                try {
                    sqLiteDatabase.beginTransaction();
                    count = sqLiteDatabase.update("poi", values, selection, selectionArgs);
                    sqLiteDatabase.setTransactionSuccessful();
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            case POI_TYPE -> {
                final String lastPathSegment = uri.getLastPathSegment();
                if (lastPathSegment == null) throw new IllegalArgumentException("unsupported update for: " + uri);
                // Only the exact text "1" counts as visible. An absent parameter or any other
                // value sets _data27 to 100.0.
                final boolean showLabel = "1".equals(uri.getQueryParameter("PARAM_VISIBILITY"));
                // The matcher guarantees the segment is digits. A value too large for an int still
                // throws a NumberFormatException here.
                final int type = Integer.parseInt(lastPathSegment);
                final ContentValues typeValues = new ContentValues(1);
                if (showLabel) {
                    // For example, type 5540 with visibility "1" gets 12.5, type 9719 gets 9.5,
                    // and any type not listed gets 4.0.
                    switch (type) {
                        case 5540 -> typeValues.put("_data27", 12.5);
                        case 7897, 9719, 10000023 -> typeValues.put("_data27", 9.5);
                        case 10000001, 10000005, 10000009, 10000011, 10000012, 10000014 ->
                                typeValues.put("_data27", 13.0);
                        default -> typeValues.put("_data27", 4.0);
                    }
                } else {
                    typeValues.put("_data27", 100.0);
                }
                final String typeSelection;
                final String[] typeSelectionArgs;
                if (selection == null) {
                    typeSelectionArgs = new String[]{Integer.toString(type)};
                    typeSelection = "_data23 = ?";
                } else {
                    // The type test goes first and its argument is placed first. For example, the
                    // selection "_data15 = ?" with args ["9"] for type 5540 becomes "(_data23 = ?)
                    // AND (_data15 = ?)" with ["5540", "9"].
                    typeSelection = "(_data23 = ?) AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        typeSelectionArgs = new String[selectionArgs.length + 1];
                        typeSelectionArgs[0] = Integer.toString(type);
                        System.arraycopy(selectionArgs, 0, typeSelectionArgs, 1, selectionArgs.length);
                    } else {
                        typeSelectionArgs = new String[]{Integer.toString(type)};
                    }
                }
                count = dbHelper.getWritableDatabase().update("poi", typeValues, typeSelection, typeSelectionArgs);
            }
            case POI_NEARBY -> {
                try {
                    dbHelper.getWritableDatabase().beginTransaction();
                } catch (SQLiteException | IllegalStateException ignore) {
                }
                try {
                    // Clear rows marked by a previous in-bounds selection
                    final ContentValues cleared = new ContentValues(1);
                    cleared.putNull("_data28");
                    // Only rows holding the marker 4 are cleared, so marks with other values, such
                    // as 1 from the corridor case, remain.
                    dbHelper.getWritableDatabase().update("poi", cleared, "`_data28` == ?", new String[]{Integer.toString(4)});
                    // The count is the value returned for this one box. A missing or non-numeric
                    // bound throws out of update, and the transaction is then ended without being
                    // marked successful.
                    count = dbHelper.selectPoisInBounds(
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST"))),
                            4
                    );
                    try {
                        dbHelper.getWritableDatabase().setTransactionSuccessful();
                    } catch (SQLiteException | IllegalStateException ignore) {
                    }
                } finally {
                    dbHelper.endTransaction();
                }
            }
            case POI_CORRIDOR -> {
                try {
                    dbHelper.getWritableDatabase().beginTransaction();
                } catch (SQLiteException | IllegalStateException ignore) {
                }
                try {
                    final ContentValues cleared = new ContentValues(1);
                    cleared.putNull("_data28");
                    // Unlike the bounds case, this clears _data28 on every row before the route
                    // corridors are marked with 1.
                    dbHelper.getWritableDatabase().update("poi", cleared, null, null);
                    int tempCount = 0;
                    // The count is the sum over all route corridor boxes and then all mile-marker
                    // boxes. If there are no corridors, the count is 0 and no notification is
                    // sent.
                    for (final LatLonBounds latLonBounds : RouteManager.getInstance2().getRouteCorridors()) {
                        tempCount += dbHelper.selectPoisInBounds(
                                latLonBounds.southwest.lat, latLonBounds.southwest.lon, latLonBounds.northeast.lat, latLonBounds.northeast.lon, 1
                        );
                    }
                    for (final LatLonBounds latLonBounds : RouteManager.getInstance2().getMileMarkerCorridors()) {
                        tempCount += dbHelper.selectMileMarkersInBounds(
                                latLonBounds.southwest.lat, latLonBounds.southwest.lon, latLonBounds.northeast.lat, latLonBounds.northeast.lon
                        );
                    }
                    count = tempCount;
                    try {
                        dbHelper.getWritableDatabase().setTransactionSuccessful();
                    } catch (SQLiteException | IllegalStateException ignore) {
                    }
                } finally {
                    dbHelper.endTransaction();
                }
            }
            default -> {
                throw new IllegalArgumentException("unsupported update for: " + uri);
            }
        }

        // Observers are notified only when at least one row changed.
        if (count > 0) {
            final Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(AppConfig.CONTENT_URI, null);
            }
        }
        return count;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete request throws, whatever the URI.
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
