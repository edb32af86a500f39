/*
 * Runs point-of-interest work off the main thread: static start methods pack parameters into one
 * Bundle under EXTRA_BUNDLE and enqueue an Intent with an action string, and onHandleWork sends
 * each action to one worker method. Worker methods read and update POI rows through the content
 * resolver at AppConfig URIs, call HTTP endpoints for reviews and comments or the Places SDK, and
 * report results as local broadcasts on BROADCAST_ACTION. Shared static state sits behind three
 * locks: listLock for the marker lists and review cache, cancelLock for the cancelled flag that
 * gates broadcastIfQueueEnabled, and stopLock for stopRequested, which queryPoisInBounds polls to
 * leave its loops. startQueryPoi raises stopRequested, then queues a stop marker that clears it
 * again ahead of the lookup it queues next.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import app.intents.IntentFactory;

import app.billing.CrashHandler;
import app.billing.HttpFetcher;
import app.billing.PoiMarker;

import app.route.AppConfig;
import app.route.RouteManager;

import app.settings.PoiSettingsFragment;
import app.settings.SettingsPrefs;

import app.location.Review;

import app.chatbot.MapUtils;
import app.chatbot.TimeConstants;

import app.storage.GeoMath;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.location.Location;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.albetia.route_lib.PoiContentProvider;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.R;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PoiJobIntentService extends JobIntentService {
    /**
     * Log tag for the per-category and total timing lines that queryCategories writes.
     */
    private static final String TAG = "PoiService";
    /**
     * Every enqueueWork call here passes this one id, so all actions land in the same
     * JobIntentService queue and onHandleWork handles them one after another on its background
     * thread; that queue order is what lets the stop marker in startQueryPoi run before the lookup
     * queued after it.
     */
    private static final int JOB_ID = 2147472647;

    /**
     * Primary and fallback endpoints are handed together to IntentFactory.createFetcher; this pair
     * serves the comment upload and delete POSTs, while the index pair below serves the review GET
     * in fetchPoiReviews.
     */
    private static final String PLACES_URL = "https://primary.poi-service.example/places/";
    private static final String PLACES_FALLBACK_URL = "https://backup.poi-service.example/places/";
    private static final String PLACES_INDEX_URL = "https://primary.poi-service.example/places/index.php";
    private static final String PLACES_INDEX_FALLBACK_URL = "https://backup.poi-service.example/places/index.php";

    /**
     * Action of every result intent this service sends; receivers tell the kinds of result apart
     * by which EXTRA_ keys are present, not by action. Errors from a full database go out under a
     * separate error action with the exception attached instead.
     */
    private static final String BROADCAST_ACTION = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service";

    /**
     * Work actions matched by onHandleWork; each maps to one worker method, and none of them runs
     * while the cancelled flag is set.
     */
    private static final String ACTION_QUERY_POI = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.query_poi";
    private static final String ACTION_QUERY_POI_AMENITIES = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.query_poi_AMENITIES";
    private static final String ACTION_QUERY_POI_ON_SERVER = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.query_poi_on_server";
    private static final String ACTION_QUERY_POI_REVIEWS_ON_SERVER = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.query_poi_reviews_on_server";
    private static final String ACTION_QUERY_CATEGORIES = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.query_categories";
    private static final String ACTION_QUERY_IN_BOUNDS = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.query_in_bounds";
    private static final String ACTION_QUERY_POI_TYPE_IN_RANGE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.query_poi_type_in_range";
    private static final String ACTION_GET_PLACE_BY_ID = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.get_place_by_id";
    private static final String ACTION_IS_POI_ON_ROUTE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.is_poi_on_route";
    private static final String ACTION_UPDATE_CATEGORY_VISIBILITY = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.update_category_visibility";
    private static final String ACTION_UPDATE_AND_MARK_POIS_IN_CIRCLE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.update_and_mark_pois_in_circle";
    private static final String ACTION_UPDATE_CORRIDOR = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.update_corridor";
    private static final String ACTION_UPLOAD_POI_COMMENT = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.upload_poi_comment";
    private static final String ACTION_DELETE_POI_COMMENT = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.delete_poi_comment";

    /**
     * Control actions checked before the isQueueEnabled test, so they are handled even while work
     * actions are being skipped; each only resets its flag and does nothing else.
     */
    private static final String ACTION_CANCEL_QUEUED_INTENTS = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.cancel_queued_intents";
    private static final String ACTION_STOP_RUNNING_INTENTS = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.stop_running_intents";

    /**
     * Key of the single Bundle that carries all parameters of a work intent; the PARAM_ keys below
     * name entries inside it, and an intent without it is ignored by every action that needs
     * parameters.
     */
    private static final String EXTRA_BUNDLE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.bundle";

    /**
     * Keys inside the parameter Bundle. PARAM_SILENT is passed as the fromUser argument of
     * queryPoi and picks the branch for ACTION_QUERY_POI_ON_SERVER; PARAM_SHOW is read with
     * getBoolean for visibility and corridor work but with getDouble, as the zoom, for
     * ACTION_QUERY_IN_BOUNDS.
     */
    private static final String PARAM_POIID = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_poiid";
    private static final String PARAM_SILENT = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_silent";
    private static final String PARAM_SEARCH_FROM = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_search_from";
    private static final String PARAM_TYPE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_type";
    private static final String PARAM_CHAIN_ID = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_chainid";
    private static final String PARAM_SHOW = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_show";
    private static final String PARAM_LATLON = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_latlon";
    private static final String PARAM_RADIUS = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_radius";
    private static final String PARAM_LATLONBOUNDS_N = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_n";
    private static final String PARAM_LATLONBOUNDS_E = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_e";
    private static final String PARAM_LATLONBOUNDS_S = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_s";
    private static final String PARAM_LATLONBOUNDS_W = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_w";
    private static final String PARAM_LATLON_TO = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_latlon_to";
    private static final String PARAM_SPEED = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_speed";
    private static final String PARAM_PLACE_ID = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_place_id";
    private static final String PARAM_REQUEST_CODE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_request_code";
    private static final String PARAM_BUNDLES = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_bundles";
    private static final String PARAM_RATING = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_rating";
    private static final String PARAM_COMMENT = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_comment";

    /**
     * Keys of result extras. EXTRA_GEOPLACE, EXTRA_TYPE, EXTRA_CHAIN_ID, EXTRA_DISTANCE,
     * EXTRA_HEADING and EXTRA_HWY_LOCATION also serve as keys inside the per-POI bundles built by
     * queryPoisInRange, and filterPoisOnRoute reads those same keys back from the bundles it is
     * given.
     */
    private static final String EXTRA_POI = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_poiid";
    private static final String EXTRA_POI_REMOVE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_poi_remove";
    private static final String EXTRA_POI_NO_UPDATE_HISTORY = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_no_update_history";
    private static final String EXTRA_POI_REVIEW_STATUS = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_review_status";
    private static final String EXTRA_POI_REVIEW_AVG_RATING = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_review_avg_rating";
    private static final String EXTRA_POI_REVIEW_COUNT = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_review_count";
    private static final String EXTRA_POI_REVIEW_HASHKEY = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_review_hashkey";
    private static final String EXTRA_POI_REVIEW_POIID = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_review_poiid";
    private static final String EXTRA_GEOPLACE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_geoplace";
    private static final String EXTRA_DISTANCE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_distance";
    private static final String EXTRA_HEADING = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_heading";
    private static final String EXTRA_TYPE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_type";
    private static final String EXTRA_CHAIN_ID = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_chain_id";
    private static final String EXTRA_HWY_LOCATION = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_hwy_location";
    private static final String EXTRA_SURVEY_IS_OPEN = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_survey_is_open";
    private static final String EXTRA_SURVEY_TIMESTAMP = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_survey_timestamp";
    private static final String EXTRA_RESID = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_resid";
    private static final String EXTRA_POI_CATEGORY_UPDATE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_category_update";
    private static final String EXTRA_POI_CATEGORY_UPDATE_PROGRESS = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_category_update_progress";
    private static final String EXTRA_POI_CATEGORY_HIDE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_category_hide";
    private static final String EXTRA_POI_CATEGORY_CHAIN_HIDE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_category_chain_hide";
    private static final String EXTRA_POI_AMENITIES = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_amenities";
    private static final String EXTRA_POI_AMENITIES_POIID = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_poiid_amenity";
    private static final String EXTRA_POI_SERVER = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_poiid_server";
    private static final String EXTRA_COUNT = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_count";
    private static final String EXTRA_COUNT_9710 = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_count_9710";
    private static final String EXTRA_COUNT_9720 = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_count_9720";
    private static final String EXTRA_ORIG_ZOOM = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_orig_zoom";
    private static final String EXTRA_SEARCH_FROM = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_search_from";
    private static final String EXTRA_BOUNDS_SOUTH = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_bounds_south";
    private static final String EXTRA_BOUNDS_WEST = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_bounds_west";
    private static final String EXTRA_BOUNDS_NORTH = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_bounds_north";
    private static final String EXTRA_BOUNDS_EAST = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_bounds_east";
    private static final String EXTRA_CORRIDOR = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_corridor";
    private static final String EXTRA_CORRIDOR_START = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_corridor_start";
    private static final String EXTRA_BUNDLES = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_bundles";
    private static final String EXTRA_PINNED_PLACE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_place";
    private static final String EXTRA_REQUEST_CODE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_request_code";
    private static final String EXTRA_POIS_ON_ROUTE = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_pois_on_route";

    /**
     * When true, broadcastIfQueueEnabled drops broadcasts and onHandleWork skips every work
     * action; it is read and written under cancelLock, and handling ACTION_CANCEL_QUEUED_INTENTS
     * sets it to false.
     */
    public static boolean cancelled;
    /**
     * Polled row by row inside queryPoisInBounds, which breaks its loops and skips its later
     * passes once this is true; startQueryPoi sets it and the queued ACTION_STOP_RUNNING_INTENTS
     * clears it. Guarded by stopLock.
     */
    public static boolean stopRequested;
    /**
     * PoiMarker lists published by queryPoisInBounds: each pass fills a fresh list, then under
     * listLock clears the previous list and swaps in the new one, so code holding the old
     * reference sees it emptied, while copies taken through getPois keep their contents.
     */
    public static ArrayList pois;
    public static ArrayList pois9710;
    public static ArrayList pois9720;
    /**
     * listLock guards the three marker lists and the review cache, cancelLock guards cancelled,
     * stopLock guards stopRequested. Each accessor locks only its own object, and no method here
     * holds two of these locks at once.
     */
    public static final Object listLock = new Object();
    public static final Object cancelLock = new Object();
    public static final Object stopLock = new Object();
    /**
     * Maps a key taken from elapsedRealtimeNanos to the list of Review objects built by
     * fetchPoiReviews; the broadcast carries only the key under EXTRA_POI_REVIEW_HASHKEY, and the
     * receiver looks the list up here. Entries are put under listLock.
     */
    public static final HashMap reviewCache = new HashMap<>();

    /**
     * Enqueues a single-POI lookup that reports its result. Both branches put PARAM_SILENT as
     * TRUE, which onHandleWork hands to queryPoi as fromUser, so a broadcast follows either way;
     * fromUser here only decides whether PARAM_SEARCH_FROM is TRUE, which comes back on the result
     * as EXTRA_SEARCH_FROM.
     */
    public static void startQueryPoi(Context context, long poiId, boolean fromUser) {
        Context appContext = context.getApplicationContext();
        // Raised before anything is queued, so a queryPoisInBounds pass already running sees it at
        // its next row check and stops, and the queue reaches this lookup without waiting for that
        // whole pass.
        synchronized (stopLock) {
            stopRequested = true;
        }
        // The stop marker is queued ahead of the lookup; handling it sets stopRequested back to
        // false, so by the time the lookup and any later bounds query run the flag is clear again,
        // unless another call has raised it in between.
        JobIntentService.enqueueWork(appContext, PoiJobIntentService.class, JOB_ID,
                IntentFactory.create(appContext, PoiJobIntentService.class, ACTION_STOP_RUNNING_INTENTS));
        Context queryContext = context.getApplicationContext();
        Intent intent = IntentFactory.create(queryContext, PoiJobIntentService.class, ACTION_QUERY_POI);
        if (fromUser)
            intent.putExtra(EXTRA_BUNDLE,
                    MapUtils.createBundle(new String[]{PARAM_POIID, PARAM_SILENT, PARAM_SEARCH_FROM},
                            poiId,
                            Boolean.TRUE,
                            Boolean.TRUE));
        else
            intent.putExtra(EXTRA_BUNDLE,
                    MapUtils.createBundle(new String[]{PARAM_POIID, PARAM_SILENT},
                            poiId,
                            Boolean.TRUE));
        JobIntentService.enqueueWork(queryContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Enqueues a fetch of the POI's server row. noUpdateHistory travels as PARAM_SILENT: true
     * leads to queryServerPoiNoUpdate, whose broadcast carries EXTRA_POI_NO_UPDATE_HISTORY and
     * EXTRA_POI_SERVER 1; false leads to requestPoiUpdate, which only inserts on the POI's URI and
     * broadcasts nothing unless the database is full.
     */
    public static void startQueryPoiOnServer(Context context, long poiId, boolean noUpdateHistory) {
        final Context appContext = context.getApplicationContext();
        Intent intent = IntentFactory.create(appContext, PoiJobIntentService.class, ACTION_QUERY_POI_ON_SERVER);
        intent.putExtra(EXTRA_BUNDLE,
                MapUtils.createBundle(new String[]{PARAM_POIID, PARAM_SILENT},
                        poiId,
                        noUpdateHistory));
        JobIntentService.enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Enqueues a lookup with PARAM_SILENT FALSE, so queryPoi runs with fromUser false: neither it
     * nor queryServerPoi broadcasts, and only the provider queries take place, including the
     * server query when the local row is stale, missing or of type 9710.
     */
    public static void startQueryPoiVisible(long poiId, Context context) {
        final Context appContext = context.getApplicationContext();
        Intent intent = IntentFactory.create(appContext, PoiJobIntentService.class, ACTION_QUERY_POI);
        intent.putExtra(EXTRA_BUNDLE,
                MapUtils.createBundle(new String[]{PARAM_POIID, PARAM_SILENT},
                        poiId,
                        Boolean.FALSE));
        JobIntentService.enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Enqueues updatePoisInCircle for a square around latlon whose corners lie meters away on the
     * diagonals; the result broadcast carries the four edges of that square.
     */
    public static void startUpdateAndMarkPoisInCircle(Context context, LatLon latlon, float meters) {
        final Context appContext = context.getApplicationContext();
        Intent intent = IntentFactory.create(appContext, PoiJobIntentService.class, ACTION_UPDATE_AND_MARK_POIS_IN_CIRCLE);
        intent.putExtra(EXTRA_BUNDLE,
                MapUtils.createBundle(new String[]{PARAM_LATLON, PARAM_RADIUS},
                        latlon,
                        meters));
        JobIntentService.enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Enqueues a visibility change for one POI type, optionally narrowed by chain; onHandleWork
     * drops it when the type is -1, and updateCategoryVisibility shows how chain values above 0, 0
     * and -1 pick the rows.
     */
    public static void startUpdateCategoryVisibility(Context context, int type, int chain, boolean show) {
        final Context appContext = context.getApplicationContext();
        Intent intent = IntentFactory.create(appContext, PoiJobIntentService.class, ACTION_UPDATE_CATEGORY_VISIBILITY);
        intent.putExtra(EXTRA_BUNDLE,
                MapUtils.createBundle(new String[]{PARAM_TYPE, PARAM_CHAIN_ID, PARAM_SHOW},
                        type,
                        chain,
                        show));
        JobIntentService.enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * show is handed to updateCorridor as its fromUser flag, which only decides whether the start
     * and result broadcasts are sent; the corridor update itself runs either way.
     */
    public static void startUpdateCorridor(Context context, boolean show) {
        final Context appContext = context.getApplicationContext();
        Intent intent = IntentFactory.create(appContext, PoiJobIntentService.class, ACTION_UPDATE_CORRIDOR);
        intent.putExtra(EXTRA_BUNDLE,
                MapUtils.singleValueBundle(show, PARAM_SHOW));
        JobIntentService.enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Downloads the categories changed on the server since their last download into the places
     * provider, each reporting its progress.
     */
    public static void startQueryCategories(Context context) {
        // No parameter Bundle is attached; queryCategories takes all its input from the categories
        // query.
        final Context appContext = context.getApplicationContext();
        JobIntentService.enqueueWork(appContext, PoiJobIntentService.class, JOB_ID,
                IntentFactory.create(appContext, PoiJobIntentService.class, ACTION_QUERY_CATEGORIES));
    }

    /**
     * Lets other components raise or clear the flag that queryPoisInBounds polls between rows and
     * passes.
     */
    public static void setStopRequested(boolean b) {
        synchronized (stopLock) {
            stopRequested = b;
        }
    }

    /**
     * Returns a read-only copy made under listLock, so callers can iterate while queryPoisInBounds
     * swaps and clears the shared list; a null list yields an empty one. getPois9720 below does
     * the same for the 9720 list.
     */
    public static List getPois() {
        synchronized (listLock) {
            return Collections.unmodifiableList(pois == null ? new ArrayList<>() : new ArrayList<>(pois));
        }
    }

    public static List getPois9720() {
        synchronized (listLock) {
            return Collections.unmodifiableList(pois9720 == null ? new ArrayList<>() : new ArrayList<>(pois9720));
        }
    }

    /**
     * True unless cancelled is set; onHandleWork checks it once per intent before any work action.
     */
    public static boolean isQueueEnabled() {
        synchronized (cancelLock) {
            return !cancelled;
        }
    }

    public static boolean isStopRequested() {
        synchronized (stopLock) {
            return stopRequested;
        }
    }

    /**
     * Delivery goes through LocalBroadcastManager, so only receivers in this process get it.
     * deletePoiComment, fetchPlaceById, filterPoisOnRoute and uploadPoiComment call sendBroadcast
     * directly and so broadcast even while cancelled is set.
     */
    public final void broadcastIfQueueEnabled(Intent intent) {
        boolean qEnabled;
        synchronized (cancelLock) {
            qEnabled = !cancelled;
        }
        if (qEnabled)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        try {
            final String action = intent.getAction();

            if (ACTION_CANCEL_QUEUED_INTENTS.equals(action)) {
                synchronized (cancelLock) {
                    cancelled = false;
                }
            } else if (ACTION_STOP_RUNNING_INTENTS.equals(action)) {
                setStopRequested(false);
            } else if (isQueueEnabled()) {
                if (ACTION_UPDATE_CATEGORY_VISIBILITY.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null) {
                        // -1 marks a missing type and drops the request; a missing chain becomes
                        // -1, which updateCategoryVisibility treats as the whole type, or for 9720
                        // as the type without chain 2704.
                        int type = b.getInt(PARAM_TYPE, -1);
                        boolean show = b.getBoolean(PARAM_SHOW, false);
                        if (type != -1)
                            updateCategoryVisibility(type, b.getInt(PARAM_CHAIN_ID, -1), show);
                    }
                } else if (ACTION_UPDATE_CORRIDOR.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    // A missing show value defaults to false, which keeps updateCorridor from
                    // sending its start and result broadcasts.
                    if (b != null)
                        updateCorridor(b.getBoolean(PARAM_SHOW, false));
                } else if (ACTION_QUERY_POI_ON_SERVER.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null) {
                        long poiId = b.getLong(PARAM_POIID, -1L);
                        // Same column list as queryPoi uses, so buildPoiResultIntent finds the
                        // same fields whichever path produced the cursor.
                        if (b.getBoolean(PARAM_SILENT, false))
                            queryServerPoiNoUpdate(poiId, new String[]{"_data1", "_data2", "_data3", "_data6",
                                    "_data9", "_data10", "_data11", "_data13", "_data15", "_data23", "_data22",
                                    "_data27", "_data25", "_data32", "_data33", "_data34", "_data100", "_data101",
                                    "_data102", "_data103", "_data104", "_data105", "_data106", "_data106a",
                                    "_data106b", "_data107", "_data108", "_data109", "_data110", "_data111",
                                    "_data200", "_data201", "_data202", "_data203"});
                        else
                            requestPoiUpdate(poiId);
                    }
                } else if (ACTION_QUERY_POI_REVIEWS_ON_SERVER.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null) {
                        // This action takes the POI id as a string, unlike the long ids of the
                        // other actions; an empty or missing id skips the request with no
                        // broadcast.
                        String poiId = b.getString(PARAM_POIID, null);
                        if (!TextUtils.isEmpty(poiId))
                            fetchPoiReviews(poiId);
                    }
                } else if (ACTION_QUERY_POI.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null) {
                        // PARAM_SILENT defaults to true when absent, so a bundle without it still
                        // produces a result broadcast; a missing id is queried as -1.
                        queryPoi(b.getLong(PARAM_POIID, -1L),
                                b.getBoolean(PARAM_SILENT, true),
                                b.getBoolean(PARAM_SEARCH_FROM, false));
                    }
                } else if (ACTION_QUERY_POI_AMENITIES.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null)
                        queryPoiAmenities(b.getLong(PARAM_POIID, -1L));
                } else if (ACTION_QUERY_CATEGORIES.equals(action)) {
                    queryCategories();
                } else if (ACTION_QUERY_IN_BOUNDS.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null) {
                        // Integer.MAX_VALUE marks a missing edge; if any of the four edges is
                        // missing nothing is queried or broadcast.
                        double n = b.getDouble(PARAM_LATLONBOUNDS_N, Integer.MAX_VALUE);
                        double e = b.getDouble(PARAM_LATLONBOUNDS_E, Integer.MAX_VALUE);
                        double s = b.getDouble(PARAM_LATLONBOUNDS_S, Integer.MAX_VALUE);
                        double w = b.getDouble(PARAM_LATLONBOUNDS_W, Integer.MAX_VALUE);
                        if (n != Integer.MAX_VALUE &&
                                e != Integer.MAX_VALUE &&
                                s != Integer.MAX_VALUE &&
                                w != Integer.MAX_VALUE) {
                            // The south-west corner comes from s and w, the north-east from n and
                            // e; the zoom is PARAM_SHOW read as a double, defaulting to 0.0, which
                            // queryPoisInBounds uses as the upper limit on the rating column.
                            queryPoisInBounds(new LatLonBounds(
                                    new LatLon(s, w),
                                    new LatLon(n, e)), b.getDouble(PARAM_SHOW, 0.0));
                        }
                    }
                } else if (ACTION_QUERY_POI_TYPE_IN_RANGE.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null) {
                        // Both points must read back as LatLon or nothing happens; radius and
                        // speed default to -1, and a non-positive speed leaves queryPoisInRange at
                        // its 500 m minimum for the second query.
                        LatLon pos = (LatLon) MapUtils.getParcelableFromBundle(b, PARAM_LATLON, LatLon.class);
                        if (pos != null) {
                            LatLon posTo = (LatLon) MapUtils.getParcelableFromBundle(b, PARAM_LATLON_TO, LatLon.class);
                            if (posTo != null)
                                queryPoisInRange(pos, b.getFloat(PARAM_RADIUS, -1.0F),
                                        b.getIntArray(PARAM_TYPE),
                                        posTo,
                                        b.getFloat(PARAM_SPEED, -1.0F));
                        }
                    }
                } else if (ACTION_GET_PLACE_BY_ID.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null) {
                        String placeId = b.getString(PARAM_PLACE_ID);
                        // A present key yields the stored long, even 0; an absent key yields null,
                        // and fetchPlaceById then leaves EXTRA_REQUEST_CODE off its reply.
                        Long requestCode = b.containsKey(PARAM_REQUEST_CODE)
                                ? Long.valueOf(b.getLong(PARAM_REQUEST_CODE, 0L)) : null;
                        fetchPlaceById(placeId, requestCode);
                    }
                } else if (ACTION_IS_POI_ON_ROUTE.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null) {
                        // A missing or empty list is skipped with no broadcast; the distance
                        // threshold defaults to -1.0 when absent.
                        ArrayList poiBundles = MapUtils.getParcelableListFromBundle(b, PARAM_BUNDLES, Bundle.class);
                        if (poiBundles != null && !poiBundles.isEmpty())
                            filterPoisOnRoute(poiBundles, b.getDouble(PARAM_RADIUS, -1.0));
                    }
                } else if (ACTION_UPLOAD_POI_COMMENT.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null) {
                        String poiId = b.getString(PARAM_POIID, null);
                        String comment = b.getString(PARAM_COMMENT, null);
                        // A missing rating defaults to 0, which uploadPoiComment answers with
                        // status 400, as it does a missing id or comment.
                        uploadPoiComment(b.getInt(PARAM_RATING, 0), poiId, comment);
                    }
                } else if (ACTION_DELETE_POI_COMMENT.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null)
                        deletePoiComment(b.getString(PARAM_POIID, null));
                } else if (ACTION_UPDATE_AND_MARK_POIS_IN_CIRCLE.equals(action)) {
                    Bundle b = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (b != null) {
                        LatLon pos = (LatLon) MapUtils.getParcelableFromBundle(b, PARAM_LATLON, LatLon.class);
                        if (pos != null)
                            updatePoisInCircle(pos, b.getFloat(PARAM_RADIUS, -1.0F));
                    }
                }
            }
        } catch (BadParcelableException e) {
            CrashHandler ch = new CrashHandler(this);
            ch.collectDeviceInfo();
            ch.saveCrashLog(e, true);
        }
    }

    /**
     * Builds the result intent for one POI from the first row of a cursor. Columns are matched by
     * name, so the projection's order does not matter and absent columns leave fields unset. An
     * empty cursor yields an intent with only EXTRA_POI, and so does a row lacking either
     * coordinate.
     */
    public final Intent buildPoiResultIntent(long poiId, Cursor cursor) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(EXTRA_POI, poiId);
        if (MapUtils.moveToFirstSafely(cursor)) {
            // Amenity fields go into a builder created only when the first non-null amenity column
            // is met, so EXTRA_POI_AMENITIES is left off when every such column is null, except
            // for type 9710, which gets defaults after the loop.
            GeoPlace.Builder pinPlaceBuilder = new GeoPlace.Builder(0);
            Double lat = null, lon = null;
            Integer chainId = null;
            PoiAmenities.Builder amenitiesBuilder = null;
            String hwyExitLocation = null;
            String cName = null;
            Integer ratingCount = null;
            Double avgRating = null;
            Double rating = null;
            int type = 0;
            // Record whether the two survey columns were parsed, so the 9710 defaults after the
            // loop fill only the missing ones.
            boolean n9710SurveyIsOpen = false;
            boolean n9710SurveyTimestamp = false;
            for (int j = 0, len = cursor.getColumnCount(); j < len; j++)
                switch (cursor.getColumnName(j)) {
                    case "_data1":
                        if (!cursor.isNull(j))
                            lat = cursor.getDouble(j);
                        break;
                    case "_data2":
                        if (!cursor.isNull(j))
                            lon = cursor.getDouble(j);
                        break;
                    case "_data3":
                        // The raw name is also kept in cName because the builder's name can be
                        // replaced by a formatted title for type 10000001 below.
                        cName = pinPlaceBuilder.name = cursor.getString(j);
                        break;
                    case "_data6":
                        pinPlaceBuilder.address = cursor.getString(j);
                        break;
                    case "_data9":
                        pinPlaceBuilder.locality = cursor.getString(j);
                        break;
                    case "_data10":
                        pinPlaceBuilder.adminArea = cursor.getString(j);
                        break;
                    case "_data11":
                        pinPlaceBuilder.postalCode = cursor.getString(j);
                        break;
                    case "_data13":
                        pinPlaceBuilder.phone = cursor.getString(j);
                        break;
                    case "_data15":
                        pinPlaceBuilder.poiId = cursor.getString(j);
                        break;
                    case "_data22":
                        if (!cursor.isNull(j))
                            chainId = cursor.getInt(j);
                        break;
                    case "_data23":
                        type = cursor.getInt(j);
                        break;
                    case "_data27":
                        if (!cursor.isNull(j))
                            rating = cursor.getDouble(j);
                        break;
                    case "_data32":
                        if (!cursor.isNull(j))
                            hwyExitLocation = cursor.getString(j);
                        break;
                    case "_data33":
                        if (!cursor.isNull(j))
                            avgRating = cursor.getDouble(j);
                        break;
                    case "_data34":
                        if (!cursor.isNull(j))
                            ratingCount = cursor.getInt(j);
                        break;
                    case "_data100":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            // Any non-null value other than the string 0 counts as present, so 1
                            // and 2 both give true; the other flag columns use the same rule.
                            amenitiesBuilder.hasWifi = !"0".equals(cursor.getString(j));
                        }
                        break;
                    case "_data101":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            amenitiesBuilder.hasTSE = !"0".equals(cursor.getString(j));
                        }
                        break;
                    case "_data102":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            amenitiesBuilder.hasTruckScales = !"0".equals(cursor.getString(j));
                        }
                        break;
                    case "_data103":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            amenitiesBuilder.hasTruckRepairs = !"0".equals(cursor.getString(j));
                        }
                        break;
                    case "_data104":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            amenitiesBuilder.hasTruckWash = !"0".equals(cursor.getString(j));
                        }
                        break;
                    case "_data105":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            // Number columns arrive as strings; a value that does not parse, such
                            // as abc, leaves the builder field at its default while the builder
                            // itself has already been created.
                            try {
                                amenitiesBuilder.showerStalls = Integer.parseInt(cursor.getString(j));
                            } catch (NumberFormatException e) {
                                // skip
                            }
                        }
                        break;
                    case "_data106":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            try {
                                amenitiesBuilder.parkingSpaces = Integer.parseInt(cursor.getString(j));
                            } catch (NumberFormatException e) {
                                // skip
                            }
                        }
                        break;
                    case "_data106a":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            try {
                                amenitiesBuilder.parkingSpacesAvailable = Integer.parseInt(cursor.getString(j));
                            } catch (NumberFormatException e) {
                                // skip
                            }
                        }
                        break;
                    case "_data106b":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            try {
                                amenitiesBuilder.parkingSpacesTimestamp = Long.parseLong(cursor.getString(j));
                            } catch (NumberFormatException e) {
                                // skip
                            }
                        }
                        break;
                    case "_data107":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            amenitiesBuilder.restaurants = cursor.getString(j);
                        }
                        break;
                    case "_data108":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            try {
                                amenitiesBuilder.gasPriceUnleaded = Double.parseDouble(cursor.getString(j));
                            } catch (NumberFormatException e) {
                                // skip
                            }
                        }
                        break;
                    case "_data109":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            try {
                                amenitiesBuilder.gasPriceMidgrade = Double.parseDouble(cursor.getString(j));
                            } catch (NumberFormatException e) {
                                // skip
                            }
                        }
                        break;
                    case "_data110":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            try {
                                amenitiesBuilder.gasPricePremium = Double.parseDouble(cursor.getString(j));
                            } catch (NumberFormatException e) {
                                // skip
                            }
                        }
                        break;
                    case "_data111":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            try {
                                amenitiesBuilder.gasPriceDiesel = Double.parseDouble(cursor.getString(j));
                            } catch (NumberFormatException e) {
                                // skip
                            }
                        }
                        break;
                    case "_data200":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            try {
                                amenitiesBuilder.surveyIsOpen = Integer.parseInt(cursor.getString(j));
                                // Set only after a successful parse, so an unparseable survey
                                // value counts as missing and is later set to -1 for type 9710.
                                n9710SurveyIsOpen = true;
                            } catch (NumberFormatException e) {
                                // skip
                            }
                        }
                        break;
                    case "_data201":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            try {
                                amenitiesBuilder.surveyTimestamp = Long.parseLong(cursor.getString(j));
                                n9710SurveyTimestamp = true;
                            } catch (NumberFormatException e) {
                                // skip
                            }
                        }
                        break;
                    case "_data202":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            amenitiesBuilder.jsonPeriods = cursor.getString(j);
                        }
                        break;
                    case "_data203":
                        if (!cursor.isNull(j)) {
                            if (amenitiesBuilder == null)
                                amenitiesBuilder = new PoiAmenities.Builder();
                            amenitiesBuilder.jsonPreviousReports = cursor.getString(j);
                        }
                        break;
                    default:
                        break;
                }
            // Nothing beyond EXTRA_POI is added unless both coordinates were non-null; type and
            // chain go on only when present.
            if (lat != null && lon != null) {
                if (type != 0)
                    intent.putExtra(EXTRA_TYPE, type);
                if (chainId != null)
                    intent.putExtra(EXTRA_CHAIN_ID, chainId);
                if (!TextUtils.isEmpty(hwyExitLocation))
                    intent.putExtra(EXTRA_HWY_LOCATION, hwyExitLocation);
                // For type 10000001 the shown name becomes the poi_title_rest_area string
                // formatted with the raw name; an empty raw name leaves the builder's name as
                // read.
                if (type == 10000001 && !TextUtils.isEmpty(cName))
                    pinPlaceBuilder.name = getString(R.string.poi_title_rest_area, cName);
                // Both values are needed. Example: 12 reviews averaging 4.5 give extras =
                // {"totalReviews":12,"avgRating":"4.5"}; the average is stored as a string, the
                // count as a number.
                if (ratingCount != null && avgRating != null) {
                    try {
                        // Example: 12 reviews averaging 4.5 need both columns non-null; if either
                        // is null, no extras string is set on the place.
                        pinPlaceBuilder.extras = new JSONObject().put("totalReviews", ratingCount)
                                .put("avgRating", Double.toString(avgRating.doubleValue())).toString();
                    } catch (JSONException e) {
                        // skip
                    }
                }
                pinPlaceBuilder.latLon = new LatLon(lat.doubleValue(), lon.doubleValue());
                intent.putExtra(EXTRA_GEOPLACE, pinPlaceBuilder.build());
                // Missing survey values for type 9710 become -1 so receivers find both fields. At
                // the timestamp line the builder cannot be null: if the open flag was parsed,
                // parsing it created the builder, and if not, the block above creates it.
                if (type == 9710 && (!n9710SurveyIsOpen || !n9710SurveyTimestamp)) {
                    if (!n9710SurveyIsOpen) {
                        if (amenitiesBuilder == null)
                            amenitiesBuilder = new PoiAmenities.Builder();
                        amenitiesBuilder.surveyIsOpen = -1;
                    }
                    if (!n9710SurveyTimestamp)
                        amenitiesBuilder.surveyTimestamp = -1L;
                }
                // Type 10000020 never carries amenities in this intent, even when amenity columns
                // were read.
                if (amenitiesBuilder != null && type != 10000020)
                    intent.putExtra(EXTRA_POI_AMENITIES, amenitiesBuilder.build());
                // An icon resource is attached when the rating is null or exactly 100.0, when any
                // route is active, or for type 10000020; a missing chain id is passed as -1.
                // Example: a row of type 9500 with rating 3.0 and no active route gets no
                // EXTRA_RESID.
                if (rating == null ||
                        rating.doubleValue() == 100.0 ||
                        RouteManager.getInstance2().hasRoute() ||
                        type == 10000020)
                    intent.putExtra(EXTRA_RESID, MapUtils.getSignIconResId(chainId != null ? chainId.intValue() : -1, type, true));
            }
        }
        return intent;
    }

    /**
     * Asks the server to remove this device's comment on a POI and reports the outcome in
     * EXTRA_POI_REVIEW_STATUS: 400 when the id or device hash is empty and no request is made, -1
     * when the request fails or its reply has no numeric status, otherwise the server's status. On
     * 200 the reviews are fetched again, so a second broadcast with the new list follows.
     */
    public final void deletePoiComment(String poiId) {
        String serial = RouteManager.getInstance2().getDeviceHash("ttt");
        UriMatcher matcher = PoiContentProvider.uriMatcher;
        int status;
        if (!TextUtils.isEmpty(poiId) && !TextUtils.isEmpty(serial)) {
            // createFetcher gets both the primary and fallback endpoint; the parameters go as a
            // POST with connect timeout 5000 and read timeout 60000, the same values every request
            // in this class uses.
            HttpFetcher request = IntentFactory.createFetcher(PLACES_URL, PLACES_FALLBACK_URL);
            request.usePost = true;
            request.addParam("id", poiId);
            request.addParam("remove", Integer.toString(1));
            request.addParam("serial", serial);
            request.connectTimeout = 5000;
            request.readTimeout = 60000;
            request.doInput = true;
            if (request.execute()) {
                String response = request.getResponseBody();
                try {
                    // getString coerces a numeric status to text, so both 200 and the string 200
                    // parse; a missing key, a reply that is not a JSON object, or non-numeric text
                    // all fall to -1.
                    status = Integer.parseInt(new JSONObject(response).getString("status"));
                } catch (JSONException | NumberFormatException e) {
                    status = -1;
                }
            } else
                status = -1;
        } else
            status = 400;
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(EXTRA_POI_REVIEW_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (status == 200)
            fetchPoiReviews(poiId);
    }

    /**
     * Looks a place id up through the Places SDK and broadcasts the Place under
     * EXTRA_PINNED_PLACE. The lookup runs only when the current account's status is 1; otherwise,
     * or if the task fails or the thread is interrupted, the reply goes out without a place, so
     * the caller still gets one.
     */
    public final void fetchPlaceById(String placeId, Long requestCode) {
        Intent intent = new Intent(BROADCAST_ACTION);
        if (RouteManager.getInstance2().getCurrentAccount().status == 1) {
            // Places is set up on first use with the google_maps_key string resource; later calls
            // find it initialized and skip this step.
            if (!Places.isInitialized())
                Places.initialize(this, getString(R.string.google_maps_key));
            // The request asks for id, display name, photo metadata, location, formatted address
            // and viewport, so only those fields are filled on the returned Place.
            Task<FetchPlaceResponse> placeTask = Places.createClient(this)
                    .fetchPlace(FetchPlaceRequest.builder(
                            placeId,
                            Arrays.asList(
                                    Place.Field.ID,
                                    Place.Field.DISPLAY_NAME,
                                    Place.Field.PHOTO_METADATAS,
                                    Place.Field.LOCATION,
                                    Place.Field.FORMATTED_ADDRESS,
                                    Place.Field.VIEWPORT
                            )).build());
            // Tasks.await blocks this worker thread until the fetch completes, which works here
            // because onHandleWork runs off the main thread.
            try {
                intent.putExtra(EXTRA_PINNED_PLACE, Tasks.await(placeTask).getPlace());
            } catch (ExecutionException | InterruptedException e) {
                // skip
            }
        }
        // The request code is echoed back so the caller can match this reply to its request; it is
        // left off when none was given.
        if (requestCode != null)
            intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Filters caller-supplied POI bundles to those near the active route and broadcasts the
     * survivors under EXTRA_POIS_ON_ROUTE, even when none survive. Without a route it returns
     * without broadcasting. Bundles are kept by reference and may gain survey extras, so the
     * caller's bundles change in place.
     */
    public final void filterPoisOnRoute(ArrayList poiBundles, double distanceThreshold) {
        final RouteManager rm = RouteManager.getInstance2();
        if (!rm.hasRoute()) return;
        ArrayList poisFiltered = new ArrayList<>();
        for (Bundle b : (ArrayList<Bundle>) poiBundles) {
            GeoPlace gp = (GeoPlace) MapUtils.getParcelableFromBundle(b, EXTRA_GEOPLACE, GeoPlace.class);
            // Bundles with no GeoPlace, or whose GeoPlace has an empty server id, are dropped
            // before any distance is computed.
            if (gp == null) continue;
            String serverPoiId = gp.poiId;
            if (TextUtils.isEmpty(serverPoiId)) continue;
            int type = b.getInt(EXTRA_TYPE, -1);
            LatLon latLon = gp.latLon;
            // A null result from findNearestDistances drops the POI through the first test below.
            double[] nearestInfo = rm.findNearestDistances(latLon.lat, latLon.lon);
            // Because && binds tighter than ||, a POI passes when the first nearest value is
            // within the threshold and either its bundle's EXTRA_HWY_LOCATION equals middle or the
            // fourth nearest value is under 180. Example with threshold 50: first value 40 and
            // fourth value 200 is dropped unless the location is middle; first value 60 is dropped
            // whatever the rest.
            if (nearestInfo != null && nearestInfo[0] <= distanceThreshold
                    && (b.containsKey(EXTRA_HWY_LOCATION)
                    && "middle".equals(b.getString(EXTRA_HWY_LOCATION))
                    || nearestInfo[3] < 180.0)) {
                // For type 9710 the latest survey values are read from the POI's server row and
                // added to the bundle; null columns add nothing, and a missing row leaves the
                // bundle as it was.
                if (9710 == type) {
                    Uri uri = AppConfig.CONTENT_URI.buildUpon().appendPath("poiid_server").appendPath(serverPoiId).build();
                    Cursor cursor = getContentResolver()
                            .query(uri, new String[]{"_data200", "_data201"}, null, null, null);
                    if (cursor != null)
                        try {
                            if (cursor.moveToFirst()) {
                                final int idx0 = cursor.getColumnIndexOrThrow("_data200");
                                final int idx1 = cursor.getColumnIndexOrThrow("_data201");
                                Integer surveyOpen = cursor.isNull(idx0) ? null : cursor.getInt(idx0);
                                Long surveyTimestamp = cursor.isNull(idx1) ? null : cursor.getLong(idx1);
                                if (surveyOpen != null)
                                    b.putInt(EXTRA_SURVEY_IS_OPEN, surveyOpen);
                                if (surveyTimestamp != null)
                                    b.putLong(EXTRA_SURVEY_TIMESTAMP, surveyTimestamp);
                            }
                        } finally {
                            cursor.close();
                        }
                }
                poisFiltered.add(b);
            }
        }
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putParcelableArrayListExtra(EXTRA_POIS_ON_ROUTE, poisFiltered);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Refreshes the POI categories listed by the categories query. For each listed type it
     * broadcasts a start, writes the type and its _data24 value back through insert, then either
     * reports progress -1 when the insert returns null or reapplies the stored visibility
     * preferences and reports progress 100. After the last row it updates the corridor quietly and
     * broadcasts category 0 as the end marker.
     */
    public final void queryCategories() {
        long opStart = SystemClock.elapsedRealtime();
        // The device hash goes along as PARAM_SERIAL on both the query and each insert, since both
        // use this same URI.
        final Uri poiCategoryUri = AppConfig.CATEGORIES_URI.buildUpon()
                .appendQueryParameter("PARAM_SERIAL", RouteManager.getInstance2().getDeviceHash("ttt"))
                .build();
        final ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(poiCategoryUri, null, null, null, null);
        // A null cursor or an empty result does nothing and sends no end marker.
        if (cursor != null)
            try {
                if (MapUtils.moveToFirstSafely(cursor)) {
                    do {
                        try {
                            long start;
                            int type;
                            Uri inserted;
                            try {
                                start = SystemClock.elapsedRealtime();
                                // A missing column throws IllegalArgumentException and skips the
                                // row; continue inside a do-while jumps to the moveToNext
                                // condition, so the loop still advances.
                                type = cursor.getInt(cursor.getColumnIndexOrThrow("_data23"));
                                broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                                        .putExtra(EXTRA_POI_CATEGORY_UPDATE, type));
                                Log.i(TAG, "Start " + type);

                                ContentValues cv = new ContentValues(2);
                                cv.put("_data23", Integer.valueOf(type));
                                // _data24 is copied from the listed row into the insert together
                                // with the type.
                                cv.put("_data24", Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_data24"))));
                                inserted = cr.insert(poiCategoryUri, cv);
                            } catch (IllegalArgumentException e) {
                                continue;
                            }

                            // An IllegalArgumentException in this part is swallowed, which skips
                            // the progress broadcast and the timing log for this type but keeps
                            // the loop going.
                            try {
                                // A null insert result ends this type with progress -1 and leaves
                                // its visibility untouched.
                                if (inserted == null) {
                                    broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                                            .putExtra(EXTRA_POI_CATEGORY_UPDATE, type)
                                            .putExtra(EXTRA_POI_CATEGORY_UPDATE_PROGRESS, -1));
                                } else {
                                    // Type 9522 is split by chain: each of the nine chains follows
                                    // its own preference, and chain 0 covers the remaining rows of
                                    // the type, those with another chain or none, as the selection
                                    // in updateCategoryVisibility shows.
                                    if (type == 9522) {
                                        RelativeSizeSpan span = SettingsPrefs.enlargedSpan;
                                        updateCategoryVisibility(type, 573, PoiSettingsFragment.isPoiCategoryEnabled(this, type, 573));
                                        updateCategoryVisibility(type, 9900004, PoiSettingsFragment.isPoiCategoryEnabled(this, type, 9900004));
                                        updateCategoryVisibility(type, 9900006, PoiSettingsFragment.isPoiCategoryEnabled(this, type, 9900006));
                                        updateCategoryVisibility(type, 138, PoiSettingsFragment.isPoiCategoryEnabled(this, type, 138));
                                        updateCategoryVisibility(type, 4798, PoiSettingsFragment.isPoiCategoryEnabled(this, type, 4798));
                                        updateCategoryVisibility(type, 9900000, PoiSettingsFragment.isPoiCategoryEnabled(this, type, 9900000));
                                        updateCategoryVisibility(type, 5001, PoiSettingsFragment.isPoiCategoryEnabled(this, type, 5001));
                                        updateCategoryVisibility(type, 5002, PoiSettingsFragment.isPoiCategoryEnabled(this, type, 5002));
                                        updateCategoryVisibility(type, 21, PoiSettingsFragment.isPoiCategoryEnabled(this, type, 21));
                                        updateCategoryVisibility(type, 0, PoiSettingsFragment.isPoiCategoryEnabled(this, type, 0));
                                    } else if (type == 9720) {
                                        RelativeSizeSpan span = SettingsPrefs.enlargedSpan;
                                        updateCategoryVisibility(type, 2704, PoiSettingsFragment.isPoiCategoryEnabled(this, type, 2704));
                                        updateCategoryVisibility(type, -1, PoiSettingsFragment.isPoiCategoryEnabled(this, type, null));
                                    } else {
                                        // Every other type is updated as a whole, using the
                                        // preference read for a null chain.
                                        RelativeSizeSpan span = SettingsPrefs.enlargedSpan;
                                        updateCategoryVisibility(type, -1, PoiSettingsFragment.isPoiCategoryEnabled(this, type, null));
                                    }
                                    broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                                            .putExtra(EXTRA_POI_CATEGORY_UPDATE, type)
                                            .putExtra(EXTRA_POI_CATEGORY_UPDATE_PROGRESS, 100));
                                }
                                Log.i(TAG, String.format(Locale.US, "End %d: %.1f sec", type,
                                        (SystemClock.elapsedRealtime() - start) / 1000.0));
                            } catch (IllegalArgumentException e) {
                                // skip
                            }
                        } catch (SQLiteFullException e) {
                            // A full database stops the whole refresh: the error broadcast carries
                            // the exception, the finally block closes the cursor, and neither the
                            // corridor update nor the end marker happens.
                            broadcastIfQueueEnabled(new Intent("com.albetia.smarttruckroute4.broadcast.error")
                                    .putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", e));
                            return;
                        }
                    } while (cursor.moveToNext());

                    // Total time is measured from before the categories query, so it includes the
                    // query itself.
                    Log.i(TAG, String.format(Locale.US, "Total: %.1f sec",
                            (SystemClock.elapsedRealtime() - opStart) / 1000.0));

                    // Runs with fromUser false, so the corridor is recomputed after the visibility
                    // changes without sending corridor broadcasts.
                    updateCorridor(false);

                    // Category 0 with no progress extra marks the end of the whole refresh for
                    // receivers.
                    broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                            .putExtra(EXTRA_POI_CATEGORY_UPDATE, 0));
                }
            } finally {
                cursor.close();
            }
    }

    /**
     * Looks a POI up in the local provider, reports it when fromUser is set, and falls back to the
     * server row when the local one is missing, stale or of type 9710. A fromUser lookup can thus
     * produce two broadcasts, the local result first and the server result from queryServerPoi
     * second. A null cursor goes straight to the server query.
     */
    public final void queryPoi(long poiId, boolean fromUser, boolean searchFrom) {
        Uri uri = AppConfig.CONTENT_URI.buildUpon()
                .appendPath("poiid")
                .appendPath(Long.toString(poiId))
                .build();
        final String[] projection = new String[]{"_data1", "_data2", "_data3", "_data6", "_data9", "_data10",
                "_data11", "_data13", "_data15", "_data23", "_data22", "_data27", "_data25", "_data32", "_data33",
                "_data34", "_data100", "_data101", "_data102", "_data103", "_data104", "_data105", "_data106",
                "_data106a", "_data106b", "_data107", "_data108", "_data109", "_data110", "_data111", "_data200",
                "_data201", "_data202", "_data203"};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null)
            queryServerPoi(poiId, projection, fromUser, searchFrom);
        else
            try {
                boolean requestRefresh = true;
                if (MapUtils.moveToFirstSafely(cursor)) {
                    // _data25 is compared with System.currentTimeMillis, so it holds an epoch time
                    // in milliseconds; a null value counts as stale.
                    int tsIdx = cursor.getColumnIndexOrThrow("_data25");
                    int typeIdx = cursor.getColumnIndexOrThrow("_data23");
                    boolean isNull = cursor.isNull(tsIdx);
                    // local data is fresh enough, except for type 9710
                    if (!isNull && System.currentTimeMillis() - cursor.getLong(tsIdx) <= AppConfig.POI_MAX_AGE
                            && cursor.getInt(typeIdx) != 9710)
                        requestRefresh = false;
                    // A row with no timestamp is reported without place data, as EXTRA_POI_SERVER
                    // 2, and the server query that follows sends the full result.
                    if (fromUser) {
                        Intent intent;
                        if (isNull)
                            intent = new Intent(BROADCAST_ACTION)
                                    .putExtra(EXTRA_POI, poiId)
                                    .putExtra(EXTRA_POI_SERVER, 2);
                        else
                            intent = buildPoiResultIntent(poiId, cursor);
                        broadcastIfQueueEnabled(intent
                                .putExtra(EXTRA_SEARCH_FROM, searchFrom));
                    }
                }
                // Also true when the cursor had no row, so an unknown id is tried on the server.
                // The local cursor stays open during that call and is closed afterwards.
                if (requestRefresh)
                    queryServerPoi(poiId, projection, fromUser, searchFrom);
            } finally {
                cursor.close();
            }
    }

    /**
     * Reads only the type and amenity columns of a local POI and broadcasts them keyed by
     * EXTRA_POI_AMENITIES_POIID. Parsing follows buildPoiResultIntent, but here amenities are
     * attached for every type, and the 9710 defaults apply only when the type column is non-null.
     * A null or empty cursor sends nothing.
     */
    public final void queryPoiAmenities(final long poiId) {
        Uri uri = AppConfig.CONTENT_URI.buildUpon()
                .appendPath("poiid")
                .appendPath(Long.toString(poiId))
                .build();
        final String[] projection = new String[]{"_data23", "_data100", "_data101", "_data102", "_data103",
                "_data104", "_data105", "_data106", "_data106a", "_data106b", "_data107", "_data108", "_data109",
                "_data110", "_data111", "_data200", "_data201", "_data202", "_data203"};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) try {
            if (MapUtils.moveToFirstSafely(cursor)) {
                Intent intent = new Intent(BROADCAST_ACTION);
                intent.putExtra(EXTRA_POI_AMENITIES_POIID, poiId);
                Integer type = null;
                PoiAmenities.Builder amenitiesBuilder = null;
                boolean n9710SurveyIsOpen = false;
                boolean n9710SurveyTimestamp = false;
                for (int j = 0, len = cursor.getColumnCount(); j < len; j++)
                    switch (cursor.getColumnName(j)) {
                        case "_data23":
                            if (!cursor.isNull(j)) type = cursor.getInt(j);
                            break;
                        case "_data100":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                amenitiesBuilder.hasWifi = !"0".equals(cursor.getString(j));
                            }
                            break;
                        case "_data101":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                amenitiesBuilder.hasTSE = !"0".equals(cursor.getString(j));
                            }
                            break;
                        case "_data102":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                amenitiesBuilder.hasTruckScales = !"0".equals(cursor.getString(j));
                            }
                            break;
                        case "_data103":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                amenitiesBuilder.hasTruckRepairs = !"0".equals(cursor.getString(j));
                            }
                            break;
                        case "_data104":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                amenitiesBuilder.hasTruckWash = !"0".equals(cursor.getString(j));
                            }
                            break;
                        case "_data105":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                try {
                                    amenitiesBuilder.showerStalls = Integer.parseInt(cursor.getString(j));
                                } catch (NumberFormatException e) {
                                    // skip
                                }
                            }
                            break;
                        case "_data106":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                try {
                                    amenitiesBuilder.parkingSpaces = Integer.parseInt(cursor.getString(j));
                                } catch (NumberFormatException e) {
                                    // skip
                                }
                            }
                            break;
                        case "_data106a":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                try {
                                    amenitiesBuilder.parkingSpacesAvailable = Integer.parseInt(cursor.getString(j));
                                } catch (NumberFormatException e) {
                                    // skip
                                }
                            }
                            break;
                        case "_data106b":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                try {
                                    amenitiesBuilder.parkingSpacesTimestamp = Long.parseLong(cursor.getString(j));
                                } catch (NumberFormatException e) {
                                    // skip
                                }
                            }
                            break;
                        case "_data107":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                amenitiesBuilder.restaurants = cursor.getString(j);
                            }
                            break;
                        case "_data108":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                try {
                                    amenitiesBuilder.gasPriceUnleaded = Double.parseDouble(cursor.getString(j));
                                } catch (NumberFormatException e) {
                                    // skip
                                }
                            }
                            break;
                        case "_data109":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                try {
                                    amenitiesBuilder.gasPriceMidgrade = Double.parseDouble(cursor.getString(j));
                                } catch (NumberFormatException e) {
                                    // skip
                                }
                            }
                            break;
                        case "_data110":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                try {
                                    amenitiesBuilder.gasPricePremium = Double.parseDouble(cursor.getString(j));
                                } catch (NumberFormatException e) {
                                    // skip
                                }
                            }
                            break;
                        case "_data111":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                try {
                                    amenitiesBuilder.gasPriceDiesel = Double.parseDouble(cursor.getString(j));
                                } catch (NumberFormatException e) {
                                    // skip
                                }
                            }
                            break;
                        case "_data200":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                try {
                                    amenitiesBuilder.surveyIsOpen = Integer.parseInt(cursor.getString(j));
                                    n9710SurveyIsOpen = true;
                                } catch (NumberFormatException e) {
                                    // skip
                                }
                            }
                            break;
                        case "_data201":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                try {
                                    amenitiesBuilder.surveyTimestamp = Long.parseLong(cursor.getString(j));
                                    n9710SurveyTimestamp = true;
                                } catch (NumberFormatException e) {
                                    // skip
                                }
                            }
                            break;
                        case "_data202":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                amenitiesBuilder.jsonPeriods = cursor.getString(j);
                            }
                            break;
                        case "_data203":
                            if (!cursor.isNull(j)) {
                                if (amenitiesBuilder == null)
                                    amenitiesBuilder = new PoiAmenities.Builder();
                                amenitiesBuilder.jsonPreviousReports = cursor.getString(j);
                            }
                            break;
                        default:
                            break;
                    }
                // Both survey defaults become -1 when missing; the builder exists at the timestamp
                // line for the same reason as in buildPoiResultIntent.
                if (type != null && type.intValue() == 9710 &&
                        (!n9710SurveyIsOpen || !n9710SurveyTimestamp)) {
                    if (!n9710SurveyIsOpen) {
                        if (amenitiesBuilder == null)
                            amenitiesBuilder = new PoiAmenities.Builder();
                        amenitiesBuilder.surveyIsOpen = -1;
                    }
                    if (!n9710SurveyTimestamp) amenitiesBuilder.surveyTimestamp = -1L;
                }
                if (amenitiesBuilder != null)
                    intent.putExtra(EXTRA_POI_AMENITIES, amenitiesBuilder.build());
                // Sent even when no amenity column had a value, so receivers then get only the id.
                broadcastIfQueueEnabled(intent);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Asks the provider to insert for this POI with no values, only the URI naming it; no result
     * is broadcast. A full database produces an error broadcast instead.
     */
    public final void requestPoiUpdate(long poiId) {
        Uri uri = AppConfig.CONTENT_URI.buildUpon()
                .appendPath("poiid")
                .appendPath(Long.toString(poiId))
                .build();
        try {
            getContentResolver().insert(uri, null);
        } catch (SQLiteFullException e) {
            broadcastIfQueueEnabled(new Intent("com.albetia.smarttruckroute4.broadcast.error")
                    .putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * Reads the POI's server row and broadcasts it with EXTRA_POI_NO_UPDATE_HISTORY true and
     * EXTRA_POI_SERVER 1 whatever the outcome. A null cursor yields an intent with just the id and
     * those flags; an empty cursor yields the same through buildPoiResultIntent, and unlike
     * queryServerPoi this method never sets EXTRA_POI_REMOVE.
     */
    public final void queryServerPoiNoUpdate(long poiId, String[] projection) {
        Uri uri = AppConfig.CONTENT_URI.buildUpon()
                .appendPath("poiid_server")
                .appendPath(Long.toString(poiId))
                .build();
        final Cursor c = getContentResolver().query(uri,
                projection,
                null,
                null,
                null);
        if (c == null) {
            broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                    .putExtra(EXTRA_POI, poiId)
                    .putExtra(EXTRA_POI_NO_UPDATE_HISTORY, true)
                    .putExtra(EXTRA_POI_SERVER, 1));
        } else
            try {
                broadcastIfQueueEnabled(buildPoiResultIntent(poiId, c)
                        .putExtra(EXTRA_POI_NO_UPDATE_HISTORY, true)
                        .putExtra(EXTRA_POI_SERVER, 1));
            } finally {
                c.close();
            }
    }

    /**
     * Reads the POI's server row and broadcasts only when fromUser is set, with EXTRA_POI_SERVER 1
     * and the searchFrom flag. A null cursor yields just the id, an empty result adds
     * EXTRA_POI_REMOVE true, and a row gives the full result intent. With fromUser false the query
     * still runs but nothing is sent.
     */
    public final void queryServerPoi(long poiId, String[] projection, boolean fromUser, boolean searchFrom) {
        Uri uri = AppConfig.CONTENT_URI.buildUpon()
                .appendPath("poiid_server")
                .appendPath(Long.toString(poiId))
                .build();
        final Cursor c = getContentResolver().query(uri,
                projection,
                null,
                null,
                null);
        if (c == null) {
            if (fromUser) {
                broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                        .putExtra(EXTRA_POI, poiId)
                        .putExtra(EXTRA_POI_SERVER, 1)
                        .putExtra(EXTRA_SEARCH_FROM, searchFrom));
            }
        } else
            try {
                if (fromUser)
                    if (c.getCount() == 0) {
                        broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                                .putExtra(EXTRA_POI, poiId)
                                .putExtra(EXTRA_POI_SERVER, 1)
                                .putExtra(EXTRA_POI_REMOVE, true)
                                .putExtra(EXTRA_SEARCH_FROM, searchFrom));
                    } else
                        broadcastIfQueueEnabled(buildPoiResultIntent(poiId, c)
                                .putExtra(EXTRA_POI_SERVER, 1)
                                .putExtra(EXTRA_SEARCH_FROM, searchFrom));
            } finally {
                c.close();
            }
    }

    /**
     * Fetches the comments of a POI with a GET and broadcasts them under EXTRA_POI_REVIEW_POIID.
     * The status is 500 when the request fails or the reply is not a JSON object with an integer
     * status, otherwise the reply's status; only status 200 adds the average rating, the comment
     * count and, when there is at least one comment, a review cache key.
     */
    public final void fetchPoiReviews(String poiId) {
        final Intent intent = new Intent(BROADCAST_ACTION)
                .putExtra(EXTRA_POI_REVIEW_POIID, poiId);
        HttpFetcher request = IntentFactory.createFetcher(PLACES_INDEX_URL, PLACES_INDEX_FALLBACK_URL);
        request.usePost = false;
        request.addParam("id", poiId);
        request.addParam("commentsOnly", "1");
        request.addParam("serial", RouteManager.getInstance2().getDeviceHash("ttt"));
        request.connectTimeout = 5000;
        request.readTimeout = 60000;
        request.doInput = true;
        int status = 500;
        if (request.execute()) {
            String response = request.getResponseBody();
            try {
                JSONObject jObject = new JSONObject(response);
                int responseStatus = jObject.getInt("status");
                // A required field missing while reading details throws JSONException, so the
                // status stays 500 while extras already put remain. Example: avgRating present but
                // no comments array gives an intent with the average but status 500.
                if (responseStatus == 200) {
                    JSONObject details = jObject.getJSONObject("details");
                    intent.putExtra(EXTRA_POI_REVIEW_AVG_RATING, details.getString("avgRating"));
                    JSONArray jar = details.getJSONArray("comments");
                    int nReviews = jar.length();
                    intent.putExtra(EXTRA_POI_REVIEW_COUNT, nReviews);
                    if (nReviews > 0) {
                        ArrayList reviews = new ArrayList<>(nReviews);
                        for (int i = 0; i < nReviews; i++) {
                            JSONObject d = jar.getJSONObject(i);
                            // Each comment needs comment, timestamp, rating and from; owner is
                            // optional and marks the review as the owner's only when it equals 1.
                            reviews.add(new Review(
                                    d.getString("comment"),
                                    d.getLong("timestamp"),
                                    d.getInt("rating"),
                                    d.getString("from"),
                                    d.optInt("owner") == 1));
                        }
                        // The key is taken and the list stored under listLock; receivers use the
                        // broadcast key to find the list in reviewCache.
                        long hashKey;
                        synchronized (listLock) {
                            hashKey = SystemClock.elapsedRealtimeNanos();
                            reviewCache.put(hashKey, reviews);
                        }
                        intent.putExtra(EXTRA_POI_REVIEW_HASHKEY, hashKey);
                    }
                }
                status = responseStatus;
            } catch (JSONException e) {
                // skip
            }
        }
        // The status is attached in every case, and this broadcast goes through
        // broadcastIfQueueEnabled, unlike the status broadcasts of comment upload and delete.
        broadcastIfQueueEnabled(intent.putExtra(EXTRA_POI_REVIEW_STATUS, status));
    }

    /**
     * Finds POIs of the given types in a square around latlon and broadcasts them as bundles with
     * distance and heading measured from latlonTo. Codes 10000005 and 10000009 are not matched by
     * the first query; they start a second query with a speed-based radius that keeps only rows
     * near the active route. The count and list, the list possibly null, go out in one broadcast;
     * null or empty types send nothing.
     */
    public final void queryPoisInRange(LatLon latlon, float meters, int[] types, LatLon latlonTo, float speed) {
        if (types == null || types.length == 0) return;
        final ContentResolver cr = getContentResolver();
        final Uri poiUriBase = AppConfig.CONTENT_URI;

        double[] northEastPoint = new double[2];
        double[] southWestPoint = new double[2];
        // The corners lie meters from the center on bearings 45 and 225, so the square's
        // half-diagonal is meters: for 1000 m each corner is about 707 m north and east, or south
        // and west, of the center.
        GeoMath.destination(latlon.lat, latlon.lon, 45.0F, meters, northEastPoint);
        GeoMath.destination(latlon.lat, latlon.lon, 225.0F, meters, southWestPoint);
        LatLon southWest = new LatLon(southWestPoint[0], southWestPoint[1]);
        LatLon northEast = new LatLon(northEastPoint[0], northEastPoint[1]);
        new LatLonBounds(southWest, northEast);
        // latlonTo is passed to the provider as PARAM_LAT and PARAM_LON alongside the four edges.
        Uri uri = poiUriBase.buildUpon()
                .appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(southWest.lat))
                .appendQueryParameter("PARAM_WEST", Double.toString(southWest.lon))
                .appendQueryParameter("PARAM_NORTH", Double.toString(northEast.lat))
                .appendQueryParameter("PARAM_EAST", Double.toString(northEast.lon))
                .appendQueryParameter("PARAM_LAT", Double.toString(latlonTo.lat))
                .appendQueryParameter("PARAM_LON", Double.toString(latlonTo.lon))
                .build();
        ArrayList<String> typesSel = new ArrayList<>();
        StringBuilder sbSel = new StringBuilder();
        boolean hasType9710 = false, hasType9720 = false;
        // Example: types {9500, 10000005} give the selection (_data23 = ?) AND (_data27 != ?) with
        // arguments 9500 and 100.0 and set hasType9710; a list holding only 10000005 and 10000009
        // skips the first query entirely.
        for (int type : types) {
            if (type == 10000005) {
                hasType9710 = true;
            } else if (type == 10000009) {
                hasType9720 = true;
            } else {
                if (sbSel.length() > 0) sbSel.append(" OR ");
                sbSel.append("_data23 = ?");
                typesSel.add(Integer.toString(type));
            }
        }
        ArrayList<Bundle> _pois = null;
        int count = 0;
        if (!typesSel.isEmpty()) {
            // rows with rating 100 are excluded
            String sel = "(" + sbSel + ") AND (_data27 != ?)";
            // Double.toString(100.0) gives the text 100.0; it is appended last so it lines up with
            // the final placeholder.
            typesSel.add(Double.toString(100.0));
            String[] selArgs = new String[typesSel.size()];
            typesSel.toArray(selArgs);
            Cursor cursor = cr.query(uri,
                    new String[]{"_data1", "_data2", "_data15", "_data23", "_data3", "_data22", "_data32"},
                    sel,
                    selArgs,
                    null);
            if (cursor != null)
                try {
                    // count starts at the row count and loses one for each row left with no name,
                    // so after the loop it equals the number of bundles built.
                    count = cursor.getCount();
                    if (count > 0) {
                        _pois = new ArrayList<>(count);
                        // distResults is reused for every row: index 0 receives the distance in
                        // meters and index 1 the initial bearing.
                        float[] distResults = new float[2];
                        if (MapUtils.moveToFirstSafely(cursor))
                            do {
                                double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("_data1"));
                                double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("_data2"));
                                long poiId = cursor.getLong(cursor.getColumnIndexOrThrow("_data15"));
                                int poiType = cursor.getInt(cursor.getColumnIndexOrThrow("_data23"));
                                String cName = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
                                int idx = cursor.getColumnIndexOrThrow("_data22");
                                // A null chain is stored as -1 in the bundle; a null highway
                                // location leaves that key out.
                                int chainId = cursor.isNull(idx) ? -1 : cursor.getInt(idx);
                                idx = cursor.getColumnIndexOrThrow("_data32");
                                String hwyExitLocation = cursor.isNull(idx) ? null : cursor.getString(idx);
                                // A row with an empty name takes the name from its server row; if
                                // that is also empty the row is dropped.
                                if (TextUtils.isEmpty(cName)) {
                                    Uri uri2 = poiUriBase.buildUpon()
                                            .appendPath("poiid_server")
                                            .appendPath(Long.toString(poiId))
                                            .build();
                                    Cursor cursor2 = cr.query(uri2, new String[]{"_data3"}, null, null, null);
                                    if (cursor2 != null)
                                        try {
                                            if (MapUtils.moveToFirstSafely(cursor2))
                                                cName = cursor2.getString(cursor2.getColumnIndexOrThrow("_data3"));
                                        } finally {
                                            cursor2.close();
                                        }
                                }
                                if (TextUtils.isEmpty(cName)) {
                                    count--;
                                } else {
                                    Bundle _bundle = new Bundle();
                                    GeoPlace.Builder _builder = new GeoPlace.Builder(0);
                                    _builder.setLatLon(lat, lon);
                                    _builder.poiId = Long.toString(poiId);
                                    _builder.name = cName;
                                    _bundle.putParcelable(EXTRA_GEOPLACE, _builder.build());
                                    // Distance and initial bearing are measured from latlonTo to
                                    // the POI; the bearing is normalized through GeoMath before it
                                    // is stored.
                                    Location.distanceBetween(latlonTo.lat, latlonTo.lon, lat, lon, distResults);
                                    _bundle.putDouble(EXTRA_DISTANCE, distResults[0]);
                                    _bundle.putFloat(EXTRA_HEADING, GeoMath.normalizeBearing(distResults[1]));
                                    _bundle.putInt(EXTRA_TYPE, poiType);
                                    _bundle.putInt(EXTRA_CHAIN_ID, chainId);
                                    if (hwyExitLocation != null)
                                        _bundle.putString(EXTRA_HWY_LOCATION, hwyExitLocation);
                                    _pois.add(_bundle);
                                }
                            } while (cursor.moveToNext());
                    }
                    // When no row survives the list becomes null, so the broadcast carries a null
                    // list and count 0 unless the second query adds rows.
                    if (count == 0)
                        _pois = null;
                } finally {
                    cursor.close();
                }
        }
        // The second query uses the codes 10000005 and 10000009 themselves as _data23 values,
        // within its own square and with the same rating-100 exclusion.
        if (hasType9710 || hasType9720) {
            ArrayList<Integer> typesQuery = new ArrayList<>();
            if (hasType9710) typesQuery.add(Integer.valueOf(10000005));
            if (hasType9720) typesQuery.add(Integer.valueOf(10000009));
            final int size = typesQuery.size();
            int[] typesSecond = new int[size];
            for (int i = 0; i < size; i++)
                typesSecond[i] = typesQuery.get(i);
            // search radius grows with speed, at least 500 m
            float searchDistance = 500.0F;
            // Example: speed 20 gives 20 × 60 = 1200 m; speed 5 gives 300, raised to 500; a zero
            // or negative speed keeps 500.
            if (speed > 0.0F)
                searchDistance = Math.max(500.0F, Double.valueOf(speed * 60.0 * 1.0).floatValue());
            ArrayList<Bundle> _pois9710 = null;
            if (size != 0) {
                double[] northEastPoint2 = new double[2];
                double[] southWestPoint2 = new double[2];
                // Same corner construction as the first query, with searchDistance in place of
                // meters.
                GeoMath.destination(latlon.lat, latlon.lon, 45.0F, searchDistance, northEastPoint2);
                GeoMath.destination(latlon.lat, latlon.lon, 225.0F, searchDistance, southWestPoint2);
                LatLon southWest2 = new LatLon(southWestPoint2[0], southWestPoint2[1]);
                LatLon northEast2 = new LatLon(northEastPoint2[0], northEastPoint2[1]);
                new LatLonBounds(southWest2, northEast2);
                Uri uri2nd = poiUriBase.buildUpon()
                        .appendPath("in_bounds")
                        .appendQueryParameter("PARAM_SOUTH", Double.toString(southWest2.lat))
                        .appendQueryParameter("PARAM_WEST", Double.toString(southWest2.lon))
                        .appendQueryParameter("PARAM_NORTH", Double.toString(northEast2.lat))
                        .appendQueryParameter("PARAM_EAST", Double.toString(northEast2.lon))
                        .appendQueryParameter("PARAM_LAT", Double.toString(latlonTo.lat))
                        .appendQueryParameter("PARAM_LON", Double.toString(latlonTo.lon))
                        .build();
                ArrayList<String> typesSel2 = new ArrayList<>();
                StringBuilder sbSel2 = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    int type = typesSecond[i];
                    if (sbSel2.length() > 0) sbSel2.append(" OR ");
                    sbSel2.append("_data23 = ?");
                    typesSel2.add(Integer.toString(type));
                }
                String sel2 = "(" + sbSel2 + ") AND (_data27 != ?)";
                typesSel2.add(Double.toString(100.0));
                String[] selArgs2 = new String[typesSel2.size()];
                typesSel2.toArray(selArgs2);
                Cursor cursor = cr.query(uri2nd,
                        new String[]{"_data1", "_data2", "_data15", "_data23", "_data3", "_data22"},
                        sel2,
                        selArgs2,
                        null);
                if (cursor != null)
                    try {
                        int count2 = cursor.getCount();
                        ArrayList<Bundle> found = null;
                        if (count2 > 0) {
                            found = new ArrayList<>(count2);
                            float[] distResults = new float[2];
                            RouteManager rm = RouteManager.getInstance2();
                            if (MapUtils.moveToFirstSafely(cursor))
                                do {
                                    double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("_data1"));
                                    double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("_data2"));
                                    // A row is kept only when the nearest-distance result has at
                                    // least two values and its first is at most 8.0; a null result
                                    // or NaN fails the test and is dropped.
                                    double[] nearestInfo = rm.findNearestDistances(lat, lon);
                                    // only entries close to the route
                                    if (nearestInfo == null ||
                                            nearestInfo.length <= 1 ||
                                            !(nearestInfo[0] <= 8.0)) {
                                        count2--;
                                        // continue in a do-while goes to the moveToNext condition,
                                        // so the loop advances past the dropped row.
                                        continue;
                                    }
                                    long poiId = cursor.getLong(cursor.getColumnIndexOrThrow("_data15"));
                                    int poiType = cursor.getInt(cursor.getColumnIndexOrThrow("_data23"));
                                    String cName = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
                                    int idx = cursor.getColumnIndexOrThrow("_data22");
                                    int chainId = cursor.isNull(idx) ? -1 : cursor.getInt(idx);
                                    if (TextUtils.isEmpty(cName)) {
                                        Uri uri2 = poiUriBase.buildUpon()
                                                .appendPath("poiid_server")
                                                .appendPath(Long.toString(poiId))
                                                .build();
                                        Cursor cursor2 = cr.query(uri2, new String[]{"_data3"}, null, null, null);
                                        if (cursor2 != null)
                                            try {
                                                if (MapUtils.moveToFirstSafely(cursor2))
                                                    cName = cursor2.getString(cursor2.getColumnIndexOrThrow("_data3"));
                                            } finally {
                                                cursor2.close();
                                            }
                                    }
                                    if (TextUtils.isEmpty(cName)) {
                                        count2--;
                                    } else {
                                        // These bundles carry no EXTRA_HWY_LOCATION, since the
                                        // second query does not select _data32.
                                        Bundle _bundle = new Bundle();
                                        GeoPlace.Builder _builder = new GeoPlace.Builder(0);
                                        _builder.setLatLon(lat, lon);
                                        _builder.poiId = Long.toString(poiId);
                                        _builder.name = cName;
                                        _bundle.putParcelable(EXTRA_GEOPLACE, _builder.build());
                                        Location.distanceBetween(latlonTo.lat, latlonTo.lon, lat, lon, distResults);
                                        _bundle.putDouble(EXTRA_DISTANCE, distResults[0]);
                                        _bundle.putFloat(EXTRA_HEADING, GeoMath.normalizeBearing(distResults[1]));
                                        _bundle.putInt(EXTRA_TYPE, poiType);
                                        _bundle.putInt(EXTRA_CHAIN_ID, chainId);
                                        found.add(_bundle);
                                    }
                                } while (cursor.moveToNext());
                        }
                        // If every row was dropped, found is not used and nothing is merged.
                        if (count2 != 0)
                            _pois9710 = found;
                    } finally {
                        cursor.close();
                    }
            }
            if (_pois9710 != null) {
                // count becomes first-query survivors plus second-query survivors; the second list
                // becomes the result when the first query built none, otherwise it is appended.
                count = _pois9710.size() + count;
                if (count > 0) {
                    if (_pois == null)
                        _pois = _pois9710;
                    else
                        _pois.addAll(_pois9710);
                }
            }
        }

        // Sent even when both queries found nothing, with count 0 and a null list.
        broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                .putExtra(EXTRA_COUNT, count)
                .putParcelableArrayListExtra(EXTRA_BUNDLES, _pois));
    }

    /**
     * Loads map markers inside the bounds in up to three passes, each publishing its own list
     * under listLock and broadcasting its size with the zoom. The first pass takes rows whose
     * _data27 is at most zoom, at most 1000 and sorted by _data23; the second and third re-read
     * stale rows of types 9710 and 9720 from their server rows. With an active route each pass
     * also needs _data28 set. stopRequested is checked before each row and each later pass.
     */
    public final void queryPoisInBounds(LatLonBounds boundsIn, double zoom) {
        final ContentResolver cr = getContentResolver();
        final ArrayList _pois = new ArrayList<>();
        final Uri uriBase = AppConfig.CONTENT_URI;
        final Uri uri = uriBase.buildUpon()
                .appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(boundsIn.southwest.lat))
                .appendQueryParameter("PARAM_WEST", Double.toString(boundsIn.southwest.lon))
                .appendQueryParameter("PARAM_NORTH", Double.toString(boundsIn.northeast.lat))
                .appendQueryParameter("PARAM_EAST", Double.toString(boundsIn.northeast.lon))
                .appendQueryParameter("PARAM_LIMIT", "1000")
                .build();
        String[] selArgs = {Double.toString(zoom)};
        final boolean hasRoute = RouteManager.getInstance2().hasRoute();
        String sel = hasRoute ?
                "(`_data27` <= ?) AND (`_data28` IS NOT NULL)" :
                "`_data27` <= ?";
        // Columns are read by position below, so this projection's order must stay in step with
        // the indexes 0 to 11.
        Cursor cursor = cr.query(uri,
                new String[]{"_data1", "_data2", "_data15", "_data22", "_data23", "_data27", "_data200",
                        "_data201", "_data106a", "_data106b", "_data202", "_data203"},
                sel,
                selArgs,
                "_data23");
        if (cursor != null)
            try {
                if (MapUtils.moveToFirstSafely(cursor)) {
                    do {
                        // Breaking here still publishes and broadcasts the rows collected so far,
                        // then the later passes are skipped.
                        if (isStopRequested()) break;
                        double lat = cursor.getDouble(0);
                        double lon = cursor.getDouble(1);
                        long poiId = cursor.getLong(2);
                        int chainId = cursor.isNull(3) ? -1 : cursor.getInt(3);
                        int type = cursor.getInt(4);
                        // A null rating counts as 4.0 both for the marker and for the adjustment
                        // below.
                        double rating = cursor.isNull(5) ? 4.0 : cursor.getDouble(5);
                        // Rows of type 10000001 with chain 9900003 are raised by 2.5 and dropped
                        // when that exceeds zoom. Example: stored 4.0 at zoom 6.0 becomes 6.5 and
                        // is skipped; at zoom 7.0 it is kept with rating 6.5.
                        if (type == 10000001 && chainId == 9900003) {
                            rating += 2.5;
                            if (rating > zoom) continue;
                        }
                        // 9710 markers carry survey state, its timestamp and the two JSON strings;
                        // 9720 and 10000026 markers carry the available-space count, its timestamp
                        // and the same strings; null numbers become -1 and null strings stay null.
                        if (type == 9710) {
                            PoiAmenities.Builder builder = new PoiAmenities.Builder();
                            builder.surveyIsOpen = cursor.isNull(6) ? -1 : cursor.getInt(6);
                            builder.surveyTimestamp = cursor.isNull(7) ? -1L : cursor.getLong(7);
                            builder.jsonPeriods = cursor.isNull(10) ? null : cursor.getString(10);
                            builder.jsonPreviousReports = cursor.isNull(11) ? null : cursor.getString(11);
                            PoiAmenities amenities = builder.build();
                            _pois.add(new PoiMarker(lat, lon, amenities, poiId, chainId, type, rating));
                        } else if (type == 9720 || type == 10000026) {
                            PoiAmenities.Builder evBuilder = new PoiAmenities.Builder();
                            evBuilder.parkingSpacesAvailable = cursor.isNull(8) ? -1 : cursor.getInt(8);
                            evBuilder.parkingSpacesTimestamp = cursor.isNull(9) ? -1L : cursor.getLong(9);
                            evBuilder.jsonPeriods = cursor.isNull(10) ? null : cursor.getString(10);
                            evBuilder.jsonPreviousReports = cursor.isNull(11) ? null : cursor.getString(11);
                            PoiAmenities amenities = evBuilder.build();
                            _pois.add(new PoiMarker(lat, lon, amenities, poiId, chainId, type, rating));
                        } else {
                            // Every other type gets a marker without amenities.
                            _pois.add(new PoiMarker(lat, lon, poiId, chainId, type, rating));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        // The previous list is cleared before being replaced, so anyone holding it directly sees
        // it empty; copies from getPois keep their contents.
        synchronized (listLock) {
            if (pois != null)
                pois.clear();
            pois = _pois;
        }
        broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                .putExtra(EXTRA_COUNT, _pois.size())
                .putExtra(EXTRA_ORIG_ZOOM, zoom));
        // This pass selects 9710 ids whose _data25 is null or older than now minus
        // TimeConstants.refreshIntervalMillis, reads each from its poiid_server URI and builds a
        // marker with chain -1 from that row. Its list holds only these re-read rows, while the
        // main list still has every 9710 row in view.
        if (!isStopRequested()) {
            final ArrayList _pois9710 = new ArrayList<>();
            String[] selArgs9710 = {Double.toString(zoom), Integer.toString(9710),
                    Long.toString(System.currentTimeMillis() - TimeConstants.refreshIntervalMillis)};
            String sel9710 = hasRoute ?
                    "(`_data27` <= ? AND `_data23` = ? AND (`_data25` IS NULL OR `_data25` < ?)) AND (`_data28` IS NOT NULL)" :
                    "`_data27` <= ? AND `_data23` = ? AND (`_data25` IS NULL OR `_data25` < ?)";
            // Only ids are selected here; full data for each comes from a separate poiid_server
            // query, one per id.
            Cursor idCursor = cr.query(uri, new String[]{"_data15"}, sel9710, selArgs9710, null);
            if (idCursor != null)
                try {
                    if (MapUtils.moveToFirstSafely(idCursor)) {
                        do {
                            if (isStopRequested()) break;
                            long poiId = idCursor.getLong(0);
                            Uri serverUri = uriBase.buildUpon()
                                    .appendPath("poiid_server")
                                    .appendPath(Long.toString(poiId))
                                    .build();
                            Cursor c = cr.query(serverUri,
                                    new String[]{"_data1", "_data2", "_data27", "_data200", "_data201", "_data202",
                                            "_data203"},
                                    null,
                                    null,
                                    null);
                            if (c != null)
                                try {
                                    if (c.moveToFirst()) {
                                        double lat = c.getDouble(0);
                                        double lon = c.getDouble(1);
                                        // Same null rules as the first pass: rating 4.0, numbers
                                        // -1, strings null; a server query with no row adds no
                                        // marker.
                                        double rating = c.isNull(2) ? 4.0 : c.getDouble(2);
                                        int surveyIsOpen = c.isNull(3) ? -1 : c.getInt(3);
                                        long timestampLong = c.isNull(4) ? -1L : c.getLong(4);
                                        String updateHistory = c.isNull(5) ? null : c.getString(5);
                                        String trailingUpdateHistory = c.isNull(6) ? null : c.getString(6);
                                        PoiAmenities.Builder builder = new PoiAmenities.Builder();
                                        builder.surveyIsOpen = surveyIsOpen;
                                        builder.surveyTimestamp = timestampLong;
                                        builder.jsonPeriods = updateHistory;
                                        builder.jsonPreviousReports = trailingUpdateHistory;
                                        PoiAmenities amenities = builder.build();
                                        _pois9710.add(new PoiMarker(lat, lon, amenities, poiId, -1, 9710, rating));
                                    }
                                } finally {
                                    c.close();
                                }
                        } while (idCursor.moveToNext());
                    }
                } finally {
                    idCursor.close();
                }
            // Published even if the loop stopped early, as in the first pass.
            synchronized (listLock) {
                if (pois9710 != null)
                    pois9710.clear();
                pois9710 = _pois9710;
            }
            broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                    .putExtra(EXTRA_COUNT_9710, _pois9710.size())
                    .putExtra(EXTRA_ORIG_ZOOM, zoom));
        }
        // Same as the 9710 pass for type 9720, except that _data106a and _data106b go into the
        // parking-space fields.
        if (!isStopRequested()) {
            final ArrayList _pois9720 = new ArrayList<>();
            String[] selArgs9720 = {Double.toString(zoom), Integer.toString(9720),
                    Long.toString(System.currentTimeMillis() - TimeConstants.refreshIntervalMillis)};
            String sel9720 = hasRoute ?
                    "(`_data27` <= ? AND `_data23` = ? AND (`_data25` IS NULL OR `_data25` < ?)) AND (`_data28` IS NOT NULL)" :
                    "`_data27` <= ? AND `_data23` = ? AND (`_data25` IS NULL OR `_data25` < ?)";
            Cursor idCursor = cr.query(uri, new String[]{"_data15"}, sel9720, selArgs9720, null);
            if (idCursor != null)
                try {
                    if (MapUtils.moveToFirstSafely(idCursor)) {
                        do {
                            if (isStopRequested()) break;
                            long poiId = idCursor.getLong(0);
                            Uri serverUri = uriBase.buildUpon()
                                    .appendPath("poiid_server")
                                    .appendPath(Long.toString(poiId))
                                    .build();
                            Cursor c = cr.query(serverUri,
                                    new String[]{"_data1", "_data2", "_data27", "_data106a", "_data106b", "_data202",
                                            "_data203"},
                                    null,
                                    null,
                                    null);
                            if (c != null)
                                try {
                                    if (c.moveToFirst()) {
                                        double lat = c.getDouble(0);
                                        double lon = c.getDouble(1);
                                        double rating = c.isNull(2) ? 4.0 : c.getDouble(2);
                                        int chargingState = c.isNull(3) ? -1 : c.getInt(3);
                                        long timestampLong = c.isNull(4) ? -1L : c.getLong(4);
                                        String updateHistory = c.isNull(5) ? null : c.getString(5);
                                        String trailingUpdateHistory = c.isNull(6) ? null : c.getString(6);
                                        PoiAmenities.Builder evChgBuilder = new PoiAmenities.Builder();
                                        evChgBuilder.parkingSpacesAvailable = chargingState;
                                        evChgBuilder.parkingSpacesTimestamp = timestampLong;
                                        evChgBuilder.jsonPeriods = updateHistory;
                                        evChgBuilder.jsonPreviousReports = trailingUpdateHistory;
                                        PoiAmenities amenities = evChgBuilder.build();
                                        _pois9720.add(new PoiMarker(lat, lon, amenities, poiId, -1, 9720, rating));
                                    }
                                } finally {
                                    c.close();
                                }
                        } while (idCursor.moveToNext());
                    }
                } finally {
                    idCursor.close();
                }
            synchronized (listLock) {
                if (pois9720 != null)
                    pois9720.clear();
                pois9720 = _pois9720;
            }
            broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                    .putExtra(EXTRA_COUNT_9720, _pois9720.size())
                    .putExtra(EXTRA_ORIG_ZOOM, zoom));
        }
    }

    /**
     * Builds the same diagonal square as queryPoisInRange, asks the provider to update rows in it
     * with no values and no selection, and broadcasts the four edges. The broadcast does not
     * depend on how many rows the update changed. Example: 1000 m gives edges about 707 m from the
     * center on each side.
     */
    public final void updatePoisInCircle(LatLon latlon, float meters) {
        double[] northEastPoint = new double[2];
        double[] southWestPoint = new double[2];
        GeoMath.destination(latlon.lat, latlon.lon, 45.0F, meters, northEastPoint);
        GeoMath.destination(latlon.lat, latlon.lon, 225.0F, meters, southWestPoint);
        LatLon southWest = new LatLon(southWestPoint[0], southWestPoint[1]);
        LatLon northEast = new LatLon(northEastPoint[0], northEastPoint[1]);
        new LatLonBounds(southWest, northEast);
        double south = southWest.lat;
        double west = southWest.lon;
        double north = northEast.lat;
        double east = northEast.lon;
        final Uri uri = AppConfig.CONTENT_URI.buildUpon()
                .appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(south))
                .appendQueryParameter("PARAM_WEST", Double.toString(west))
                .appendQueryParameter("PARAM_NORTH", Double.toString(north))
                .appendQueryParameter("PARAM_EAST", Double.toString(east))
                .build();

        getContentResolver().update(uri, null, null, null);

        broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                .putExtra(EXTRA_BOUNDS_SOUTH, south)
                .putExtra(EXTRA_BOUNDS_WEST, west)
                .putExtra(EXTRA_BOUNDS_NORTH, north)
                .putExtra(EXTRA_BOUNDS_EAST, east));
    }

    /**
     * Sets visibility for rows of one type through a type URI with PARAM_VISIBILITY 1 or 0,
     * narrowed by chain. A chain above 0 selects that chain only; type 9720 with -1 selects rows
     * whose chain is not 2704 or is null; type 9522 with 0 selects rows outside its nine listed
     * chains; anything else selects the whole type. Example: (9522, 573) touches chain 573 only,
     * while (9522, 0) touches the rest.
     */
    public final void updateCategoryVisibility(final int type, final int chain, final boolean show) {
        Uri uri = AppConfig.CONTENT_URI.buildUpon()
                .appendPath("type")
                .appendPath(Long.toString(type))
                .appendQueryParameter("PARAM_VISIBILITY", show ? "1" : "0")
                .build();
        String sel;
        String[] selArgs;
        if (chain > 0) {
            selArgs = new String[]{Integer.toString(chain)};
            sel = "_data22 = ?";
        } else if (type == 9720) {
            if (chain == -1) {
                selArgs = new String[]{Integer.toString(2704)};
                // NOT IN alone would leave out rows whose chain is null, because a comparison with
                // null yields null in SQL, so those rows are added explicitly; the 9522 selection
                // below does the same.
                sel = "(_data22 NOT IN (?)) OR (_data22 IS NULL)";
            } else {
                sel = null;
                selArgs = null;
            }
        } else if (type == 9522 && chain == 0) {
            selArgs = new String[]{
                    Integer.toString(573),
                    Integer.toString(9900004),
                    Integer.toString(9900006),
                    Integer.toString(138),
                    Integer.toString(4798),
                    Integer.toString(9900000),
                    Integer.toString(5001),
                    Integer.toString(5002),
                    Integer.toString(21)
            };
            sel = "(_data22 NOT IN (?,?,?,?,?,?,?,?,?)) OR (_data22 IS NULL)";
        } else {
            sel = null;
            selArgs = null;
        }
        try {
            getContentResolver().update(uri, null, sel, selArgs);

            // Only hides are broadcast, with the type and chain that were hidden; a show sends
            // nothing.
            if (!show) {
                broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                        .putExtra(EXTRA_POI_CATEGORY_HIDE, type)
                        .putExtra(EXTRA_POI_CATEGORY_CHAIN_HIDE, chain));
            }
        } catch (SQLiteFullException e) {
            broadcastIfQueueEnabled(new Intent("com.albetia.smarttruckroute4.broadcast.error")
                    .putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * Asks the provider to recompute the corridor, then marks type 9710 rows near the route by
     * setting _data28 to 3. Only rows that already have _data28 are checked; a row qualifies when
     * its first nearest value is at most 125 and its fourth is under 180. fromUser only adds the
     * start broadcast and the final one with the count. A full database gives an error broadcast.
     */
    public final void updateCorridor(boolean fromUser) {
        final Uri poiUriBase = AppConfig.CONTENT_URI;
        Uri uri = poiUriBase.buildUpon()
                .appendPath("corridor")
                .build();
        if (fromUser)
            broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                    .putExtra(EXTRA_CORRIDOR_START, 1));
        try {
            final ContentResolver cr = getContentResolver();
            int count = cr.update(uri, null, null, null);
            // When the corridor update changes no rows, the 9710 marking is skipped.
            if (count > 0) {
                Uri allUri = poiUriBase.buildUpon().build();
                // allUri is the content URI rebuilt unchanged; both the query and the marking
                // update use it.
                Cursor cursor = cr.query(allUri,
                        new String[]{"_id", "_data1", "_data2"},
                        "(`_data23` = ?) AND (`_data28` IS NOT NULL)",
                        new String[]{Integer.toString(9710)},
                        null);
                if (cursor != null)
                    try {
                        if (cursor.moveToFirst()) {
                            ContentValues cv = new ContentValues(1);
                            cv.put("_data28", Integer.valueOf(3));
                            RouteManager rm = RouteManager.getInstance2();
                            StringBuilder selection = new StringBuilder();
                            int idIdx = cursor.getColumnIndexOrThrow("_id");
                            int latIdx = cursor.getColumnIndexOrThrow("_data1");
                            int lonIdx = cursor.getColumnIndexOrThrow("_data2");
                            do {
                                double[] nearestInfo = rm.findNearestDistances(
                                        cursor.getDouble(latIdx),
                                        cursor.getDouble(lonIdx));
                                // A null nearest-distance result skips the row.
                                if (nearestInfo != null &&
                                        nearestInfo[0] <= 125.0 &&
                                        nearestInfo[3] < 180.0) {
                                    // Ids are joined into one IN list so a single update marks
                                    // them all. Example: qualifying ids 4 and 9 give `_id` in
                                    // (4,9).
                                    if (selection.length() > 0) selection.append(",");
                                    selection.append(cursor.getLong(idIdx));
                                }
                            } while (cursor.moveToNext());
                            if (selection.length() > 0)
                                cr.update(allUri, cv, "`_id` in (" + selection + ")", null);
                        }
                    } finally {
                        cursor.close();
                    }
            }
            // EXTRA_COUNT here is the corridor update's row count, not the number of 9710 rows
            // marked.
            if (fromUser)
                broadcastIfQueueEnabled(new Intent(BROADCAST_ACTION)
                        .putExtra(EXTRA_CORRIDOR, 1)
                        .putExtra(EXTRA_COUNT, count));
        } catch (SQLiteFullException e) {
            broadcastIfQueueEnabled(new Intent("com.albetia.smarttruckroute4.broadcast.error")
                    .putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * Posts a rated comment for a POI and reports the outcome in EXTRA_POI_REVIEW_STATUS. An empty
     * id, comment or device hash, or a rating outside 1 to 5, gives 400 without a request; a
     * comment of only spaces passes that check but gives -1. A failed request or unreadable reply
     * gives -1, otherwise the server's status. On 200 the reviews are fetched again. Example:
     * rating 0 gives 400.
     */
    public final void uploadPoiComment(int rating, String poiId, String comment) {
        String serial = RouteManager.getInstance2().getDeviceHash("ttt");
        UriMatcher matcher = PoiContentProvider.uriMatcher;
        int status;
        if (!TextUtils.isEmpty(poiId) &&
                !TextUtils.isEmpty(comment) &&
                !TextUtils.isEmpty(serial) &&
                rating >= 1 &&
                rating <= 5) {
            // Only the trimmed text is sent, so leading and trailing whitespace does not reach the
            // server.
            String trimmed = comment.trim();
            if (!trimmed.isEmpty()) {
                HttpFetcher request = IntentFactory.createFetcher(PLACES_URL, PLACES_FALLBACK_URL);
                request.usePost = true;
                request.addParam("id", poiId);
                request.addParam("comment", trimmed);
                request.addParam("rating", Integer.toString(rating));
                request.addParam("serial", serial);
                request.connectTimeout = 5000;
                request.readTimeout = 60000;
                request.doInput = true;
                if (request.execute()) {
                    String response = request.getResponseBody();
                    try {
                        status = Integer.parseInt(new JSONObject(response).getString("status"));
                    } catch (JSONException | NumberFormatException e) {
                        status = -1;
                    }
                } else
                    status = -1;
            } else
                status = -1;
        } else
            status = 400;
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(EXTRA_POI_REVIEW_STATUS, status);
        // Sent directly, so the status goes out even while cancelled is set; the review refresh
        // that follows on 200 goes through broadcastIfQueueEnabled.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (status == 200)
            fetchPoiReviews(poiId);
    }
}
