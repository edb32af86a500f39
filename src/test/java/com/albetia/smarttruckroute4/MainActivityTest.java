package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen starts as Android starts it, and shows the map under its toolbar. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherHandsOnToTheMainScreenWhichShowsMapAndToolbar() {
        // The launcher's activity passes the start on to the main screen and closes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The toolbar is the action bar, on screen.
        assertNotNull(main.getSupportActionBar());
        assertTrue(main.getSupportActionBar().isShowing());
        assertTrue(main.toolbar.isShown());
        // The map fragment asked for its map, and the main screen holds that map.
        assertTrue(main.mapController.getView().isShown());
        assertNotNull(main.googleMap);
        assertSame(main.mapController.map, main.googleMap);
    }
}
