/*
 * Builds real screens under Robolectric and checks the words and icons they show. The first test
 * copies a route's KML from the test resources into the route manager's file. It then stores the
 * route's JSON with a vehicle preset in the database, loads and commits the route, and lays out
 * the details list at a fixed size so its rows are bound and can be read. The second test opens
 * the settings screen and clicks into the General and Voice headers in turn. After each click it
 * reads a preference summary from whichever fragment fills the settings container, popping the
 * back stack in between so the header list is shown again.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.route.RouteManager;
import app.settings.SettingsFragment;
import app.settings.TtsSettingsFragment;
import app.ui.EldViewHolder;

import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.PlacesScreensTest;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Screens whose words and icons the code names by number: the route details rows, and the
 * General and Voice settings.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberedResourcesTest {

    @Test
    public void routeDetailsRowsSayEachManeuverWithItsIcon() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final RouteManager manager = new RouteManager(context);
        // The route code reaches the manager through this static field, so the manager built over
        // the test context is installed before anything loads or reads the route.
        RouteManager.instance = manager;
        final Route.Builder builder = new Route.Builder();
        builder.startPosition = PlacesScreensTest.stop("Start", 25.0, -80.0);
        builder.endPosition = PlacesScreensTest.stop("Yard", 25.02, -79.98);
        builder.setType(Route.TYPE_TRUCK_QUICKEST);
        builder.addViaPlace(PlacesScreensTest.stop("Depot", 25.01, -79.99));
        // The KML is written byte for byte into the file that loadRouteFromFile reads. The
        // try-with-resources closes both streams before that load, so the file is complete when it
        // is read.
        try (InputStream in = getClass().getResourceAsStream("/routes/small-route.kml");
             OutputStream out = new FileOutputStream(manager.getRouteFile())) {
            out.write(in.readAllBytes());
        }
        // The start, end, via stop and route type go to the database as the route's JSON, stored
        // beside the vehicle's JSON.
        manager.dbHelper.insertRoute(builder.build().toJson().toString(), Vehicle.preset(17).toJson().toString());
        // Both calls return 0 on this route. Asserting that stops the test here if the route did
        // not load, instead of failing later on an empty list.
        assertEquals(0, manager.loadRouteFromFile());
        assertEquals(0, manager.commitTempRoute());

        final RouteDetailsActivity activity = Robolectric.buildActivity(RouteDetailsActivity.class).setup().get();
        // Runs the main-thread work the activity posted, so the details fragment has its data
        // before the list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = activity.detailsFragment.recyclerView;
        // A RecyclerView binds only rows it has laid out. Without this measure and layout at an
        // exact 720 by 4000 pixels, findViewHolderForAdapterPosition would return null for the
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);

        // The route heads north, passes its stop and arrives: each row says so beside its
        // maneuver's icon.
        final List<String> rows = new ArrayList<>();
        // One row per place of the route: start, via stop and destination, which gives the three
        // subtitles compared below.
        for (int i = 0; i < manager.getPlaces().size(); i++) {
            final EldViewHolder row = (EldViewHolder) list.findViewHolderForAdapterPosition(i);
            assertNotNull(row.iconView.getDrawable());
            rows.add(row.subtitleText.getText().toString());
        }
        assertEquals(List.of("Head north on US-1 N", "Depot", "You have reached your destination"), rows);
        // The first row's leg to the stop and what is left to the end.
        final EldViewHolder first = (EldViewHolder) list.findViewHolderForAdapterPosition(0);
        // The Depot lies midway between the start and end coordinates (0.01 degree each way), and
        // the leg shown here is half the total: 1.3 mi of 2.6 mi.
        assertEquals("1.3 mi, 3 min to the next stop", first.totalText.getText().toString());
        assertEquals("2.6 mi, 6 min to the destination", first.hoursText.getText().toString());
        // The stop's row: how far it lies from the start.
        assertEquals("1.3 mi, 3 min from the start",
                ((EldViewHolder) list.findViewHolderForAdapterPosition(1)).dateText.getText().toString());
    }

    @Test
    public void generalShowsTheTimeFormatAndVoiceItsGuidanceSummary() {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the activity's first fragment transaction, so shown() finds the header list.
        shadowOf(Looper.getMainLooper()).idle();

        final PreferenceFragmentCompat top = (PreferenceFragmentCompat) shown(activity);
        // The click replaces the fragment in the settings container; the idle after it lets that
        // transaction run.
        top.findPreference("pref_header_general").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final SettingsFragment general = (SettingsFragment) shown(activity);
        // The summary is the time now, as "h:mm a" writes it.
        assertTrue(general.findPreference("PREFS_SHOW_TIMEZONE").getSummary().toString().matches("\\d{1,2}:\\d\\d [AP]M"));

        // Brings back the header list synchronously, so the Voice header can be clicked straight
        // away.
        activity.getSupportFragmentManager().popBackStackImmediate();
        top.findPreference("pref_header_voice").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final TtsSettingsFragment voice = (TtsSettingsFragment) shown(activity);
        // The switch is off: the summary says which engine speaks.
        assertTrue(voice.findPreference("PREFS_PREFER_GOOGLE_TTS3").getSummary().toString().startsWith("The default speech engine speaks"));
    }

    /**
     * Returns the fragment now filling the settings container. The cast after each click then
     * checks which screen the click opened; a wrong screen fails with ClassCastException.
     */
    static Fragment shown(final SettingsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_view);
    }
}
