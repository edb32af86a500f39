/*
 * Keeps traffic points in a content provider in step with a server and answers lookups about them
 * in the background. The static enqueue helpers put an action, and for the bounds lookup four
 * coordinates, into an intent and queue it under one fixed job id; onHandleWork picks the branch
 * by action. The new-points branch asks the server which categories changed, then downloads,
 * parses and replaces each changed category's rows before recording its new timestamp. The
 * single-point branch reads one stored point, broadcasts it, and may fetch its name and broadcast
 * it again. The bounds branch swaps a fresh marker list into the shared cachedPoints under
 * resultsLock and broadcasts how many rows were found.
 */
package com.albetia.smarttruckroute4.services;

import app.intents.IntentFactory;

import androidx.core.app.JobIntentService;

import app.billing.CrashHandler;
import app.billing.HttpFetcher;
import app.billing.PoiMarker;

import app.route.GzipDownloadHandler;
import app.route.RouteManager;
import app.route.TrafficPointContract;

import app.chatbot.MapUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JobIntentService runs onHandleWork on a background thread and handles queued work one item at a
 * time, so the blocking network and provider calls below do not run on the main thread.
 */
public class TrafficPointJobIntentService extends JobIntentService {
    /**
     * These action strings select the branch in onHandleWork; an intent carrying any other action,
     * or none, is ignored without error.
     */
    private static final String ACTION_QUERY_POINT_REFRESH2 = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.action.query_trafficpoint";
    private static final String ACTION_QUERY_NEW_POINTS2 = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.action.query_new_trafficpoints_on_server";
    private static final String ACTION_QUERY_POINTS_IN_BOUNDS = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.action.query_in_bounds";

    /**
     * Parameters travel as one nested Bundle under this key, and the PARAM keys below are looked
     * up inside that Bundle, not among the intent's top-level extras.
     */
    private static final String EXTRA_BUNDLE = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.bundle";
    private static final String PARAM_POIID = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.param_poiid";
    private static final String PARAM_LATLON_N = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_n";
    private static final String PARAM_LATLON_E = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_e";
    private static final String PARAM_LATLON_S = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_s";
    private static final String PARAM_LATLON_W = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_w";

    /**
     * The single-point and the bounds results share this broadcast action; a receiver tells them
     * apart by the extras present, RESULT_TRAFFICPOINTID, RESULT_GEOPLACE and RESULT_FROM_SERVER
     * for one point versus RESULT_COUNT for a bounds lookup.
     */
    public static final String INTENT_TRAFFICPOINTIDS_SERVICE = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service";
    public static final String RESULT_TRAFFICPOINTID = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.result_trafficpointid";
    public static final String RESULT_GEOPLACE = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.result_geoplace";
    public static final String RESULT_FROM_SERVER = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.result_from_server";
    public static final String RESULT_COUNT = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service.extra.result_count";

    /**
     * Holds the markers from the latest bounds lookup; loadPointsInBounds clears the previous list
     * in place before replacing it, so a reader that kept a reference to the old list will find it
     * empty, and access should be made while holding resultsLock.
     */
    public static ArrayList<PoiMarker> cachedPoints;
    public static final Object resultsLock = new Object();

    /**
     * Queues a lookup of stored points inside the given bounds; the northeast and southwest
     * corners are flattened into four doubles that onHandleWork rebuilds into a LatLonBounds.
     */
    public static void enqueueQuery(Context context, LatLonBounds bounds) {
        // The application context is used so the queued work does not keep the caller's own
        // context alive.
        Context appContext = context.getApplicationContext();

        Intent queryIntent = IntentFactory.create(appContext, TrafficPointJobIntentService.class,
                ACTION_QUERY_POINTS_IN_BOUNDS);
        // The keys are passed in the same order as the values that follow: north latitude, east
        // longitude, south latitude, west longitude.
        Bundle intentBundle = MapUtils.createBundle(
                new String[]{PARAM_LATLON_N, PARAM_LATLON_E, PARAM_LATLON_S, PARAM_LATLON_W},
                bounds.northeast.lat, bounds.northeast.lon, bounds.southwest.lat, bounds.southwest.lon);
        queryIntent.putExtra(EXTRA_BUNDLE, intentBundle);
        // Both enqueue helpers use the same job id, since JobIntentService expects a single id for
        // all work queued to one service class.
        JobIntentService.enqueueWork(appContext, TrafficPointJobIntentService.class,
                2147480647, queryIntent);
    }

