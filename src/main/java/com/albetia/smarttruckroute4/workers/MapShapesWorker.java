/*
 * Runs map-shape jobs in the background through WorkManager. Static helpers build a
 * OneTimeWorkRequest whose input Data holds an ACTION string plus parameters. doWork later reads
 * that Data and dispatches to insert, delete or query logic against the MapShapesContract content
 * URIs. Query results go out as broadcasts on one action string, carrying counts and, for some
 * queries, the bounds that were searched; markers found by a bounds query are also kept in a
 * static list. Two static locks coordinate callers and workers: queryLock guards a flag that
 * allows at most one outstanding restrictions query, and resultsLock guards the swap of the cached
 * marker list.
 */
package com.albetia.smarttruckroute4.workers;



import app.storage.GeoMath;

import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.VehicleSettingsFragment;

import app.chatbot.MapUtils;


import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkerParameters;

import app.billing.PoiMarker;
import app.route.MapShapesContract;

import com.albetia.common.MyWorker;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Restriction;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Each worker instance handles one request; all state shared across requests lives in the static
 * fields below.
 */
public class MapShapesWorker extends MyWorker {

    public MapShapesWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Held in this class only while broadcastInBounds replaces cachedBoundsResults.
     */
    public static final Object resultsLock;
    /**
     * Every read and write of restrictionQueryRunning in this class happens inside a synchronized
     * block on this object.
     */
    public static final Object queryLock;
    /**
     * enqueueQueryRestrictions sets this when it accepts a request; further requests are refused
     * while it is true. It is cleared when enqueueing throws, when doWork rejects the location or
     * radius, or in the finally block of broadcastRestrictionsCount.
     */
    public static boolean restrictionQueryRunning;
    /**
     * Raw list of PoiMarker objects from the latest bounds query, circles first and then
     * restrictions. It is null until the first query completes.
     */
    public static ArrayList cachedBoundsResults;

    static {
        // Created once in the static initializer, so every caller and worker instance synchronizes
        // on the same objects.
        resultsLock = new Object();
        queryLock = new Object();
    }

    /**
     * Stores the box as four separate doubles, which doWork reads back under the same keys to
     * rebuild a LatLonBounds. Unlike enqueueQueryRestrictions, nothing limits how many of these
     * jobs are queued at once.
     */
    public static void enqueueQueryInBounds(FragmentActivity activityRef, LatLonBounds bounds) {
        HashMap inputs = new HashMap();
        inputs.put("ACTION", "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.query_in_bounds");
        LatLon northeast = bounds.northeast;
        inputs.put("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlonbounds_n", northeast.lat);
        inputs.put("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlonbounds_e", northeast.lon);
        LatLon southwest = bounds.southwest;
        inputs.put("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlonbounds_s", southwest.lat);
        inputs.put("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlonbounds_w", southwest.lon);

        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(MapShapesWorker.class);
        Data inputData = new Data.Builder().putAll(inputs).build();
        requestBuilder.setInputData(inputData);
        OneTimeWorkRequest request = requestBuilder.build();
        WorkManager.getInstance(activityRef.getApplicationContext()).enqueue(request);
    }

