/*
 * Exercises the places, review, parking survey and traffic point jobs end to end against an
 * in-process local server. Each test first posts a record as another device would through postNew,
 * then calls a job's onHandleWork directly and checks either the places provider rows or the
 * broadcasts gathered into received. The last helper drains the main looper before scanning, so
 * broadcasts sent during a job are seen, and tests that want a later result clear received first.
 * setUp starts the server, installs a fresh RouteManager singleton and registers the broadcast
 * collector before any test body runs.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import app.billing.HttpFetcher;
import app.chatbot.MapUtils;
import app.intents.IntentFactory;
import app.location.Review;
import app.route.AppConfig;
import app.route.RouteManager;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

import java.util.List;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The places and traffic jobs against the local server: what one device posts, this app fetches back. */
@RunWith(RobolectricTestRunner.class)
public class PlacesServerJobsTest {

    /**
     * Broadcast prefixes; every action and extra name used below is formed by appending a suffix
     * to one of these.
     */
    static final String POIS = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service";
    static final String REPORTS = "com.albetia.smarttruckroute4.services.broadcast.report_intent_service";
    static final String TRAFFIC = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service";

    /**
     * The Robolectric application context; its resolver is used for all provider queries in the
     * tests.
     */
    final Context context = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = context.getContentResolver();
    List<Intent> received;

    @Before
    public void setUp() throws Exception {
        // The server is started before any job or fetcher runs, so their requests have somewhere
        // to go.
        LocalServer.start();
        // Replaces the static singleton so each test starts with a RouteManager bound to this
        // test's application context.
        RouteManager.instance = new RouteManager(context);
        // Broadcasts sent under any of the three prefixes are appended to received in arrival
        // order, where last() and the tests read them.
        received = Broadcasts.collect(context, POIS, REPORTS, TRAFFIC);
    }

    /** Another device adds a place or traffic point; returns its id. */
    static String postNew(final String path, final String... pairs) throws Exception {
        // The fetcher gets two base URLs that share the given path.
        final HttpFetcher fetcher = IntentFactory.createFetcher("https://main.example" + path, "https://backup.example" + path);
        fetcher.usePost = true;
        fetcher.doInput = true;
        fetcher.connectTimeout = fetcher.readTimeout = 5000;
        // Posted under a serial other than this app's own, so the places read back later come from
        // another device.
        fetcher.addParam("serial", "OTHERDEVICE");
        // The varargs are read as alternating name and value, so ("type", "9720", "lat", "41.5")
        // adds type=9720 and lat=41.5; an odd count runs past the array on the last name.
        for (int i = 0; i < pairs.length; i += 2) fetcher.addParam(pairs[i], pairs[i + 1]);
        assertTrue(fetcher.execute());
        // The response body must be a JSON object with a string id; that id is the server id the
        // tests later look rows up by.
        return new JSONObject(fetcher.getResponseBody()).getString("id");
    }

