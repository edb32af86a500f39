/*
 * Checks the border provider, which answers a query_position_in_bounds URI carrying PARAM_LATITUDE
 * and PARAM_LONGITUDE with the region rows whose box holds the point. setUp registers the provider
 * and replaces the geoborder table's rows with one box via RouteDbHelper.importJson. The coastal
 * test deletes the database file, which makes the provider build it again from the shipped
 * borders. Queries lacking a parameter or path, or with a non-numeric one, throw
 * IllegalArgumentException, and so does every write.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.route.GeoBorderContract;
import app.route.RouteDbHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The border provider answers which region holds a position, and writes nothing. */
@RunWith(RobolectricTestRunner.class)
public class GeoBorderContentProviderTest {

    ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the provider before the resolver is first used, so position queries reach it.
        Robolectric.setupContentProvider(GeoBorderContentProvider.class, "com.albetia.smarttruckroute4.route_lib.provider.geoborders");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final RouteDbHelper borders = new RouteDbHelper(RuntimeEnvironment.getApplication(), 0);
        // one box in place of the shipped borders (assets/geo_borders)
        borders.getWritableDatabase().delete("geoborder", null, null);
        // The single box spans latitudes 30 to 35 and longitudes -90 to -85, with region "AL" and
        // country "US"; the helper is closed once the import is done.
        RouteDbHelper.importJson(borders.getWritableDatabase(), new ByteArrayInputStream(
                "[{\"s\":30,\"w\":-90,\"n\":35,\"e\":-85,\"r\":\"AL\",\"c\":\"US\"}]".getBytes(StandardCharsets.UTF_8)));
        borders.close();
    }

    /**
     * A null argument leaves its parameter out, which the rejection test uses for a position that
     * lacks a longitude.
     */
    static Uri position(final String latitude, final String longitude) {
        final Uri.Builder builder = GeoBorderContract.CONTENT_URI.buildUpon().appendPath("query_position_in_bounds");
        if (latitude != null) builder.appendQueryParameter("PARAM_LATITUDE", latitude);
        if (longitude != null) builder.appendQueryParameter("PARAM_LONGITUDE", longitude);
        return builder.build();
    }

    @Test
    public void aPositionIsAnsweredWithTheRegionHoldingIt() {
        // (32.5, -88) lies inside the box's 30..35 and -90..-85, so the first row is AL in US.
        final Cursor cursor = resolver.query(position("32.5", "-88"), new String[] {"_data10", "_data12"}, null, null, "_id");
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals("AL", cursor.getString(0));
            assertEquals("US", cursor.getString(1));
        } finally {
            cursor.close();
        }
        final Cursor outside = resolver.query(position("40", "-88"), null, null, null, null);
        try {
            // Latitude 40 is north of 35, so no row is returned.
            assertEquals(0, outside.getCount());
        } finally {
            outside.close();
        }
        // a further filter of the caller's applies too
        final Cursor filtered = resolver.query(position("32.5", "-88"), null, "_data12 = ?", new String[] {"CA"}, null);
        // The only box is in "US", so the caller's added requirement of "CA" leaves no rows.
        try {
            assertEquals(0, filtered.getCount());
        } finally {
            filtered.close();
        }
    }

    @Test
    public void coastalTownsFallInTheirState() {
        // the shipped borders (assets/geo_borders): the provider's database is made afresh from them
        RuntimeEnvironment.getApplication().deleteDatabase("geoborder.db");
        // Miami Beach, Key West, Galveston, Montauk (in Connecticut's box too), Chicago's lakefront, Waikiki
        final String[][] towns = {{"25.79", "-80.13", "FL"}, {"24.555", "-81.78", "FL"}, {"29.30", "-94.80", "TX"},
                {"41.035", "-71.95", "NY"}, {"41.87", "-87.615", "IL"}, {"21.277", "-157.827", "HI"}};
        // Each town must have a first row whose region is its state. No sort order is given, and
        // Montauk also lies in Connecticut's box, so the answer there depends on which row the
        // provider returns first.
        for (final String[] town : towns) {
            final Cursor cursor = resolver.query(position(town[0], town[1]), new String[] {"_data10", "_data12"}, null, null, null);
            try {
                // The message carries the coordinates so that a failure names the town.
                assertTrue(town[0] + "," + town[1], cursor.moveToFirst());
                assertEquals(town[2], cursor.getString(0));
                assertEquals("US", cursor.getString(1));
            } finally {
                cursor.close();
            }
        }
    }

    @Test
    public void badPositionsAndWritesAreRejected() {
        // A missing longitude, a latitude that is not a number, and the bare CONTENT_URI with no
        // query path are all refused.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(position("32.5", null), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(position("north", "-88"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(GeoBorderContract.CONTENT_URI, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(GeoBorderContract.CONTENT_URI, new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(GeoBorderContract.CONTENT_URI, new ContentValues(), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(GeoBorderContract.CONTENT_URI, null, null));
    }
}