    public static boolean enqueueQueryRestrictions(Context activityRef, LatLon location) {
        // Only one restrictions query may be pending at a time
        synchronized(queryLock) {
            // The check and the set happen in one synchronized block, so two concurrent callers
            // cannot both see false and both enqueue.
            if(restrictionQueryRunning) return false;
            else restrictionQueryRunning = true;
        }
        HashMap inputs = new HashMap();
        inputs.put("ACTION", "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.query_restrictions");
        // The location travels as its toString form and doWork rebuilds it with LatLon.parse, so
        // those two methods must stay compatible.
        inputs.put("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlon", location
                .toString());
        // The radius is fixed at 804.67 here; doWork skips the query for a radius that is zero or
        // negative.
        inputs.put("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_radius", 804.67);
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(MapShapesWorker.class);
        Data inputData = new Data.Builder().putAll(inputs).build();
        requestBuilder.setInputData(inputData);
        OneTimeWorkRequest request = requestBuilder.build();
        try {
            WorkManager.getInstance(activityRef.getApplicationContext()).enqueue(request);
        } catch(Exception e) {
            // No worker will run to clear the flag if enqueue failed, so it is cleared here; left
            // set, it would refuse every later request.
            synchronized(queryLock) {
                restrictionQueryRunning = false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final Result doWork() {
        try {
            Data inputData = getInputData();
            final String action = inputData.getString("ACTION");
            if ("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.insert_circle".equals(action)) {
                final LatLon latlon = LatLon.parse(inputData
                        .getString("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlon"));
                // An invalid location or a missing radius, which reads as the default -1, leaves
                // the insert undone.
                if(latlon.valid) {
                    final double radius = inputData
                            .getDouble("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_radius", -1);
                    if(radius != -1) insertCircle(latlon, radius);
                }
            } else if ("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.delete_circle".equals(action)) {
                final long id = inputData
                        .getLong("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_id", -1);
                // -1 is the default when no id was supplied; otherwise the id is appended to
                // circlesUri to address that one row.
                if(id != -1) {
                    final Uri loc = Uri.withAppendedPath(MapShapesContract.circlesUri, Long.toString(id));
                    getApplicationContext().getContentResolver().delete(loc, null, null);
                }
            } else if ("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.delete_circles".equals(action)) {
                // Clears both circles and restrictions and sends no broadcast, unlike
                // delete_restrictions below.
                getApplicationContext().getContentResolver().delete(MapShapesContract.circlesUri,null,null);
                getApplicationContext().getContentResolver().delete(MapShapesContract.restrictionsUri,null,null);
            } else if ("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.delete_restrictions".equals(action)) {
                getApplicationContext().getContentResolver().delete(MapShapesContract.restrictionsUri,null,null);
                // Tells listeners the restrictions were removed by sending result_cleared set to
                // true.
                sendBroadcast
                        (new Intent("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker").putExtra(
                        "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.result_cleared", true));
            } else if("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.query_in_bounds".equals(action)) {
                // Each edge defaults to Integer.MAX_VALUE, which marks a missing key; the query
                // runs only when all four edges are present.
                final double boundsN = inputData
                        .getDouble("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlonbounds_n", 2147483647);
                final double boundsE = inputData
                        .getDouble("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlonbounds_e", 2147483647);
                final double boundsS = inputData
                        .getDouble("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlonbounds_s", 2147483647);
                final double boundsW = inputData
                        .getDouble("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlonbounds_w", 2147483647);
                if (boundsN != 2147483647 && boundsE != 2147483647 && boundsS != 2147483647 && boundsW != 2147483647) {
                    // The LatLonBounds constructor takes the southwest corner first, so south and
                    // west are paired before north and east.
                    LatLonBounds bounds = new LatLonBounds(new LatLon(boundsS, boundsW), new LatLon(boundsN, boundsE));
                    // Passing false means the broadcast carries only the count, not the box.
                    broadcastInBounds(bounds, false);
                }
            } else if("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.query_restrictions".equals(action)) {
                final LatLon latlon = LatLon.parse(inputData
                        .getString("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlon"));
                if(latlon.valid) {
                    final double radius = inputData
                            .getDouble("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_radius", 0);
                    // On this path broadcastRestrictionsCount clears the running flag in its own
                    // finally block before success is returned.
                    if (radius > 0) {
                        broadcastRestrictionsCount(latlon, radius);
                        return Result.success();
                    }
                }
                // Reached when the location or radius was unusable. Clears the flag that
                // enqueueQueryRestrictions set, so a new request can be accepted.
                synchronized(queryLock) {
                    restrictionQueryRunning = false;
                }
            }
        } catch(Throwable t) {
            return Result.failure();
        }
        return Result.success();
    }

    /**
     * Inserts one circle row with latitude in _data1, longitude in _data2 and radius in _data26.
     * It then queries and broadcasts the shapes inside the circle's bounding box. A full database
     * is reported through an error broadcast that carries the exception, rather than being thrown.
     */
    public final void insertCircle(LatLon latlon, double radius) {
        final Uri insertUri = MapShapesContract.circlesUri;
        final ContentValues values = new ContentValues(3);
        values.put("_data1", latlon.lat);
        values.put("_data2", latlon.lon);
        values.put("_data26", radius);

        try {
            Uri uri = getApplicationContext().getContentResolver().insert(insertUri,values);
            if(uri != null) {
                long rowID = -1;
                try {
                    // The new row id is the URI's last segment. If that segment is null or not
                    // numeric, rowID stays -1 and the bounds broadcast is skipped.
                    rowID = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                } catch (NumberFormatException | NullPointerException ignored) { }

                if (rowID != -1) {
                    // The box includes the centre and four points at distance d along bearings 0,
                    // 90, 180 and 270, so it spans the circle's extremes on both axes.
                    final LatLonBounds.Builder bounds = new LatLonBounds.Builder();
                    bounds.include(latlon);
                    float brng, d;
                    // d is a float, so the double radius is narrowed and may lose precision.
                    d = ((Double) radius).floatValue();
                    brng = 0;
                    // The same array is reused for each destination call, and every call
                    // overwrites both entries before they are read.
                    double[] result = new double[2];

                    GeoMath.destination(latlon.lat, latlon.lon, brng, d, result);
                    bounds.include(new LatLon(result[0], result[1]));

                    brng = 90;
                    GeoMath.destination(latlon.lat, latlon.lon, brng, d, result);
                    bounds.include(new LatLon(result[0], result[1]));

                    brng = 180;
                    GeoMath.destination(latlon.lat, latlon.lon, brng, d, result);
                    bounds.include(new LatLon(result[0], result[1]));

                    brng = 270;
                    GeoMath.destination(latlon.lat, latlon.lon, brng, d, result);
                    bounds.include(new LatLon(result[0], result[1]));
                    // Passing true adds the computed box to the broadcast, next to the count.
                    broadcastInBounds(bounds.build(), true);
                }
            }
        } catch (SQLiteFullException e) {
            sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
                    .putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * Runs two in_bounds queries, circles first and then restrictions, with the box's edges as
     * query parameters, and turns each row into a PoiMarker. It publishes the combined list to
     * cachedBoundsResults and broadcasts the total row count. For example, 3 circle rows and 2
     * restriction rows give result_count 5 and a five-element cached list. A null cursor adds
     * nothing.
     */
    public final void broadcastInBounds(LatLonBounds bounds, boolean includeBounds) {
        final ArrayList toCache = new ArrayList();
        int pointMarkerCount = 0;
        {
            final Uri queryUri = MapShapesContract.circlesUri.buildUpon()
                    .appendPath("in_bounds")
                    .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.lat))
                    .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.lon))
                    .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.lat))
                    .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.lon))
                    .build();

            final String[] projection = {
                    "_id", "_data19", "_data1", "_data2", "_data26"
            };
            final Cursor cursor = getApplicationContext().getContentResolver().query(queryUri, projection, null, null, null);
            if(cursor != null) {
                try {
                    // moveToFirstSafely returning false means there is no first row, so the
                    // do-while body never runs on an empty cursor.
                    if(MapUtils.moveToFirstSafely(cursor)) do {
                        PoiMarker marker = new PoiMarker(
                                cursor.getDouble(cursor.getColumnIndexOrThrow("_data1")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("_data2")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("_data26")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("_data19")));
                        toCache.add(marker);
                    } while (cursor.moveToNext());
                    // This sets the count to the circle rows; the restriction rows are added to it
                    // further down.
                    pointMarkerCount = cursor.getCount();
                } finally {
                    // The finally block closes the cursor even when getColumnIndexOrThrow throws
                    // for a missing column.
                    cursor.close();
                }
            }
        }
        {
            final Uri queryUri = MapShapesContract.restrictionsUri.buildUpon()
                    .appendPath("in_bounds")
                    .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.lat))
                    .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.lon))
                    .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.lat))
                    .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.lon))
                    .build();

            final String[] projection = {
                    "_id", "_data15", "_data5", "_data20", "_cdms38", "_cdms39", "_cdms39wt", "_cdms41",
                    "_cdms42", "_cdms43", "_cdms44", "_cdms45", "_cdms46", "_cdms46wt", "_cdms46l", "_cdms53", "_cdms75",
                    "_cdms75wt", "_cdms75l", "_cdms81", "_cdms82", "_data1", "_data2"
            };
            final Cursor cursor = getApplicationContext().getContentResolver().query(queryUri, projection, null, null, null);
            if(cursor != null) {
                try {
                    if(MapUtils.moveToFirstSafely(cursor)) do {
                        // Restriction.Builder reads the current cursor row, so it must run before
                        // moveToNext. The marker's label is taken from the built restriction.
                        Restriction restriction = new Restriction.Builder(cursor).build();
                        PoiMarker marker = new PoiMarker(
                                cursor.getDouble(cursor.getColumnIndexOrThrow("_data1")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("_data2")),
                                restriction,
                                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                                restriction.label);
                        toCache.add(marker);
                    } while (cursor.moveToNext());
                    pointMarkerCount += cursor.getCount();
                } finally {
                    cursor.close();
                }
            }
        }
        synchronized(resultsLock) {
            // The previous list is emptied before it is replaced, so anything still holding the
            // old reference sees no markers rather than outdated ones.
            if(cachedBoundsResults != null) {
                cachedBoundsResults.clear();
            }
            // The cache is replaced even when both queries found nothing, which leaves it an empty
            // list rather than null.
            cachedBoundsResults = toCache;
        }
        {
            final Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker")
                    .putExtra("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.result_count", pointMarkerCount);
            if(includeBounds) intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.result_bounds", bounds);
            sendBroadcast(intent);
        }
    }

    /**
     * Builds the same four-bearing box around latlon that insertCircle does. It asks the
     * restrictions provider's from_server path for a count that depends on route and vehicle
     * settings, then broadcasts that count together with the box. The outer finally block always
     * clears restrictionQueryRunning, even when an unchecked exception escapes, so a failed query
     * does not block later requests.
     */
    public final void broadcastRestrictionsCount(LatLon latlon, double radius) {
        try {
            float d = ((Double) radius).floatValue();
            double[] destinationCalc = new double[2];
            LatLonBounds.Builder boundsBuilder = new LatLonBounds.Builder();

            boundsBuilder.include(latlon);
            GeoMath.destination(latlon.lat, latlon.lon, 0, d, destinationCalc);
            boundsBuilder.include(new LatLon(destinationCalc[0], destinationCalc[1]));
            GeoMath.destination(latlon.lat, latlon.lon, 90, d, destinationCalc);
            boundsBuilder.include(new LatLon(destinationCalc[0], destinationCalc[1]));
            GeoMath.destination(latlon.lat, latlon.lon, 180, d, destinationCalc);
            boundsBuilder.include(new LatLon(destinationCalc[0], destinationCalc[1]));
            GeoMath.destination(latlon.lat, latlon.lon, 270, d, destinationCalc);
            boundsBuilder.include(new LatLon(destinationCalc[0], destinationCalc[1]));

            LatLonBounds bounds =  boundsBuilder.build();

            // Stays -1 when the cursor is null or empty, or when a JSONException is thrown while
            // building the query.
            int result = -1;
            try {
                final Context context = getApplicationContext();

                final Uri uri = MapShapesContract.restrictionsUri.buildUpon()
                        .appendPath("from_server")
                        .appendQueryParameter("PARAM_ROUTE_TYPE", Integer.toString(RoutePreferencesFragment.getRouteType(context)))
                        .appendQueryParameter("PARAM_AVOID_TOLLS", RoutePreferencesFragment.isMinimizeTolls(context) ? SettingsPrefs.isAvoidTolls(context) ? "2" : "1" : "0")
                        .appendQueryParameter("PARAM_AVOID_TUNNELS", SettingsPrefs.isAvoidTunnels(context) ? "1" : "0")
                        .appendQueryParameter("PARAM_AVOID_WEIGH_STATIONS", SettingsPrefs.isAvoidWeighStations(context) ? "1" : "0")
                        .appendQueryParameter("PARAM_AVOID_BORDER_CROSSINGS", SettingsPrefs.isAvoidBorderCrossings(context) ? "1" : "0")
                        .appendQueryParameter("PARAM_VEHICLE", VehicleSettingsFragment.loadVehicle(context).toJson().toString())
                        .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.lat))
                        .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.lon))
                        .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.lat))
                        .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.lon))
                        .build();

                final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if(cursor != null) {
                    try {
                        if(MapUtils.moveToFirstSafely(cursor)) {
                            // Only the "count" column of the first row is read.
                            result = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (JSONException ignored) {
            }
            // The broadcast is sent even when the result is still -1, so listeners must treat -1
            // as having no count.
            sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker")
                    .putExtra("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.result_restrictions_count", result)
                    .putExtra("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.result_bounds", bounds));
        } finally {
            synchronized(queryLock) {
                restrictionQueryRunning = false;
            }
        }
    }

}
