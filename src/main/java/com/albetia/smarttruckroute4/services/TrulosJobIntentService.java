/*
 * Runs load-board work in the background. Static helpers pack parameters into intents and enqueue
 * them under one job id, and onHandleWork dispatches each intent by its action to content-provider
 * calls on LoadsContract.LoadsEndpoint.CONTENT_URI. Results go back over LocalBroadcastManager in
 * intents whose action is KEY_PREFIX, and receivers tell them apart by which result extras are
 * present. Bounds and by-id queries store their rows in the static caches sCachedLoads and
 * sCachedLoadBundles, under their locks, before broadcasting, so a receiver reads the cache only
 * after the broadcast arrives. The refresh path deletes expired rows, has the provider fetch from
 * the server, then reports the inserted count and the covered bounds.
 */
package com.albetia.smarttruckroute4.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.TrulosLoad;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.intents.IntentFactory;
import app.billing.PoiMarker;
import app.main.data.LoadsContract;
import app.main.core.helpers.NotificationHelper;
import app.chatbot.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class TrulosJobIntentService extends JobIntentService {
    /**
     * Serves two purposes: it prefixes every action and extra key below, and it is itself the
     * action of every result broadcast this service sends (the error broadcast uses its own
     * action).
     */
    private static final String KEY_PREFIX = "com.albetia.smarttruckroute4.services.broadcast.trulos_intent_service";

    private static final String ACTION_REFRESH_LOADBOARDS = KEY_PREFIX + ".action.refresh_loadboards";
    private static final String ACTION_QUERY_LOADBOARDS = KEY_PREFIX + ".action.query_loadboards";
    private static final String ACTION_QUERY_LOADBOARDS_IN_BOUNDS = KEY_PREFIX + ".action.query_loadboards_in_bounds";
    private static final String ACTION_UPDATE_VISIBILITY = KEY_PREFIX + ".action.update_visibility";

    /**
     * No helper below enqueues this action. Its handler expects a String[] under
     * EXTRA_PARAM_LOAD_ID, while ACTION_QUERY_LOADBOARDS reads a single String from the same key.
     */
    private static final String ACTION_QUERY_LOADBOARDS_BY_ID = KEY_PREFIX + ".action.query_loadboards_by_id";
    // load id (String) or load ids (String[])
    private static final String EXTRA_PARAM_LOAD_ID = KEY_PREFIX + ".extra.param_load_id";

    /**
     * Request-side keys are private, so callers must go through the static helpers. The result
     * keys further down are public so that broadcast receivers can read them.
     */
    private static final String EXTRA_PARAM_CENTER_LAT = KEY_PREFIX + ".extra.param_center_lat";
    private static final String EXTRA_PARAM_CENTER_LON = KEY_PREFIX + ".extra.param_center_lon";
    private static final String EXTRA_PARAM_RADIUS = KEY_PREFIX + ".extra.param_radius";
    private static final String EXTRA_PARAM_DATE = KEY_PREFIX + ".extra.param_date";

    /**
     * Spelled out in full, but the text equals KEY_PREFIX + ".extra.param_equipment". The bounds
     * query also reuses this key to carry its free-text filter.
     */
    private static final String EXTRA_PARAM_EQUIPMENT = "com.albetia.smarttruckroute4.services.broadcast.trulos_intent_service.extra.param_equipment";

    private static final String EXTRA_PARAM_VISIBILITY = KEY_PREFIX + ".extra.param_visibility";
    public static final String EXTRA_PARAM_NORTHEAST_LAT = KEY_PREFIX + ".extra.param_northeast_lat";
    public static final String EXTRA_PARAM_NORTHEAST_LON = KEY_PREFIX + ".extra.param_northeast_lon";
    public static final String EXTRA_PARAM_SOUTHWEST_LAT = KEY_PREFIX + ".extra.param_southwest_lat";
    public static final String EXTRA_PARAM_SOUTHWEST_LON = KEY_PREFIX + ".extra.param_southwest_lon";

    /**
     * EXTRA_RESULT_LOAD_IDS is only a boolean marker, always true. The matching rows are in
     * sCachedLoadBundles, not in the intent.
     */
    public static final String EXTRA_RESULT_LOAD_IDS = KEY_PREFIX + ".extra.result_load_ids";
    public static final String EXTRA_RESULT_LOAD_ID = KEY_PREFIX + ".extra.result_load_id";
    public static final String EXTRA_RESULT_LOAD = KEY_PREFIX + ".extra.result_load";
    public static final String EXTRA_RESULT_BOUNDS = KEY_PREFIX + ".extra.result_bounds";
    /**
     * Broadcasts echo request parameters back to the receiver. ORIG_RADIUS carries the refresh
     * radius, and ORIG_ZOOM carries the visibility value of a bounds query.
     */
    public static final String EXTRA_RESULT_ORIG_RADIUS = KEY_PREFIX + ".extra.result_orig_radius";
    public static final String EXTRA_RESULT_ORIG_ZOOM = KEY_PREFIX + ".extra.result_orig_zoom";
    public static final String EXTRA_RESULT_COUNT = KEY_PREFIX + ".extra.result_count";
    public static final String EXTRA_RESULT_UPDATE_VISIBILITY = KEY_PREFIX + ".extra.result_update_visibility";

    /**
     * Replaced as a whole on each bounds query, never edited in place by this class. Readers
     * should hold sLoadsLock while using it, because the old list is cleared when it is replaced.
     */
    public static List<PoiMarker> sCachedLoads;
    /**
     * Filled by the by-id query, one Bundle per row keyed by column name. Guarded by
     * sLoadsBundleLock under the same replace-and-clear rule as sCachedLoads.
     */
    public static List<Bundle> sCachedLoadBundles;

    /**
     * Separate lock objects let the two caches be swapped independently. Each guards only its own
     * list.
     */
    public static final Object sLoadsLock = new Object();
    public static final Object sLoadsBundleLock = new Object();

    /**
     * Uses the application context so the queued work does not keep the caller's context alive. A
     * null latLon throws here, before anything is enqueued.
     */
    public static void refreshLoadboards(final Context context, LatLon latLon, String equipment, int radius, final String date) {
        Context appContext = context.getApplicationContext();

        Intent intent = IntentFactory.create(appContext, TrulosJobIntentService.class, ACTION_REFRESH_LOADBOARDS);
        intent.putExtra(EXTRA_PARAM_CENTER_LAT, latLon.lat);
        intent.putExtra(EXTRA_PARAM_CENTER_LON, latLon.lon);
        intent.putExtra(EXTRA_PARAM_EQUIPMENT, equipment);
        intent.putExtra(EXTRA_PARAM_RADIUS, radius);
        intent.putExtra(EXTRA_PARAM_DATE, date);

        // Every helper passes this same job id. JobIntentService requires one consistent id per
        // service class, so all four kinds of work share a single serial queue.
        enqueueWork(appContext, TrulosJobIntentService.class, 2147476647, intent);
    }

    /**
     * Builds its intent directly instead of through IntentFactory. The flag sent here is read back
     * with a default of true when it is absent.
     */
    public static void updateVisibility(final Context context, boolean visible) {
        Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, TrulosJobIntentService.class);
        intent.setAction(ACTION_UPDATE_VISIBILITY);
        intent.putExtra(EXTRA_PARAM_VISIBILITY, visible);

        enqueueWork(appContext, TrulosJobIntentService.class, 2147476647, intent);
    }

    /**
     * The id travels as a single String, and the handler sends it unchanged as the PARAM_LOAD_ID
     * query parameter.
     */
    public static void queryLoad(final Context context, String loadboardId) {
        Context appContext = context.getApplicationContext();

        Intent intent = IntentFactory.create(appContext, TrulosJobIntentService.class, ACTION_QUERY_LOADBOARDS)
                .putExtra(EXTRA_PARAM_LOAD_ID, loadboardId);
        enqueueWork(appContext, TrulosJobIntentService.class, 2147476647, intent);
    }

    /**
     * visibility is a double threshold. The handler compares it against the _data27 column and
     * echoes it back as EXTRA_RESULT_ORIG_ZOOM.
     */
    public static void queryLoadsInBounds(Context context, LatLonBounds latLonBounds, double visibility, String query) {
        Context appContext = context.getApplicationContext();

        Intent intent = IntentFactory.create(appContext, TrulosJobIntentService.class, ACTION_QUERY_LOADBOARDS_IN_BOUNDS);
        intent.putExtra(EXTRA_PARAM_NORTHEAST_LAT, latLonBounds.northeast.lat);
        intent.putExtra(EXTRA_PARAM_NORTHEAST_LON, latLonBounds.northeast.lon);
        intent.putExtra(EXTRA_PARAM_SOUTHWEST_LAT, latLonBounds.southwest.lat);
        intent.putExtra(EXTRA_PARAM_SOUTHWEST_LON, latLonBounds.southwest.lon);
        intent.putExtra(EXTRA_PARAM_VISIBILITY, visibility);
        intent.putExtra(EXTRA_PARAM_EQUIPMENT, query);
        enqueueWork(appContext, TrulosJobIntentService.class, 2147476647, intent);
    }

    /**
     * Runs on JobIntentService's worker thread, one intent at a time. An unknown action falls
     * through every branch and does nothing.
     */
    @Override
    public void onHandleWork(Intent intent) {
        final String action = intent.getAction();
        if (ACTION_REFRESH_LOADBOARDS.equals(action)) {
            // Integer.MAX_VALUE serves as the "missing" sentinel for a double extra. If either
            // coordinate is absent, the refresh is dropped silently and no broadcast is sent.
            double lat = intent.getDoubleExtra(EXTRA_PARAM_CENTER_LAT, Integer.MAX_VALUE);
            double lon = intent.getDoubleExtra(EXTRA_PARAM_CENTER_LON, Integer.MAX_VALUE);
            if (lat == Integer.MAX_VALUE || lon == Integer.MAX_VALUE) {
                return;
            }
            LatLon latLon = new LatLon(lat, lon);

            String equipment = intent.getStringExtra(EXTRA_PARAM_EQUIPMENT);

            // A missing radius becomes 0. It is still sent to the server as "0" and echoed back in
            // the result broadcast.
            int radius = intent.getIntExtra(EXTRA_PARAM_RADIUS, 0);

            String date = intent.getStringExtra(EXTRA_PARAM_DATE);
            handleActionRefreshLoadboards(latLon, equipment, radius, date);
        } else if(ACTION_QUERY_LOADBOARDS.equals(action)) {
            String loadboardId = intent.getStringExtra(EXTRA_PARAM_LOAD_ID);
            // The load id goes as a URI query parameter, not as a selection argument, so the
            // provider decides how to match it.
            Uri uri = LoadsContract.LoadsEndpoint.CONTENT_URI.buildUpon()
                    .appendPath("query_loads")
                    .appendQueryParameter("PARAM_LOAD_ID", loadboardId).build();
            try (Cursor loadCursor = getContentResolver().query(
                    uri,
                    new String[] {
                            "_data24",
                            "_data1",
                            "_data2",
                            "_data4",
                            "_data1b",
                            "_data2b",
                            "_data4b",
                            "_data300",
                            "_data301",
                            "_data302",
                            "_data303",
                            "_data304",
                            "_data13",
                            "_data305"
            }, null, null, null)
            ) {
                // Only the first row is used. If the cursor is null or has no row, nothing is
                // broadcast, so a caller waiting for this load gets no reply.
                if (loadCursor != null && MapUtils.moveToFirstSafely(loadCursor)) {
                    TrulosLoad.Builder builder = new TrulosLoad.Builder();
                    // The id comes from the request, not from the cursor, so the result keeps
                    // exactly the string the caller passed.
                    builder.loadId = loadboardId;
                    builder.expireTime = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("_data24"));
                    builder.pickupLat = loadCursor.getDouble(loadCursor.getColumnIndexOrThrow("_data1"));
                    builder.pickupLon = loadCursor.getDouble(loadCursor.getColumnIndexOrThrow("_data2"));
                    builder.pickupName = loadCursor.getString(loadCursor.getColumnIndexOrThrow("_data4"));
                    builder.deliveryLat = loadCursor.getDouble(loadCursor.getColumnIndexOrThrow("_data1b"));
                    builder.deliveryLon = loadCursor.getDouble(loadCursor.getColumnIndexOrThrow("_data2b"));
                    builder.deliveryName = loadCursor.getString(loadCursor.getColumnIndexOrThrow("_data4b"));
                    builder.equipment = loadCursor.getString(loadCursor.getColumnIndexOrThrow("_data300"));
                    builder.data301 = loadCursor.getString(loadCursor.getColumnIndexOrThrow("_data301"));
                    builder.data302 = loadCursor.getString(loadCursor.getColumnIndexOrThrow("_data302"));
                    builder.data303 = loadCursor.getString(loadCursor.getColumnIndexOrThrow("_data303"));
                    builder.data304 = loadCursor.getString(loadCursor.getColumnIndexOrThrow("_data304"));
                    builder.data13 = loadCursor.getString(loadCursor.getColumnIndexOrThrow("_data13"));
                    builder.data305 = loadCursor.getString(loadCursor.getColumnIndexOrThrow("_data305"));
                    TrulosLoad trulosLoad = builder.build();
                    // This result carries both the id and the built TrulosLoad. Receivers can
                    // match it to their request through EXTRA_RESULT_LOAD_ID.
                    LocalBroadcastManager.getInstance(TrulosJobIntentService.this)
                            .sendBroadcast(new Intent(KEY_PREFIX)
                                    .putExtra(EXTRA_RESULT_LOAD_ID, loadboardId)
                                    .putExtra(EXTRA_RESULT_LOAD, trulosLoad));
                }
            }
        } else if (ACTION_QUERY_LOADBOARDS_IN_BOUNDS.equals(action)) {
            double latNE = intent.getDoubleExtra(EXTRA_PARAM_NORTHEAST_LAT, Integer.MAX_VALUE);
            double lonNE = intent.getDoubleExtra(EXTRA_PARAM_NORTHEAST_LON, Integer.MAX_VALUE);
            double latSW = intent.getDoubleExtra(EXTRA_PARAM_SOUTHWEST_LAT, Integer.MAX_VALUE);
            double lonSW = intent.getDoubleExtra(EXTRA_PARAM_SOUTHWEST_LON, Integer.MAX_VALUE);
            // Any one of the four corners missing aborts the query with no broadcast, using the
            // same MAX_VALUE sentinel check as the refresh branch.
            if (latNE == Integer.MAX_VALUE || lonNE == Integer.MAX_VALUE
                    || latSW == Integer.MAX_VALUE || lonSW == Integer.MAX_VALUE) {
                return;
            }
            LatLon northEast = new LatLon(latNE, lonNE);
            LatLon southWest = new LatLon(latSW, lonSW);
            // LatLonBounds takes the southwest corner first, then the northeast, which is the
            // reverse of the order the extras are read in.
            LatLonBounds latLonBounds = new LatLonBounds(southWest, northEast);

            double visibility = intent.getDoubleExtra(EXTRA_PARAM_VISIBILITY, 0D);

            String query = intent.getStringExtra(EXTRA_PARAM_EQUIPMENT);

            // The box goes to the provider as four query parameters named by compass side: south
            // and west from the southwest corner, north and east from the northeast corner.
            Uri uri = LoadsContract.LoadsEndpoint.CONTENT_URI.buildUpon()
                    .appendPath("query_loads_in_bounds")
                    .appendQueryParameter("PARAM_SOUTH", Double.toString(southWest.lat))
                    .appendQueryParameter("PARAM_WEST", Double.toString(southWest.lon))
                    .appendQueryParameter("PARAM_NORTH", Double.toString(northEast.lat))
                    .appendQueryParameter("PARAM_EAST", Double.toString(northEast.lon)).build();

            String selection;
            String[] selectionArgs;
            // With no query text, only two filters apply: rows whose _data27 is at most the
            // requested visibility, and rows whose _data24 is not earlier than the current time in
            // milliseconds.
            if (TextUtils.isEmpty(query)) {
                selection = String.format("`%s` <= ? AND `%s` >= ?", "_data27", "_data24");
                selectionArgs = new String[] {
                        Double.toString(visibility),
                        Long.toString(System.currentTimeMillis())
                };
            } else {
                // Adds a substring match on _data300. For example, the query Van becomes the
                // argument %Van%. The %% in the format string produce literal percent signs.
                selection = String.format("`%s` <= ? AND `%s` >= ? AND `%s` LIKE ?", "_data27", "_data24", "_data300");
                selectionArgs = new String[] {
                        Double.toString(visibility),
                        Long.toString(System.currentTimeMillis()),
                        String.format("%%%s%%", query)
                };
            }
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[] {
                            "_data14",
                            "_data1",
                            "_data2",
                            "_data300",
                            "_data27"
                    },
                        selection,
                        selectionArgs, null)) {
                // A null cursor skips both the cache swap and the broadcast. An empty cursor still
                // replaces the cache with an empty list and broadcasts a count of 0.
                if (cursor != null) {
                    int count = cursor.getCount();
                    List<PoiMarker> loadResults = new ArrayList<>(count);
                    if (MapUtils.moveToFirstSafely(cursor)) {
                        // Column indexes are looked up once before the loop rather than once per
                        // row. getColumnIndexOrThrow fails fast if the provider leaves out any
                        // requested column.
                        int loadIdIndex = cursor.getColumnIndexOrThrow("_data14");
                        int latIndex = cursor.getColumnIndexOrThrow("_data1");
                        int lonIndex = cursor.getColumnIndexOrThrow("_data2");
                        int equipmentIndex = cursor.getColumnIndexOrThrow("_data300");
                        int visibilityIndex = cursor.getColumnIndexOrThrow("_data27");
                        do {
                            final String loadId = cursor.getString(loadIdIndex);
                            final double lat = cursor.getDouble(latIndex);
                            final double lon = cursor.getDouble(lonIndex);
                            final String equipment = cursor.getString(equipmentIndex);
                            // A null _data27 becomes 4 for the marker. A null cell would otherwise
                            // read back as 0.
                            final double visibility_ = cursor.isNull(visibilityIndex)
                                    ? 4D
                                    : cursor.getDouble(visibilityIndex);
                            // The flag passed to PoiMarker is 1 only when _data300 contains the
                            // exact lowercase phrase "specific equipment", and 0 otherwise,
                            // including when the value is null.
                            final boolean isSpecific = !TextUtils.isEmpty(equipment)
                                    && equipment.contains("specific equipment");
                            // A numeric id such as 12345 takes the long constructor. A non-numeric
                            // id such as ab12, or a null one, throws NumberFormatException and
                            // falls back to the String constructor, so every row yields a marker.
                            try {
                                loadResults.add(new PoiMarker(lat, lon,
                                        Long.parseLong(loadId),
                                        isSpecific ? 1: 0,
                                        10000004,
                                        visibility_));
                            } catch (NumberFormatException exc) {
                                loadResults.add(new PoiMarker(lat, lon, loadId,
                                        isSpecific ? 1: 0,
                                        10000004,
                                        visibility_));
                            }
                        } while(cursor.moveToNext());
                    }

                    // The new list is built completely before it is published under the lock, so
                    // readers never see a half-filled list. The old list is emptied first, so
                    // anyone still holding it sees it empty.
                    synchronized (sLoadsLock) {
                        if (sCachedLoads != null) {
                            sCachedLoads.clear();
                        }
                        sCachedLoads = loadResults;
                    }

                    // The count is the cursor's row count, which equals the number of markers
                    // added. The markers themselves go only into sCachedLoads.
                    LocalBroadcastManager.getInstance(TrulosJobIntentService.this)
                            .sendBroadcast(new Intent(KEY_PREFIX)
                                    .putExtra(EXTRA_RESULT_COUNT, count)
                                    .putExtra(EXTRA_RESULT_ORIG_ZOOM, visibility));
                }
            }
        } else if(ACTION_QUERY_LOADBOARDS_BY_ID.equals(action)) {
            // Handled only when a String[] is present. A missing array means no query and no
            // broadcast.
            String[] loadIds = intent.getStringArrayExtra(EXTRA_PARAM_LOAD_ID);
            if (loadIds != null) {
                Uri uri = LoadsContract.LoadsEndpoint.CONTENT_URI.buildUpon()
                        .appendPath("query_loads_by_ids").build();

                StringBuilder appendable = new StringBuilder();
                // Builds one placeholder per id, joined by commas. For example, 3 ids give "?, ?,
                // ?". The ids array is then passed directly as the selection arguments in matching
                // order.
                for (int i = loadIds.length-1; i >= 0; i--) {
                    if (appendable.length() > 0) {
                        appendable.append(", ");
                    }
                    appendable.append("?");
                }

                // Rows come back sorted by _data24, the same column the single-load branch stores
                // as expireTime.
                try (Cursor cursor = getContentResolver().query(uri, new String[] {
                        "_data14",
                        "_data24",
                        "_data4",
                        "_data4b",
                        "_data300",
                        "_data304"
                },
                    "_data14" + " IN (" + appendable.toString() + ")",
                    loadIds, "_data24")) {
                    if (cursor != null) {
                        if (MapUtils.moveToFirstSafely(cursor)) {
                            // The bundle cache is replaced and the broadcast sent only when at
                            // least one row matched. With no matches, the previous
                            // sCachedLoadBundles stays in place and nothing is sent.
                            List<Bundle> loads = new ArrayList<>(cursor.getCount());
                            do {
                                Bundle bundle = new Bundle();
                                bundle.putString("_data14", cursor.getString(
                                        cursor.getColumnIndexOrThrow("_data14")));
                                bundle.putLong("_data24", cursor.getLong(
                                        cursor.getColumnIndexOrThrow("_data24")));
                                bundle.putString("_data4", cursor.getString(
                                        cursor.getColumnIndexOrThrow("_data4")));
                                bundle.putString("_data4b", cursor.getString(
                                        cursor.getColumnIndexOrThrow("_data4b")));
                                bundle.putString("_data300", cursor.getString(
                                        cursor.getColumnIndexOrThrow("_data300")));
                                bundle.putString("_data304", cursor.getString(
                                        cursor.getColumnIndexOrThrow("_data304")));
                                loads.add(bundle);
                            } while(cursor.moveToNext());

                            synchronized (sLoadsBundleLock) {
                                if (sCachedLoadBundles != null) {
                                    sCachedLoadBundles.clear();
                                }
                                sCachedLoadBundles = loads;
                            }

                            // Receivers get only the true marker and must read the rows from
                            // sCachedLoadBundles under sLoadsBundleLock.
                            LocalBroadcastManager.getInstance(TrulosJobIntentService.this)
                                    .sendBroadcast(new Intent(KEY_PREFIX)
                                            .putExtra(EXTRA_RESULT_LOAD_IDS, true));
                        }
                    }
                }
            }
        } else if (ACTION_UPDATE_VISIBILITY.equals(action)) {
            // The flag is sent to the provider as "1" or "0", and the same 1 or 0 is echoed back
            // in EXTRA_RESULT_UPDATE_VISIBILITY.
            boolean visibility = intent.getBooleanExtra(EXTRA_PARAM_VISIBILITY, true);
            Uri uri = LoadsContract.LoadsEndpoint.CONTENT_URI.buildUpon()
                    .appendPath("update_visibility")
                    .appendQueryParameter("PARAM_VISIBILITY", visibility ? "1" : "0").build();
            // Only SQLiteFullException is caught. Any other exception from the update escapes
            // onHandleWork, and in that case no result broadcast is sent.
            try {
                getContentResolver().update(uri, null, null, null);

                LocalBroadcastManager.getInstance(TrulosJobIntentService.this)
                        .sendBroadcast(new Intent(KEY_PREFIX)
                                .putExtra(EXTRA_RESULT_UPDATE_VISIBILITY, visibility ? 1 : 0));
            } catch (SQLiteFullException e) {
                // A full database is reported on the app-wide error action instead of the
                // KEY_PREFIX action, so receivers of normal results do not see it.
                broadcastError(
                        "com.albetia.smarttruckroute4.broadcast.error",
                        "com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", e,
                        LocalBroadcastManager.getInstance(TrulosJobIntentService.this)
                );
            }
        }
    }

    /**
     * Works in three steps: delete expired rows, ask the provider to fetch from the server and
     * insert, then broadcast the outcome. The delete comes first so the server results are not
     * mixed with stale rows.
     */
    private void handleActionRefreshLoadboards(LatLon latLon, String equipment, int radius, String date) {
        // clean up any expireds
        Uri uri = LoadsContract.LoadsEndpoint.CONTENT_URI.buildUpon()
                .appendPath("delete_expired_loads").build();
        getContentResolver().delete(uri, null, null);

        // Null or empty equipment and date are both sent as empty strings. This way the four query
        // parameters are always present in the URI.
        uri = LoadsContract.LoadsEndpoint.CONTENT_URI.buildUpon()
                .appendPath("query_loads_from_server")
                .appendQueryParameter("PARAM_LAT", Double.toString(latLon.lat))
                .appendQueryParameter("PARAM_LON", Double.toString(latLon.lon))
                .appendQueryParameter("PARAM_EQUIPMENT", TextUtils.isEmpty(equipment) ? "" : equipment)
                .appendQueryParameter("PARAM_RADIUS", Integer.toString(radius))
                .appendQueryParameter("PARAM_DATE", TextUtils.isEmpty(date) ? "" : date).build();

        // The -1 and the null bounds remain when the cursor is null or has no row. Receivers
        // therefore see a count of -1 for a fetch that returned nothing, as opposed to 0 for one
        // that inserted no loads.
        int loadsInserted = -1;
        LatLonBounds latLonBounds = null;
        try (Cursor cursor = getContentResolver().query(uri,
                null, null, null, null)) {
            if (cursor != null) {
                if (MapUtils.moveToFirstSafely(cursor)) {
                    // The provider returns a one-row summary: the number of inserted loads and the
                    // box those loads cover, given as south, west, north and east.
                    int columnIndex = cursor.getColumnIndexOrThrow("loads_inserted");
                    loadsInserted = cursor.getInt(columnIndex);

                    columnIndex = cursor.getColumnIndexOrThrow("_LOADS_BOUNDS_SOUTH");
                    double latS = cursor.getDouble(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("_LOADS_BOUNDS_WEST");
                    double lonW = cursor.getDouble(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("_LOADS_BOUNDS_NORTH");
                    double latN = cursor.getDouble(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("_LOADS_BOUNDS_EAST");
                    double lonE = cursor.getDouble(columnIndex);
                    latLonBounds = new LatLonBounds(new LatLon(latS, lonW), new LatLon(latN, lonE));

                    // The update notification fires only when at least one load was inserted. A
                    // result of 0 or -1 stays quiet.
                    if (loadsInserted > 0) {
                        NotificationHelper.notifyPoiUpdated(TrulosJobIntentService.this,
                                10000004, null, true);
                    }
                }
            }
        }

        // This broadcast is always sent. When no bounds were read, it carries an all-zero box in
        // their place, so EXTRA_RESULT_BOUNDS is never absent.
        LocalBroadcastManager.getInstance(TrulosJobIntentService.this)
                .sendBroadcast(new Intent(KEY_PREFIX)
                .putExtra(EXTRA_RESULT_BOUNDS, latLonBounds != null ? latLonBounds : new LatLonBounds(new LatLon(0,0), new LatLon(0, 0)))
                .putExtra(EXTRA_RESULT_ORIG_RADIUS, radius)
                .putExtra(EXTRA_RESULT_COUNT, loadsInserted));
    }

    /**
     * Sends the exception on the app's error broadcast.
     */
    private static void broadcastError(String action, String key, Exception e, LocalBroadcastManager broadcasts) {
        // Exception implements Serializable, so the exception is attached through the Serializable
        // overload of putExtra.
        broadcasts.sendBroadcast(new Intent(action).putExtra(key, e));
    }
}
