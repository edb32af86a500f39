/*
 * Runs queued background jobs that write and delete circle and restriction rows through the app's
 * content provider, load the shapes lying within geographic bounds, and fetch a restriction count,
 * reporting each outcome by local broadcast. Static enqueue helpers pack parameters into a nested
 * bundle under EXTRA_BUNDLE, and onHandleWork dispatches on the intent action. Loaded shapes are
 * published in the static results list under resultsLock, while the broadcast carries only counts
 * and optional bounds. The static running flag under runningLock keeps at most one restrictions
 * query pending: enqueueRestrictionsQuery sets it, and the job's completion and failure paths
 * clear it.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Restriction;

import app.intents.IntentFactory;

import java.util.Objects;

import java.util.ArrayList;

import app.billing.CrashHandler;
import app.billing.PoiMarker;

import app.route.MapShapesContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.VehicleSettingsFragment;
import app.storage.GeoMath;

import app.chatbot.MapUtils;

/**
 * Extends JobIntentService, so onHandleWork runs on a background worker thread and the queued jobs
 * for this class are handled one after another.
 */
public class MapShapesJobIntentService extends JobIntentService {

    /**
     * Job id shared by both enqueue helpers; JobIntentService expects the same id for all work
     * enqueued to one service class, so any new enqueue path should reuse it.
     */
    private static final int JOB_ID_BASE = 2147473647;

    /**
     * Action strings that onHandleWork compares against the work intent's action; an intent whose
     * action matches none of them does nothing.
     */
    private static final String ACTION_INSERT_CIRCLE =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.action.insert_circle";
    private static final String ACTION_DELETE_CIRCLE =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.action.delete_circle";
    private static final String ACTION_DELETE_CIRCLES =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.action.delete_circles";
    private static final String ACTION_DELETE_RESTRICTIONS =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.action.delete_restrictions";
    private static final String ACTION_QUERY_IN_BOUNDS =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.action.query_in_bounds";
    private static final String ACTION_QUERY_RESTRICTIONS =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.action.query_restrictions";

    /**
     * Key under which each job's parameters travel as a nested Bundle; the EXTRA_PARAM_* keys
     * below name entries inside that bundle, not extras of the intent itself.
     */
    private static final String EXTRA_BUNDLE =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.bundle";
    private static final String EXTRA_PARAM_LATLON =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.param_latlon";
    private static final String EXTRA_PARAM_RADIUS =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.param_radius";
    private static final String EXTRA_PARAM_ID =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.param_id";
    /**
     * The four bound keys hold plain doubles; onHandleWork reads them with an Integer.MAX_VALUE
     * default and drops the request if any one is missing.
     */
    private static final String EXTRA_PARAM_LATLONBOUNDS_N =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_n";
    private static final String EXTRA_PARAM_LATLONBOUNDS_E =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_e";
    private static final String EXTRA_PARAM_LATLONBOUNDS_S =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_s";
    private static final String EXTRA_PARAM_LATLONBOUNDS_W =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_w";

    /**
     * Single broadcast action for all results; receivers tell them apart by the extras present:
     * cleared after deleting restrictions, count after a bounds load (plus bounds after a circle
     * insert), and restrictions count with bounds after a count query.
     */
    private static final String BROADCAST_MAPSHAPES =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service";
    private static final String EXTRA_RESULT_CLEARED =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.result_cleared";
    private static final String EXTRA_RESULT_COUNT =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.result_count";
    private static final String EXTRA_RESULT_BOUNDS =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.result_bounds";
    private static final String EXTRA_RESULT_RESTRICTIONS_COUNT =
            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service.extra.result_restrictions_count";

    /**
     * Sent instead of a result when the database is full during a circle insert; the exception
     * object itself rides in EXTRA_ERROR_EXCEPTION.
     */
    private static final String BROADCAST_ERROR = "com.albetia.smarttruckroute4.broadcast.error";
    private static final String EXTRA_ERROR_EXCEPTION =
            "com.albetia.smarttruckroute4.broadcast.error.extra_error_exception";

