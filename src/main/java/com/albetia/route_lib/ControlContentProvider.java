package com.albetia.route_lib;

import app.core.ParcelUtils;

import app.route.ControlDatabase;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content provider of the data the app keeps for itself, under one authority: the saved and the
 * preconfigured vehicles (VehicleContract), the traffic points with their categories
 * (TrafficPointContract) and the Street View answers (ControlProviderMetadata.Images); and the
 * weather observation (WeatherContract), asked of weather.gov at each query. Changes are notified
 * on the URI they were made through.
 */
public class ControlContentProvider extends ContentProvider {

    public ControlDatabase dbHelper;

    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static final int VEHICLES = 1;
    public static final int VEHICLE_ID = 2;
    public static final int PRECONFIGURED_VEHICLES = 3;
    public static final int TRAFFIC_POINTS = 4;
    public static final int TRAFFIC_POINT_TYPES = 5;
    public static final int TRAFFIC_POINT_TYPE = 6;
    public static final int TRAFFIC_POINT_ID = 7;
    public static final int TRAFFIC_POINTS_IN_BOUNDS = 8;
    public static final int IMAGES = 9;
    public static final int WEATHER = 10;

    static {
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.control", "vehicles", VEHICLES);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.control", "vehicles/#", VEHICLE_ID);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.control", "vehicles_preconfigured", PRECONFIGURED_VEHICLES);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.control", "trafficpoint", TRAFFIC_POINTS);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.control", "trafficpoint/trafficpoint_type", TRAFFIC_POINT_TYPES);
        // the category's type, not its _id
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.control", "trafficpoint/trafficpoint_type/#", TRAFFIC_POINT_TYPE);
        // the point's server id, not its _id
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.control", "trafficpoint/trafficpointid/#", TRAFFIC_POINT_ID);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.control", "trafficpoint/in_bounds", TRAFFIC_POINTS_IN_BOUNDS);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.control", "images", IMAGES);
        uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.control", "weather/query_weather_from_server", WEATHER);
    }

    /**
     * The latest observation near the point, from the JSON form of weather.gov's forecast page
     * (MapClick.php?FcstType=json, its "currentobservation": Date such as "15 Jan 9:53 am CST",
     * timezone, Weather, Weatherimage, Temp in °F, SLP in inHg, Relh in %, Winds and Gust in mph,
     * Windd in degrees, Visibility in miles, WindChill). One row, a value given as "NA" left NULL;
     * null when weather.gov can't be reached or gives no observation.
     */
    public static MatrixCursor queryWeatherFromServer(final String latitude, final String longitude) {
        final String body = ParcelUtils.readUrl(Uri.parse("https://forecast.weather.gov/MapClick.php").buildUpon()
                .appendQueryParameter("lat", latitude).appendQueryParameter("lon", longitude)
                .appendQueryParameter("FcstType", "json").build().toString());
        if (body == null) return null;
        try {
            final JSONObject observation = new JSONObject(body).getJSONObject("currentobservation");
            final MatrixCursor cursor = new MatrixCursor(new String[] {"_data24", "_data199", "_data201", "_data203", "_data204", "_data208", "_data210", "_data211", "_data212", "_data218", "_data219", "_data220"}, 1);
            cursor.newRow().add(observedTime(text(observation, "Date"))).add(text(observation, "timezone"))
                    .add(text(observation, "Weather")).add(text(observation, "Weatherimage"))
                    .add(number(observation, "Temp")).add(number(observation, "SLP")).add(number(observation, "Relh"))
                    .add(number(observation, "Winds")).add(number(observation, "Windd")).add(number(observation, "Gust"))
                    .add(number(observation, "Visibility")).add(text(observation, "WindChill"));
            return cursor;
        } catch (JSONException ignore) {
            return null;
        }
    }

    /**
     * The value, or null when it is missing, empty or "NA".
     */
    public static String text(final JSONObject json, final String name) {
        final String value = json.isNull(name) ? "" : json.optString(name).trim();
        return value.isEmpty() || "NA".equals(value) ? null : value;
    }

    public static Double number(final JSONObject json, final String name) {
        final String value = text(json, name);
        try {
            return value == null ? null : Double.valueOf(value);
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    /**
     * The time of an observation's date, which carries no year: this year's, or last year's when
     * that would be ahead of now (a 31 December observation read on 1 January). The day and time
     * are read in the phone's zone and the zone word after them is left unread, so that the time
     * formatted on the phone reads the station's hour, which the card shows with the station's
     * zone. Null when the date doesn't parse.
     */
    public static Long observedTime(final String date) {
        if (date == null) return null;
        final SimpleDateFormat format = new SimpleDateFormat("yyyy d MMM h:mm a", Locale.US);
        final int year = Calendar.getInstance().get(Calendar.YEAR);
        try {
            Date time = format.parse(year + " " + date);
            if (time.getTime() > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1))
                time = format.parse((year - 1) + " " + date);
            return time.getTime();
        } catch (ParseException ignore) {
            return null;
        }
    }

    public final void notifyChange(final Uri uri) {
        final Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public final boolean onCreate() {
        final Context context = getContext();
        if (context == null) return false;
        dbHelper = new ControlDatabase(context);
        return true;
    }

    @Override
    public final String getType(final Uri uri) {
        return null;
    }

    @Override
    public final Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        final Cursor cursor = switch (uriMatcher.match(uri)) {
            case VEHICLES -> database.query("vehicles", projection, selection, selectionArgs, null, null, sortOrder);
            case VEHICLE_ID -> database.query("vehicles", projection, "`_id` = ?", new String[] {uri.getLastPathSegment()}, null, null, sortOrder);
            case TRAFFIC_POINT_TYPE -> database.query("trafficpoint_type", projection, "`_data23` = ?", new String[] {uri.getLastPathSegment()}, null, null, sortOrder);
            case TRAFFIC_POINT_ID -> database.query("trafficpoint", projection, "`_data15` = ?", new String[] {uri.getLastPathSegment()}, null, null, sortOrder);
            // The points inside the bounds, edges included, at most PARAM_LIMIT of them
            case TRAFFIC_POINTS_IN_BOUNDS -> database.query("trafficpoint", projection, "`_data1` >= ? AND `_data1` <= ? AND `_data2` >= ? AND `_data2` <= ?",
                    new String[] {uri.getQueryParameter("PARAM_SOUTH"), uri.getQueryParameter("PARAM_NORTH"), uri.getQueryParameter("PARAM_WEST"), uri.getQueryParameter("PARAM_EAST")},
                    null, null, sortOrder, uri.getQueryParameter("PARAM_LIMIT"));
            case IMAGES -> database.query("images", projection, selection, selectionArgs, null, null, sortOrder);
            case WEATHER -> queryWeatherFromServer(uri.getQueryParameter("PARAM_LAT"), uri.getQueryParameter("PARAM_LON"));
            default -> throw new IllegalArgumentException("unsupported query for: " + uri);
        };
        final Context context = getContext();
        if (context != null && cursor != null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * A row stored under a unique key (a category's type, an answer's cache key) replaces the one
     * there. The returned URI is the request URI with the new _id appended.
     */
    @Override
    public final Uri insert(final Uri uri, final ContentValues values) {
        final ContentValues row = new ContentValues(values);
        final String table = switch (uriMatcher.match(uri)) {
            case VEHICLES -> "vehicles";
            case PRECONFIGURED_VEHICLES -> "vehicles_preconfigured";
            case TRAFFIC_POINT_TYPES -> "trafficpoint_type";
            case IMAGES -> {
                // the time the answer was stored, from which its age is measured
                row.put("_data21", System.currentTimeMillis());
                yield "images";
            }
            default -> throw new IllegalArgumentException("unsupported insert for: " + uri);
        };
        final long id = dbHelper.getWritableDatabase().insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1) return null;
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Stores the traffic points in one transaction, a point already there under its server id
     * replaced. Returns how many were stored.
     */
    @Override
    public final int bulkInsert(final Uri uri, final ContentValues[] values) {
        if (uriMatcher.match(uri) != TRAFFIC_POINTS) throw new IllegalArgumentException("unsupported insert for: " + uri);
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        int count = 0;
        database.beginTransaction();
        try {
            for (final ContentValues point : values) {
                if (database.insertWithOnConflict("trafficpoint", null, point, SQLiteDatabase.CONFLICT_REPLACE) != -1) count++;
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        final int count = switch (uriMatcher.match(uri)) {
            case VEHICLE_ID -> database.update("vehicles", values, "`_id` = ?", new String[] {uri.getLastPathSegment()});
            case TRAFFIC_POINT_ID -> {
                // the time the name was stored, from which its age is measured
                final ContentValues row = new ContentValues(values);
                row.put("_data25", System.currentTimeMillis());
                yield database.update("trafficpoint", row, "`_data15` = ?", new String[] {uri.getLastPathSegment()});
            }
            default -> throw new IllegalArgumentException("unsupported update for: " + uri);
        };
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public final int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        final int count = switch (uriMatcher.match(uri)) {
            case VEHICLES -> database.delete("vehicles", selection, selectionArgs);
            case VEHICLE_ID -> database.delete("vehicles", "`_id` = ?", new String[] {uri.getLastPathSegment()});
            case PRECONFIGURED_VEHICLES -> database.delete("vehicles_preconfigured", selection, selectionArgs);
            case TRAFFIC_POINTS -> database.delete("trafficpoint", selection, selectionArgs);
            default -> throw new IllegalArgumentException("unsupported delete for: " + uri);
        };
        if (count > 0) notifyChange(uri);
        return count;
    }
}
