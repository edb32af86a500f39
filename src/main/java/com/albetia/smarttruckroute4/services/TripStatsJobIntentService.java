/*
 * Runs queued background work for odometer trip statistics, ELD status intervals, telemetry fixes
 * and their upload, problem reports, and Drive-backed odometer and location sharing. Static
 * enqueue helpers pack an action and extras into an Intent and submit it under one shared job id.
 * onHandleWork picks a branch by action, reads and writes rows through the ChangeUris and
 * GeoBorderContract provider URIs, and answers with local broadcasts whose action is
 * SERVICE_INTENT_NAME; receivers tell these apart by their extras. Jobs share static state: the
 * telemetry track list and the shared-user list, each behind its own lock, plus the telemetry
 * session id and the last upload time that throttles uploads. Drive work in the handlers starts
 * with a holder from DriveHelper.createServiceHolder, proceeds only when it reports connected, and
 * afterwards reads DriveHelper's static error code and message.
 */
package com.albetia.smarttruckroute4.services;

import dialogs.DialogBuilder;

import app.intents.IntentFactory;

import androidx.core.app.JobIntentService;

import app.billing.HttpFetcher;
import app.billing.NameValuePair;

import app.route.RouteManager;
import app.route.ChangeUris;
import app.route.GeoBorderContract;

import app.settings.SettingsPrefs;

import app.chatbot.DriveHelper;
import app.chatbot.MapUtils;

import app.validation.ResponseValidator;

import app.roads.RoadPatterns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.services.drive.model.File;
import com.albetia.route_lib.model.EldStatusInfo;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;

import java.util.Collections;
import java.util.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JobIntentService hands each enqueued Intent to onHandleWork on a background thread, one at a
 * time, so the branches below may block on disk and network. The public static fields can still be
 * read from other threads, which is why the two lists have locks.
 */
public class TripStatsJobIntentService extends JobIntentService {
    /**
     * Action of every reply broadcast this class sends except the error broadcasts, which use
     * their own action. Because all replies share it, a receiver tells them apart by which result
     * extras are present, for example EXTRA_ELD_COUNT versus EXTRA_DIST_SUM.
     */
    private static final String SERVICE_INTENT_NAME = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service";

    /**
     * Each action string selects one branch of onHandleWork; an Intent with any other action, or
     * with none, falls through every comparison and nothing happens.
     */
    private static final String ACTION_INSERT_FAILED_REPORT = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.insert_failed_report";
    private static final String ACTION_INSERT_PENDING_REPORT = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.insert_pending_report";
    private static final String ACTION_DELETE_PENDING_REPORT = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.delete_pending_report";

    private static final String ACTION_ENABLE_LOCATION_SYNC = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.enable_location_sync";
    private static final String ACTION_DISABLE_LOCATION_SYNC = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.disable_location_sync";
    private static final String ACTION_LOCATION_SYNC_GET_USERS_LIST = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.location_sync_get_users_list";
    private static final String ACTION_LOCATION_SYNC_ADD_USER = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.location_sync_add_user";
    private static final String ACTION_LOCATION_SYNC_REMOVE_USER = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.location_sync_remove_user";

    private static final String ACTION_INSERT_TELEMETRY = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.insert_telemetry";
    private static final String ACTION_QUERY_TELEMETRY = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.query_telemetry";
    private static final String ACTION_INSERT_ELD = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.insert_eld";
    private static final String ACTION_DELETE_ELD = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.delete_eld";
    private static final String ACTION_QUERY_ELD = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.query_eld";

    private static final String ACTION_INSERT_TRIPSTAT = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.insert_tripstat";
    private static final String ACTION_UPDATE_RESET_TRIP_DISTANCE = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.update_reset_trip_distance";
    private static final String ACTION_DELETE_TRIPSTATS = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.delete_tripstats";
    private static final String ACTION_UPDATE_SYNC_TRIPSTATS = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.update_sync_tripstats";

    private static final String ACTION_ENABLE_SYNC = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.enable_sync";
    private static final String ACTION_DISABLE_SYNC = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.disable_sync";
    private static final String ACTION_UP_SYNC = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.up_sync";
    private static final String ACTION_RESTORE_SYNC = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.restore_sync";
    private static final String ACTION_MERGE_SYNC = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.merge_sync";

    /**
     * Request extras. Handlers read several of them with sentinel defaults instead of hasExtra:
     * Integer.MAX_VALUE for coordinates, -1 for heading, speed and report id, and 0 for timestamp,
     * subject and moving id. A real value equal to its sentinel is therefore treated as absent.
     */
    private static final String EXTRA_LATITUDE = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_lat";
    private static final String EXTRA_LONGITUDE = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_lon";
    private static final String EXTRA_TIMESTAMP = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_timestamp";
    private static final String EXTRA_TIMESTAMP_FROM = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_timestamp_from";
    private static final String EXTRA_LOCATION = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_location";
    private static final String EXTRA_EMAIL_ADDRESS = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_email_address";
    private static final String EXTRA_DISPLAY_NAME = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_display_name";
    private static final String EXTRA_ROUTE = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_route";
    private static final String EXTRA_VEHICLE = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_vehicle";
    private static final String EXTRA_BUNDLE = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.bundle";
    private static final String EXTRA_REQUEST_CODE = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_request_code";
    private static final String EXTRA_ID = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_id";
    private static final String EXTRA_STREETVIEW_ID = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_streetview_id";
    private static final String EXTRA_HEADING = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_heading";
    private static final String EXTRA_SPEED = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_speed";
    private static final String EXTRA_SUBJECT = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_subject";
    private static final String EXTRA_BODY = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_body";
    private static final String EXTRA_ELD = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_eld";
    private static final String EXTRA_NOW = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_now";

    /**
     * Result extras carried on SERVICE_INTENT_NAME broadcasts, named by appending a suffix to that
     * action.
     */
    private static final String EXTRA_TELEMETRY_COUNT = SERVICE_INTENT_NAME + ".extra_result_telemetry_count";

    private static final String EXTRA_ELD_COUNT = SERVICE_INTENT_NAME + ".extra_result_eld_count";
    private static final String EXTRA_ELD_FROM = SERVICE_INTENT_NAME + ".extra_result_timestamp_from";
    private static final String EXTRA_ELD_TO = SERVICE_INTENT_NAME + ".extra_result_timestamp_to";
    private static final String EXTRA_ELD_RESULTS = SERVICE_INTENT_NAME + ".extra_result_eld_results";

    private static final String EXTRA_DIST_SUM = SERVICE_INTENT_NAME + ".extra_result_dist_sum";
    private static final String EXTRA_REGION = SERVICE_INTENT_NAME + ".extra_result_region";
    private static final String EXTRA_COUNTRY = SERVICE_INTENT_NAME + ".extra_result_country";

    private static final String EXTRA_PERMISSION_COUNT = SERVICE_INTENT_NAME + ".extra_result_permission_count";

    /**
     * Result extras of the sync and location-sharing branches; EXTRA_FROM_GOOGLE_API is always set
     * to true where it appears and marks replies from those branches.
     */
    private static final String EXTRA_FROM_GOOGLE_API = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.result_from_google_api";
    private static final String EXTRA_PENDING_INTENT_RESULT = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.result_pending_intent";
    private static final String EXTRA_ERROR_CODE = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.result_error_code";
    private static final String EXTRA_ERROR_MESSAGE = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.result_error_message";
    private static final String EXTRA_EXISTING_DATA_RESULT = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.result_existing_data";
    private static final String EXTRA_REQUEST_CODE_RESULT = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.result_request_code";

    /**
     * Guards telemetryTracks; code reading the tracks from outside this worker has to synchronize
     * on this same object to avoid seeing the list while it is being rebuilt.
     */
    public static final Object telemetryLock = new Object();
    /**
     * Filled by the QUERY_TELEMETRY branch: each inner list holds the points of one consecutive
     * run of rows with the same session id, in timestamp order.
     */
    public static final ArrayList<List<LatLng>> telemetryTracks;
    /**
     * Created on first need by insertTelemetry and then reused for the life of the process. Every
     * telemetry row is tagged with it, which is what lets the query and upload code split rows
     * into tracks.
     */
    public static String sessionId;
    /**
     * Minimum gap between telemetry upload passes, in the same elapsed-realtime nanosecond units
     * as lastUploadNanos.
     */
    public static final long minUploadIntervalNanos = TimeUnit.SECONDS.toNanos(60);
    /**
     * Set by uploadRouteData just before each network attempt, whether or not it succeeds, so
     * after a failed upload insertTelemetry also waits the full interval before trying again.
     * Starting at 0 lets the first pass run once the device has been up more than 60 seconds.
     */
    public static long lastUploadNanos = 0;

    /**
     * Email addresses holding reader permission on the shared location file; replaced as a whole
     * under sharedUsersLock after each successful list, add or remove.
     */
    public static final ArrayList<String> sharedUsers;
    public static final Object sharedUsersLock = new Object();

    static {
        // Both lists are final and created once; only their contents ever change.
        telemetryTracks = new ArrayList<>();
        sharedUsers = new ArrayList<>();
    }

    /**
     * Clears every inner track before dropping them, so a caller still holding a reference to one
     * of the track lists also sees it emptied; the whole operation runs under telemetryLock.
     */
    public static void clearTelemetry() {
        synchronized (telemetryLock) {
            for (List<LatLng> track : telemetryTracks) {
                track.clear();
            }
            telemetryTracks.clear();
        }
    }

    /**
     * The request code travels as a String extra and is parsed back here. "241" gives 241, while a
     * missing extra, a null value or text such as "abc" gives null, and callers then leave
     * EXTRA_REQUEST_CODE_RESULT off their reply.
     */
    public static Integer getRequestCode(Intent intent) {
        Integer requestCode = null;
        if (intent.hasExtra(EXTRA_REQUEST_CODE)) {
            String requestCodeStr = intent.getStringExtra(EXTRA_REQUEST_CODE);
            if (requestCodeStr != null) {
                try {
                    requestCode = Integer.valueOf(requestCodeStr);
                } catch (NumberFormatException ex) {
                    requestCode = null;
                }
            }
        }
        return requestCode;
    }

    /**
     * Queues removal of one report row by id; the handler treats -1 as no id and appends the id to
     * the reports URI as a path segment.
     */
    public static void enqueueDeletePendingReport(long reportId, Context context) {
        Intent intent = IntentFactory.create(context.getApplicationContext(), TripStatsJobIntentService.class, ACTION_DELETE_PENDING_REPORT);
        intent.putExtra(EXTRA_ID, reportId);
        // Every enqueue call in this class passes the same job id; JobIntentService requires one
        // consistent id for all work sent to the same service class.
        JobIntentService.enqueueWork(context.getApplicationContext(), TripStatsJobIntentService.class, 2147482647, intent);
    }

