/*
 * Tests the screens that show places, stops, favourites and search history. Each one drives a
 * screen under Robolectric and runs by hand the job its service would run on a device. Before each
 * test the local server is started, a fresh route manager is installed and broadcasts from the
 * points-of-interest service are collected. Queued work is either rebuilt here as an intent and
 * passed to onHandleWork, or read back from the job scheduler shadow's kept list. Main-thread work
 * is then drained with idle() before the screen is read. Tests that change the default time zone
 * or locale restore it in a finally block, because those defaults are shared with every later test
 * in the JVM.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.chatbot.MapMarker;
import app.chatbot.MapOverlayItem;
import app.chatbot.MapUtils;
import app.route.RouteManager;
import app.route.RouteProvider;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.EditFavoriteActivity;
import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.MainScreenAnswersTest;
import com.albetia.smarttruckroute4.NearbyPoisActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.StreetViewActivity;
import com.albetia.smarttruckroute4.ViaActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.LongFunction;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the places, stops and favourites screens show of the services' answers. */
@RunWith(RobolectricTestRunner.class)
public class PlacesScreensTest {

    static final String POIS = PlacesServerJobsTest.POIS;
    /**
     * Prefix of the geoplaces service's actions, extras and broadcast.
     */
    static final String GEOPLACES = "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds only the POIS broadcasts; tests that read geoplaces answers collect those separately.
     */
    List<Intent> received;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        RouteManager.instance = new RouteManager(context);
        received = Broadcasts.collect(context, POIS);
    }

    /**
     * Builds a place from just a name and coordinates; other tests use it for starts, stops and
     * destinations.
     */
    public static GeoPlace stop(final String name, final double lat, final double lon) {
        final GeoPlace.Builder builder = new GeoPlace.Builder();
        builder.name = name;
        builder.latLon = new LatLon(lat, lon);
        return builder.build();
    }

    /**
     * Runs the main-thread tasks now due; delivered broadcasts and posted screen updates appear
     * only after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aReviewedPlaceShowsItsReviewsAsALinkOnTheInfoCard() throws Exception {
        // Creates a new place on the server and keeps its id, which the rating and the query below
        // refer to.
        final String id = PlacesServerJobsTest.postNew("/places/client_updates/new_poi.php", "type", "9720", "lat", "40", "lng", "-86");
        final PoiJobIntentService service = Robolectric.setupService(PoiJobIntentService.class);
        // A single comment with a rating of 4, so the card has exactly one entry to count.
        service.onHandleWork(PlacesServerJobsTest.work("upload_poi_comment", "param_poiid", id, "param_comment", "Clean", "param_rating", 4));
        PlacesServerJobsTest.downloadCategories();
        // the place as the search screen asks for it, shown on the main screen's card
        service.onHandleWork(new Intent(POIS + ".action.query_poi").putExtra(POIS + ".extra.bundle",
                MapUtils.createBundle(new String[] {POIS + ".extra.param_poiid", POIS + ".extra.param_silent"}, Long.parseLong(id), true)));
        idle();
        GeoPlace place = null;
        // Keeps the last broadcast that carries a place; if none arrives, place stays null.
        for (final Intent intent : received) if (intent.hasExtra(POIS + ".extra.result_geoplace")) place = intent.getParcelableExtra(POIS + ".extra.result_geoplace", GeoPlace.class);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.infocardFragment.showFavoriteGeoPlace(place, null, 0);

        assertEquals(View.VISIBLE, main.infocardFragment.ratingSection.getVisibility());
        final CharSequence link = main.infocardFragment.ratingText.getText();
        assertEquals("(1 review)", link.toString());
        // Exactly one clickable span, so the count text acts as a link.
        assertEquals(1, ((Spanned) link).getSpans(0, link.length(), ClickableSpan.class).length);
    }

    @Test
    public void theCardsWeatherLineGivesTheStationsHourAndSaysWhenNoConditionIsReported() {
        // a phone on Denver's time, a station on Chicago's (CST, 6 hours behind UTC, at -87.25)
        final TimeZone phone = TimeZone.getDefault();
        // The phone is put on Denver time, so a match below shows the hour is read on the
        // station's clock, not the phone's.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.infocardFragment.showGeoPlace(stop("Yard", 41.5, -87.25));
            // The weather job the card queued, run as the host would: the station reads nothing.
            final String weather = "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service";
            // before and after bracket the job, because the hour expected can change while the job
            // runs.
            final long before = System.currentTimeMillis();
            Robolectric.setupService(WeatherGovJobIntentService.class).onHandleWork(new Intent(weather + ".action.query_weather").putExtra(weather + ".extra.bundle",
                    MapUtils.createBundle(new String[] {weather + ".extra.param_latitude", weather + ".extra.param_longitude"}, 41.5, -87.25)));
            final long after = System.currentTimeMillis();
            idle();
            final String line = main.infocardFragment.weatherText.getText().toString();
            assertTrue(line, line.startsWith("Conditions unknown, Temperature unknown\n"));
            // the last observation, at 53 past, read on the station's clock
            final DateFormat station = DateFormat.getTimeInstance(DateFormat.SHORT);
            station.setTimeZone(TimeZone.getTimeZone("GMT-6"));
            // Works back to the latest :53 of an hour. For example, at 14:10 UTC, now minus 53
            // minutes is 13:17, floorMod by an hour gives 17 minutes, and now minus 17 minutes is
            // 13:53 UTC. GMT-6 shows that as 7:53.
            final LongFunction<String> observed = now -> "Observed at " + station.format(new Date(now - Math.floorMod(now - 53 * 60000, 3600000))) + " CST";
            // Either edge may match, since the clock can pass :53 during the job.
            assertTrue(line, line.contains(observed.apply(before)) || line.contains(observed.apply(after)));
        } finally {
            // Restores the phone's zone for the tests that follow.
            TimeZone.setDefault(phone);
        }
    }

    @Test
    public void choosingAPlaceInStreetViewWhereThereIsNoImageryGivesNone() {
        // The pinpoint extra opens the screen for choosing a location rather than only viewing
        // one.
        final StreetViewActivity screen = Robolectric.buildActivity(StreetViewActivity.class, new Intent(context, StreetViewActivity.class)
                .putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.geoPlace", stop("Yard", 41.5, -87.25))
                .putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.pinpoint", true)).setup().get();
        idle();
        // With no imagery at the place, the tap finishes the screen with RESULT_CANCELED instead
        // of returning a place.
        screen.findViewById(R.id.container).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void optimizeAppliesTheOrderTheServerGives() {
        final Bundle stops = new Bundle();
        final String via = "com.albetia.smarttruckroute4.viaactivity";
        stops.putParcelable(via + ".extra_via_start", stop("Start", 25.0, -80.0));
        stops.putParcelableArrayList(via + ".extra_via_list", new ArrayList<>(List.of(stop("Far", 25.3, -80.0),
                stop("Near", 25.1, -80.0))));
        stops.putParcelable(via + ".extra_via_destination", stop("Middle", 25.2, -80.0));
        final ViaActivity screen = Robolectric.buildActivity(ViaActivity.class,
                new Intent(context, ViaActivity.class).putExtra(via + ".extra_via_bundle", stops)).setup().get();
        // Start, Far, Near, Middle, copied into a new list so the expected order can be built from
        // the old positions.
        final List<GeoPlace> before = new ArrayList<>(screen.viaFragment.adapter.items);

        screen.optimizeButton.performClick();
        // Disabled while the job runs; it is enabled again, with its label restored, once the
        // answer arrives.
        assertFalse(screen.optimizeButton.isEnabled());
        // the job Optimize enqueued, run as the host would
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(new Intent(GEOPLACES + ".action.optimize_via")
                .putParcelableArrayListExtra(GEOPLACES + ".extra.param_geoplaces", new ArrayList<>(before)));
        idle();

        // Positions 0, 2, 3, 1 of the old list give Start, Near, Middle, Far. Comparing the whole
        // list checks that the screen applies the server's order exactly as given.
        assertEquals(List.of(before.get(0), before.get(2), before.get(3), before.get(1)), screen.viaFragment.adapter.items);
        assertTrue(screen.optimizeButton.isEnabled());
        assertEquals(context.getString(R.string.button_optimize_via), screen.optimizeButton.getText().toString());
    }

    @Test
    public void aFavouritesFileOf25ColumnsIsImported() throws Exception {
        // Registered before the job runs, so its answer is caught.
        final List<Intent> answers = Broadcasts.collect(context, GEOPLACES);
        // one column more than the narrowest layout the import takes
        final File file = File.createTempFile("favorites", ".csv");
        // The header has 25 columns; the row fills only Label, City, Lat, Lng and Avoid, with 41.5
        // and -87.25 in columns 15 and 16.
        Files.writeString(file.toPath(), "Label,Addr,BldgNum,Street,PostalBox,Neighborhood,City,Region,PostalCode,Country,Phone,"
                + "PlaceId,PoiId,Attributions,Lat,Lng,Lat2,Lng2,Url,UriIcon,IconColor,Created,Modified,Notes,Avoid\n"
                + "Yard,,,,,,Gary,,,,,,,,41.5,-87.25,,,,,,,,,false\n");
        // the job the favourites screen queues for the file picked
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(new Intent(GEOPLACES + ".action.import_csv")
                .putExtra(GEOPLACES + ".extra.param_uri", Uri.fromFile(file)));
        idle();

        final Intent answer = answers.get(answers.size() - 1);
        assertNull(answer.getStringExtra(GEOPLACES + ".extra.result_import_csv_error_msg"));
        // -1 is only the default for a missing extra; the answer reports one place imported and no
        // error message.
        assertEquals(1, answer.getIntExtra(GEOPLACES + ".extra.result_import_csv", -1));
    }

    /** A new favourite typed in, then Back; the prompt's button of the given kind is pressed. */
    static EditFavoriteActivity backThrough(final int button) {
        final EditFavoriteActivity editor = Robolectric.buildActivity(EditFavoriteActivity.class).setup().get();
        editor.editFragment.nameField.setText("Yard");
        editor.editFragment.latitudeField.setText("41.5");
        editor.editFragment.longitudeField.setText("-87.25");
        idle();
        // Typing sets the editor's favorite flag, which a save clears. It is checked here so that
        // Back is sure to bring up the prompt.
        assertTrue(editor.favorite);
        // Back with unsaved changes shows the prompt; the idle puts it up before its button is
        // pressed.
        editor.dispatchBack();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return editor;
    }

    @Test
    public void theFavouriteEditorsBackPromptDiscardsOrSaves() {
        // Discard leaves with the changes unsaved
        EditFavoriteActivity editor = backThrough(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertTrue(editor.favorite);
        // Save stores the favourite, then leaves
        editor = backThrough(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(editor.favorite);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aFavouriteRenamedWhereTheDecimalMarkIsACommaIsSaved() {
        final Locale locale = Locale.getDefault();
        // Under the German locale decimals are written with a comma, so the coordinates the editor
        // holds must still be read back when saving.
        Locale.setDefault(Locale.GERMANY);
        try {
            final EditFavoriteActivity editor = Robolectric.buildActivity(EditFavoriteActivity.class, new Intent(context, EditFavoriteActivity.class)
                    .putExtra(GEOPLACES + ".extra.result_geoplace_id", 7L)
                    .putExtra(GEOPLACES + ".extra.result_geoplace", stop("Yard", 41.5, -87.25))
                    .putExtra(GEOPLACES + ".extra.result_favorite", new MapMarker(7L, "", 0, 1L, 1L, "", false, -1, -1, ""))).setup().get();
            editor.editFragment.nameField.setText("Home yard");
            idle();
            // save() returns true once the renamed favourite is stored, and the flag is cleared.
            assertTrue(editor.editFragment.save());
            assertFalse(editor.favorite);
        } finally {
            // Restores the locale for the tests that follow.
            Locale.setDefault(locale);
        }
    }

    /** Gas stations near the map's centre, as the search screen opens them from the main screen. */
    static NearbyPoisActivity nearbyGasStations() {
        // Opened at the given map centre; the gas shortcut starts the nearby screen, whose intent
        // is taken from the shadow and used to build it.
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()
                .putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LAT", 38.04)
                .putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LON", -84.50)).setup().get();
        search.findViewById(R.id.search_near_gas_textview).performClick();
        final NearbyPoisActivity nearby = Robolectric.buildActivity(NearbyPoisActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        idle();
        return nearby;
    }

    @Test
    public void nearbySearchTakesEveryDistanceItOffers() {
        final NearbyPoisActivity nearby = nearbyGasStations();
        final TextView distance = nearby.findViewById(R.id.search_distance);
        distance.performClick();
        final ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // the last and longest distance
        choices.performItemClick(null, 5, 5);
        assertEquals("Within 250 mi", distance.getText().toString());
    }

    @Test
    @Config(shadows = OdometerTest.KeptWork.class)
    public void aPlaceNameTheNearbySearchCannotFindSaysSo() throws Exception {
        final NearbyPoisActivity nearby = nearbyGasStations();
        nearby.findViewById(R.id.search_place).performClick();
        // "Another place", then a name no geocoder knows
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        final AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Nowhere Junction");
        // Cleared so that queued() finds only the look-up this click enqueues.
        OdometerTest.KeptWork.work.clear();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the look-up the prompt queued, run as the host would
        final GeocoderJobIntentService geocoder = Robolectric.setupService(GeocoderJobIntentService.class);
        // Runs the first queued look-up by name. The name matches no place, so the screen answers
        // with the try-again toast.
        MainScreenAnswersTest.run(() -> geocoder.onHandleWork(MainScreenAnswersTest.queued(".get_from_location_name").get(0)));
        assertEquals(context.getString(R.string.msg_place_not_found_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = OdometerTest.KeptWork.class)
    public void aSavedItineraryIsDoneWithoutAskingToSaveItAgain() throws Exception {
        // A new itinerary, not named yet, as the main screen hands it over.
        final String itinerary = "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary";
        final Bundle stops = new Bundle();
        // With a null label the itinerary has no name yet, so saving goes through the naming
        // dialog.
        stops.putString(itinerary + "_label", null);
        stops.putParcelableArrayList(itinerary + "_list", new ArrayList<>(List.of(stop("Start", 25.0, -80.0), stop("End", 25.2, -80.0))));
        final ItinerariesActivity screen = Robolectric.buildActivity(ItinerariesActivity.class,
                new Intent(context, ItinerariesActivity.class).putExtra(itinerary + "_bundle", stops)).setup().get();
        idle();
        final View done = screen.findViewById(R.id.save_button);
        // Done with unsaved changes asks whether to save; Yes leads to the naming dialog.
        done.performClick();
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to save the changes?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(android.R.id.text1)).setText("Trip");
        // Cleared so that queued() finds only the insert this name enqueues.
        OdometerTest.KeptWork.work.clear();
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the save the name dialog queued, run as the host would
        final GeoPlacesJobIntentService places = Robolectric.setupService(GeoPlacesJobIntentService.class);
        MainScreenAnswersTest.run(() -> places.onHandleWork(MainScreenAnswersTest.queued(".insert_itinerary").get(0)));
        idle();
        // nothing is left to save
        assertFalse(screen.itineraryDetailFragment.menuItem.isEnabled());

        done.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void theCardsRadiusLinkDrawsACircleOfTheMilesTyped() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.infocardFragment.showGeoPlace(stop("Yard", 41.5, -87.25));
        final TextView link = main.findViewById(R.id.infocard_add_phone_link);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Radius around this place, in miles", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((EditText) dialog.findViewById(android.R.id.text1)).setText("5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The circle's worker runs on WorkManager's own thread; its answer reaches the map on the main thread.
        final Map<?, ?> shapes = (Map<?, ?>) main.mapController.shapes.second;
        // Polls up to 100 times, 100 ms apart (about 10 seconds), idling each time so the answer
        // posted to the main thread is delivered.
        for (int i = 0; i < 100 && shapes.isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        // 5 miles is 5 × 1609.344 = 8046.72 metres; the tolerance is 0.1 metre.
        assertEquals(8046.7, ((MapOverlayItem) shapes.values().iterator().next()).circle.getRadius(), 0.1);
    }

    @Test
    public void theSearchScreenShowsFiveRecentPlacesAndMoreHistory() throws Exception {
        // six places looked at, a millisecond apart: the newest five are shown, with the way to the rest
        final String[] names = {"Oldest", "Fifth", "Fourth", "Third", "Second", "Newest"};
        for (int i = 0; i < names.length; i++) {
            final long now = System.currentTimeMillis();
            while (System.currentTimeMillis() == now) Thread.onSpinWait();
            // Latitudes 40 to 45, so each stored place has its own position as well as its own
            // name.
            context.getContentResolver().insert(RouteProvider.URI_GEOPLACES, stop(names[i], 40.0 + i, -90.0).toContentValues(null));
        }
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final TextView fifth = search.findViewById(R.id.history_item_5_textview);
        // The history cursor loads off the main thread; this polls up to 100 times, 50 ms apart,
        // idling each time.
        for (int i = 0; i < 100 && search.historyFragment.cursor == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // The fifth slot holds "Fifth", the fifth newest, which leaves "Oldest" to the rest of the
        // history offered by the link checked below.
        assertEquals(View.VISIBLE, fifth.getVisibility());
        assertTrue(fifth.getText().toString().contains("Fifth"));
        assertEquals(View.VISIBLE, search.findViewById(R.id.history_item_clear_history_textview).getVisibility());
    }
}
