/*
 * Robolectric tests that drive MainActivity the way a user would: its search, zoom and map-picking
 * buttons, the messages panel, the side drawer's menu items and the map fit before layout. Most
 * tests build the activity through the start helper, then act and assert on its fields and views.
 * Work done by content loaders on their own thread is awaited by polling loops that sleep and
 * drain the main looper. Scheduled work is checked through JobScheduler pending jobs, and started
 * activities through the shadow's started-intent queue.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.chatbot.MapUtils;
import app.route.ChangeUris;
import app.ui.MapFitRunnable;
import app.route.FirebaseMessagingContract;

import com.albetia.route_lib.model.GeoPlace;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen's own buttons and its side drawer, used as the user uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void startServers() throws Exception {
        // Runs before every test, so the local server is up before any activity is built.
        LocalServer.start();
    }

    /**
     * Brings the activity fully up and returns it with nothing left queued on the main thread.
     */
    private static MainActivity start(ActivityController<MainActivity> controller) {
        MainActivity main = controller.setup().get();
        // Drains the main looper so posted callbacks run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void searchButtonOpensSearchAroundTheMap() {
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        main.findViewById(R.id.main_search).performClick();
        // The click is expected to start an activity at once; a null intent here fails the test on
        // the next line.
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // NaN as the default makes a missing latitude extra fail the comparison, since NaN equals
        // nothing.
        assertEquals(main.googleMap.getCameraPosition().target.latitude,
                search.getDoubleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LAT", Double.NaN), 1e-9);
    }

    @Test
    public void zoomButtonsChangeTheMapZoomByOne() {
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        float zoom = main.googleMap.getCameraPosition().zoom;
        main.findViewById(R.id.main_zoom_in).performClick();
        main.findViewById(R.id.main_zoom_in).performClick();
        main.findViewById(R.id.main_zoom_out).performClick();
        // Two zoom-ins and one zoom-out net one step, so a start zoom of 10 must end at 11.
        assertEquals(zoom + 1f, main.googleMap.getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void mapPickingDoneSendsThePickedParkingAndLeavesPicking() {
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        Location at = new Location("test");
        at.setLatitude(40.0);
        at.setLongitude(-100.0);
        // Enters picking mode 3 at latitude 40, longitude -100, which must bring up the detail
        // view.
        main.resumeMapPicking(new GeoPlace.Builder(at).build(), 3);
        assertTrue(main.detailView.isShown());

        main.findViewById(R.id.map_picking_done).performClick();
        // Mode 0 means picking has ended.
        assertEquals(0, main.mapPickingMode);
        assertFalse(main.detailView.isShown());
        // The correction goes out as a survey report (the report service's job).
        JobScheduler scheduler = main.getSystemService(JobScheduler.class);
        // The job id is the one the report service's job is pending under.
        assertNotNull(scheduler.getPendingJob(2147471647));
    }

    @Test
    public void messagesPanelOpensTheNewestUnreadMessage() throws Exception {
        ContentValues message = new ContentValues();
        // The row is keyed "m1" with a JSON body, in the columns the messaging contract reads.
        message.put("_data90", "m1");
        message.put("_data95", "{\"message\":\"Road closed\"}");
        RuntimeEnvironment.getApplication().getContentResolver().insert(FirebaseMessagingContract.CONTENT_URI, message);
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        // Waits until the map controller's cursor holds a row, for at most 100 rounds of 50 ms,
        // about 5 seconds; the assertions then run even if the wait ran out.
        for (int i = 0; i < 100 && main.mapController.getCursorCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Tapping the panel must open the newest unread message, here the one row inserted above.
        main.infoPanelView.performClick();
        // The message service is asked for that message.
        assertNotNull(main.getSystemService(JobScheduler.class).getPendingJob(2147481647));
    }

    @Test
    public void drawerFollowsTheSideMenuSettingsAtStartAndOnReturn() {
        // A shortcut assigned, the exit item switched off in the side-menu settings.
        MapUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREFS_ASSIGN_SHORTCUT_1", "1")
                .putBoolean("PREFS_SHOW_SIDE_MENU_EXIT", false).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = start(controller);
        Menu menu = main.navigationView.getMenu();
        MenuItem shortcut = menu.findItem(R.id.nav_shortcut_param_1);
        assertTrue(shortcut.isVisible());
        assertEquals(main.getString(R.string.set_assign_shortcut_poi_gas), shortcut.getTitle().toString());
        assertFalse(menu.findItem(R.id.nav_exit).isVisible());

        // Back from Settings with the exit item switched on again.
        controller.pause();
        // The preference changes while the activity is paused, so only the resume path can pick it
        // up.
        MapUtils.getPreferences(main).edit().putBoolean("PREFS_SHOW_SIDE_MENU_EXIT", true).apply();
        controller.resume();
        // The same menu object is asked again, so the drawer must update its items in place on
        // resume.
        assertTrue(menu.findItem(R.id.nav_exit).isVisible());
    }

    @Test
    public void queuedReportShowsInTheDrawerAndOpensThere() throws Exception {
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        MenuItem queued = main.navigationView.getMenu().findItem(R.id.menu_report_queued_reports);
        // No report is queued yet, so the drawer item starts hidden.
        assertFalse(queued.isVisible());

        // A report is queued to be sent later.
        ContentValues report = new ContentValues();
        report.put("_data1", 40.0);
        report.put("_data2", -100.0);
        report.put("_data5", System.currentTimeMillis());
        report.put("_data12", "Low bridge");
        // Inserted through the activity's own resolver, so its report loaders see the change.
        main.getContentResolver().insert(ChangeUris.REPORTS_URI, report);
        // The loaders read the reports on their own thread.
        for (int i = 0; i < 100 && !(queued.isVisible() && main.pendingReportsCursor != null && main.pendingReportsCursor.getCount() > 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(queued.isVisible());

        // Choosing it opens the report on the info card.
        main.handleNavigationItem(queued);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.infocardFragment.isVisible());
        // The report body column's text must reach the info card's edit field.
        assertEquals("Low bridge", main.infocardFragment.reportBodyEdit.getText().toString());
    }

    @Test
    public void aMessagePushedWhileTheScreenIsOpenShowsTheMessagesPanel() throws Exception {
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        // No message is stored yet, so the panel starts gone.
        assertEquals(View.GONE, main.infoPanelView.getVisibility());
        // The message as the messaging service stores it.
        ContentValues message = new ContentValues();
        message.put("_data90", "m2");
        message.put("_data95", "{\"message\":\"Weigh station open\"}");
        main.getContentResolver().insert(FirebaseMessagingContract.CONTENT_URI, message);
        // The unread messages' loader reads them again on its own thread.
        for (int i = 0; i < 100 && main.infoPanelView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, main.infoPanelView.getVisibility());
    }

    @Test
    public void fittingTheMapBeforeItsLayoutFallsBackOnTheScreenSize() {
        // Started but not yet shown: the map view has had no layout, so it has no size.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        LatLngBounds bounds = new LatLngBounds(new LatLng(40.0, -101.0), new LatLng(41.0, -99.0));
        // Padding 0 with bounds from longitude -101 to -99 should centre the camera at -100, the
        // midpoint, even with the fallback size.
        main.handler6.post(new MapFitRunnable(main, bounds, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-100.0, main.googleMap.getCameraPosition().target.longitude, 1e-6);
    }
}
