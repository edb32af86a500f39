/*
 * Checks the trip stats job against the local server: telemetry fixes are stored and uploaded, and
 * the distance kept per state is reported. setUp gives each test its own ANDROID_ID, a new
 * RouteManager, a TripStatContentProvider registered under its authority and one service instance,
 * and tearDown closes the provider's database. Jobs are run off the test thread through run(),
 * which waits for them; rows are then read back through the resolver or straight from the
 * provider's database.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.provider.Settings;

import app.route.ChangeUris;
import app.route.RouteManager;

import com.albetia.route_lib.TripStatContentProvider;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Telemetry goes up to the trip data server, and the IFTA distance per state is reported. */
@RunWith(RobolectricTestRunner.class)
public class TripStatsServerJobsTest {

    static final String P = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service";

    final Context context = RuntimeEnvironment.getApplication();
    ContentResolver resolver;
    TripStatContentProvider provider;
    TripStatsJobIntentService service;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        // The hex of nanoTime gives each test its own device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
        RouteManager.instance = new RouteManager(context);
        // Registering under this authority sends resolver queries to this instance; the field
        // keeps a handle for reading its database directly.
        provider = Robolectric.setupContentProvider(TripStatContentProvider.class, "com.albetia.smarttruckroute4.route_lib.provider.tripstats");
        resolver = context.getContentResolver();
        service = Robolectric.setupService(TripStatsJobIntentService.class);
    }

    @After
    public void tearDown() {
        // Closing the helper lets the next test's provider open its own database.
        provider.database.close();
    }

    void run(final Intent intent) throws Exception {
        // The FutureTask makes an exception thrown by onHandleWork resurface from get(), and the
        // 60 second limit fails with a TimeoutException instead of hanging the run.
        final FutureTask<Void> job = new FutureTask<>(() -> service.onHandleWork(intent), null);
        new Thread(job).start();
        job.get(60, TimeUnit.SECONDS);
    }

    /** Sends a fix for storing and uploading, with the upload interval already over. */
    void sendFix(final double lat) throws Exception {
        final Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(-80.19);
        fix.setSpeed(20f);
        fix.setBearing(90f);
        fix.setAltitude(3.0);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // Set right before each fix, so an upload made earlier in the same test does not hold this
        // one back.
        TripStatsJobIntentService.lastUploadNanos = -TripStatsJobIntentService.minUploadIntervalNanos;
        run(new Intent(context, TripStatsJobIntentService.class).setAction(P + ".action.insert_telemetry").putExtra(P + ".extra.param_location", fix));
    }

    @Test
    public void aStoredFixIsUploadedAndMarkedSent() throws Exception {
        sendFix(25.77);

        // _data1 reads back the sent latitude, and _data18 reads 1 once the row has been uploaded.
        try (Cursor rows = resolver.query(ChangeUris.TELEMETRY_URI, new String[] {"_data1", "_data18"}, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertEquals(25.77, rows.getDouble(0), 1e-9);
            assertEquals(1, rows.getInt(1));
        }
    }

    /** Fixes stored with a route one after another all go up in the one pass. */
    @Test
    public void fixesStoredWithARouteInARowAreAllUploaded() throws Exception {
        final long start = System.currentTimeMillis() - 60_000L;
        for (int i = 0; i < 2; i++) {
            final ContentValues row = new ContentValues();
            // Both rows share the route name in _data14 and the destination JSON in _data19, one
            // second apart, starting a minute back.
            row.put("_data14", "drive-1");
            row.put("_data1", 25.77 + i * 0.001);
            row.put("_data2", -80.19);
            row.put("_data5", start + i * 1_000L);
            row.put("_data19", "{\"dest\":[{\"lat\":25.8,\"lon\":-80.2}]}");
            resolver.insert(ChangeUris.TELEMETRY_URI, row);
        }
        sendFix(25.78);

        try (Cursor rows = resolver.query(ChangeUris.TELEMETRY_URI, new String[] {"_data18"}, null, null, null)) {
            // Two inserted rows plus the one stored by sendFix make 3, and each must carry the
            // uploaded flag.
            assertEquals(3, rows.getCount());
            while (rows.moveToNext()) {
                assertEquals(1, rows.getInt(0));
            }
        }
    }

    double pendingMetres(final String state) {
        // Reads the pending distance for a state straight from the tripstat_odo table, bypassing
        // the provider, and asserts that a row exists.
        try (Cursor row = provider.database.getReadableDatabase().rawQuery("SELECT _data6 FROM tripstat_odo WHERE _data10 = ?", new String[] {state})) {
            assertTrue(row.moveToFirst());
            return row.getDouble(0);
        }
    }

    @Test
    public void theIftaDistanceIsReportedOnceTheDeviceIsRegistered() throws Exception {
        final long start = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            final ContentValues fix = new ContentValues();
            // The two fixes are 0.005 degrees of latitude and 30 seconds apart, about 0.005 × 111
            // km ≈ 556 m, which is why more than 500 m is pending for FL.
            fix.put("_data1", 25.77 + i * 0.005);
            fix.put("_data2", -80.19);
            fix.put("_data4", 20.0);
            fix.put("_data5", start + i * 30_000L);
            fix.put("_data10", "FL");
            fix.put("_data12", "US");
            resolver.insert(ChangeUris.TRIPSTATS_URI, fix);
        }
        assertTrue(pendingMetres("FL") > 500);
        // The same sync intent, with param_now set to true, is run once before registration and
        // once after.
        final Intent sync = new Intent(context, TripStatsJobIntentService.class).setAction(P + ".action.update_sync_tripstats").putExtra(P + ".extra.param_now", true);

        // An unregistered device's report is refused: the distance stays pending.
        run(sync);
        assertTrue(pendingMetres("FL") > 500);

        // Registration must return 1; only after it does the second sync bring the pending FL
        // distance to zero.
        assertEquals(1, RouteManager.instance.setRegistrationStatus("13055550100"));
        run(sync);
        assertEquals(0.0, pendingMetres("FL"), 0.0);
    }
}