    /** Downloads the traffic point categories changed on the server since their last download. */
    public static void enqueueQueryNewPoints(Context context) {
        Context appContext = context.getApplicationContext();
        // This action needs no extras; the server is asked about every category in one request.
        JobIntentService.enqueueWork(appContext, TrafficPointJobIntentService.class, 2147480647,
                IntentFactory.create(appContext, TrafficPointJobIntentService.class, ACTION_QUERY_NEW_POINTS2));
    }

    @Override
    public final void onHandleWork(Intent intent) {
        // Unparcelling the bundle extras can throw BadParcelableException; it is written to a
        // crash log with device info and the work item simply ends.
        try {
            final String action = intent.getAction();
            if (ACTION_QUERY_NEW_POINTS2.equals(action))
                queryNewPoints();
            else if (ACTION_QUERY_POINT_REFRESH2.equals(action)) {
                Bundle intentBundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (intentBundle != null) {
                    // A missing id yields -1, in which case nothing is queried or broadcast.
                    long poiid = intentBundle.getLong(PARAM_POIID, -1);
                    if (poiid != -1)
                        broadcastTrafficPoint(poiid, false);
                }
            } else if (ACTION_QUERY_POINTS_IN_BOUNDS.equals(action)) {
                Bundle intentBundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (intentBundle != null) {
                    // Integer.MAX_VALUE lies outside any valid latitude or longitude, so it marks
                    // a missing key; the lookup runs only if all four coordinates are present.
                    double n = intentBundle.getDouble(PARAM_LATLON_N, Integer.MAX_VALUE);
                    double e = intentBundle.getDouble(PARAM_LATLON_E, Integer.MAX_VALUE);
                    double s = intentBundle.getDouble(PARAM_LATLON_S, Integer.MAX_VALUE);
                    double w = intentBundle.getDouble(PARAM_LATLON_W, Integer.MAX_VALUE);
                    if (n != Integer.MAX_VALUE && e != Integer.MAX_VALUE &&
                            s != Integer.MAX_VALUE && w != Integer.MAX_VALUE)
                        loadPointsInBounds(new LatLonBounds(new LatLon(s, w), new LatLon(n, e)));
                }
            }
        } catch (BadParcelableException ex) {
            CrashHandler crashHandler = new CrashHandler(this);
            crashHandler.collectDeviceInfo();
            crashHandler.saveCrashLog(ex, true);
        }
    }

    /**
     * Asks the server for a list of categories with their last-modified times, compares each with
     * the time stored in the category row's "_data24" column, and for each newer one calls
     * syncPoiType and then stores the new time. Runs synchronously on the worker thread.
     */
    public final void queryNewPoints() {
        HttpFetcher mRequest = IntentFactory.createFetcher(
                "https://primary.example/traffic/client_updates/new_poi.php",
                "https://fallback.example/traffic/client_updates/new_poi.php");
        mRequest.usePost = true;
        mRequest.connectTimeout = 5000;
        mRequest.readTimeout = 60000;
        mRequest.doInput = true;

        // The request identifies the device by a hash taken from RouteManager; syncPoiType sends
        // the same value.
        mRequest.addParam("serial", RouteManager.getInstance2().getDeviceHash("ttt"));
        if (mRequest.execute()) {
            try {
                String responseString = mRequest.getResponseBody();
                final JSONObject mainObject = new JSONObject(responseString);
                // The code field arrives as a string and is parsed; any value other than 200 ends
                // the method with nothing changed, and a missing or non-numeric code is caught
                // below.
                int resultCode = Integer.parseInt(mainObject.getString("code"));
                if (200 != resultCode)
                    return;

                final JSONArray poiArray = mainObject.getJSONArray("poi_list");
                for (int i = 0, len = poiArray.length(); i < len; i++) {
                    // Each entry has its own try, so one malformed category entry is skipped and
                    // the loop goes on with the rest.
                    try {
                        JSONObject poiObject = poiArray.getJSONObject(i);
                        final int category = Integer.parseInt(poiObject.getString("category"));
                        final long lastModified = Long.parseLong(poiObject.getString("modified"));

                        // Stays 0 when the category has no stored row, so any positive server time
                        // counts as newer and the category is downloaded.
                        long categoryTime = 0;

                        Uri categoryUri = TrafficPointContract.CONTENT_URI.buildUpon()
                                .appendPath("trafficpoint_type")
                                .appendPath(Integer.toString(category)).build();
                        Cursor categoryCursor = getContentResolver()
                                .query(categoryUri,
                                        new String[]{"_data24"},
                                        null, null, null);
                        if (categoryCursor != null) {
                            try {
                                if (MapUtils.moveToFirstSafely(categoryCursor)) {
                                    categoryTime = categoryCursor.getLong(categoryCursor
                                            .getColumnIndexOrThrow("_data24"));
                                }
                            } finally {
                                categoryCursor.close();
                            }
                        }

                        // Short-circuit order matters: syncPoiType is called only for categories
                        // the server reports as newer. syncPoiType returns true once the file has
                        // downloaded, whether or not every point was inserted, so a successful
                        // download stores the new time and the category is not fetched again until
                        // the server time moves on. For example, server 1700 against stored 1500
                        // triggers a download, while 1500 against 1500 skips it.
                        if (lastModified > categoryTime && syncPoiType(category)) {
                            Uri poiTypeUri = TrafficPointContract.CONTENT_URI.buildUpon()
                                    .appendPath("trafficpoint_type").build();
                            ContentValues contentValues = new ContentValues(2);
                            contentValues.put("_data23", category);
                            contentValues.put("_data24", lastModified);
                            getContentResolver().insert(poiTypeUri, contentValues);
                        }
                    } catch (JSONException | NumberFormatException ignored) {
                    }
                }
            } catch (JSONException | NumberFormatException ignored) {
            }
        }
    }