    /**
     * Builds a places job intent from alternating key and value arguments, each key prefixed with
     * POIS + ".extra."; Integer values go in with putInt and anything else is cast to String, so
     * ("param_rating", 4) becomes an int extra while a value of another type throws
     * ClassCastException.
     */
    static Intent work(final String action, final Object... extras) {
        final Bundle bundle = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            final String key = POIS + ".extra." + extras[i];
            if (extras[i + 1] instanceof Integer) bundle.putInt(key, (Integer) extras[i + 1]);
            else bundle.putString(key, (String) extras[i + 1]);
        }
        // The parameters travel as one nested bundle under the ".extra.bundle" name, not as flat
        // extras on the intent.
        return new Intent(POIS + ".action." + action).putExtra(POIS + ".extra.bundle", bundle);
    }

    /**
     * Returns the most recent collected broadcast that has the extra, or null if none does, in
     * which case the caller's next call on it throws.
     */
    Intent last(final String extra) {
        // Running the queued main looper work first delivers broadcasts still pending from the job
        // into received.
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        for (final Intent intent : received) if (intent.hasExtra(extra)) found = intent;
        return found;
    }

    /** The app's category update: downloads the categories changed on the server into the places provider. */
    static void downloadCategories() {
        // Each call sets up a new service instance and runs the category query on the test thread.
        Robolectric.setupService(PoiJobIntentService.class).onHandleWork(new Intent(POIS + ".action.query_categories"));
    }

    /** The app's fetch of one place's details into its row. */
    static Cursor serverPoi(final ContentResolver resolver, final String id, final String... columns) {
        // Looks the place up by server id under CONTENT_URI/poiid_server/<id>; the cursor is
        // returned positioned on its first row and the caller closes it.
        final Cursor cursor = resolver.query(AppConfig.CONTENT_URI.buildUpon().appendPath("poiid_server").appendPath(id).build(), columns, null, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void aNewPlaceComesWithItsCategoryAndItsDetailsFromTheServer() throws Exception {
        // The posted place's returned id is matched against column _data15 below to find its row.
        final String id = postNew("/places/client_updates/new_poi.php", "type", "9720", "lat", "41.5", "lng", "-87.25",
                "name", "Lot 7", "city", "Gary", "parking_spaces", "40");
        downloadCategories();
        // The category update reports progress by broadcast, and 100 is the value the last one
        // must carry.
        assertEquals(100, last(POIS + ".extra.result_category_update_progress").getIntExtra(POIS + ".extra.result_category_update_progress", 0));

        // _data15 holds the server id; _data1 and _data2 read back the posted latitude and
        // longitude, and _data23 the posted type.
        final Cursor row = resolver.query(AppConfig.CONTENT_URI, new String[] {"_data1", "_data2", "_data23"}, "_data15 = ?", new String[] {id}, null);
        assertTrue(row.moveToFirst());
        assertEquals(41.5, row.getDouble(0), 1e-9);
        assertEquals(-87.25, row.getDouble(1), 1e-9);
        assertEquals(9720, row.getInt(2));
        row.close();
        // the details come with the place's own fetch
        final Cursor details = serverPoi(resolver, id, "_data3", "_data9", "_data106", "_data34");
        assertEquals("Lot 7", details.getString(0));
        assertEquals("Gary", details.getString(1));
        assertEquals(40, details.getInt(2));
        // _data34 reads 0 here with no review sent; the review test sees it become 1 after one
        // review.
        assertEquals(0, details.getInt(3));
        details.close();
        // a place the server does not have is gone
        assertEquals(0, resolver.query(AppConfig.CONTENT_URI.buildUpon().appendPath("poiid_server").appendPath("999999").build(), null, null, null, null).getCount());
    }

    @Test
    public void anRvCampgroundIsShownWhenItsSwitchIsOn() throws Exception {
        // The switch is stored before the download so it is already set when the category update
        // writes the row.
        MapUtils.getPreferences(context).edit().putBoolean("PREFS_SHOW_RV_CAMPGROUNDS", true).apply();
        final String id = postNew("/places/client_updates/new_poi.php", "type", "721211", "lat", "44.5", "lng", "-110.5");
        downloadCategories();
        final Cursor row = resolver.query(AppConfig.CONTENT_URI, new String[] {"_data27"}, "_data15 = ?", new String[] {id}, null);
        assertTrue(row.moveToFirst());
        // a hidden category's places read 100
        assertEquals(4.0, row.getDouble(0), 1e-9);
        row.close();
    }

    @Test
    public void aReviewIsSentReadBackAsTheDevicesOwnAndRemoved() throws Exception {
        final String id = postNew("/places/client_updates/new_poi.php", "type", "9710", "lat", "40", "lng", "-86");
        // The same service instance runs the review upload and the later delete.
        final PoiJobIntentService service = Robolectric.setupService(PoiJobIntentService.class);
        // The comment is sent with surrounding spaces and read back trimmed; the rating is an
        // Integer, so work() stores it with putInt.
        service.onHandleWork(work("upload_poi_comment", "param_poiid", id, "param_comment", " Clean showers ", "param_rating", 4));

        final Intent reviews = last(POIS + ".extra.result_review_poiid");
        assertEquals(200, reviews.getIntExtra(POIS + ".extra.result_review_status", 0));
        assertEquals(1, reviews.getIntExtra(POIS + ".extra.result_review_count", 0));
        // The average arrives as a string extra and is parsed to compare; one review of 4 averages
        // to 4.
        assertEquals(4f, Float.parseFloat(reviews.getStringExtra(POIS + ".extra.result_review_avg_rating")), 0f);
        // The broadcast carries only a hash key; the reviews themselves sit in the static
        // reviewCache under that key, as a list whose first item is this review.
        final Review review = (Review) ((List) PoiJobIntentService.reviewCache.get(reviews.getLongExtra(POIS + ".extra.result_review_hashkey", 0))).get(0);
        assertEquals("Clean showers", review.comment);
        assertTrue(review.isOwner);
        downloadCategories();
        // After the category download the place's _data34 reads 1, matching the one review sent.
        assertEquals(1, serverPoi(resolver, id, "_data34").getInt(0));

        // Cleared because the upload's broadcast also has result_review_poiid and would otherwise
        // be found by last().
        received.clear();
        service.onHandleWork(work("delete_poi_comment", "param_poiid", id));
        // The default of -1 tells a missing count apart from the expected 0 after the delete.
        assertEquals(0, last(POIS + ".extra.result_review_poiid").getIntExtra(POIS + ".extra.result_review_count", -1));
    }

    /**
     * Clears received, runs one parking survey for the place with option id "3" and returns the
     * latest survey result broadcast, or null if none came.
     */
    Intent survey(final ReportJobIntentService service, final GeoPlace place) throws Exception {
        received.clear();
        final Intent intent = new Intent(REPORTS + ".action.survey_parking_availability")
                .putExtra(REPORTS + ".extra.param_geoplace", place)
                .putExtra(REPORTS + ".extra.param_question_option_id", "3");
        // the job refuses to run on the main thread
        final Thread worker = new Thread(() -> service.onHandleWork(intent));
        worker.start();
        // join() waits for the job to finish before last() drains the looper and scans the
        // broadcasts.
        worker.join();
        return last(REPORTS + ".extra_survey_parking_availability_result");
    }

    @Test
    public void aParkingAnswerIsTakenOnceAndShownWithThePlace() throws Exception {
        // The place is posted with parking spaces so the survey has something to answer against.
        final String id = postNew("/places/client_updates/new_poi.php", "type", "10000026", "lat", "39", "lng", "-85", "parking_spaces", "20");
        final GeoPlace.Builder place = new GeoPlace.Builder();
        place.poiId = id;
        place.latLon = new LatLon(39, -85);
        final ReportJobIntentService service = Robolectric.setupService(ReportJobIntentService.class);
        final String result = REPORTS + ".extra_survey_parking_availability_result";
        // The default of 9 makes a missing result extra fail; the first answer for the place gets
        // 0.
        assertEquals(0, survey(service, place.build()).getIntExtra(result, 9));
        // a second answer soon after is taken as a resubmission
        assertEquals(-5, survey(service, place.build()).getIntExtra(result, 9));
        downloadCategories();
        // "no parking left" is what the place now shows, with the time of the answer
        final Cursor details = serverPoi(resolver, id, "_data106a", "_data106b");
        assertEquals(0, details.getInt(0));
        // The time shown with the answer must be within 5 seconds of now, in milliseconds.
        assertTrue(Math.abs(System.currentTimeMillis() - details.getLong(1)) < 5000);
        details.close();
        // An id the server has no place for makes the survey answer -2.
        place.poiId = "999999";
        assertEquals(-2, survey(service, place.build()).getIntExtra(result, 9));
    }

    @Test
    public void aNewTrafficPointIsDownloadedFoundInItsAreaAndNamed() throws Exception {
        // The first point's returned id is checked against the area query and the single point
        // lookup below.
        final String id = postNew("/traffic/client_updates/new_poi.php", "category", "3", "lat", "38.25", "lng", "-84.5", "name", "I-64 at exit 58");
        // a later category's download keeps category 3's point
        postNew("/traffic/client_updates/new_poi.php", "category", "4", "lat", "41.5", "lng", "-90.5", "name", "I-80 at exit 4");
        final TrafficPointJobIntentService service = Robolectric.setupService(TrafficPointJobIntentService.class);
        // Pulls the new traffic points from the server before the area query runs.
        service.onHandleWork(new Intent(TRAFFIC + ".action.query_new_trafficpoints_on_server"));

        // The box from 38 to 39 north and from -85 to -84 east holds 38.25, -84.5 but not 41.5,
        // -90.5, so exactly one point is counted.
        final Bundle bounds = new Bundle();
        bounds.putDouble(TRAFFIC + ".extra.param_latlonbounds_n", 39);
        bounds.putDouble(TRAFFIC + ".extra.param_latlonbounds_e", -84);
        bounds.putDouble(TRAFFIC + ".extra.param_latlonbounds_s", 38);
        bounds.putDouble(TRAFFIC + ".extra.param_latlonbounds_w", -85);
        service.onHandleWork(new Intent(TRAFFIC + ".action.query_in_bounds").putExtra(TRAFFIC + ".extra.bundle", bounds));
        assertEquals(1, last(TrafficPointJobIntentService.RESULT_COUNT).getIntExtra(TrafficPointJobIntentService.RESULT_COUNT, 0));
        // query_in_bounds fills the static cachedPoints list; its first entry's numericId must
        // equal the posted id read as a long.
        assertEquals(Long.valueOf(id), TrafficPointJobIntentService.cachedPoints.get(0).numericId);

        final Bundle point = new Bundle();
        point.putLong(TRAFFIC + ".extra.param_poiid", Long.parseLong(id));
        // The point is looked up by its numeric id; the result must say it came from the server
        // and carry the posted name.
        service.onHandleWork(new Intent(TRAFFIC + ".action.query_trafficpoint").putExtra(TRAFFIC + ".extra.bundle", point));
        final Intent named = last(TrafficPointJobIntentService.RESULT_GEOPLACE);
        assertTrue(named.getBooleanExtra(TrafficPointJobIntentService.RESULT_FROM_SERVER, false));
        assertEquals("I-64 at exit 58", ((GeoPlace) named.getParcelableExtra(TrafficPointJobIntentService.RESULT_GEOPLACE)).name);
    }
}
