package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;
import app.location.NamedLatLng;
import app.route.ControlProviderMetadata;
import app.route.Placemark;
import app.location.LocationSettingsListener;
import app.route.ChangeUris;
import app.route.RouteManager;
import app.settings.SettingsPrefs;
import app.ui.MainClickListener;
import app.ui.RouteDetailsAdapter;
import app.ui.RouteEntry;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.Broadcasts;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.OdometerTest;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.PlacesScreensTest;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen follows what the services answer while it is bound to the location service:
 * fixes, a calculated route, the account check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = OdometerTest.KeptWork.class)
public class MainScreenAnswersTest {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void startTheMainScreen() throws Exception {
        LocalServer.start();
        RouteManager.instance = new RouteManager(app);
        // No fix and the day theme left over from another test: the screen starts as on a new day.
        com.albetia.smarttruckroute4.Application.setLastLocation(null);
        com.albetia.smarttruckroute4.Application.setNavigating(false);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Night turns the map only, so the hour at the test place doesn't rebuild the screen.
        MapUtils.getPreferences(app).edit().putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The host's part: binding hands over the location service's own binder, and the device is online.
        Intent bind = new Intent(app, LocationUpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, LocationUpdateService.class),
                Robolectric.setupService(LocationUpdateService.class).onBind(bind));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The screens of earlier tests still hear the local broadcasts, and JobIntentService keeps the job
        // scheduler of the app it first queued for: this test's screen starts with neither.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        clearWorkEnqueuers();
        OdometerTest.KeptWork.work.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No fix and no navigation left behind for the next test class's screens. */
    @After
    public void leaveNoFixNorNavigation() throws Exception {
        clearWorkEnqueuers();
        com.albetia.smarttruckroute4.Application.setLastLocation(null);
        com.albetia.smarttruckroute4.Application.setNavigating(false);
    }