    /**
     * Guards results; loadInBounds swaps in a new list under this lock, so readers should hold it
     * while iterating.
     */
    public final static Object resultsLock = new Object();
    /**
     * Shapes from the latest loadInBounds, or null before the first load; each load empties the
     * previous list before replacing it, so a reference kept from an earlier read becomes empty
     * rather than outdated.
     */
    public static ArrayList<PoiMarker> results = null;

    /**
     * Guards running; every read and write of the flag in this class happens inside a block
     * synchronized on this lock.
     */
    public static final Object runningLock = new Object();
    /**
     * True from the moment enqueueRestrictionsQuery accepts a request until that job finishes or
     * fails, during which further calls return false.
     */
    public static boolean running = false;

    /**
     * <p>
     * Enqueue a job to load the map shapes (circles and restrictions) within the given bounds.
     * </p>
     *
     * @param context Activity whose application context is used.
     * @param bounds  {@code LatLonBounds} to query shapes.
     */
    public static void enqueueQueryInBounds(@NonNull FragmentActivity context, @NonNull LatLonBounds bounds) {
        // The intent and the enqueued job are built from the application context rather than the
        // activity passed in.
        Context appContext = context.getApplicationContext();

        Intent serviceIntent = IntentFactory.create(appContext, MapShapesJobIntentService.class,
                ACTION_QUERY_IN_BOUNDS);
        // The key order must match the value order passed to createBundle: north and east come from
        // northeast, south and west from southwest.
        String[] keys = {
                EXTRA_PARAM_LATLONBOUNDS_N,
                EXTRA_PARAM_LATLONBOUNDS_E,
                EXTRA_PARAM_LATLONBOUNDS_S,
                EXTRA_PARAM_LATLONBOUNDS_W,
        };
        // Example: bounds with southwest (40.0, -75.0) and northeast (41.0, -74.0) store N=41.0,
        // E=-74.0, S=40.0, W=-75.0, which onHandleWork rebuilds into the same bounds.
        serviceIntent.putExtra(EXTRA_BUNDLE, MapUtils.createBundle(keys, bounds.northeast.lat,
                bounds.northeast.lon, bounds.southwest.lat, bounds.southwest.lon));
        // No running flag is involved here, so several bounds queries may queue up behind each
        // other.
        JobIntentService.enqueueWork(appContext, MapShapesJobIntentService.class,
                MapShapesJobIntentService.JOB_ID_BASE, serviceIntent);
    }

    /**
     * <p>
     * Enqueue a job to load restriction count for current route settings.
     * </p>
     * <p>
     * Will only queue a job if no other restrictions query is pending.
     * </p>
     *
     * @param context  Activity or Service.
     * @param searchAt {@code LatLon} center point used to search for restrictions.
     * @return {@code boolean} value whether a new job was enqueued.
     */
    public static boolean enqueueRestrictionsQuery(@NonNull Context context,
                                                   @NonNull LatLon searchAt) {
        // Check and set happen in one synchronized block so two concurrent callers cannot both see
        // running as false and enqueue duplicate queries.
        synchronized (runningLock) {
            if (running) return false;
            running = true;
        }

        Context appContext = context.getApplicationContext();

        Intent serviceIntent = IntentFactory.create(appContext, MapShapesJobIntentService.class,
                ACTION_QUERY_RESTRICTIONS);
        // The search point and the fixed radius 804.67 go into the bundle; onHandleWork only runs
        // the count when the radius read back is above zero.
        serviceIntent.putExtra(EXTRA_BUNDLE,
                MapUtils.createBundle(new String[]{EXTRA_PARAM_LATLON, EXTRA_PARAM_RADIUS},
                        searchAt, 804.67));

        try {
            JobIntentService.enqueueWork(appContext,
                    MapShapesJobIntentService.class,
                    JOB_ID_BASE,
                    serviceIntent);
        } catch (Exception e) {
            // If enqueueing throws, no job exists to clear the flag, so it is reset here;
            // otherwise every later call would return false.
            synchronized (runningLock) {
                running = false;
            }
            return false;
        }
        return true;
    }

