/*
 * Exercises the control content provider through the application's ContentResolver, using the
 * contract URIs for vehicles, preconfigured vehicles, traffic point types, traffic points and
 * Street View images. Each test writes rows built by `values`, then reads them back by list, item
 * and filter paths. The tests check returned counts, row URIs, column values, replacement on
 * repeated keys and time stamps set by the provider.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.route.ControlProviderMetadata;
import app.route.TrafficPointContract;
import app.route.VehicleContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The control provider stores what the vehicle, traffic point and Street View services ask of it, through the URIs they use. */
@RunWith(RobolectricTestRunner.class)
public class ControlContentProviderTest {

    /**
     * JUnit makes a new instance for each test, but the resolver belongs to the Robolectric
     * application of that test.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes alternating column names and values. Any Number is stored as a double, so 3 goes in as
     * 3.0; any other value is cast to String, so another type throws ClassCastException, and an
     * odd count overruns the array.
     */
    private static ContentValues values(final Object... pairs) {
        final ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number) values.put((String) pairs[i], ((Number) pairs[i + 1]).doubleValue());
            else values.put((String) pairs[i], (String) pairs[i + 1]);
        }
        return values;
    }

    /**
     * Appends each row's _data3 followed by ';' and closes the cursor, so the rows "Bus" and
     * "truck" give "Bus;truck;".
     */
    private static String labels(final Cursor cursor) {
        final StringBuilder labels = new StringBuilder();
        while (cursor.moveToNext()) labels.append(cursor.getString(cursor.getColumnIndexOrThrow("_data3"))).append(';');
        cursor.close();
        return labels.toString();
    }

    @Test
    public void savedVehiclesAreListedFoundChangedAndDeleted() {
        final Uri truck = resolver.insert(VehicleContract.CONTENT_URI, values("_data3", "truck", "_vdata1", "{\"h\":1}"));
        resolver.insert(VehicleContract.CONTENT_URI, values("_data3", "Bus", "_vdata1", "{\"h\":2}"));
        // The row id is taken from the last path segment of the URI that insert returns.
        final long id = Long.parseLong(truck.getLastPathSegment());
        assertEquals("Bus;truck;", labels(resolver.query(VehicleContract.CONTENT_URI, new String[] {"_id", "_data3", "_vdata1"}, null, null, "_data3 COLLATE NOCASE ASC")));

        final Uri row = Uri.withAppendedPath(VehicleContract.CONTENT_URI, Long.toString(id));
        // An update through the item URI changes one row and leaves its label "truck" as it was.
        assertEquals(1, resolver.update(row, values("_vdata1", "{\"h\":3}"), null, null));
        final Cursor cursor = resolver.query(row, new String[] {"_data3", "_vdata1"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("truck", cursor.getString(0));
        assertEquals("{\"h\":3}", cursor.getString(1));
        cursor.close();

        assertEquals(1, resolver.delete(row, null, null));
        // After the delete the row is gone, so an update of it matches nothing; deleting by the
        // list URI then removes only the remaining "Bus" row.
        assertEquals(0, resolver.update(row, values("_vdata1", "{}"), null, null));
        assertEquals(1, resolver.delete(VehicleContract.CONTENT_URI, null, null));

        resolver.insert(VehicleContract.CONTENT_URI_PRECONFIGURED, values("_vdata3", "Rental", "_data3", "26 ft", "_vdata1", "{}"));
        // Preconfigured vehicles have their own URI; deleting by it removes its one row.
        assertEquals(1, resolver.delete(VehicleContract.CONTENT_URI_PRECONFIGURED, null, null));
    }

    @Test
    public void trafficPointsAreReplacedFoundInBoundsAndNamed() {
        final Uri types = TrafficPointContract.CONTENT_URI.buildUpon().appendPath("trafficpoint_type").build();
        resolver.insert(types, values("_data23", 3, "_data24", 100));
        // A second insert with the same _data23 (3) replaces the first, so a query for type 3
        // finds one row holding 200.
        resolver.insert(types, values("_data23", 3, "_data24", 200));
        final Cursor type = resolver.query(types.buildUpon().appendPath("3").build(), new String[] {"_data24"}, null, null, null);
        assertEquals(1, type.getCount());
        assertTrue(type.moveToFirst());
        assertEquals(200, type.getInt(0));
        type.close();

        resolver.bulkInsert(TrafficPointContract.CONTENT_URI, new ContentValues[] {values("_data15", 9, "_data1", 45.0, "_data2", -93.0)});
        // The selection "1" is true for every row, so all points are cleared and the counts below
        // start from zero.
        resolver.delete(TrafficPointContract.CONTENT_URI, "1", null);
        assertEquals(3, resolver.bulkInsert(TrafficPointContract.CONTENT_URI, new ContentValues[] {
                values("_data15", 1, "_data1", 45.0, "_data2", -93.0), values("_data15", 2, "_data1", 45.5, "_data2", -93.5),
                values("_data15", 3, "_data1", 47.0, "_data2", -93.0)}));
        // The box spans latitudes 44.5 to 46 and longitudes -94 to -92: (45, -93) and (45.5,
        // -93.5) lie in it, while (47, -93) is north of 46, which gives 2.
        final Cursor inBounds = resolver.query(TrafficPointContract.CONTENT_URI.buildUpon().appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", "44.5").appendQueryParameter("PARAM_WEST", "-94")
                .appendQueryParameter("PARAM_NORTH", "46").appendQueryParameter("PARAM_EAST", "-92")
                .appendQueryParameter("PARAM_LIMIT", "250").build(), new String[] {"_data1", "_data2", "_data15"}, null, null, null);
        assertEquals(2, inBounds.getCount());
        inBounds.close();

        final Uri point = TrafficPointContract.CONTENT_URI.buildUpon().appendPath("trafficpointid").appendPath("2").build();
        final String[] projection = {"_data1", "_data2", "_data3", "_data4", "_data25"};
        Cursor cursor = resolver.query(point, projection, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Before any update, the point's _data3 name and its _data25 column are both null.
        assertTrue(cursor.isNull(2));
        assertTrue(cursor.isNull(4));
        cursor.close();
        final long before = System.currentTimeMillis();
        assertEquals(1, resolver.update(point, values("_data3", "I-35 at Main St"), null, null));
        cursor = resolver.query(point, projection, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("I-35 at Main St", cursor.getString(2));
        // The update sets _data25 to a time in milliseconds no earlier than `before`.
        assertTrue(cursor.getLong(4) >= before);
        cursor.close();
    }

    @Test
    public void streetViewAnswersAreKeptOnePerCacheKeyWithTheirTime() {
        final long before = System.currentTimeMillis();
        final Uri first = resolver.insert(ControlProviderMetadata.Images.CONTENT_URI, values("_svcdata1", "key1", "_svcdata7", 10.0));
        final Uri second = resolver.insert(ControlProviderMetadata.Images.CONTENT_URI, values("_svcdata1", "key1", "_svcdata6", "pano", "_svcdata4", 45.0, "_svcdata5", -93.0));
        assertNotNull(first);
        // Each insert returns its own URI, yet the second one replaces the first row for "key1"
        // rather than merging with it, so one row remains and the first insert's _svcdata7 is
        // gone.
        assertFalse(first.equals(second));
        final Cursor cursor = resolver.query(ControlProviderMetadata.Images.CONTENT_URI, new String[] {"_svcdata4", "_svcdata5", "_svcdata6", "_svcdata7", "_data21"}, "_svcdata1 = ?", new String[] {"key1"}, null);
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals("pano", cursor.getString(2));
        assertEquals(-93.0, cursor.getDouble(1), 0);
        assertTrue(cursor.isNull(3));
        assertTrue(cursor.getLong(4) >= before);
        cursor.close();
    }
}
