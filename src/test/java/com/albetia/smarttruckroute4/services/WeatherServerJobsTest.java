package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.chatbot.MapUtils;
import app.intents.IntentFactory;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

import java.io.File;
import java.nio.file.Files;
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

/** The weather, Street View and voice report jobs, run against the local server as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherServerJobsTest {

    static final String WEATHER = "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service";
    static final String STREETVIEW = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service";
    static final String TTS = "com.albetia.smarttruckroute4.services.broadcast.text_to_speech_service";

    final Context context = RuntimeEnvironment.getApplication();
    List<Intent> received;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        received = Broadcasts.collect(context, WEATHER, STREETVIEW, TTS);
    }

    /** The extras bundle of the first broadcast that carries one under the name. */
    Bundle result(final String name) {
        ShadowLooper.idleMainLooper();
        for (final Intent intent : received) if (intent.hasExtra(name)) return intent.getBundleExtra(name);
        throw new AssertionError("no broadcast with " + name);
    }

    Bundle observation(final double lat, final double lon) {
        received.clear();
        Robolectric.buildService(WeatherGovJobIntentService.class).create().get().onHandleWork(
                IntentFactory.create(context, WeatherGovJobIntentService.class, WEATHER + ".action.query_weather")
                        .putExtra(WEATHER + ".extra.bundle", MapUtils.createBundle(new String[] {WEATHER + ".extra.param_latitude", WEATHER + ".extra.param_longitude"}, lat, lon)));
        return result(WEATHER + ".extra.result_current_observation");
    }

    /** No station reads here: the observation reaches the app with its time and zone, and no reading. */
    @Test
    public void theObservationNearAPositionReachesTheApp() {
        final Bundle minneapolis = observation(44.98, -93.27);
        assertEquals(44.98, minneapolis.getDouble(WEATHER + ".extra.result_latitude"), 0);
        assertEquals("CST", minneapolis.getString(WEATHER + ".extra.result_tz"));
        // the last hourly observation, read back from its date and zone
        final long age = System.currentTimeMillis() - minneapolis.getLong(WEATHER + ".extra.result_dt");
        assertTrue("age " + age, age >= 0 && age < 3600000);
        for (final String reading : new String[] {"temp", "humidity", "wind_spd", "wind_dir", "wind_gust", "weather_main", "weather_icon", "visibility", "pressure_sea", "windchill"})
            assertFalse(reading, minneapolis.containsKey(WEATHER + ".extra.result_" + reading));
    }

    @Test
    public void theRadarImageIsFetchedKeptAndPlacedOverTheLower48() {
        Robolectric.buildService(WeatherGovJobIntentService.class).create().get().onHandleWork(
                new Intent(context, WeatherGovJobIntentService.class).setAction(WEATHER + ".action.query_radar"));
        final Bundle radar = result(WEATHER + ".extra.result_radar");
        final String image = radar.getString(WEATHER + ".extra.result_bitmap");
        assertNotNull(image);
        assertTrue(new File(image).length() > 0);
        assertTrue(new File(context.getCacheDir(), "latest_radar.gif").exists());
        assertEquals(52, radar.getDouble(WEATHER + ".extra.result_north"), 1e-9);
        assertEquals(-128, radar.getDouble(WEATHER + ".extra.result_west"), 1e-9);
        assertEquals(-64, radar.getDouble(WEATHER + ".extra.result_east"), 1e-6);
        assertEquals(21.6, radar.getDouble(WEATHER + ".extra.result_south"), 1e-6);
    }

    /** Street View answers only for a subscription; without one the job ends there and turns the feature off. */
    @Test
    public void streetViewWithoutSubscriptionIsTurnedOff() {
        if (app.route.RouteManager.instance == null) app.route.RouteManager.instance = new app.route.RouteManager(context);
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
        assertEquals(1, received.size());
        assertEquals("ERR NO SUBSCRIPTION", received.get(0).getStringExtra(STREETVIEW + ".extra.result_meta_status"));
        assertFalse(MapUtils.getPreferences(context).getBoolean("PREFS_ENABLE_STREETVIEW", true));
    }

    /** A queued recording goes, with a token from the token service, to speech recognition, which hears nothing: "nothing recognised" (9), the recording done with. */
    @Test
    public void aVoiceRecordingIsSentAndNothingIsRecognised() throws Exception {
        final String name = "incidentReport_" + System.currentTimeMillis() + "_44.98_-93.27_null_90.0.awb";
        final File recording = new File(context.getCacheDir(), name);
        Files.write(recording.toPath(), "#!AMR-WB\n".getBytes());
        Robolectric.buildService(ReportJobIntentService.class).create().get().onHandleWork(new Intent(context, ReportJobIntentService.class)
                .setAction("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.action.upload_voice_recording")
                .putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_body", name));
        ShadowLooper.idleMainLooper();
        assertEquals(9, received.get(0).getIntExtra(TTS + "event_voice_report_error", -1));
        assertFalse(recording.exists());
    }
}
