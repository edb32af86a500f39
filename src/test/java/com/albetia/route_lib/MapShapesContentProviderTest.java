/*
 * Checks the map shapes provider: circles are inserted with a centre and a radius, the provider
 * stores a box around each, and in_bounds queries find the circles whose box meets the map's
 * bounds. The tests cover how a repeated circle replaces the earlier one, item and list deletes,
 * and the restrictions count. Updates, incomplete circles, in_bounds without bounds, and writes to
 * restriction paths are refused.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.route.MapShapesContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drawn circles are stored with their box, found by the map's bounds and deleted; nothing is updated. */
@RunWith(RobolectricTestRunner.class)
public class MapShapesContentProviderTest {

    ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MapShapesContentProvider.class, "com.albetia.smarttruckroute4.route_lib.provider.mapshapes");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The caller's _id of 500 is passed in; the first test expects the provider to ignore it and
     * assign its own.
     */
    Uri circle(final double latitude, final double longitude, final float radius) {
        final ContentValues values = new ContentValues();
        values.put("_data1", latitude);
        values.put("_data2", longitude);
        values.put("_data26", radius);
        values.put("_id", 500);
        return resolver.insert(MapShapesContract.circlesUri, values);
    }

    /**
     * Builds an in_bounds URI with the four bounds written as decimal strings, such as "25.005".
     */
    static Uri inBounds(final double south, final double west, final double north, final double east) {
        return MapShapesContract.circlesUri.buildUpon().appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(south)).appendQueryParameter("PARAM_WEST", Double.toString(west))
                .appendQueryParameter("PARAM_NORTH", Double.toString(north)).appendQueryParameter("PARAM_EAST", Double.toString(east)).build();
    }

    static int count(final Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void circlesAreStoredFoundByBoundsAndDeleted() {
        final Uri first = circle(25.0, -80.0, 1000f);
        assertNotEquals("the caller's _id is dropped", "500", first.getLastPathSegment());
        final Cursor stored = resolver.query(first, new String[] {"_data19", "_data1b", "_data1c", "_data2b", "_data2c"}, null, null, null);
        try {
            assertTrue(stored.moveToFirst());
            // The provider fills _data19 with a 64-character string.
            assertEquals(64, stored.getString(0).length());
            // the box reaches 1000 m, about 0.009 degrees, each way
            assertEquals(25.009, stored.getDouble(1), 0.0005);
            assertEquals(24.991, stored.getDouble(2), 0.0005);
            assertTrue(stored.getDouble(3) > -80.0 && stored.getDouble(4) < -80.0);
        } finally {
            stored.close();
        }
        // the same circle again replaces the first
        circle(25.0, -80.0, 1000f);
        circle(30.0, -90.0, 500f);
        // Inserting the same circle again replaced the first row, so only it and the 500 m circle
        // remain.
        assertEquals(2, count(resolver.query(MapShapesContract.circlesUri, null, null, null, null)));

        // a box holding only the circle's northern edge still finds it
        assertEquals(1, count(resolver.query(inBounds(25.005, -80.0, 26.0, -79.0), null, null, null, null)));
        // A box starting at latitude 25.1 lies north of the circle's top edge near 25.009, so
        // nothing is found; the wide box below holds both circles.
        assertEquals(0, count(resolver.query(inBounds(25.1, -80.0, 26.0, -79.0), null, null, null, null)));
        assertEquals(2, count(resolver.query(inBounds(20.0, -95.0, 35.0, -75.0), null, null, null, null)));

        // Deleting unknown id 99 removes nothing; the list delete then removes both circles.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(MapShapesContract.circlesUri, "99"), null, null));
        assertEquals(2, resolver.delete(MapShapesContract.circlesUri, null, null));
        assertEquals(0, count(resolver.query(MapShapesContract.circlesUri, null, null, null, null)));

        // The restrictions count path returns one row holding the count, which is 0 because
        // nothing was stored there.
        final Cursor restrictions = resolver.query(Uri.withAppendedPath(MapShapesContract.restrictionsUri, "count"), null, null, null, null);
        try {
            assertTrue(restrictions.moveToFirst());
            assertEquals(0, restrictions.getLong(0));
        } finally {
            restrictions.close();
        }
    }

    @Test
    public void incompleteCirclesUpdatesAndUnknownUrisAreRejected() {
        final ContentValues noRadius = new ContentValues();
        noRadius.put("_data1", 25.0);
        noRadius.put("_data2", -80.0);
        // An insert without the _data26 radius returns null rather than throwing, unlike the calls
        // below, which throw IllegalArgumentException.
        assertNull(resolver.insert(MapShapesContract.circlesUri, noRadius));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(MapShapesContract.circlesUri, new ContentValues(), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(MapShapesContract.restrictionsUri, new ContentValues()));
        // clearQuery strips all four bounds from the in_bounds URI, which the provider refuses.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(inBounds(25.0, -80.0, 26.0, -79.0).buildUpon().clearQuery().build(), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(Uri.withAppendedPath(MapShapesContract.restrictionsUri, "in_bounds"), null, null));
    }
}