    /**
     * Queues the ENABLE_SYNC branch with a fixed request code, which the reply echoes back in
     * EXTRA_REQUEST_CODE_RESULT.
     */
    public static void enqueueEnableSync(Context context) {
        Intent intent = IntentFactory.create(context.getApplicationContext(), TripStatsJobIntentService.class, ACTION_ENABLE_SYNC);
        intent.putExtra(EXTRA_REQUEST_CODE, Integer.toString(241));
        JobIntentService.enqueueWork(context.getApplicationContext(), TripStatsJobIntentService.class, 2147482647, intent);
    }

    /**
     * Latitude and longitude are optional. When either is null it is left out, and the handler
     * stores the ELD row without position or region. Only eld values 0 to 3 reach the database.
     */
    public static void enqueueInsertEld(Context context, Double lat, Double lon, long timestamp, int eld) {
        final Intent intent = IntentFactory.create(context.getApplicationContext(), TripStatsJobIntentService.class, ACTION_INSERT_ELD);
        if (lat != null) {
            intent.putExtra(EXTRA_LATITUDE, lat);
        }
        if (lon != null) {
            intent.putExtra(EXTRA_LONGITUDE, lon);
        }
        intent.putExtra(TripStatsJobIntentService.EXTRA_TIMESTAMP, timestamp);
        intent.putExtra(EXTRA_ELD, eld);
        JobIntentService.enqueueWork(context.getApplicationContext(), TripStatsJobIntentService.class, 2147482647, intent);
    }

    /**
     * latLon and subject must not be null, since both are dereferenced here. The street-view id
     * and heading are sent only as a pair, and a non-null movingId makes the handler update that
     * existing report instead of inserting a new one.
     */
    public static void enqueueInsertFailedReport(ContextWrapper wrapper, LatLon latLon, Long movingId,
            String streetViewId, Float streetViewHeading, Long timestamp, Integer subject, String body) {
        Intent intent = IntentFactory.create(wrapper.getApplicationContext(), TripStatsJobIntentService.class,
                ACTION_INSERT_FAILED_REPORT);
        intent.putExtra(EXTRA_LATITUDE, latLon.lat);
        intent.putExtra(EXTRA_LONGITUDE, latLon.lon);
        if (movingId != null) {
            intent.putExtra(EXTRA_ID, movingId.longValue());
        }
        if (streetViewId != null && streetViewHeading != null) {
            intent.putExtra(EXTRA_STREETVIEW_ID, streetViewId);
            intent.putExtra(EXTRA_HEADING, streetViewHeading.floatValue());
        }
        if (timestamp != null) {
            intent.putExtra(EXTRA_TIMESTAMP, timestamp.longValue());
        }
        intent.putExtra(EXTRA_SUBJECT, subject.intValue());
        if (body != null) {
            intent.putExtra(EXTRA_BODY, body);
        }
        JobIntentService.enqueueWork(wrapper.getApplicationContext(), TripStatsJobIntentService.class, 2147482647, intent);
    }

    /**
     * Route and vehicle go into one nested bundle, and only when both are present. With either
     * missing, the handler treats the fix as a plain point and stores it only if it has accuracy,
     * bearing, speed and altitude.
     */
    public static void enqueueInsertTelemetry(Context context, Location location, Route route, Vehicle vehicle) {
        final Intent intent = new Intent(context.getApplicationContext(), TripStatsJobIntentService.class);
        intent.setAction(ACTION_INSERT_TELEMETRY);
        intent.putExtra(EXTRA_LOCATION, location);
        if (route != null && vehicle != null) {
            intent.putExtra(EXTRA_BUNDLE, MapUtils.createBundle(
                    new String[] { EXTRA_ROUTE, EXTRA_VEHICLE },
                    route, vehicle));
        }
        JobIntentService.enqueueWork(context.getApplicationContext(), TripStatsJobIntentService.class, 2147482647, intent);
    }

    /**
     * One fix of the drive for the odometer: the handler finds the fix's region and adds the
     * distance from the previous fix to the trip and region totals.
     */
    public static void enqueueInsertTripStat(Context context, Location location) {
        final Intent intent = IntentFactory.create(context.getApplicationContext(), TripStatsJobIntentService.class, ACTION_INSERT_TRIPSTAT);
        intent.putExtra(EXTRA_LOCATION, location);
        JobIntentService.enqueueWork(context.getApplicationContext(), TripStatsJobIntentService.class, 2147482647, intent);
    }

    /**
     * Asks for the ELD intervals overlapping timestampFrom..timestamp; the answer arrives as a
     * broadcast carrying EXTRA_ELD_COUNT and the clamped intervals.
     */
    public static void enqueueQueryEld(Context context, long timestampFrom, long timestamp) {
        final Intent intent = IntentFactory.create(context.getApplicationContext(), TripStatsJobIntentService.class, ACTION_QUERY_ELD);
        intent.putExtra(EXTRA_TIMESTAMP_FROM, timestampFrom);
        intent.putExtra(EXTRA_TIMESTAMP, timestamp);
        JobIntentService.enqueueWork(context.getApplicationContext(), TripStatsJobIntentService.class, 2147482647, intent);
    }

    /**
     * An empty or null display name is not sent at all, so the handler sees no EXTRA_DISPLAY_NAME.
     */
    public static void enqueueAddLocationUser(FragmentActivity activity, String emailAddress, String displayName) {
        final Intent serviceIntent = new Intent(activity.getApplicationContext(), TripStatsJobIntentService.class);
        serviceIntent.setAction(ACTION_LOCATION_SYNC_ADD_USER);
        serviceIntent.putExtra(TripStatsJobIntentService.EXTRA_EMAIL_ADDRESS, emailAddress);
        if (!TextUtils.isEmpty(displayName)) {
            serviceIntent.putExtra(TripStatsJobIntentService.EXTRA_DISPLAY_NAME, displayName);
        }
        JobIntentService.enqueueWork(activity.getApplicationContext(), TripStatsJobIntentService.class, 2147482647, serviceIntent);
    }

    /**
     * Posts one JSON batch of telemetry and, on success, marks the rows listed in uploadedIds as
     * sent and prunes old rows. Returns true only when the server reply parses and carries code
     * 200. On any failure uploadedIds is left untouched and the rows stay unsent for a later pass.
     * An empty list returns false with no network call and no change to lastUploadNanos.
     */
    public final boolean uploadRouteData(JSONObject data, ArrayList<Long> uploadedIds) {
        if (uploadedIds.isEmpty()) {
            return false;
        }

        // Stamped before the request so the throttle in insertTelemetry counts from this attempt
        // even if it fails.
        lastUploadNanos = SystemClock.elapsedRealtimeNanos();
        boolean uploadSuccessful = false;

        // The fetcher is given two endpoint addresses; the JSON body goes out as a POST with a 5
        // second connect timeout and a 60 second read timeout.
        final HttpFetcher httpTask = IntentFactory.createFetcher(
                "https://telemetry.example/data_collection/data_collection.php",
                "https://telemetry-backup.example/data_collection/data_collection.php");
        httpTask.headers.items.add(new NameValuePair("Content-Type", "application/json"));
        httpTask.usePost = true;
        httpTask.postBody = data.toString();
        httpTask.connectTimeout = 5000;
        httpTask.readTimeout = 60000;
        httpTask.doInput = true;
        httpTask.validator = new ResponseValidator(11);
        // Transport success is not enough: the body must be a JSON object whose "code" is 200. Any
        // other code logs the server message and counts as failure. A body that is not valid JSON,
        // or that lacks "code" or "message", lands in the JSONException handler and also counts as
        // failure.
        if (httpTask.execute()) {
            try {
                final JSONObject response = new JSONObject(httpTask.getResponseBody());
                final int code = response.getInt("code");
                if (code == 200) {
                    uploadSuccessful = true;
                } else {
                    final String message = response.getString("message");
                    Log.w("TTTelemetry",
                            String.format(Locale.US, "code:%d msg:%s", code, message));
                }
            } catch (JSONException ex) {
                uploadSuccessful = false;
            }
        }

        // Rows are marked by setting _data18 to 1; the upload query in insertTelemetry selects
        // only rows where _data18 is null, so marked rows are not picked up again.
        if (uploadSuccessful) {
            final ContentValues values = new ContentValues(1);
            values.put("_data18", Integer.valueOf(1));
            // Builds an IN clause from the ids: for example, ids 4, 7 and 9 give "_id in (4, 7,
            // 9)". The list is known to be non-empty here, so the clause always has at least one
            // id.
            final StringBuilder selection = new StringBuilder();
            for (long id : uploadedIds) {
                if (selection.length() == 0) {
                    selection.append(BaseColumns._ID).append(" in (");
                } else {
                    selection.append(", ");
                }
                selection.append(id);
            }
            selection.append(")");
            final ContentResolver resolver = getContentResolver();
            resolver.update(ChangeUris.TELEMETRY_URI, values, selection.toString(), null);
            // Emptied so that insertTelemetry starts collecting the next batch of ids from scratch
            // in this same list object.
            uploadedIds.clear();

            // drop records older than 7 days
            resolver.delete(ChangeUris.TELEMETRY_URI,
                    "(_data5 < ?)",
                    new String[]{Long.toString(System.currentTimeMillis() -
                            TimeUnit.DAYS.toMillis(7))});
            // drop uploaded records older than 3 days
            resolver.delete(ChangeUris.TELEMETRY_URI,
                    "(_data18 IS NOT NULL) AND (_data5 < ?)",
                    new String[]{Long.toString(System.currentTimeMillis() -
                            TimeUnit.DAYS.toMillis(3))});
        }

        return uploadSuccessful;
    }