    /**
     * Dispatches on the work intent's action; a missing bundle or unusable parameter makes a
     * branch return quietly without broadcasting.
     */
    @Override
    public final void onHandleWork(@NonNull Intent workIntent) {
        try {
            final String action = workIntent.getAction();
            if (ACTION_INSERT_CIRCLE.equals(action)) {
                final Bundle bundle = workIntent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle == null) return;
                final LatLon search = (LatLon) MapUtils.getParcelableFromBundle(bundle, EXTRA_PARAM_LATLON,
                        LatLon.class);
                if (search == null) return;
                // -1 is the sentinel for a missing radius; any other value, including zero or a
                // negative one, is passed on to insertCircle.
                final double r = bundle.getDouble(EXTRA_PARAM_RADIUS, -1);
                if (r != -1) insertCircle(search, r);
            } else if (ACTION_DELETE_CIRCLE.equals(action)) {
                final Bundle bundle = workIntent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle == null) return;

                // Deletes the single circle row addressed by appending the id to the circles URI;
                // -1 marks a missing id.
                long id = bundle.getLong(EXTRA_PARAM_ID, -1);
                if (id == -1) return;
                if (id != -1) getContentResolver().delete(
                        Uri.withAppendedPath(MapShapesContract.circlesUri, Long.toString(id)),
                        null,
                        null);
            } else if (ACTION_DELETE_CIRCLES.equals(action)) {
                // Issues unfiltered deletes on both the circles and the restrictions URIs, and
                // unlike ACTION_DELETE_RESTRICTIONS sends no broadcast afterwards.
                getContentResolver().delete(MapShapesContract.circlesUri,
                        null,
                        null);
                getContentResolver().delete(MapShapesContract.restrictionsUri,
                        null,
                        null);
            } else if (ACTION_DELETE_RESTRICTIONS.equals(action)) {
                getContentResolver().delete(MapShapesContract.restrictionsUri,
                        null,
                        null);
                // Receivers learn that restrictions were removed through EXTRA_RESULT_CLEARED set
                // to true.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_MAPSHAPES)
                        .putExtra(EXTRA_RESULT_CLEARED, true));
            } else if (ACTION_QUERY_IN_BOUNDS.equals(action)) {
                final Bundle bundle = workIntent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle == null) return;

                // Integer.MAX_VALUE is the missing-key default; it lies far outside any latitude
                // or longitude, so it cannot be mistaken for a real edge.
                double n = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_N, Integer.MAX_VALUE);
                double e = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_E, Integer.MAX_VALUE);
                double s = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_S, Integer.MAX_VALUE);
                double w = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_W, Integer.MAX_VALUE);
                if (n == Integer.MAX_VALUE ||
                        e == Integer.MAX_VALUE ||
                        s == Integer.MAX_VALUE ||
                        w == Integer.MAX_VALUE) return;
                // Southwest is rebuilt from (s, w) and northeast from (n, e); false leaves the
                // bounds out of the result broadcast.
                loadInBounds(new LatLonBounds(new LatLon(s, w), new LatLon(n, e)),
                        false);
            } else if (ACTION_QUERY_RESTRICTIONS.equals(action)) {
                final Bundle bundle = workIntent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    final LatLon search = (LatLon) MapUtils.getParcelableFromBundle(bundle, EXTRA_PARAM_LATLON,
                            LatLon.class);
                    if (search != null) {
                        // getDouble defaults to 0.0 here, so a missing radius fails the positive
                        // check and falls through to clear the flag.
                        final double radius = bundle.getDouble(EXTRA_PARAM_RADIUS);
                        if (radius > 0) {
                            broadcastRestrictionsCount(search, radius);
                            // Returning skips the reset below because broadcastRestrictionsCount
                            // clears running in its own finally block.
                            return;
                        }
                    }
                }

                // Reached when the bundle, search point or radius is unusable; without this reset
                // enqueueRestrictionsQuery would refuse every later request.
                synchronized (runningLock) {
                    running = false;
                }
            }
        } catch (BadParcelableException e) {
            // An unreadable parcel can surface while reading the bundle; only the restrictions
            // query owns the running flag, so only that action resets it here.
            if (ACTION_QUERY_RESTRICTIONS.equals(workIntent.getAction())) {
                synchronized (runningLock) {
                    running = false;
                }
            }
            // Saves a crash log with device details; the job then ends without any broadcast.
            CrashHandler errorReport = new CrashHandler(this);
            errorReport.collectDeviceInfo();
            errorReport.saveCrashLog(e, true);
        }
    }

    /**
     * Inserts a circle row, then loads every shape within a box around it and broadcasts the count
     * together with that box.
     */
    public final void insertCircle(@NonNull LatLon search, double radius) {
        Uri circlesUri = MapShapesContract.circlesUri;
        // Columns _data1 and _data2 hold the center's lat and lon and _data26 the radius;
        // loadInBounds reads the same columns back.
        ContentValues circleValues = new ContentValues(3);
        circleValues.put("_data1", search.lat);
        circleValues.put("_data2", search.lon);
        circleValues.put("_data26", radius);

        try {
            // Insert the circle record; if successful, load the shapes around it.
            long id = -1;
            Uri uri = getContentResolver().insert(circlesUri, circleValues);
            if (uri != null) {
                try {
                    // The provider's returned URI ends with the new row id; a missing or
                    // non-numeric last segment leaves id at -1 and skips the load.
                    id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                } catch (NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                }
            }

            if (id != -1) {
                // Bounds enclosing the circle.
                final LatLonBounds.Builder boundsBuilder = new LatLonBounds.Builder();
                // The box spans the center plus the four points GeoMath.destination gives for
                // headings 0, 90, 180 and 270 at distance r.
                boundsBuilder.include(search);

                // The radius narrows to float before being passed as the distance, so it keeps
                // only about seven significant digits.
                final float r = (float) (double) radius;
                // dest is reused for each heading; each result is copied into a new LatLon before
                // the next call overwrites it.
                double[] dest = new double[2];
                GeoMath.destination(search.lat, search.lon, 0, r,
                        dest);
                boundsBuilder.include(new LatLon(dest[0], dest[1]));
                GeoMath.destination(search.lat, search.lon, 90, r,
                        dest);
                boundsBuilder.include(new LatLon(dest[0], dest[1]));
                GeoMath.destination(search.lat, search.lon, 180, r,
                        dest);
                boundsBuilder.include(new LatLon(dest[0], dest[1]));
                GeoMath.destination(search.lat, search.lon, 270, r,
                        dest);
                boundsBuilder.include(new LatLon(dest[0], dest[1]));

                // true adds these computed bounds to the result broadcast so receivers know which
                // area was loaded.
                loadInBounds(boundsBuilder.build(), true);
            }
        } catch (SQLiteFullException e) {
            // A full database ends the insert with an error broadcast carrying the exception
            // instead of a result broadcast.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR)
                    .putExtra(EXTRA_ERROR_EXCEPTION, e));
        }
    }

    /**
     * Queries circles and then restrictions inside bounds, replaces the shared results list and
     * broadcasts the combined row count, optionally with the bounds.
     */
    public final void loadInBounds(
            @NonNull LatLonBounds bounds,
            boolean includeBoundsInResultBundle) {
        final ArrayList<PoiMarker> shapes = new ArrayList<>();

        int numCircles = 0;
        // The in_bounds path with the four edges as query parameters asks the provider for circle
        // rows within the box; restrictions below use the same URI shape.
        Uri uri = MapShapesContract.circlesUri.buildUpon()
                .appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.lat))
                .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.lon))
                .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.lat))
                .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.lon))
                .build();
        String[] projection = new String[]{
                "_id",
                "_data19",
                "_data1",
                "_data2",
                "_data26",
        };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                // When moveToFirstSafely reports no row, nothing is added, but the count below is
                // still taken from the cursor.
                if (MapUtils.moveToFirstSafely(cursor)) {
                    do {
                        shapes.add(new PoiMarker(cursor.getDouble(
                                cursor.getColumnIndexOrThrow("_data1")),
                                cursor.getDouble(
                                        cursor.getColumnIndexOrThrow("_data2")),
                                cursor.getDouble(
                                        cursor.getColumnIndexOrThrow("_data26")),
                                cursor.getLong(
                                        cursor.getColumnIndexOrThrow("_id")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("_data19"))));
                    } while (cursor.moveToNext());
                }
                // The count comes from the cursor rather than from shapes; with a null cursor it
                // stays 0.
                numCircles = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        int numRestrictions = 0;
        uri = MapShapesContract.restrictionsUri.buildUpon()
                .appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.lat))
                .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.lon))
                .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.lat))
                .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.lon))
                .build();
        projection = new String[]{
                "_id",
                "_data15",
                "_data5",
                "_data20",
                "_cdms38",
                "_cdms39",
                "_cdms39wt",
                "_cdms41",
                "_cdms42",
                "_cdms43",
                "_cdms44",
                "_cdms45",
                "_cdms46",
                "_cdms46wt",
                "_cdms46l",
                "_cdms53",
                "_cdms75",
                "_cdms75wt",
                "_cdms75l",
                "_cdms81",
                "_cdms82",
                "_data1",
                "_data2",
        };
        cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (MapUtils.moveToFirstSafely(cursor)) {
                    do {
                        // Restriction.Builder reads its fields from the current cursor row, which
                        // is why the projection lists the _cdms columns; its label becomes the
                        // marker text.
                        Restriction restriction = new Restriction.Builder(cursor).build();
                        shapes.add(
                                new PoiMarker(
                                        cursor.getDouble(
                                                cursor.getColumnIndexOrThrow(
                                                        "_data1")),
                                        cursor.getDouble(
                                                cursor.getColumnIndexOrThrow(
                                                        "_data2")),
                                        restriction,
                                        cursor.getLong(
                                                cursor.getColumnIndexOrThrow("_id")),
                                        restriction.label));
                    } while (cursor.moveToNext());
                }
                numRestrictions = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        // Swap under resultsLock; the old list is emptied before replacement so anyone still
        // holding it no longer sees outdated shapes.
        synchronized (resultsLock) {
            if (MapShapesJobIntentService.results != null) {
                MapShapesJobIntentService.results.clear();
            }
            MapShapesJobIntentService.results = shapes;
        }

        // Example: 3 circle rows and 5 restriction rows broadcast a count of 8; the shapes
        // themselves are read from results, not from the intent.
        Intent resultIntent = new Intent(BROADCAST_MAPSHAPES)
                .putExtra(EXTRA_RESULT_COUNT, numCircles + numRestrictions);
        if (includeBoundsInResultBundle) {
            resultIntent.putExtra(EXTRA_RESULT_BOUNDS, bounds);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * <p>Broadcast how many restrictions exist surrounding provided location.</p>
     *
     * @param search where to search {@link LatLon}.
     * @param radius to search {@code double}.
     */
    public final void broadcastRestrictionsCount(LatLon search, double radius) {
        // The outer try exists so the finally clears running however this method exits, including
        // when a settings lookup or the query throws.
        try {
            final float r = (float) radius;
            double[] dest = new double[2];
            // Builds the same box as insertCircle: the center plus the points at headings 0, 90,
            // 180 and 270 at distance r.
            final LatLonBounds.Builder boundsBuilder = new LatLonBounds.Builder();
            boundsBuilder.include(search);
            GeoMath.destination(search.lat, search.lon, 0, r,
                    dest);
            boundsBuilder.include(new LatLon(dest[0], dest[1]));
            GeoMath.destination(search.lat, search.lon, 90, r,
                    dest);
            boundsBuilder.include(new LatLon(dest[0], dest[1]));
            GeoMath.destination(search.lat, search.lon, 180, r,
                    dest);
            boundsBuilder.include(new LatLon(dest[0], dest[1]));
            GeoMath.destination(search.lat, search.lon, 270, r,
                    dest);
            boundsBuilder.include(new LatLon(dest[0], dest[1]));
            LatLonBounds bounds = boundsBuilder.build();
            // -1 means the count could not be obtained: it stays when the cursor is null or empty,
            // or when serializing the vehicle throws JSONException.
            int count = -1;
            try {
                // The from_server path sends the current route settings, the vehicle as JSON and
                // the box to the provider, which answers with a row holding a count column.
                Uri.Builder uriBuilder = MapShapesContract.restrictionsUri.buildUpon()
                        .appendPath("from_server");
                // PARAM_AVOID_TOLLS is 2 when tolls are both minimized and avoided, 1 when only
                // minimized, and 0 when not minimized whatever the avoid setting; the other avoid
                // flags are plain 1 or 0.
                uriBuilder
                        .appendQueryParameter("PARAM_ROUTE_TYPE",
                                Integer.toString(RoutePreferencesFragment.getRouteType(this)))
                        .appendQueryParameter(
                                "PARAM_AVOID_TOLLS",
                                RoutePreferencesFragment.isMinimizeTolls(this) ?
                                        SettingsPrefs.isAvoidTolls(this) ? "2" : "1" :
                                        "0")
                        .appendQueryParameter(
                                "PARAM_AVOID_TUNNELS",
                                SettingsPrefs.isAvoidTunnels(this) ? "1" : "0")
                        .appendQueryParameter(
                                "PARAM_AVOID_WEIGH_STATIONS",
                                SettingsPrefs.isAvoidWeighStations(this) ? "1" : "0")
                        .appendQueryParameter(
                                "PARAM_AVOID_BORDER_CROSSINGS",
                                SettingsPrefs.isAvoidBorderCrossings(this) ? "1" : "0")
                        .appendQueryParameter("PARAM_VEHICLE",
                                VehicleSettingsFragment.loadVehicle(this).toJson().toString())
                        .appendQueryParameter("PARAM_SOUTH",
                                Double.toString(bounds.southwest.lat))
                        .appendQueryParameter("PARAM_WEST",
                                Double.toString(bounds.southwest.lon))
                        .appendQueryParameter("PARAM_NORTH",
                                Double.toString(bounds.northeast.lat))
                        .appendQueryParameter("PARAM_EAST",
                                Double.toString(bounds.northeast.lon));

                Uri uri = uriBuilder.build();

                // A null projection requests all columns; only count from the first row is used.
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (MapUtils.moveToFirstSafely(cursor)) {
                            count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (JSONException e) {
                // Suppress exception; count cannot be retrieved at this time.
            }

            // Sent with count -1 as well, and always paired with the bounds so receivers know
            // which area the count covers.
            Intent resultIntent = new Intent(BROADCAST_MAPSHAPES)
                    .putExtra(EXTRA_RESULT_RESTRICTIONS_COUNT, count)
                    .putExtra(EXTRA_RESULT_BOUNDS, bounds);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        } finally {
            // Clears the flag set by enqueueRestrictionsQuery after the broadcast has gone out, so
            // the next request can be accepted.
            synchronized (runningLock) {
                running = false;
            }
        }
    }
}
