package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import app.chatbot.MapUtils;
import app.ui.MainClickListener;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

import java.io.FileOutputStream;
import java.time.Duration;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen starts as Android starts it, and shows the map under its toolbar. The screen it
 * reaches is drawn to target/start.png (the start command of the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Before
    public void startServers() throws Exception {
        LocalServer.start();
    }

    @Test
    public void launcherHandsOnToTheMainScreenWhichShowsMapAndToolbar() throws Exception {
        // The launcher's activity passes the start on to the main screen and closes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The location service is bound as Android binds it, with the location permission granted.
        Application app = (Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationUpdateService locations = Robolectric.setupService(LocationUpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdateService.class), locations.onBind(null));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = screen.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The toolbar is the action bar, on screen.
        assertNotNull(main.getSupportActionBar());
        assertTrue(main.getSupportActionBar().isShowing());
        assertTrue(main.toolbar.isShown());
        // The map fragment asked for its map, and the main screen holds that map.
        assertTrue(main.mapController.getView().isShown());
        assertNotNull(main.googleMap);
        assertSame(main.mapController.map, main.googleMap);

        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The screen runs on: its delayed starts (map layers, work requests) and two fixes a drive
        // apart reach it through the location service; then it is closed. Any throw fails here.
        // Night turns the map only: a theme switch would also rebuild the screens that earlier
        // tests left open in a host since reset, which no phone has.
        MapUtils.getPreferences(app).edit().putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 2; i++) {
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(Fixes.driving(38.04 + i * 0.01, -84.50, System.currentTimeMillis()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        main.finish();
        screen.pause().stop().destroy();
    }

    @Test
    public void drawerFollowsSideMenuSettingsInAndOutOfMapPicking() {
        // The side-menu settings switch the odometer report off and leave the other items on.
        MapUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREFS_SHOW_SIDE_MENU_ODO_REPORT", false).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = main.navigationView.getMenu();

        // Picking a place on the map leaves the map options and hides the other items.
        main.resumeMapPicking(null, 1);
        assertTrue(menu.findItem(R.id.nav_map_terrain).isVisible());
        assertFalse(menu.findItem(R.id.nav_list_trips).isVisible());
        assertFalse(menu.findItem(R.id.nav_exit).isVisible());

        // Cancelling the pick (as its button does) brings back every item the settings leave on.
        new MainClickListener(main, 8).onClick(main.detailView);
        assertEquals(0, main.mapPickingMode);
        assertTrue(menu.findItem(R.id.nav_map_buildings).isVisible());
        assertTrue(menu.findItem(R.id.nav_list_trips).isVisible());
        assertTrue(menu.findItem(R.id.nav_more).isVisible());
        assertTrue(menu.findItem(R.id.nav_exit).isVisible());
        assertFalse(menu.findItem(R.id.nav_odometer).isVisible());
    }
}