    /** JobIntentService keeps the job scheduler of the app it first queued for. */
    static void clearWorkEnqueuers() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Runs a service's job off the main thread, as the job scheduler does, and delivers its broadcasts. */
    public static void run(Runnable job) throws Exception {
        FutureTask<Void> task = new FutureTask<>(job, null);
        new Thread(task).start();
        task.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The jobs the app has queued on the host's job scheduler whose action ends so, oldest first. */
    public static List<Intent> queued(String action) {
        return OdometerTest.KeptWork.work.stream().filter(job -> job.getAction().endsWith(action)).collect(Collectors.toList());
    }

    static Location fix(double lat, double lon, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    static void assertAt(double lat, double lon, LatLng at) {
        assertEquals(lat, at.latitude, 1e-6);
        assertEquals(lon, at.longitude, 1e-6);
    }

    @Test
    public void twoFixesMoveTheMarkerAndTheFollowingCameraAndShowTheSpeed() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).simulateLocation(fix(25.0, -80.0, 20f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertAt(25.0, -80.0, main.locationMarker.getPosition());
        assertAt(25.0, -80.0, main.googleMap.getCameraPosition().target);

        // The driver follows the location (the "my location" button), and drives on at 25 m/s.
        new MainClickListener(main, 15).onClick(null);
        shadowOf(locations).simulateLocation(fix(25.01, -80.0, 25f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertAt(25.01, -80.0, main.locationMarker.getPosition());
        assertAt(25.01, -80.0, main.googleMap.getCameraPosition().target);
        assertEquals("56 mph", main.navPanelFragment.speedSecondaryText.getText().toString());
    }

    /** A route from Depot to Yard, calculated by the local server. */
    void calculateRoute() throws Exception {
        calculateRoute(true);
    }

    /** The same route, from where the truck is when the start is not kept. */
    void calculateRoute(boolean preserveStart) throws Exception {
        Route.Builder builder = new Route.Builder();
        GeoPlace.Builder start = new GeoPlace.Builder(0);
        start.name = "Depot";
        start.latLon = new LatLon(25.0, -80.0);
        builder.startPosition = start.build();
        GeoPlace.Builder end = new GeoPlace.Builder(0);
        end.name = "Yard";
        end.latLon = new LatLon(25.02, -79.98);
        builder.endPosition = end.build();
        builder.setType(Route.TYPE_TRUCK_QUICKEST);
        builder.preserveStart = preserveStart;
        // The job as RouteJobIntentService.enqueueRoute queues it.
        String route = "com.albetia.smarttruckroute4.services.broadcast.route_intent_service";
        RouteJobIntentService service = Robolectric.setupService(RouteJobIntentService.class);
        Intent job = new Intent(app, RouteJobIntentService.class).setAction(route + ".action.create_route")
                .putExtra(route + ".extra.param_route", builder.build())
                .putExtra(route + ".extra.param_vehicle", Vehicle.preset(17));
        run(() -> service.onHandleWork(job));
    }

    /** Runs the analysis of a fix as AnalyzeJobIntentService.enqueueAnalyze queues it. */
    void analyze(Location fix) throws Exception {
        String analyze = "com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service";
        AnalyzeJobIntentService service = Robolectric.setupService(AnalyzeJobIntentService.class);
        Intent job = new Intent(app, AnalyzeJobIntentService.class).setAction(analyze + ".action.analyze")
                .putExtra(analyze + ".extra.param_location", fix);
        run(() -> service.onHandleWork(job));
    }

    /** The job scheduler this test's app queues its jobs on. */
    JobScheduler jobScheduler() throws Exception {
        clearWorkEnqueuers();
        return app.getSystemService(JobScheduler.class);
    }

    @Test
    public void inNavigationTheRouteServiceAnalysesEachFixAndTheNavPanelShowsHeadingAndArrival() throws Exception {
        // The host's part: binding hands over the route update service's own binder.
        Intent bind = new Intent(app, RouteUpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, RouteUpdateService.class),
                Robolectric.setupService(RouteUpdateService.class).onBind(bind));
        LocationManager locations = app.getSystemService(LocationManager.class);
        long time = System.currentTimeMillis();
        shadowOf(locations).simulateLocation(Fixes.driving(25.0, -80.0, time));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A route from here switches to navigation.
        calculateRoute(false);
        assertTrue(com.albetia.smarttruckroute4.Application.isNavigating());

        JobScheduler scheduler = jobScheduler();
        scheduler.cancel(2147469647);
        Location fix = Fixes.driving(25.005, -79.995, time + 30000L);
        fix.setBearing(45f);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(scheduler.getPendingJob(2147469647));

        analyze(fix);
        assertEquals("NE", main.navPanelFragment.headingText.getText().toString());
        assertTrue(main.navPanelFragment.etaDisplayText.getText().length() > 0);
    }

    @Test
    public void theRouteDetailsScreenShowsTheSummaryWithTheArrivalTime() throws Exception {
        calculateRoute();
        analyze(Fixes.driving(25.0, -80.0, System.currentTimeMillis()));
        main.handleNavigationItem(main.navigationView.getMenu().findItem(R.id.nav_route_info));
        Intent details = shadowOf(main).getNextStartedActivity();

        // 3 km at the server's 80 km/h: 1.9 mi, two minutes from now, with the zone the driver asked to see.
        MapUtils.getPreferences(app).edit().putBoolean("PREFS_SHOW_TIMEZONE", true).apply();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            SimpleDateFormat format = new SimpleDateFormat("h:mm a z", Locale.US);
            String before = format.format(new Date(System.currentTimeMillis() + 120000L));
            RouteDetailsActivity screen = Robolectric.buildActivity(RouteDetailsActivity.class, details).setup().get();
            String after = format.format(new Date(System.currentTimeMillis() + 120000L));
            String summary = ((TextView) screen.findViewById(R.id.main_info)).getText().toString();
            assertTrue(summary, summary.contains(" 1.9 mi,"));
            assertTrue(summary, summary.endsWith("arriving " + before) || summary.endsWith("arriving " + after));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theSharedRouteSaysEachLegBeforeTheManeuverItLeadsTo() throws Exception {
        calculateRoute();
        main.handleNavigationItem(main.navigationView.getMenu().findItem(R.id.nav_route_info));
        RouteDetailsActivity screen = Robolectric.buildActivity(RouteDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(screen).clickMenuItem(R.id.item_import_share);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The 3 km from the start to the destination, before the arrival.
        assertTrue(text, text.contains("Continue 1.9 mi ("));
    }

    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
    }

    @Test
    public void routeDetailsRowsKeepTheirStreetViewAndWeatherAnswersAndAskNoMore() throws Exception {
        calculateRoute();
        MapUtils.getPreferences(app).edit().putBoolean("PREFS_ENABLE_STREETVIEW", true).putBoolean("PREFS_ROUTE_DETAILS_WEATHER", true).apply();
        main.handleNavigationItem(main.navigationView.getMenu().findItem(R.id.nav_route_info));
        RouteDetailsActivity screen = Robolectric.buildActivity(RouteDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RouteDetailsAdapter rows = screen.detailsFragment.adapter;
        layOut(screen.detailsFragment.recyclerView);

        // The Street View and weather jobs the rows queued, run as the host would.
        StreetViewJobIntentService images = Robolectric.setupService(StreetViewJobIntentService.class);
        WeatherGovJobIntentService forecasts = Robolectric.setupService(WeatherGovJobIntentService.class);
        for (Intent job : queued(".get_image_placemark")) {
            run(() -> images.onHandleWork(job));
        }
        for (Intent job : queued(".query_weather_for_route")) {
            run(() -> forecasts.onHandleWork(job));
        }
        for (Object item : rows.items) {
            if (((RouteEntry) item).type != null) {
                // No imagery for an unpaid account; the weather as the server reads it.
                assertEquals(Boolean.FALSE, ((RouteEntry) item).favorite);
                assertNotNull(((RouteEntry) item).extras);
            }
        }

        // Drawn again with Street View and weather still on, the rows ask for nothing more.
        assertTrue(SettingsPrefs.isStreetViewEnabled(app));
        OdometerTest.KeptWork.work.clear();
        rows.notifyDataSetChanged();
        layOut(screen.detailsFragment.recyclerView);
        assertTrue(queued(".get_image_placemark").isEmpty());
        assertTrue(queued(".query_weather_for_route").isEmpty());
    }

    @Test
    public void theCardsStreetViewOpensOnThePanoramaFound() throws Exception {
        MapUtils.getPreferences(app).edit().putBoolean("PREFS_ENABLE_STREETVIEW", true).apply();
        GeoPlace yard = PlacesScreensTest.stop("Yard", 25.02, -79.98);
        // The panorama a paid lookup stored for the place (at the card's image size) answers from the cache.
        ContentValues found = new ContentValues();
        found.put("_svcdata1", StreetViewJobIntentService.buildCacheKey(yard, 160, 90, null));
        found.put("_svcdata4", 25.0201);
        found.put("_svcdata5", -79.9801);
        found.put("_svcdata6", "pano-yard");
        app.getContentResolver().insert(ControlProviderMetadata.Images.CONTENT_URI, found);
        main.infocardFragment.showGeoPlace(yard);
        assertEquals(View.VISIBLE, main.bottomBarView.getVisibility());

        // The image job the card queued, run as the host would: Street View opens on the panorama.
        StreetViewJobIntentService images = Robolectric.setupService(StreetViewJobIntentService.class);
        run(() -> images.onHandleWork(queued(".get_image").get(0)));
        main.bottomBarView.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(main, StreetViewActivity.class), opened.getComponent());
        assertEquals(yard, opened.getParcelableExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.geoPlace", GeoPlace.class));
        assertEquals("pano-yard", opened.getParcelableExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.info", NamedLatLng.class).name);
    }

    @Test
    public void aRouteTheServerAnswersIsDrawnWithItsSummaryAndTheDrawersRouteItems() throws Exception {
        calculateRoute();
        List<LatLng> line = main.routePolyline.getPoints();
        assertAt(25.0, -80.0, line.get(0));
        assertAt(25.02, -79.98, line.get(line.size() - 1));
        assertEquals(View.VISIBLE, main.infocardView.getVisibility());
        assertEquals("Yard", main.distanceTextView.getText().toString());
        assertTrue(main.poiButtonLabel.getText().toString().contains("\n"));
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_route_overview).isVisible());
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_route_info).isVisible());
    }

    @Test
    public void anUnpaidAccountIsToldASubscriptionIsRequired() throws Exception {
        // The account check the main screen sends when it binds (request 265), answered unpaid.
        AccountJobIntentService service = Robolectric.setupService(AccountJobIntentService.class);
        Intent job = new Intent(app, AccountJobIntentService.class)
                .setAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.get_account")
                .putExtra(AccountJobIntentService.EXTRA_PARAM_REQUEST_CODE, 265);
        run(() -> service.onHandleWork(job));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("A subscription is required"));
    }

    @Test
    public void theNavPanelsRerouteShowsItsProgressAndACancelReleasesTheScreen() throws Exception {
        calculateRoute();
        View refresh = new View(main);
        refresh.setId(R.id.panel_refresh_icon);
        main.onNavPanelClick(refresh);
        assertTrue(main.progressDialog.isShowing());
        main.progressDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.progressDialog);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, main.getRequestedOrientation());
    }

    @Test
    public void aServiceWithoutLocationPermissionGetsTheUserAskedAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupService(LocationUpdateService.class).setUpdateParameters(1000L, 1000L, 0f);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.location_permission_rationale),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * The speech service's part, which the local server stand-in leaves undone (it recognises
     * nothing): in front of that server while the job runs, it hears the words in a recording and
     * passes the other requests on. Returns the report forms the app posted.
     */
    static List<String> hearing(String words, Runnable job) throws Exception {
        String server = System.getProperty("server.address");
        List<String> reports = new ArrayList<>();
        HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        front.createContext("/", exchange -> {
            String body = LocalServer.body(exchange);
            byte[] answer = ("{\"results\":[{\"alternatives\":[{\"transcript\":\"" + words + "\"}]}]}").getBytes(StandardCharsets.UTF_8);
            if (!exchange.getRequestURI().getPath().endsWith("/speech:recognize")) {
                if (exchange.getRequestURI().getPath().endsWith("/str-report.php")) {
                    reports.add(body);
                }
                HttpURLConnection on = (HttpURLConnection) new URL(server + exchange.getRequestURI()).openConnection();
                on.setRequestMethod(exchange.getRequestMethod());
                on.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                on.setDoOutput(!body.isEmpty());
                if (!body.isEmpty()) {
                    on.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                }
                answer = on.getInputStream().readAllBytes();
            }
            LocalServer.answer(exchange, 200, "application/json", answer);
        });
        front.start();
        System.setProperty("server.address", "http://127.0.0.1:" + front.getAddress().getPort());
        try {
            run(job);
        } finally {
            System.setProperty("server.address", server);
            front.stop(0);
        }
        return reports;
    }

    @Test
    public void theNavPanelsVoiceReportRecordsTenSecondsAfterThePromptAndIsSentWithTheDrivesSpeedAndHeading() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // On the route, at 20 m/s heading 62°.
        calculateRoute();
        Location drive = Fixes.driving(25.0, -80.0, System.currentTimeMillis());
        drive.setBearing(62f);
        analyze(drive);
        // The host's part: the speech engine is ready, and ends the short pause after the spoken prompt.
        TextToSpeechService speech = Robolectric.buildService(TextToSpeechService.class).create().startCommand(0, 1).get();
        speech.onInit(TextToSpeech.SUCCESS);
        main.navPanelFragment.voiceCard.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        speech.utteranceListener.onDone("INCIDENT_REPORT_START_PAUSE_UTTERANCE_ID");
        // The microphone's part: the recorder's file holds what it heard.
        File recording = new File(shadowOf(TextToSpeechService.recorder).getOutputPath());
        Files.write(recording.toPath(), "#!AMR-WB\n".getBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // No speech engine is left for the next tests.
        speech.onDestroy();

        // The recording's upload, among the jobs the screen queued meanwhile: heard, and sent as a report.
        Intent upload = queued(".upload_voice_recording").get(0);
        ReportJobIntentService reports = Robolectric.setupService(ReportJobIntentService.class);
        List<String> sent = hearing("left lane closed", () -> reports.onHandleWork(upload));
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("&current_speed=20.0&current_heading=62.0"));
        assertEquals(main.getString(R.string.reportThankYou), ShadowToast.getTextOfLatestToast());
        assertFalse(recording.exists());
    }

    /** A place picked by its coordinates on the card, whose "Find the address" link is clicked. */
    void findTheAddress(double lat, double lon) {
        GeoPlace.Builder point = new GeoPlace.Builder(0);
        point.name = lat + "," + lon;
        point.latLon = new LatLon(lat, lon);
        InfocardFragment card = main.infocardFragment;
        card.showPlaceWithFavorite(point.build(), null);
        Spanned link = (Spanned) card.addressText.getText();
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(card.addressText);
    }

    @Test
    public void findTheAddressOnTheCardShowsTheAddressFoundThereAndNotOnAnotherPlacesCard() throws Exception {
        findTheAddress(25.0, -80.0);
        // Another place on the card before the first answer; the jobs the links queued, run as the host would.
        findTheAddress(26.0, -81.0);
        GeocoderJobIntentService service = Robolectric.setupService(GeocoderJobIntentService.class);
        run(() -> service.onHandleWork(queued(".get_from_location").get(0)));
        assertFalse(main.infocardFragment.addressText.getText().toString().startsWith("25.0"));
        run(() -> service.onHandleWork(queued(".get_from_location").get(1)));
        // The local server's address at a position is its coordinates.
        assertEquals("26.000000,-81.000000", main.infocardFragment.addressText.getText().toString());
    }

    @Test
    public void aPlaceWithAReportTimeButNoOpenOrClosedStateShowsItsStatusAsUnknown() {
        // A place whose reports carry a time but no open/closed state, with one report an hour ago.
        PoiAmenities.Builder amenities = new PoiAmenities.Builder();
        amenities.surveyTimestamp = System.currentTimeMillis();
        amenities.jsonPreviousReports = "[{\"timestamp\": " + (System.currentTimeMillis() / 1000L - 3600L) + ", \"open\": 1, \"close\": 0}]";
        main.infocardFragment.showAmenities(amenities.build());
        assertEquals(View.VISIBLE, main.infocardFragment.statusSection.getVisibility());
        assertTrue(main.infocardFragment.statusText.getText().toString().contains("Open/Closed Status: Unknown"));
    }

    @Test
    public void aMetricWeightPerAxleLimitOnTheCardReadsWithoutAMinusSign() {
        GeoPlace.Builder place = new GeoPlace.Builder(0);
        place.name = "Bridge";
        place.latLon = new LatLon(25.0, -80.0);
        // A weight per axle limit of 12,000 kg (a negative limit is metric).
        Restriction limit = new Restriction(null, null, null, null, null, null, null, -12000, null, null,
                null, null, null, null, null, null, null, null, null, null, null);
        main.infocardFragment.showRestriction(place.build(), limit);
        assertEquals("No Weight Per Axle > " + String.format(Locale.getDefault(), "%,d", 12000) + " kg",
                main.infocardFragment.addressText.getText().toString());
    }

    @Test
    public void aWeighStationAnsweredOpenIsReportedAndTheServerTakesIt() throws Exception {
        GeoPlace.Builder station = new GeoPlace.Builder(0);
        station.latLon = new LatLon(25.77, -80.19);
        station.placeId = "ws12";
        // The card's link to submit the station's status asks 100 ms later (InfocardLinkSpan kind 13).
        main.weighStationPrompt.schedule(station.build(), 100L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes_open).performClick();
        // The report job the answer queued, run as the host would.
        String reports = "com.albetia.smarttruckroute4.services.broadcast.report_intent_service";
        List<Intent> answers = Broadcasts.collect(app, reports);
        ReportJobIntentService service = Robolectric.setupService(ReportJobIntentService.class);
        run(() -> service.onHandleWork(queued(".survey_report").get(0)));
        assertEquals(0, answers.get(0).getIntExtra(reports + ".extra_survey_report_result", 9));
        assertEquals("ws12", answers.get(0).getStringExtra(reports + ".extra.survey_report_poiid"));
    }

    @Test
    public void locationOffWithNoWayToTurnItOnHereAsksToTurnItOnInTheSettings() {
        // GPS is off and the settings check fails without a resolution.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        new LocationSettingsListener(Robolectric.setupService(LocationUpdateService.class), null).onFailure(new ApiException(Status.RESULT_INTERNAL_ERROR));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.message_turn_on_location),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        shadowOf(main).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aStopAddedFromTheDrawerWhileNavigatingIsShownOnTheCard() {
        // Navigating (the mode's flag; no route service is left to hear the next tests' fixes).
        com.albetia.smarttruckroute4.Application.setNavigating(true);
        // Stops -> Add -> a place -> "Add as stop": the search's answer to the stops screen (request 251).
        GeoPlace.Builder stop = new GeoPlace.Builder(0);
        stop.name = "Truck stop";
        stop.latLon = new LatLon(25.01, -80.01);
        Bundle result = new Bundle();
        result.putParcelable("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", stop.build());
        main.handleActivityResult(251, -1, new Intent().putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT", result));
        main.handleActivityResult();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Truck stop", main.infocardFragment.geoPlace.name);
    }

    @Test
    public void aPlaceAddedFromTheCardToAnEmptyItineraryGoesBackInItsListAfterYourLocation() {
        // An itinerary with no stops yet, whose "add a stop" search brought its bundle back to the main screen.
        String itinerary = "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary";
        main.itineraryBundle = new Bundle();
        main.itineraryBundle.putString(itinerary + "_label", "Trip");
        main.infocardFragment.showGeoPlace(PlacesScreensTest.stop("Truck stop", 25.01, -80.01));
        main.infocardFragment.addStopButton.performClick();
        Bundle back = shadowOf(main).getNextStartedActivity().getBundleExtra(itinerary + "_bundle");
        List<GeoPlace> stops = back.getParcelableArrayList(itinerary + "_list", GeoPlace.class);
        assertEquals("Your location", stops.get(0).name);
        assertEquals("Truck stop", stops.get(1).name);
    }

    @Test
    public void theFirstEldRowOfAMainScreenSessionIsMarkedAsTheSessionsStart() throws Exception {
        // The last session ends with the screen, and the next one binds the location service.
        main.finish();
        controller.destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The session's first ELD status, as TripStatsJobIntentService.enqueueInsertEld queues it.
        String trips = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service";
        TripStatsJobIntentService service = Robolectric.setupService(TripStatsJobIntentService.class);
        Intent job = new Intent(app, TripStatsJobIntentService.class).setAction(trips + ".action.insert_eld")
                .putExtra(trips + ".extra.param_timestamp", System.currentTimeMillis()).putExtra(trips + ".extra.param_eld", 1);
        run(() -> service.onHandleWork(job));
        try (Cursor rows = app.getContentResolver().query(ChangeUris.ELD_URI, new String[] {"_data24"}, "_data24 = 1", null, null)) {
            assertEquals(1, rows.getCount());
        }
    }
}
