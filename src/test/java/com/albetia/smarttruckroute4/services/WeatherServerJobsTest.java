/*
 * Runs the radar and Street View jobs against the local server, building each service through
 * Robolectric's lifecycle and calling onHandleWork on the test thread. setUp starts the server and
 * collects broadcasts under both prefixes; result() drains the main looper and then returns the
 * named bundle from the first broadcast that has it, failing the test otherwise. The class runs
 * with native graphics mode.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

import java.io.File;
import java.util.List;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The weather and Street View jobs, run against the local server as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherServerJobsTest {

    static final String WEATHER = "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service";
    static final String STREETVIEW = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service";

    final Context context = RuntimeEnvironment.getApplication();
    List<Intent> received;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        received = Broadcasts.collect(context, WEATHER, STREETVIEW);
    }

    /** The extras bundle of the first broadcast that carries one under the name. */
    Bundle result(final String name) {
        // Idling first delivers the broadcasts the job queued before the search.
        ShadowLooper.idleMainLooper();
        for (final Intent intent : received) if (intent.hasExtra(name)) return intent.getBundleExtra(name);
        // Failing with the extra's name, rather than returning null, shows which result never
        // arrived.
        throw new AssertionError("no broadcast with " + name);
    }

    @Test
    public void theRadarImageIsFetchedKeptAndPlacedOverTheLower48() {
        // create() runs the service's onCreate before the work is handled.
        Robolectric.buildService(WeatherGovJobIntentService.class).create().get().onHandleWork(
                new Intent(context, WeatherGovJobIntentService.class).setAction(WEATHER + ".action.query_radar"));
        final Bundle radar = result(WEATHER + ".extra.result_radar");
        final String image = radar.getString(WEATHER + ".extra.result_bitmap");
        assertNotNull(image);
        assertTrue(new File(image).length() > 0);
        // Besides the returned path, the image is kept in the cache directory under a fixed name.
        assertTrue(new File(context.getCacheDir(), "latest_radar.gif").exists());
        // The returned bounds are north 52, west -128, east -64 and south 21.6; east and south are
        // compared with a looser tolerance.
        assertEquals(52, radar.getDouble(WEATHER + ".extra.result_north"), 1e-9);
        assertEquals(-128, radar.getDouble(WEATHER + ".extra.result_west"), 1e-9);
        assertEquals(-64, radar.getDouble(WEATHER + ".extra.result_east"), 1e-6);
        assertEquals(21.6, radar.getDouble(WEATHER + ".extra.result_south"), 1e-6);
    }

    /** Street View answers only for a subscription; without one the job ends there and turns the feature off. */
    @Test
    public void streetViewWithoutSubscriptionIsTurnedOff() {
        // Makes a RouteManager only when the singleton is still unset.
        if (app.route.RouteManager.instance == null) app.route.RouteManager.instance = new app.route.RouteManager(context);
        // The feature is switched on first so the test can see the job switch it off.
        MapUtils.getPreferences(context).edit().putBoolean("PREFS_ENABLE_STREETVIEW", true).apply();
        final GeoPlace.Builder builder = new GeoPlace.Builder(0);
        builder.address = "Springfield, IL, USA";
        builder.latLon = new LatLon(39.80, -89.64);
        Robolectric.buildService(StreetViewJobIntentService.class).create().get().onHandleWork(
                new Intent(context, StreetViewJobIntentService.class).setAction(STREETVIEW + ".action.get_image")
                        .putExtra(STREETVIEW + ".extra.bundle", MapUtils.createBundle(new String[] {STREETVIEW + ".extra.param_geoplace", STREETVIEW + ".extra.param_width",
                                STREETVIEW + ".extra.param_height", STREETVIEW + ".extra.param_refresh_cache", STREETVIEW + ".extra.param_get_preview", STREETVIEW + ".extra.param_request_code"},
                                builder.build(), 160, 90, false, true, 259L)));
        ShadowLooper.idleMainLooper();
        // Exactly one broadcast, the error status, is sent for the request.
        assertEquals(1, received.size());
        assertEquals("ERR NO SUBSCRIPTION", received.get(0).getStringExtra(STREETVIEW + ".extra.result_meta_status"));
        // The default of true means only a stored false passes.
        assertFalse(MapUtils.getPreferences(context).getBoolean("PREFS_ENABLE_STREETVIEW", true));
    }
}