    @Override
    public final void onHandleWork(final Intent intent) {
        final String action = intent.getAction();
        if (ACTION_QUERY_ELD.equals(action)) {
            // Missing bounds default to -1. The same values are echoed back in EXTRA_ELD_FROM and
            // EXTRA_ELD_TO, which lets the receiver match the reply to its request.
            final long timestampFrom = intent.getLongExtra(EXTRA_TIMESTAMP_FROM, -1);
            final long timestampTo = intent.getLongExtra(EXTRA_TIMESTAMP, -1);
            final ContentResolver resolver = getContentResolver();
            // Values are read by looked-up column index below, so the order of this projection
            // only decides which columns are fetched.
            final String[] projection = new String[]{
                    "_data5",
                    "_data8",
                    "_data10",
                    "_data12",
                    "_data23",
                    "_data7"
            };
            // Six placeholders in clause order: the first clause uses the start twice, the second
            // uses the start then the end, and the third uses the end twice.
            final String[] selectionArgs = new String[]{
                    Long.toString(timestampFrom), Long.toString(timestampFrom), Long.toString(timestampFrom),
                    Long.toString(timestampTo), Long.toString(timestampTo), Long.toString(timestampTo),
            };
            // Selects intervals (start _data5, end _data8) that overlap the window, sorted by
            // start: ones covering the window start, ones lying inside it, and ones covering the
            // window end. With window 1000..2000, rows 500..1500, 1200..1800, 1900..2500 and
            // 500..2500 all match, while 2100..2300 does not.
            final Cursor query = resolver.query(ChangeUris.ELD_URI, projection,
                    "(`_data5` <= ? AND `_data8` >= ?) OR (`_data5` >= ? AND `_data8` <= ?) OR (`_data5` <= ? AND `_data8` >= ?)",
                    selectionArgs,
                    "_data5");
            final ArrayList<EldStatusInfo> results = new ArrayList<>();
            if (query != null) {
                try {
                    // When moveToFirstSafely reports no first row, results stays empty, so the
                    // reply carries count 0 and no list.
                    if (MapUtils.moveToFirstSafely(query)) {
                        final int columnFrom = query.getColumnIndexOrThrow("_data5");
                        final int columnTo = query.getColumnIndexOrThrow("_data8");
                        final int columnRegion = query.getColumnIndexOrThrow("_data10");
                        final int columnCountry = query.getColumnIndexOrThrow("_data12");
                        final int columnEld = query.getColumnIndexOrThrow("_data23");
                        final int columnDistance = query.getColumnIndexOrThrow("_data7");

                        do {
                            final long from = query.getLong(columnFrom);
                            final long to = query.getLong(columnTo);
                            // Region, country and ELD may be null in a row and are passed on as
                            // null rather than replaced with defaults.
                            final String region = query.isNull(columnRegion) ? null : query.getString(columnRegion);
                            final String country = query.isNull(columnCountry) ? null : query.getString(columnCountry);
                            final Integer eld = query.isNull(columnEld) ? null : query.getInt(columnEld);
                            final double distance = query.getDouble(columnDistance);

                            final EldStatusInfo.Builder builder = new EldStatusInfo.Builder();
                            // Each interval is clamped to the window before reporting, so with
                            // window 1000..2000 the row 500..1500 is reported as 1000..1500. The
                            // distance column is passed unchanged and is not scaled to the clamped
                            // part.
                            builder.from = Math.max(from, timestampFrom);
                            builder.to = Math.min(to, timestampTo);
                            builder.region = region;
                            builder.country = country;
                            builder.eld = eld;
                            builder.distance = distance;
                            results.add(builder.build());
                        } while (query.moveToNext());
                    }
                } finally {
                    query.close();
                }
            }
            final int count = results.size();
            final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
            localBroadcastIntent.putExtra(EXTRA_ELD_COUNT, count);
            localBroadcastIntent.putExtra(EXTRA_ELD_FROM, timestampFrom);
            localBroadcastIntent.putExtra(EXTRA_ELD_TO, timestampTo);
            // The list extra is attached only when something matched; receivers have to check
            // EXTRA_ELD_COUNT before reading EXTRA_ELD_RESULTS.
            if (count > 0) {
                localBroadcastIntent.putParcelableArrayListExtra(EXTRA_ELD_RESULTS, results);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
        } else if (ACTION_INSERT_ELD.equals(action)) {
            // hasExtra distinguishes a missing coordinate from a real 0.0, so a position is stored
            // only when the enqueue side supplied both values.
            Double lat = intent.hasExtra(EXTRA_LATITUDE) ?
                    intent.getDoubleExtra(EXTRA_LATITUDE, 0.0) : null;
            Double lon = intent.hasExtra(EXTRA_LONGITUDE) ?
                    intent.getDoubleExtra(EXTRA_LONGITUDE, 0.0) : null;
            // A missing timestamp becomes 0 and is stored as it is.
            final long timestamp = intent.getLongExtra(TripStatsJobIntentService.EXTRA_TIMESTAMP, 0);
            final int eld = intent.getIntExtra(EXTRA_ELD, -1);

            final ContentValues values = new ContentValues();
            values.put("_data5", timestamp);
            // Only ELD values 0 to 3 are written. Any other value, including the -1 default for a
            // missing extra, leaves _data23 unset on the new row.
            if (eld == 0 || eld == 1 || eld == 2 || eld == 3) {
                values.put("_data23", eld);
            }
            final ContentResolver resolver = getContentResolver();
            // The border lookup takes the point as query parameters. When a row comes back, its
            // region and country are copied into the new ELD row; with no match both columns stay
            // empty.
            if (lat != null && lon != null) {
                values.put("_data1", lat);
                values.put("_data2", lon);
                Cursor cursor = resolver.query(GeoBorderContract.CONTENT_URI.buildUpon()
                                .appendPath("query_position_in_bounds")
                                .appendQueryParameter("PARAM_LATITUDE", Double.toString(lat.doubleValue()))
                                .appendQueryParameter("PARAM_LONGITUDE", Double.toString(lon.doubleValue()))
                                .build(),
                        new String[]{
                                "_data10",
                                "_data12"
                        }, null, null, null);
                if (cursor != null) {
                    try {
                        if (MapUtils.moveToFirstSafely(cursor)) {
                            values.put("_data10",
                                    cursor.getString(cursor.getColumnIndexOrThrow("_data10")));
                            values.put("_data12",
                                    cursor.getString(cursor.getColumnIndexOrThrow("_data12")));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            try {
                // Application.takeRefreshFlag decides whether this row gets _data24 set to 1.
                if (Application.takeRefreshFlag()) {
                    values.put("_data24", 1);
                }
                // The new row id is read from the returned URI's last path segment, and a real id
                // returns from the method at once. A null URI, a null segment (thrown by
                // requireNonNull and caught below), an id of -1 or a full database all fall
                // through to the error log.
                final Uri insertUri = resolver.insert(ChangeUris.ELD_URI, values);
                if (insertUri != null) {
                    final String lastPathSegment = insertUri.getLastPathSegment();
                    Objects.requireNonNull(lastPathSegment);
                    final long id = Long.parseLong(lastPathSegment);
                    if (id != -1) {
                        return;
                    }
                }
            } catch (SQLiteFullException ex) {
                Log.w("ELD", "Database is full.");
            } catch (NullPointerException nullPointerException) {
                // just catching
            }
            Log.w("ELD", "Error writing to database.");
        } else if (ACTION_DELETE_ELD.equals(action)) {
            final ContentResolver resolver = getContentResolver();
            // Deletes every ELD row, then replies with count -1, which sets this reply apart from
            // a query reply, whose count is never negative.
            resolver.delete(ChangeUris.ELD_URI, null, null);

            final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
            localBroadcastIntent.putExtra(EXTRA_ELD_COUNT, -1);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
        } else if (ACTION_INSERT_TRIPSTAT.equals(action)) {
            // A missing or unreadable location extra ends the branch with no write and no
            // broadcast.
            final Location location = (Location) MapUtils.getParcelableExtraCompat(
                    intent, EXTRA_LOCATION, Location.class);
            if (location != null) {
                final ContentValues values = new ContentValues();
                final Uri regionUri = GeoBorderContract.CONTENT_URI.buildUpon()
                        .appendPath("query_position_in_bounds")
                        .appendQueryParameter("PARAM_LATITUDE",
                                Double.toString(location.getLatitude()))
                        .appendQueryParameter("PARAM_LONGITUDE",
                                Double.toString(location.getLongitude()))
                        .build();
                // Placeholder names used in the region broadcast when the lookup finds nothing;
                // they are never written to the row.
                String region = "???";
                String country = "???";
                ContentResolver resolver = getContentResolver();
                Cursor cursor = resolver.query(regionUri,
                        new String[]{
                                "_data10",
                                "_data12"
                        }, null, null, null);
                if (cursor != null) {
                    try {
                        if (MapUtils.moveToFirstSafely(cursor)) {
                            // Indices 0 and 1 follow the projection order: region, then country.
                            region = cursor.getString(0);
                            country = cursor.getString(1);
                            // The border result is kept unless both region and country are "MX".
                            // In that case the names go back to the placeholder and neither column
                            // is stored. Region "MX" with any other country is stored as it is.
                            if (!"MX".equals(country) || !"MX".equals(region)) {
                                values.put("_data10", region);
                                values.put("_data12", country);
                            } else {
                                region = "???";
                                country = "???";
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }

                values.put("_data1", location.getLatitude());
                values.put("_data2", location.getLongitude());
                if (location.hasBearing()) {
                    // Going through Float.toString keeps the short decimal form. A bearing of
                    // 12.3f widened directly would become 12.300000190734863, while this path
                    // stores 12.3.
                    values.put("_data3",
                            Double.parseDouble(Float.toString(location.getBearing())));
                }
                if (location.hasSpeed()) {
                    values.put("_data4",
                            Double.parseDouble(Float.toString(location.getSpeed())));
                }
                // The row timestamp is the fix time from the Location, not the current clock.
                values.put("_data5", location.getTime());
                try {
                    Uri.Builder insertUri = ChangeUris.TRIPSTATS_URI.buildUpon();
                    // When IFTA is off, the extra query parameter is added to the insert URI; the
                    // row is inserted either way.
                    final boolean iftaEnabled = SettingsPrefs.isIftaEnabled(this);
                    if (!iftaEnabled) {
                        // skip the delta calculation
                        insertUri.appendQueryParameter("PARAM_DISABLE_DELTA", "1");
                    }
                    // A full database is ignored here, and the distance broadcasts below still run
                    // and report whatever totals are stored.
                    resolver.insert(insertUri.build(), values);
                } catch (SQLiteFullException ignore) {
                    // just catching
                }
                // The first broadcast reports the whole-trip total. The second, sent only when
                // region and country are non-empty, reports the total for this fix's region; with
                // the "???" placeholders it asks for that placeholder region.
                sendDistanceBroadcast(null, null);
                if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(country)) {
                    sendDistanceBroadcast(region, country);
                }

                // Only a stored registration value of exactly 1 triggers updateSync, with readNow
                // false; null or any other value skips it.
                Integer isRegistered = SettingsPrefs.getUserRegistered(this);
                if (isRegistered != null && isRegistered == 1) {
                    updateSync(false);
                }

                // The automatic odometer upload runs when auto-sync is marked ready and at least
                // 10 minutes have passed since LAST_AUTO_SYNC_ODOMETER_TIME. That time defaults to
                // 0, so with no record the first fix qualifies. uploadOdometers moves the time
                // forward only on success or when there is nothing to write, so after a failed
                // upload the next fix tries again.
                if (MapUtils.getPreferences(this).getBoolean("ODOMETER_AUTOSYNC_IS_READY", false) &&
                        System.currentTimeMillis() - MapUtils.getPreferences(this)
                        .getLong("LAST_AUTO_SYNC_ODOMETER_TIME", 0) >= TimeUnit.MINUTES.toMillis(10)) {
                    final DialogBuilder hostActivityRef = DriveHelper.createServiceHolder(this);
                    if (hostActivityRef.isConnected()) {
                        uploadOdometers(hostActivityRef);
                    }
                }
            }
        } else if (ACTION_QUERY_TELEMETRY.equals(action)) {
            // The previous tracks are dropped before the query, so after this branch
            // telemetryTracks holds only the last 48 hours.
            clearTelemetry();

            int rowCount = 0;

            final String[] projection = new String[]{
                    "_data14",
                    "_data1",
                    "_data2"
            };
            // Rows whose _data5 is later than now minus 48 hours, oldest first, so consecutive
            // rows of one session stay together.
            String selection = "_data5 > ?";
            final String[] selectionArgs = new String[]{
                    Long.toString(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(48))};
            final String order = "_data5 ASC";
            ContentResolver resolver = getContentResolver();
            Cursor cursor = resolver.query(ChangeUris.TELEMETRY_URI, projection, selection, selectionArgs, order);
            if (cursor != null) {
                try {
                    // The broadcast count is the number of rows, not the number of tracks.
                    rowCount = cursor.getCount();
                    if (cursor.moveToFirst()) {
                        int columnSession = cursor.getColumnIndexOrThrow("_data14");
                        int columnLat = cursor.getColumnIndexOrThrow("_data1");
                        int columnLon = cursor.getColumnIndexOrThrow("_data2");
                        String session = null;
                        List<LatLng> track = new ArrayList<>();
                        // Tracks are appended while holding telemetryLock. clearTelemetry above
                        // took the lock separately, so a reader between the two steps sees an
                        // empty list.
                        synchronized (telemetryLock) {
                            do {
                                final String currentSession = cursor.getString(columnSession);
                                final double latitude = cursor.getDouble(columnLat);
                                final double longitude = cursor.getDouble(columnLon);
                                // A new track starts whenever the session differs from the
                                // previous row's, so sessions A, A, B, A give three tracks of 2, 1
                                // and 1 points. Empty tracks are never added, and the last one is
                                // added after the loop.
                                if (!currentSession.equals(session)) {
                                    if (!track.isEmpty()) {
                                        telemetryTracks.add(track);
                                    }
                                    session = currentSession;
                                    track = new ArrayList<>();
                                }
                                track.add(new LatLng(latitude, longitude));
                            } while (cursor.moveToNext());
                            if (!track.isEmpty()) {
                                telemetryTracks.add(track);
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
            localBroadcastIntent.putExtra(EXTRA_TELEMETRY_COUNT, rowCount);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
        } else if (ACTION_INSERT_TELEMETRY.equals(action)) {
            Location location = (Location) MapUtils.getParcelableExtraCompat(
                    intent, EXTRA_LOCATION, Location.class);
            if (location != null) {
                Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                Route route = null;
                Vehicle vehicle = null;
                if (bundle != null) {
                    route = (Route) MapUtils.getParcelableFromBundle(bundle, EXTRA_ROUTE, Route.class);
                    vehicle = (Vehicle) MapUtils.getParcelableFromBundle(bundle, EXTRA_VEHICLE, Vehicle.class);
                }
                // Route and vehicle are used only as a pair; with either missing, the fix is
                // stored as a plain point.
                if (route != null && vehicle != null) {
                    insertTelemetry(location, route, vehicle);
                } else {
                    insertTelemetry(location, null, null);
                }
            }
        } else if (ACTION_UPDATE_RESET_TRIP_DISTANCE.equals(action)) {
            try {
                // Updates the RESET sub-path of the trip-stats URI with no values, then
                // re-broadcasts the whole-trip total so listeners see the figure after the reset.
                final Uri uri = ChangeUris.TRIPSTATS_URI.buildUpon()
                        .appendPath("RESET")
                        .build();
                getContentResolver().update(uri, null, null, null);
                sendDistanceBroadcast(null, null);
            } catch (SQLiteFullException ex) {
                // On a full database the exception itself is sent on the app-wide error action
                // instead of a distance broadcast.
                final Intent errorIntent = new Intent("com.albetia.smarttruckroute4.broadcast.error")
                        .putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ex);
                LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
            }
        } else if (ACTION_DELETE_TRIPSTATS.equals(action)) {
            // Removes every trip-stats row; no broadcast follows.
            getContentResolver().delete(ChangeUris.TRIPSTATS_URI, null, null);
        } else if (ACTION_UPDATE_SYNC_TRIPSTATS.equals(action)) {
            // EXTRA_NOW defaults to false when the caller did not set it.
            updateSync(intent.getBooleanExtra(EXTRA_NOW, false));
        } else if (ACTION_INSERT_FAILED_REPORT.equals(action)) {
            // Integer.MAX_VALUE marks a missing coordinate; the report is written only when both
            // coordinates are present.
            double latDbl = intent.getDoubleExtra(EXTRA_LATITUDE, Integer.MAX_VALUE);
            double lonDbl = intent.getDoubleExtra(EXTRA_LONGITUDE, Integer.MAX_VALUE);
            final long movingId = intent.getLongExtra(EXTRA_ID, 0L);
            final String streetViewId = intent.getStringExtra(EXTRA_STREETVIEW_ID);
            // -1 marks a missing heading. This matches enqueueInsertFailedReport, which sends the
            // heading only together with the street-view id.
            final float streetViewHeading = intent.getFloatExtra(EXTRA_HEADING, -1);
            final long timestamp = intent.getLongExtra(TripStatsJobIntentService.EXTRA_TIMESTAMP, 0L);
            final int subject = intent.getIntExtra(EXTRA_SUBJECT, 0);
            final String body = intent.getStringExtra(EXTRA_BODY);

            if (latDbl != Integer.MAX_VALUE && lonDbl != Integer.MAX_VALUE) {
                final Uri uri = ChangeUris.REPORTS_URI;
                final ContentValues values = new ContentValues();
                values.put("_data1", latDbl);
                values.put("_data2", lonDbl);
                // A non-zero moving id is written as the row id and also used as a path segment
                // below, so the call updates that report instead of inserting one.
                if (movingId != 0L) {
                    values.put(BaseColumns._ID, movingId);
                }
                if (streetViewId != null && streetViewHeading != -1) {
                    values.put("_data9", streetViewId);
                    values.put("_data3", streetViewHeading);
                }
                // A missing timestamp (0) is replaced by the current time.
                if (timestamp != 0L) {
                    values.put("_data5", timestamp);
                } else {
                    values.put("_data5", System.currentTimeMillis());
                }
                // Subject 0 and a null body leave their columns unset.
                if (subject != 0) {
                    values.put("_data11", subject);
                }
                if (body != null) {
                    values.put("_data12", body);
                }
                if (movingId == 0L) {
                    getContentResolver().insert(uri, values);
                } else {
                    getContentResolver().update(uri.buildUpon()
                            .appendPath(Long.toString(movingId))
                            .build(), values, null, null);
                }
            }
        } else if (ACTION_INSERT_PENDING_REPORT.equals(action)) {
            // Reads the same coordinate, heading and timestamp extras as the failed report, plus
            // speed, using -1 for a missing speed or heading.
            double latDbl = intent.getDoubleExtra(EXTRA_LATITUDE, Integer.MAX_VALUE);
            double lonDbl = intent.getDoubleExtra(EXTRA_LONGITUDE, Integer.MAX_VALUE);
            final float speed = intent.getFloatExtra(EXTRA_SPEED, -1);
            final float heading = intent.getFloatExtra(EXTRA_HEADING, -1);
            final long timestamp = intent.getLongExtra(TripStatsJobIntentService.EXTRA_TIMESTAMP, 0L);
            final String body = intent.getStringExtra(EXTRA_BODY);

            // Unlike a failed report, a pending report also needs a non-zero timestamp, and
            // nothing is written without one. It is always inserted, never updated.
            if (latDbl != Integer.MAX_VALUE && lonDbl != Integer.MAX_VALUE && timestamp != 0) {
                Uri uri = ChangeUris.REPORTS_URI;
                ContentValues values = new ContentValues(3);
                values.put("_data1", latDbl);
                values.put("_data2", lonDbl);
                if (speed != -1) {
                    values.put("_data4", speed);
                }
                if (heading != -1) {
                    values.put("_data3", heading);
                }
                values.put("_data5", timestamp);
                // An empty body is treated like a missing one and not stored.
                if (!TextUtils.isEmpty(body)) {
                    values.put("_data12", body);
                }
                getContentResolver().insert(uri, values);
            }
        } else if (ACTION_DELETE_PENDING_REPORT.equals(action)) {
            // -1 means no id was given, and nothing is deleted then.
            final long reportId = intent.getLongExtra(EXTRA_ID, -1L);
            if (reportId != -1L) {
                final Uri uri = ChangeUris.REPORTS_URI.buildUpon()
                        .appendPath(Long.toString(reportId))
                        .build();
                getContentResolver().delete(uri, null, null);
            }
        } else if (ACTION_ENABLE_SYNC.equals(action)) {
            // The reply echoes the request code and carries the Drive error code and message, plus
            // either a resolution intent or the result of the sync step.
            final Integer requestCode = getRequestCode(intent);

            final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
            localBroadcastIntent.putExtra(EXTRA_FROM_GOOGLE_API, true);
            if (requestCode != null) {
                localBroadcastIntent.putExtra(EXTRA_REQUEST_CODE_RESULT, requestCode.intValue());
            }

            // createServiceHolder and isConnected decide whether any Drive call is made. The error
            // code and message read at the end come from DriveHelper's static fields as left by
            // the last Drive call.
            DialogBuilder hostActivityRef = DriveHelper.createServiceHolder(this);
            // Without a connection, auto-sync is turned off and the reply carries whatever
            // DriveHelper.takeResolutionIntent() returns.
            if (!hostActivityRef.isConnected()) {
                setOdometerAutoSync(false);
                localBroadcastIntent.putExtra(EXTRA_PENDING_INTENT_RESULT,
                        DriveHelper.takeResolutionIntent());
            } else {
                // When auto-sync is already ready, local totals are uploaded and the ready flag
                // follows the upload result. When it is not ready, restoreOdometers in check mode
                // is consulted, which changes nothing locally. If the remote file is missing or
                // empty, local totals are uploaded as above. Otherwise nothing is uploaded, the
                // flag stays as it is, and the reply sets EXTRA_EXISTING_DATA_RESULT.
                if (MapUtils.getPreferences(this).getBoolean("ODOMETER_AUTOSYNC_IS_READY", false) ||
                        !restoreOdometers(hostActivityRef, true)) {
                    setOdometerAutoSync(uploadOdometers(hostActivityRef));
                } else {
                    localBroadcastIntent.putExtra(EXTRA_EXISTING_DATA_RESULT, true);
                }
            }

            localBroadcastIntent.putExtra(EXTRA_ERROR_CODE, DriveHelper.errorCode);
            localBroadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, DriveHelper.errorMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
        } else if (ACTION_DISABLE_SYNC.equals(action)) {
            // Drive credentials are cleared only when SettingsPrefs reports that no sync is still
            // enabled; the odometer ready flag is removed in every case.
            final Integer requestCode = getRequestCode(intent);

            final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
            localBroadcastIntent.putExtra(EXTRA_FROM_GOOGLE_API, true);
            if (requestCode != null) {
                localBroadcastIntent.putExtra(EXTRA_REQUEST_CODE_RESULT, requestCode.intValue());
            }

            if (!SettingsPrefs.isAnySyncEnabled(this)) {
                DriveHelper.clearCredentialState(this);
            }
            setOdometerAutoSync(false);

            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
        } else if (ACTION_UP_SYNC.equals(action)) {
            // Writes the local odometer totals to the remote file, and the ready flag follows the
            // upload result. Without a connection the flag is cleared and a resolution intent is
            // returned instead.
            final Integer requestCode = getRequestCode(intent);

            final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
            localBroadcastIntent.putExtra(EXTRA_FROM_GOOGLE_API, true);
            if (requestCode != null) {
                localBroadcastIntent.putExtra(EXTRA_REQUEST_CODE_RESULT, requestCode.intValue());
            }

            DialogBuilder hostActivityRef = DriveHelper.createServiceHolder(this);
            if (hostActivityRef.isConnected()) {
                setOdometerAutoSync(uploadOdometers(hostActivityRef));
            } else {
                setOdometerAutoSync(false);
                localBroadcastIntent.putExtra(EXTRA_PENDING_INTENT_RESULT,
                        DriveHelper.takeResolutionIntent());
            }

            localBroadcastIntent.putExtra(EXTRA_ERROR_CODE, DriveHelper.errorCode);
            localBroadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, DriveHelper.errorMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
        } else if (ACTION_RESTORE_SYNC.equals(action)) {
            // Replaces local trip stats with the remote file. restoreOdometers with isCheck false
            // deletes the local rows and replays the remote entries, and auto-sync becomes ready
            // only if that completed.
            final Integer requestCode = getRequestCode(intent);

            final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
            localBroadcastIntent.putExtra(EXTRA_FROM_GOOGLE_API, true);
            if (requestCode != null) {
                localBroadcastIntent.putExtra(EXTRA_REQUEST_CODE_RESULT, requestCode.intValue());
            }

            DialogBuilder hostActivityRef = DriveHelper.createServiceHolder(this);
            if (hostActivityRef.isConnected()) {
                setOdometerAutoSync(restoreOdometers(hostActivityRef, false));
            } else {
                setOdometerAutoSync(false);
                localBroadcastIntent.putExtra(EXTRA_PENDING_INTENT_RESULT,
                        DriveHelper.takeResolutionIntent());
            }

            localBroadcastIntent.putExtra(EXTRA_ERROR_CODE, DriveHelper.errorCode);
            localBroadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, DriveHelper.errorMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
        } else if (ACTION_MERGE_SYNC.equals(action)) {
            // Merges remote totals into the local ones without clearing the table first. Each
            // remote entry is applied through the RESTORE update, and then, if auto-sync ended up
            // ready, the merged totals are uploaded back.
            final Integer requestCode = getRequestCode(intent);

            final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
            localBroadcastIntent.putExtra(EXTRA_FROM_GOOGLE_API, true);
            if (requestCode != null) {
                localBroadcastIntent.putExtra(EXTRA_REQUEST_CODE_RESULT, requestCode.intValue());
            }

            final DialogBuilder hostActivityRef = DriveHelper.createServiceHolder(this);
            if (hostActivityRef.isConnected()) {
                boolean isComplete = false;
                // With autoCreate false a missing folder or file is not created; isComplete then
                // stays false and auto-sync is turned off.
                final File odometerFile = findOdometerFile(hostActivityRef, false);
                if (odometerFile != null) {
                    final String json = DriveHelper.downloadFileContent(this, hostActivityRef, odometerFile);
                    // Error codes 0 and -1 are both accepted as a usable download. An empty
                    // download still counts as complete, with nothing merged.
                    if (DriveHelper.errorCode == 0 || DriveHelper.errorCode == -1) {
                        isComplete = true;
                        if (!TextUtils.isEmpty(json)) {
                            try {
                                final JSONArray results = new JSONObject(json).getJSONArray("odometers");
                                final ContentResolver resolver = getContentResolver();
                                final Uri restoreUri = ChangeUris.TRIPSTATS_URI.buildUpon()
                                        .appendPath("RESTORE")
                                        .build();
                                for (int index = 0; index < results.length(); ++index) {
                                    final JSONObject entry = results.getJSONObject(index);
                                    // An entry with a non-numeric dist_sum or timestamp is
                                    // skipped, and the remaining entries are still applied.
                                    try {
                                        final double distance = Double.parseDouble(entry.getString("dist_sum"));
                                        final String region = entry.getString("region");
                                        final String country = entry.getString("country");
                                        final long timestamp = Long.parseLong(entry.getString("timestamp"));
                                        final ContentValues values = new ContentValues(4);
                                        values.put("_data7", distance);
                                        values.put("_data10", region);
                                        values.put("_data12", country);
                                        values.put("_data5", timestamp);
                                        resolver.update(restoreUri, values, null, null);
                                    } catch (NumberFormatException ignore) {
                                        // just catching
                                    }
                                }
                            } catch (JSONException ex) {
                                // A malformed document or a missing key aborts the loop. Entries
                                // applied before that point stay, but the merge is reported as
                                // incomplete.
                                isComplete = false;
                            }
                        }
                    }
                }
                setOdometerAutoSync(isComplete);
            } else {
                setOdometerAutoSync(false);
                localBroadcastIntent.putExtra(EXTRA_PENDING_INTENT_RESULT,
                        DriveHelper.takeResolutionIntent());
            }

            // The error code and message are taken before the follow-up upload, so the reply
            // describes the merge and not the upload. The upload runs only when
            // setOdometerAutoSync was just given true, and its result is not reported.
            localBroadcastIntent.putExtra(EXTRA_ERROR_CODE, DriveHelper.errorCode);
            localBroadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, DriveHelper.errorMessage);
            if (MapUtils.getPreferences(this).getBoolean("ODOMETER_AUTOSYNC_IS_READY", false)) {
                uploadOdometers(hostActivityRef);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
        } else if (ACTION_ENABLE_LOCATION_SYNC.equals(action)) {
            // With a connection, the last known location, if there is one, is written to the
            // location file at once.
            final DialogBuilder hostActivityRef = DriveHelper.createServiceHolder(this);

            final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
            localBroadcastIntent.putExtra(EXTRA_FROM_GOOGLE_API, true);
            // These first values reflect the state right after createServiceHolder; they are
            // overwritten after an upload so the reply reflects that upload.
            localBroadcastIntent.putExtra(EXTRA_ERROR_CODE, DriveHelper.errorCode);
            localBroadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, DriveHelper.errorMessage);
            if (hostActivityRef.isConnected()) {
                Location location = Application.getLastLocation();
                if (location != null) {
                    uploadLocation(hostActivityRef, location);
                    localBroadcastIntent.putExtra(EXTRA_ERROR_CODE, DriveHelper.errorCode);
                    localBroadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, DriveHelper.errorMessage);
                }
                SettingsPrefs.setLocationAutosyncComplete(this, false);
            } else {
                localBroadcastIntent.putExtra(EXTRA_PENDING_INTENT_RESULT,
                        DriveHelper.takeResolutionIntent());
                SettingsPrefs.setLocationAutosyncComplete(this, true);
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
        } else if (ACTION_DISABLE_LOCATION_SYNC.equals(action)) {
            // With a connection, the remote location file is deleted if it can be found without
            // creating it. Credentials are cleared only when no sync remains enabled.
            final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
            localBroadcastIntent.putExtra(EXTRA_FROM_GOOGLE_API, true);

            DialogBuilder hostActivityRef = DriveHelper.createServiceHolder(this);
            if (hostActivityRef.isConnected()) {
                File locationFile = findLocationFile(hostActivityRef, false);
                if (locationFile != null) {
                    DriveHelper.deleteFile(this, hostActivityRef, locationFile);
                }
            }
            if (!SettingsPrefs.isAnySyncEnabled(this)) {
                DriveHelper.clearCredentialState(this);
            }
            SettingsPrefs.setLocationAutosyncComplete(this, true);

            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
        } else if (ACTION_LOCATION_SYNC_GET_USERS_LIST.equals(action)) {
            // Replies with the reader list of the location file; sendUsersList does the Drive work
            // and the broadcast.
            sendUsersList();
        } else if (ACTION_LOCATION_SYNC_ADD_USER.equals(action)) {
            // Both a present extra and a non-null value are required before addUser runs;
            // otherwise no reply is sent.
            if (intent.hasExtra(EXTRA_EMAIL_ADDRESS)) {
                String email = intent.getStringExtra(EXTRA_EMAIL_ADDRESS);
                if (email != null) {
                    String displayName = null;
                    if (intent.hasExtra(EXTRA_DISPLAY_NAME)) {
                        displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
                    }

                    addUser(email);
                }
            }
        } else if (ACTION_LOCATION_SYNC_REMOVE_USER.equals(action)) {
            if (intent.hasExtra(EXTRA_EMAIL_ADDRESS)) {
                String email = intent.getStringExtra(EXTRA_EMAIL_ADDRESS);
                if (email != null) {
                    removeUser(email);
                }
            }
        }
    }

    /**
     * Tries the id cached in ODOMETERS_ENCODED_DRIVE_ID first. Failing that, it searches the first
     * app folder for a file with the given name and MIME type. With autoCreate true a missing
     * folder or file is created; with false the method returns null without creating anything. A
     * file found by search or created here has its id cached, so later calls skip the search.
     */
    public final File findOdometerFile(DialogBuilder hostActivityRef, boolean autoCreate) {
        File resFile = null;
        String fileId = MapUtils.getPreferences(this).getString("ODOMETERS_ENCODED_DRIVE_ID", null);
        if (fileId != null) {
            // If the cached id no longer resolves (getFile returns null), the search below runs
            // again and the cached id is overwritten.
            resFile = DriveHelper.getFile(this, hostActivityRef, fileId);
        }
        if (resFile == null) {
            File rootFolder = null;
            // When several app folders come back, only the first is searched.
            List<File> files = DriveHelper.findAppFolders(hostActivityRef, this);
            if (files.size() != 0) {
                rootFolder = files.get(0);
            } else if (!autoCreate) {
                return null;
            } else {
                // create
                rootFolder = DriveHelper.createAppFolder(hostActivityRef, this);
                if (rootFolder == null) {
                    return null;
                }
            }
            // The search matches both the file name and the MIME type inside that folder, and only
            // the first match is used.
            files = DriveHelper.findFilesByName(this, hostActivityRef,
                    "odometers.odo", "application/vnd.albetia-smarttruckroute.odo+json", rootFolder);
            if (files.size() != 0) {
                resFile = files.get(0);
            } else if (!autoCreate) {
                return null;
            } else {
                // create
                resFile = DriveHelper.createFile(this, hostActivityRef,
                        "odometers.odo", "application/vnd.albetia-smarttruckroute.odo+json", rootFolder);
                if (resFile == null) {
                    return null;
                }
            }
            // The id is cached only on this path; a file found through the cached id is not saved
            // again.
            fileId = resFile.getId();
            MapUtils.getPreferences(this).edit().putString("ODOMETERS_ENCODED_DRIVE_ID", fileId).apply();
        }

        return resFile;
    }

    /**
     * Same lookup as findOdometerFile, but for the location file, with its own cached-id
     * preference, file name and MIME type.
     */
    public final File findLocationFile(DialogBuilder hostActivityRef, boolean autoCreate) {
        File resFile = null;
        String fileId = MapUtils.getPreferences(this).getString("LOCATION_ENCODED_DRIVE_ID", null);
        if (fileId != null) {
            resFile = DriveHelper.getFile(this, hostActivityRef, fileId);
        }
        if (resFile == null) {
            File rootFolder = null;
            List<File> files = DriveHelper.findAppFolders(hostActivityRef, this);
            if (files.size() != 0) {
                rootFolder = files.get(0);
            } else if (!autoCreate) {
                return null;
            } else {
                // create
                rootFolder = DriveHelper.createAppFolder(hostActivityRef, this);
                if (rootFolder == null) {
                    return null;
                }
            }
            files = DriveHelper.findFilesByName(this, hostActivityRef,
                    "last.loc", "application/vnd.albetia-smarttruckroute.loc+json", rootFolder);
            if (files.size() != 0) {
                resFile = files.get(0);
            } else if (!autoCreate) {
                return null;
            } else {
                // create
                resFile = DriveHelper.createFile(this, hostActivityRef,
                        "last.loc", "application/vnd.albetia-smarttruckroute.loc+json", rootFolder);
                if (resFile == null) {
                    return null;
                }
            }
            fileId = resFile.getId();
            MapUtils.getPreferences(this).edit().putString("LOCATION_ENCODED_DRIVE_ID", fileId).apply();
        }

        return resFile;
    }

    /**
     * Refreshes sharedUsers from the location file's reader permissions and broadcasts their
     * count. The count defaults to 0. With sync off, no Drive call is made and the reply carries
     * no error fields.
     */
    public final void sendUsersList() {
        final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
        localBroadcastIntent.putExtra(EXTRA_FROM_GOOGLE_API, true);
        localBroadcastIntent.putExtra(EXTRA_PERMISSION_COUNT, 0);
        if (SettingsPrefs.isAnySyncEnabled(this)) {
            final DialogBuilder hostActivityRef = DriveHelper.createServiceHolder(this);
            if (hostActivityRef.isConnected()) {
                // autoCreate is true, so listing users can create the app folder and the location
                // file when they are missing.
                final File locationFile = findLocationFile(hostActivityRef, true);
                if (locationFile != null) {
                    final ArrayList<String> emails = DriveHelper.getReaderPermissions(this,
                            hostActivityRef, locationFile);
                    // The list is replaced and its size read under the same lock, so the broadcast
                    // count matches the list contents at that moment.
                    synchronized (sharedUsersLock) {
                        sharedUsers.clear();
                        sharedUsers.addAll(emails);
                        localBroadcastIntent.putExtra(EXTRA_PERMISSION_COUNT, sharedUsers.size());
                    }
                }
            }
            localBroadcastIntent.putExtra(EXTRA_ERROR_CODE, DriveHelper.errorCode);
            localBroadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, DriveHelper.errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
    }

    /**
     * Stores one telemetry fix and, at most once per interval, uploads the rows not yet sent.
     * Before storing, the fix is also written to the shared location file when location sync is on
     * and LOCATION_AUTOSYNC_COMPLETE is true in preferences.
     */
    public final void insertTelemetry(Location location, Route route, Vehicle vehicle) {
        if (SettingsPrefs.isUseSyncLocation(this)
                && MapUtils.getPreferences(this)
                .getBoolean("LOCATION_AUTOSYNC_COMPLETE", false)) {
            final DialogBuilder hostActivityRef = DriveHelper.createServiceHolder(this);
            if (hostActivityRef.isConnected()) {
                uploadLocation(hostActivityRef, location);
            }
        }

        // This check runs after the location upload above, so a fix missing accuracy, bearing,
        // speed or altitude can still be shared even though it is not stored.
        if (route == null && vehicle == null) {
            if (!location.hasAccuracy() || !location.hasBearing() ||
                    !location.hasSpeed() || !location.hasAltitude()) {
                return;
            }
        }

        final ContentValues values = new ContentValues();
        // The session id is a hash of the Android ID joined with the current elapsed-realtime
        // nanoseconds, so a new process starts a new session and a new track even on the same
        // device.
        if (TextUtils.isEmpty(sessionId)) {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            sessionId = RoadPatterns.hash(androidId + SystemClock.elapsedRealtimeNanos());
        }
        // Columns match the trip-stats insert: _data1 and _data2 for position, _data3 bearing,
        // _data4 speed and _data5 fix time. _data15 altitude and _data16 accuracy are used only
        // here, each stored only when the fix has it.
        values.put("_data14", sessionId);
        values.put("_data1", location.getLatitude());
        values.put("_data2", location.getLongitude());
        if (location.hasSpeed()) {
            values.put("_data4",
                    Double.parseDouble(Float.toString(location.getSpeed())));
        }
        if (location.hasBearing()) {
            values.put("_data3",
                    Double.parseDouble(Float.toString(location.getBearing())));
        }
        if (location.hasAltitude()) {
            values.put("_data15",
                    location.getAltitude());
        }
        if (location.hasAccuracy()) {
            values.put("_data16",
                    Double.parseDouble(Float.toString(location.getAccuracy())));
        }
        values.put("_data5", location.getTime());
        // Android S and later use isMock, earlier versions isFromMockProvider. Only mock fixes get
        // _data17 set; for others it stays empty.
        final boolean isMock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                location.isMock() :
                location.isFromMockProvider();
        if (isMock) {
            values.put("_data17", Boolean.TRUE);
        }
        // The route JSON is built only when both route and vehicle are present; its shape is
        // {"dest":[{"lat","lon"}, ...],"cfg":{...}}.
        if (route != null) {
            final GeoPlace endPlace = route.endPosition;
            if (vehicle != null) {
                try {
                    final JSONObject routeObject = new JSONObject();
                    final JSONArray destArray = new JSONArray();
                    // Via places come first, in list order, then the end place, so "dest" always
                    // ends with the destination; a route without via places gives a one-element
                    // array.
                    if (route.hasVia()) {
                        for (Object viaPlace : Collections.unmodifiableList(route.viaPlaces)) {
                            final GeoPlace place = (GeoPlace) viaPlace;
                            final JSONObject jsonPlace = new JSONObject();
                            jsonPlace.put("lat", place.latLon.lat);
                            jsonPlace.put("lon", place.latLon.lon);
                            destArray.put(jsonPlace);
                        }
                    }
                    final JSONObject jsonEndPlace = new JSONObject();
                    jsonEndPlace.put("lat", endPlace.latLon.lat);
                    jsonEndPlace.put("lon", endPlace.latLon.lon);
                    destArray.put(jsonEndPlace);
                    routeObject.put("dest", destArray);

                    final JSONObject jsonVehicle = new JSONObject();
                    // "SAE" is true only when getUnitSystem() returns 2.
                    jsonVehicle.put("SAE", vehicle.getUnitSystem() == 2);
                    jsonVehicle.put("height", vehicle.height);
                    jsonVehicle.put("length", vehicle.length);
                    jsonVehicle.put("width", vehicle.width);
                    jsonVehicle.put("weight", vehicle.weight);
                    // Zero values for weight2, weight3 and hazmat are sent as JSON null rather
                    // than 0, while the other vehicle fields are sent as stored.
                    if (vehicle.weight2 == 0) {
                        jsonVehicle.put("weight2", JSONObject.NULL);
                    } else {
                        jsonVehicle.put("weight2", vehicle.weight2);
                    }
                    if (vehicle.weight3 == 0) {
                        jsonVehicle.put("weight3", JSONObject.NULL);
                    } else {
                        jsonVehicle.put("weight3", vehicle.weight3);
                    }
                    jsonVehicle.put("axles", vehicle.axles);
                    if (vehicle.hazmat == 0) {
                        jsonVehicle.put("hazmat", JSONObject.NULL);
                    } else {
                        jsonVehicle.put("hazmat", vehicle.hazmat);
                    }
                    jsonVehicle.put("5thWheel", vehicle.fifthWheel);
                    routeObject.put("cfg", jsonVehicle);

                    values.put("_data19", routeObject.toString());
                } catch (JSONException ex) {
                    // A JSON failure here is rethrown unchecked, which ends this work item before
                    // the row is inserted.
                    throw new RuntimeException(ex);
                }
            }
        }
        final ContentResolver resolver = getContentResolver();
        // The row is inserted with _data18 empty, which marks it as not yet uploaded.
        resolver.insert(ChangeUris.TELEMETRY_URI, values);

        // Uploads run only when more than 60 seconds of elapsed realtime have passed since the
        // last attempt: an attempt at 100 s blocks the next one until after 160 s. Unsent rows
        // build up in between and go out together.
        if (SystemClock.elapsedRealtimeNanos() > lastUploadNanos + minUploadIntervalNanos) {
            String[] projection = new String[]{
                    BaseColumns._ID,
                    "_data14",
                    "_data1",
                    "_data2",
                    "_data4",
                    "_data3",
                    "_data15",
                    "_data16",
                    "_data5",
                    "_data19"
            };
            // Selects every unsent row, oldest first, including the one just inserted.
            Cursor cursor = getContentResolver().query(ChangeUris.TELEMETRY_URI, projection,
                    "_data18 IS NULL", null,
                    "_data5 ASC");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int columnId = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                        int columnSession = cursor.getColumnIndexOrThrow("_data14");
                        int columnLat = cursor.getColumnIndexOrThrow("_data1");
                        int columnLon = cursor.getColumnIndexOrThrow("_data2");
                        int columnSpeed = cursor.getColumnIndexOrThrow("_data4");
                        int columnBearing = cursor.getColumnIndexOrThrow("_data3");
                        int columnAltitude = cursor.getColumnIndexOrThrow("_data15");
                        int columnAccuracy = cursor.getColumnIndexOrThrow("_data16");
                        int columnTimestamp = cursor.getColumnIndexOrThrow("_data5");
                        int columnRoute = cursor.getColumnIndexOrThrow("_data19");
                        // Holds the ids of rows gathered since the last successful upload;
                        // uploadRouteData empties it on success.
                        final ArrayList<Long> uploadedIds = new ArrayList<>(cursor.getCount());
                        JSONObject jsonTrack = null;
                        String currentSession = null;
                        JSONArray jsonGpsArray = null;
                        do {
                            try {
                                long rowId = cursor.getLong(columnId);
                                String session = cursor.getString(columnSession);
                                double latitude = cursor.getDouble(columnLat);
                                double longitude = cursor.getDouble(columnLon);
                                Object speed = cursor.isNull(columnSpeed) ? null :
                                        cursor.getDouble(columnSpeed);
                                Object bearing = cursor.isNull(columnBearing) ? null :
                                        cursor.getDouble(columnBearing);
                                Object altitude = cursor.isNull(columnAltitude) ? null :
                                        cursor.getDouble(columnAltitude);
                                Object accuracy = cursor.isNull(columnAccuracy) ? null :
                                        cursor.getDouble(columnAccuracy);
                                long timestamp = cursor.getLong(columnTimestamp);
                                String routeStr = cursor.isNull(columnRoute) ? null :
                                        cursor.getString(columnRoute);
                                // On the first row this only creates the empty track and point
                                // array.
                                if (currentSession == null) {
                                    // start the first track
                                    jsonTrack = new JSONObject();
                                    jsonGpsArray = new JSONArray();
                                } else if (jsonGpsArray.length() > 0
                                        && (!session.equals(currentSession) || !TextUtils.isEmpty(routeStr))) {
                                    // send the previous track
                                    jsonTrack.put("id", currentSession);
                                    // Flush step: when points are pending and either the session
                                    // changes or the new row carries a route, the pending points
                                    // go out as one track under the previous session before this
                                    // row is added.
                                    jsonTrack.put("gps", jsonGpsArray);
                                    final JSONObject data = new JSONObject();
                                    data.put("Action", "StoreRouteData");
                                    data.put("tttrack", jsonTrack);
                                    // A failed upload ends the whole method. This batch and every
                                    // later row keep _data18 empty and are retried on a later
                                    // pass.
                                    if (!uploadRouteData(data, uploadedIds)) {
                                        return;
                                    }
                                    jsonTrack = new JSONObject();
                                    jsonGpsArray = new JSONArray();
                                }
                                // add the current row to the array
                                uploadedIds.add(rowId);
                                // A missing speed, bearing, altitude or accuracy is sent as JSON
                                // null; "tme" is the fix time.
                                final JSONObject jsonPoint = new JSONObject();
                                jsonPoint.put("lat", latitude)
                                        .put("lon", longitude)
                                        .put("spd", speed != null ? speed : JSONObject.NULL)
                                        .put("brg", bearing != null ? bearing : JSONObject.NULL)
                                        .put("alt", altitude != null ? altitude : JSONObject.NULL)
                                        .put("acc", accuracy != null ? accuracy : JSONObject.NULL)
                                        .put("tme", timestamp);
                                jsonGpsArray.put(jsonPoint);
                                // a row with a route is sent together with its route right away
                                if (!TextUtils.isEmpty(routeStr)) {
                                    // A row with a route is sent at once as its own track, with
                                    // the route under "rte" and just this one point, because the
                                    // flush above already emptied the array. Trace: rows s1 p1, s1
                                    // p2, s2 p3 with route, s2 p4 give three posts: s1 [p1,p2],
                                    // then s2 with route [p3], then s2 [p4] after the loop.
                                    jsonTrack.put("id", session);
                                    jsonTrack.put("rte", new JSONObject(routeStr));
                                    jsonTrack.put("gps", jsonGpsArray);
                                    final JSONObject data = new JSONObject();
                                    data.put("Action", "StoreRouteData");
                                    data.put("tttrack", jsonTrack);
                                    if (!uploadRouteData(data, uploadedIds)) {
                                        return;
                                    }
                                    jsonTrack = new JSONObject();
                                    jsonGpsArray = new JSONArray();
                                }
                                // currentSession is updated last, so if building a row's JSON
                                // throws, the next row is still compared against the previous
                                // session.
                                currentSession = session;
                            } catch (JSONException ignore) {
                                // skip this row
                            }
                        } while (cursor.moveToNext());

                        // post the remaining points
                        if (jsonGpsArray.length() > 0) {
                            // Points left after the loop go out as a final track; its result is
                            // not checked because nothing follows.
                            try {
                                jsonTrack.put("id", currentSession);
                                jsonTrack.put("gps", jsonGpsArray);
                                final JSONObject data = new JSONObject();
                                data.put("Action", "StoreRouteData");
                                data.put("tttrack", jsonTrack);
                                uploadRouteData(data, uploadedIds);
                            } catch (JSONException ignore) {
                                // just catching
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Queries the trip-stats distance sub-path for the whole trip when region and country are
     * null, or for one region otherwise, and broadcasts the sum. A null sum sends nothing. When
     * moveToFirstSafely finds no row, 0.0 is sent with the given names, or "_TRIP" for a missing
     * one.
     */
    public final void sendDistanceBroadcast(String region, String country) {
        final Uri.Builder uriBuilder = ChangeUris.TRIPSTATS_URI.buildUpon()
                .appendPath("PATH_QUERY_DISTANCE");
        if (region != null) {
            uriBuilder.appendQueryParameter("PARAM_REGION", region);
        }
        if (country != null) {
            uriBuilder.appendQueryParameter("PARAM_COUNTRY", country);
        }
        final Uri uri = uriBuilder.build();
        final ContentResolver resolver = getContentResolver();
        final Cursor query = resolver.query(uri, null, null, null, null);
        if (query != null) {
            try {
                if (MapUtils.moveToFirstSafely(query)) {
                    final int columnDistance = query.getColumnIndexOrThrow(
                            "_data7");
                    // With a non-empty result, the names broadcast come from the provider row, not
                    // from the arguments.
                    final String region2 = query.getString(query.getColumnIndexOrThrow("_data10"));
                    final String country2 = query.getString(query.getColumnIndexOrThrow("_data12"));
                    final boolean isNull = query.isNull(columnDistance);
                    if (!isNull) {
                        final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
                        localBroadcastIntent.putExtra(EXTRA_DIST_SUM,
                                query.getDouble(columnDistance));
                        localBroadcastIntent.putExtra(EXTRA_REGION, region2);
                        localBroadcastIntent.putExtra(EXTRA_COUNTRY, country2);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
                    }
                } else {
                    final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
                    localBroadcastIntent.putExtra(EXTRA_DIST_SUM, 0.0d);
                    localBroadcastIntent.putExtra(EXTRA_REGION, region != null ? region : "_TRIP");
                    localBroadcastIntent.putExtra(EXTRA_COUNTRY, country != null ? country : "_TRIP");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
                }
            } finally {
                query.close();
            }
        }
    }

    /**
     * Grants reader permission on the location file to the given address, then refreshes
     * sharedUsers from the file's permissions and broadcasts their count. The list is refreshed
     * only when sharing left error code 0; otherwise the count stays 0 and the error code and
     * message describe the failure.
     */
    public final void addUser(String emailAddress) {
        final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
        localBroadcastIntent.putExtra(EXTRA_FROM_GOOGLE_API, true);
        localBroadcastIntent.putExtra(EXTRA_PERMISSION_COUNT, 0);

        if (SettingsPrefs.isAnySyncEnabled(this)) {
            final DialogBuilder hostActivityRef = DriveHelper.createServiceHolder(this);
            if (hostActivityRef.isConnected()) {
                final File locationFile = findLocationFile(hostActivityRef, true);
                if (locationFile != null) {
                    DriveHelper.shareFileWithEmail(this, hostActivityRef, locationFile, emailAddress);
                    if (DriveHelper.errorCode == 0) {
                        final ArrayList<String> emails = DriveHelper.getReaderPermissions(this,
                                hostActivityRef, locationFile);
                        synchronized (sharedUsersLock) {
                            sharedUsers.clear();
                            sharedUsers.addAll(emails);
                            localBroadcastIntent.putExtra(EXTRA_PERMISSION_COUNT, sharedUsers.size());
                        }
                    }
                }
            }
            localBroadcastIntent.putExtra(EXTRA_ERROR_CODE, DriveHelper.errorCode);
            localBroadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, DriveHelper.errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
    }

    /**
     * Revokes the address's permission and otherwise works like addUser, including the refresh
     * only on error code 0. It looks up the location file with autoCreate true, so it may create
     * the file.
     */
    public final void removeUser(String emailAddress) {
        final Intent localBroadcastIntent = new Intent(SERVICE_INTENT_NAME);
        localBroadcastIntent.putExtra(EXTRA_FROM_GOOGLE_API, true);
        localBroadcastIntent.putExtra(EXTRA_PERMISSION_COUNT, 0);

        if (SettingsPrefs.isAnySyncEnabled(this)) {
            final DialogBuilder hostActivityRef = DriveHelper.createServiceHolder(this);
            if (hostActivityRef.isConnected()) {
                final File locationFile = findLocationFile(hostActivityRef, true);
                if (locationFile != null) {
                    DriveHelper.removeSharePermission(this, hostActivityRef, locationFile, emailAddress);
                    if (DriveHelper.errorCode == 0) {
                        final ArrayList<String> emails = DriveHelper.getReaderPermissions(this,
                                hostActivityRef, locationFile);
                        synchronized (sharedUsersLock) {
                            sharedUsers.clear();
                            sharedUsers.addAll(emails);
                            localBroadcastIntent.putExtra(EXTRA_PERMISSION_COUNT, sharedUsers.size());
                        }
                    }
                }
            }
            localBroadcastIntent.putExtra(EXTRA_ERROR_CODE, DriveHelper.errorCode);
            localBroadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, DriveHelper.errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
    }

    /**
     * Runs the provider's sync step through an update on the PATH_UPDATE_SYNC sub-path. The device
     * hash, the readNow flag and the flag from Application.takeStartupFlag go as query parameters,
     * each flag as "1" or "0".
     */
    public final void updateSync(boolean readNow) {
        try {
            final boolean previouslyOff = Application.takeStartupFlag();
            final Uri uri = ChangeUris.TRIPSTATS_URI.buildUpon()
                    .appendPath("PATH_UPDATE_SYNC")
                    .appendQueryParameter("PARAM_SERIAL", RouteManager.getInstance2().getDeviceHash("ttt"))
                    .appendQueryParameter("PARAM_NOW", readNow ? "1" : "0")
                    .appendQueryParameter("PARAM_PREVIOUSLY_OFF", previouslyOff ? "1" : "0")
                    .build();
            getContentResolver().update(uri, null, null, null);
        } catch (SQLiteFullException ex) {
            // On a full database the exception goes out on the app-wide error action instead.
            final Intent errorIntent = new Intent("com.albetia.smarttruckroute4.broadcast.error")
                    .putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ex);
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        }
    }

    /**
     * Restores local trip stats from the remote odometer file. With isCheck true it only reports
     * whether the file exists and has non-empty content, leaving the database alone. Otherwise,
     * once the content parses, it deletes all trip-stats rows, resets the trip distance and
     * replays each remote entry through the RESTORE update.
     */
    public final boolean restoreOdometers(DialogBuilder hostActivityRef, boolean isCheck) {
        final File odometerFile = findOdometerFile(hostActivityRef, false);
        if (odometerFile == null) {
            return false;
        }
        final String json = DriveHelper.downloadFileContent(this, hostActivityRef, odometerFile);
        if (isCheck) {
            // In check mode nothing is parsed, so any non-empty content counts, even content that
            // is not valid JSON.
            return !TextUtils.isEmpty(json);
        }
        boolean isComplete = false;
        if (!TextUtils.isEmpty(json)) {
            try {
                // The local table is cleared only after the content has parsed and has an
                // "odometers" array; content that fails here leaves local data untouched and the
                // method returns false.
                final JSONArray results = new JSONObject(json).getJSONArray("odometers");
                getContentResolver().delete(ChangeUris.TRIPSTATS_URI, null, null);

                final Uri resetUri = ChangeUris.TRIPSTATS_URI.buildUpon()
                        .appendPath("RESET")
                        .build();
                getContentResolver().update(resetUri, null, null, null);

                final ContentResolver resolver = getContentResolver();
                final Uri restoreUri = ChangeUris.TRIPSTATS_URI.buildUpon()
                        .appendPath("RESTORE")
                        .build();
                // Each entry needs dist_sum and timestamp as numeric strings, as uploadOdometers
                // writes them: dist_sum "152.5" parses to 152.5. An entry whose numbers do not
                // parse is skipped.
                for (int index = 0; index < results.length(); ++index) {
                    JSONObject entry = results.getJSONObject(index);
                    try {
                        double distance = Double.parseDouble(entry.getString("dist_sum"));
                        String region = entry.getString("region");
                        String country = entry.getString("country");
                        long timestamp = Long.parseLong(entry.getString("timestamp"));
                        ContentValues values = new ContentValues(4);
                        values.put("_data7", distance);
                        values.put("_data10", region);
                        values.put("_data12", country);
                        values.put("_data5", timestamp);
                        resolver.update(restoreUri, values, null, null);
                    } catch (NumberFormatException ignore) {
                        // just catching
                    }
                }
                // Set even when some entries were skipped for unparseable numbers.
                isComplete = true;
            } catch (JSONException ignore) {
                // just catching
            }
        }

        return isComplete;
    }

    /**
     * Stores true, or removes the key for false. Readers pass false as the default, so a removed
     * key reads as not ready.
     */
    public final void setOdometerAutoSync(boolean isReady) {
        if (isReady) {
            MapUtils.getPreferences(this).edit()
                    .putBoolean("ODOMETER_AUTOSYNC_IS_READY", true)
                    .apply();
        } else {
            MapUtils.getPreferences(this).edit()
                    .remove("ODOMETER_AUTOSYNC_IS_READY")
                    .apply();
        }
    }

    /**
     * Writes the fix to the shared location file as {"gps":{...}}, creating the folder and file if
     * needed. Coordinates, speed, bearing, altitude and accuracy are written as strings, missing
     * ones as JSON null, while "tme" stays a number. Failures show up only in DriveHelper's error
     * fields; error code 0 or -1 just adds a log line.
     */
    public final void uploadLocation(DialogBuilder hostActivityRef, Location location) {
        String json = null;
        try {
            final JSONObject gps = new JSONObject()
                    .put("lat", Double.toString(location.getLatitude()))
                    .put("lon", Double.toString(location.getLongitude()))
                    .put("spd", location.hasSpeed() ? Float.toString(location.getSpeed())
                            : JSONObject.NULL)
                    .put("brg", location.hasBearing() ? Float.toString(location.getBearing())
                            : JSONObject.NULL)
                    .put("alt", location.hasAltitude() ? Double.toString(location.getAltitude())
                            : JSONObject.NULL)
                    .put("acc", location.hasAccuracy() ? Float.toString(location.getAccuracy())
                            : JSONObject.NULL)
                    .put("tme", location.getTime());
            JSONObject jsonObject2 = new JSONObject();
            json = jsonObject2.put("gps", gps).toString();
        } catch (JSONException ignore) {
            // just catching
        }
        if (!TextUtils.isEmpty(json)) {
            final File locationFile = findLocationFile(hostActivityRef, true);
            if (locationFile != null) {
                DriveHelper.updateFileContent(this, hostActivityRef,
                        locationFile, json.getBytes());
                if (DriveHelper.errorCode == 0 || DriveHelper.errorCode == -1) {
                    Log.i("LocSync", "Uploaded on " + System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Builds a snapshot of all stored distances and writes it to the remote odometer file. Returns
     * true when the file could be found or created and there was either nothing to write or a
     * write that left error code 0 or -1. A null cursor means no snapshot, no file lookup and a
     * result of false.
     */
    public final boolean uploadOdometers(DialogBuilder hostActivityRef) {
        final Uri uri = ChangeUris.TRIPSTATS_URI.buildUpon()
                .appendPath("PATH_QUERY_ALL_DISTANCES")
                .build();
        String json = null;
        final Cursor query = getContentResolver().query(uri, null, null, null, null);
        if (query != null) {
            try {
                // An empty string marks "queried but nothing to send". An empty result or a JSON
                // failure leaves it empty, and the code below then records the sync time without
                // writing the file.
                json = "";
                if (MapUtils.moveToFirstSafely(query)) {
                    try {
                        // Document shape: {"ver":1,"timestamp":<now>,"odometers":[...]}.
                        // restoreOdometers and the merge branch read back only "odometers".
                        final JSONObject root = new JSONObject();
                        root.put("ver", 1);
                        root.put("timestamp", System.currentTimeMillis());
                        final JSONArray odometers = new JSONArray();

                        int columnDistance = query.getColumnIndexOrThrow("_data7");
                        int columnRegion = query.getColumnIndexOrThrow("_data10");
                        int columnCountry = query.getColumnIndexOrThrow("_data12");
                        int columnTimestamp = query.getColumnIndexOrThrow("_data5");
                        do {
                            // Rows with a null distance are left out; if every row is null, the
                            // document still goes out with an empty "odometers" array.
                            final boolean isNull = query.isNull(columnDistance);
                            if (!isNull) {
                                final double distance = query.getDouble(columnDistance);
                                final String region = query.getString(columnRegion);
                                final String country = query.getString(columnCountry);
                                final long timestamp = query.getLong(columnTimestamp);
                                JSONObject object = new JSONObject();
                                // Distance and timestamp are written as strings, for example 152.5
                                // becomes "152.5", matching the parseDouble and parseLong calls on
                                // the restore side.
                                object.put("dist_sum", Double.valueOf(distance).toString());
                                object.put("region", region);
                                object.put("country", country);
                                object.put("timestamp", Long.valueOf(timestamp).toString());
                                odometers.put(object);
                            }
                        } while (query.moveToNext());

                        root.put("odometers", odometers);
                        json = root.toString();
                    } catch (JSONException ignore) {
                        json = "";
                    }
                }
            } finally {
                query.close();
            }
        }

        boolean isComplete = false;
        if (json != null) {
            // Looked up with autoCreate true, so the first upload creates the folder and the file.
            final File odometerFile = findOdometerFile(hostActivityRef, true);
            if (odometerFile != null) {
                isComplete = true;
                // Nothing to write still counts as complete and updates
                // LAST_AUTO_SYNC_ODOMETER_TIME, which holds off the next automatic attempt in the
                // trip-stats branch for 10 minutes.
                if (TextUtils.isEmpty(json)) {
                    long timestamp = System.currentTimeMillis();
                    MapUtils.getPreferences(this).edit()
                            .putLong("LAST_AUTO_SYNC_ODOMETER_TIME", timestamp)
                            .apply();
                    Log.i("OdoSync", "Nothing to upload on " + System.currentTimeMillis());
                } else {
                    DriveHelper.updateFileContent(this, hostActivityRef,
                            odometerFile, json.getBytes());
                    // Only a successful write moves the last-sync time forward. On failure the
                    // method returns false, and callers that pass the result to
                    // setOdometerAutoSync then turn auto-sync off.
                    if (DriveHelper.errorCode == 0 || DriveHelper.errorCode == -1) {
                        long timestamp = System.currentTimeMillis();
                        MapUtils.getPreferences(this).edit()
                                .putLong("LAST_AUTO_SYNC_ODOMETER_TIME", timestamp)
                                .apply();
                        Log.i("OdoSync", "Uploaded on " + System.currentTimeMillis());
                    } else {
                        isComplete = false;
                    }
                }
            }
        }

        return isComplete;
    }
}