    /**
     * Downloads one category's point file into the cache and passes it to parseAndInsertPois,
     * returning true once the download is reported complete and false otherwise.
     */
    public final boolean syncPoiType(int category) {
        HttpFetcher mRequest = IntentFactory.createFetcher(
                "https://primary.example/traffic/client_updates/get_poi.php",
                "https://fallback.example/traffic/client_updates/get_poi.php");
        mRequest.usePost = true;
        mRequest.connectTimeout = 5000;
        mRequest.readTimeout = 60000;
        mRequest.doInput = true;

        mRequest.addParam("serial", RouteManager.getInstance2().getDeviceHash("ttt"));
        mRequest.addParam("type", Integer.toString(category));

        // Both cache files are named per category and deleted in the finally block on every path,
        // so no download stays behind in the cache.
        File poiFile = new File(getCacheDir(), IntentFactory.buildName(category, "traffic_", ".poi"));
        File gzFile = new File(getCacheDir(), IntentFactory.buildName(category, "traffic_", ".gz"));

        try {
            long[] byteDownloaded = new long[2];
            // The handler reports back through this two-element array; this code treats element 0
            // equal to 1 as a complete download and logs element 1 as the size in bytes.
            mRequest.streamCloser = new GzipDownloadHandler(gzFile, poiFile, byteDownloaded, 1);
            // Example: a value of 2048 in byteDownloaded[1] is logged as "2.0 KB", and the elapsed
            // time covers only parsing and inserting, not the download.
            if (mRequest.execute() && byteDownloaded[0] == 1) {
                long startTime = SystemClock.elapsedRealtime();
                // the stream is closed by parseAndInsertPois
                FileInputStream fis = new FileInputStream(poiFile);
                if (parseAndInsertPois(fis, category)) {
                    Log.i("TrafficPointService", String.format(Locale.US,
                            "%s (%,.1f KB) processed in %.1f sec", poiFile.getName(),
                            byteDownloaded[1] / 1024.0,
                            (SystemClock.elapsedRealtime() - startTime) / 1000.0));
                } else {
                    Log.i("TrafficPointService", String.format(Locale.US,
                            "%s (%,.1f KB) failed in %.1f sec", poiFile.getName(),
                            byteDownloaded[1] / 1024.0,
                            (SystemClock.elapsedRealtime() - startTime) / 1000.0));
                }
                // True is returned once the download succeeded, even when parseAndInsertPois
                // reported a failure; only the log line differs.
                return true;
            }
        } catch (FileNotFoundException ignored) {
        } finally {
            //noinspection ResultOfMethodCallIgnored
            gzFile.delete();
            //noinspection ResultOfMethodCallIgnored
            poiFile.delete();
        }
        // Reached when execute fails, the completion flag is not 1, or poiFile cannot be opened.
        return false;
    }

    /**
     * Replaces the category's traffic points with the points in the stream, and closes the
     * stream. Returns true only if every parsed point was inserted.
     */
    public final boolean parseAndInsertPois(FileInputStream fInputStream, int category) {
        // Points are collected first and written only after the whole array parses, so the old
        // rows are deleted only once the new set is ready.
        ArrayList<ContentValues> poiList = new ArrayList<>();
        boolean result;
        JsonReader jsonReader = new JsonReader(new InputStreamReader(
                fInputStream, StandardCharsets.UTF_8));
        try {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                jsonReader.beginObject();
                // Boxed nulls mark fields not yet seen; an object is kept only if id, lat and lng
                // were all read.
                Long poiid = null;
                Double poilat = null;
                Double poilon = null;
                while (jsonReader.hasNext()) {
                    try {
                        switch (jsonReader.nextName()) {
                            case "lat":
                                // JsonReader's nextString also returns a number token as text, so
                                // both "lat": 48.1 and "lat": "48.1" parse; a JSON null is skipped
                                // and leaves the field unset.
                                if (jsonReader.peek() == JsonToken.NULL)
                                    jsonReader.skipValue();
                                else
                                    poilat = Double.parseDouble(jsonReader.nextString());
                                break;
                            case "lng":
                                if (jsonReader.peek() == JsonToken.NULL)
                                    jsonReader.skipValue();
                                else
                                    poilon = Double.parseDouble(jsonReader.nextString());
                                break;
                            case "id":
                                if (jsonReader.peek() == JsonToken.NULL)
                                    jsonReader.skipValue();
                                else
                                    poiid = Long.parseLong(jsonReader.nextString());
                                break;
                            default:
                                jsonReader.skipValue();
                                break;
                        }
                    } catch (IllegalStateException | NumberFormatException exception) {
                        // a malformed field is ignored and reading goes on with the next one
                        if (exception instanceof IllegalStateException)
                            jsonReader.skipValue();
                    }
                }
                // Example: {"id":"7","lat":"48.1"} lacks "lng" and is dropped, while
                // {"id":"7","lat":"48.1","lng":"11.5"} becomes one row tagged with the category.
                if (poiid != null && poilat != null && poilon != null) {
                    ContentValues contentValues = new ContentValues(4);
                    contentValues.put("_data15", poiid);
                    contentValues.put("_data1", poilat);
                    contentValues.put("_data2", poilon);
                    contentValues.put("_data23", category);
                    poiList.add(contentValues);
                }
                jsonReader.endObject();
            }
            jsonReader.endArray();

            // The selection matches the category's rows. The delete runs only after the whole array
            // has parsed, so an IOException while reading leaves the old points in place. An empty
            // array still empties the category.
            getContentResolver().delete(TrafficPointContract.CONTENT_URI, "`_data23` = ?", new String[]{Integer.toString(category)});
            // The result is true only if bulkInsert reports as many rows as were parsed; an empty
            // array gives 0 == 0 and so counts as success.
            int listSize = poiList.size();
            int inserted = getContentResolver().bulkInsert(
                    TrafficPointContract.CONTENT_URI, poiList.toArray(new ContentValues[listSize]));
            result = (listSize == inserted);
        } catch (IOException ignored) {
            result = false;
        } finally {
            try {
                jsonReader.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    /**
     * Reads one stored point and broadcasts it as a GeoPlace. When the call did not come from the
     * server and the cached name is missing or expired, it fetches the name and calls itself once
     * more with fromServer true; that flag ends the recursion after one repeat.
     */
    public final void broadcastTrafficPoint(long poiid, boolean fromServer) {
        Uri trafficPointIdUri = TrafficPointContract.CONTENT_URI.buildUpon()
                .appendPath("trafficpointid")
                .appendPath(Long.toString(poiid)).build();
        String[] trafficPointData = new String[]{
                "_data1",
                "_data2",
                "_data3",
                "_data4",
                "_data25"
        };
        Cursor c = getContentResolver().query(trafficPointIdUri, trafficPointData, null, null, null);
        if (c != null) {
            try {
                if (MapUtils.moveToFirstSafely(c)) {
                    final int date25Index = c.getColumnIndexOrThrow("_data25");
                    // A null "_data25" or an age above NAME_CACHE_EXPIRATION_MILLIS marks the name
                    // as stale, which allows the server fetch further down.
                    boolean isCachedOld = c.isNull(date25Index) ||
                            (System.currentTimeMillis() - c.getLong(date25Index)) > TrafficPointContract.NAME_CACHE_EXPIRATION_MILLIS;

                    LatLon poiLatlon = new LatLon(
                            c.getDouble(c.getColumnIndexOrThrow("_data1")),
                            c.getDouble(c.getColumnIndexOrThrow("_data2")));

                    final int poiNameIndex = c.getColumnIndexOrThrow("_data3");
                    String trafficPointMeta = null;
                    try {
                        trafficPointMeta = new JSONObject()
                                .put("trafficPointId", Long.toString(poiid))
                                .toString();
                    } catch (JSONException ignored) {
                    }
                    GeoPlace.Builder builder = new GeoPlace.Builder(0);
                    builder.latLon = poiLatlon;
                    // With no stored name the label becomes the coordinates to six decimals, such
                    // as "48.137154,11.576124"; the default locale is used, so the decimal
                    // separator can differ between devices.
                    builder.name = c.isNull(poiNameIndex)
                            ? String.format(Locale.getDefault(), "%.6f,%.6f",
                            poiLatlon.lat, poiLatlon.lon)
                            : c.getString(poiNameIndex);
                    // The extras carry a JSON object such as {"trafficPointId":"123"}, or null if
                    // building it threw.
                    builder.extras = trafficPointMeta;
                    GeoPlace sendPlace = builder.build();

                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(INTENT_TRAFFICPOINTIDS_SERVICE)
                            .putExtra(RESULT_TRAFFICPOINTID, poiid)
                            .putExtra(RESULT_GEOPLACE, sendPlace)
                            .putExtra(RESULT_FROM_SERVER, fromServer));

                    //Uncached/expired point name. Fetch and broadcast again.
                    if (!fromServer && isCachedOld && fetchPointName(poiid)) {
                        broadcastTrafficPoint(poiid, true);
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Asks the server for a point's details and, on status 200, writes details.name into the
     * point's "_data3" column; returns true only if the update changed at least one row.
     */
    public final boolean fetchPointName(long poiid) {
        HttpFetcher httpRequest = IntentFactory.createFetcher(
                "https://primary.example/traffic/",
                "https://fallback.example/traffic/");
        httpRequest.usePost = true;
        httpRequest.connectTimeout = 5000;
        httpRequest.readTimeout = 60000;
        httpRequest.doInput = true;

        httpRequest.addParam("id", Long.toString(poiid));

        if (httpRequest.execute()) {
            try {
                String responseString = httpRequest.getResponseBody();
                final JSONObject mainObject = new JSONObject(responseString);
                // The status arrives as a string and is parsed; any value other than 200 falls
                // through and returns false.
                int status = Integer.parseInt(mainObject.getString("status"));
                if (200 == status) {
                    final JSONObject detailsObject = mainObject.getJSONObject("details");

                    ContentValues values = new ContentValues();
                    values.put("_data3", detailsObject.getString("name"));
                    Uri trafficPointUri = TrafficPointContract.CONTENT_URI.buildUpon()
                            .appendPath("trafficpointid")
                            .appendPath(Long.toString(poiid)).build();
                    return getContentResolver().update(trafficPointUri, values, null, null) != 0;
                }
            } catch (JSONException ignored) {
            } catch (SQLiteFullException e) {
                // A full database is reported as an error broadcast carrying the exception, and
                // the method returns false.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
                        .putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", e));
            }
        }
        return false;
    }


    /**
     * Queries the provider for stored points inside the bounds, builds a marker list from them,
     * swaps it into cachedPoints under resultsLock and broadcasts the row count.
     */
    public final void loadPointsInBounds(LatLonBounds bounds) {
        // The bounds and a limit of 250 reach the provider as URI query parameters, not as a
        // selection string.
        Uri poiInBounds = TrafficPointContract.CONTENT_URI.buildUpon()
                .appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.lat))
                .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.lon))
                .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.lat))
                .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.lon))
                .appendQueryParameter("PARAM_LIMIT", "250")
                .build();
        String[] trafficPointData = new String[]{
                "_data1",
                "_data2",
                "_data15"
        };
        Cursor c = getContentResolver().query(poiInBounds, trafficPointData, null, null, null);
        if (c != null) {
            try {
                ArrayList<PoiMarker> list = new ArrayList<>();
                // An empty cursor gives an empty list, which still replaces the cache and leads to
                // a broadcast count of 0.
                if (MapUtils.moveToFirstSafely(c)) {
                    do {
                        PoiMarker poiMarker = new PoiMarker(
                                c.getDouble(c.getColumnIndexOrThrow("_data1")),
                                c.getDouble(c.getColumnIndexOrThrow("_data2")),
                                c.getLong(c.getColumnIndexOrThrow("_data15")),
                                -1, -1, -1.0);
                        list.add(poiMarker);
                    } while (c.moveToNext());
                }

                // The previous list is emptied before the new one is assigned, and both steps run
                // under resultsLock.
                synchronized (resultsLock) {
                    if (cachedPoints != null)
                        cachedPoints.clear();
                    cachedPoints = list;
                }

                // Every cursor row was added to the list, so the broadcast count equals the new
                // list's size.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(INTENT_TRAFFICPOINTIDS_SERVICE)
                        .putExtra(RESULT_COUNT, c.getCount()));
            } finally {
                c.close();
            }
        }
    }
}
