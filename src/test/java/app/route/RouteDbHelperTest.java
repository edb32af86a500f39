/*
 * Runs RouteDbHelper on a Robolectric database. The first test stages a route through insertRoute,
 * insertRouteShape and insertPlacemark. It checks that rebuildTables(0) makes the staged rows
 * visible, replaces the previous route and empties routeshapes_temp, while rebuildTables(1) fills
 * routeshapes_1 instead. The second test swaps the geoborder rows for test boxes loaded by
 * importJson. It checks that queryGeoBorders finds a point by its box, and where boxes overlap, by
 * polygon tables named country_region.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The route database: staged rows stay hidden until promoted, and border lookups by box and polygon. */
@RunWith(RobolectricTestRunner.class)
public class RouteDbHelperTest {

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Closes the cursor even when getCount throws, so a query can be passed straight in.
     */
    static int count(final Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Stages two shape points 0.01 degrees of latitude apart, the second at 3218.68 m (2 miles)
     * and both at speed 60, plus one placemark at the second point. The trailing values give a
     * type 1 shield with 95 and N, and a 66 with no type.
     */
    void stageOneRoute(final RouteDbHelper db, final String name) {
        db.insertRoute("{\"name\":\"" + name + "\"}", "{}");
        db.insertRouteShape(0, null, 25.0, -80.0, 0.0, 0.0, 0.0, 60, name, name, null, false, 0);
        db.insertRouteShape(1, null, 25.01, -80.0, 3218.68, 0.0, 0.0, 60, name, name, null, false, 0);
        db.insertPlacemark(0, 1L, name, null, null, null, null, null, null, 9, null, 25.01, -80.0, -1, 0f, 0f, -1, 0.0, 0.0, 0, 0.0, 0.0, 0, null,
                1, "95", "N", null, null, "66", null, null, null, null, null, null);
    }

    @Test
    public void stagedRouteShowsOnlyAfterRebuildAndReplacesTheLastOne() {
        final RouteDbHelper db = new RouteDbHelper(context, 1);
        stageOneRoute(db, "first");
        // Before rebuildTables the staged shapes are absent from what queryRouteShapes reads.
        assertEquals(0, count(db.queryRouteShapes(new String[0])));

        db.rebuildTables(0);
        // Asking for a column the table lacks still returns a cursor, holding only the known
        // columns.
        final Cursor shape = db.queryRouteShapeById(1, new String[] {"_rdata5", "_rdata13", "_rdata17"});
        try {
            assertTrue(shape.moveToFirst());
            // 2 miles at 60 mph take 2 minutes; _rdata17 is not a route shape column
            assertEquals(2.0, shape.getDouble(0), 0);
            assertEquals("first", shape.getString(1));
            assertEquals(2, shape.getColumnCount());
        } finally {
            shape.close();
        }
        // viewplacemarks puts placemark and route shape columns in one row: _rdata2 reads 25.01,
        // the latitude staged for the shape point.
        final Cursor view = db.getReadableDatabase().query("viewplacemarks", new String[] {"_pdata2", "_rdata2", "_pdata25", "_pdata26", "_pdata29"}, null, null, null, null, null);
        try {
            assertTrue(view.moveToFirst());
            assertEquals("first", view.getString(0));
            assertEquals(25.01, view.getDouble(1), 0);
            assertEquals(1, view.getInt(2));
            assertEquals("95", view.getString(3));
            // a shield group without its type is dropped
            assertTrue(view.isNull(4));
        } finally {
            view.close();
        }

        // A second stage and rebuild replaces the route, leaving one route row that holds the
        // second route's JSON.
        stageOneRoute(db, "second");
        db.rebuildTables(0);
        final Cursor route = db.getReadableDatabase().query("route", new String[] {"json_route"}, null, null, null, null, null);
        try {
            assertEquals(1, route.getCount());
            route.moveToFirst();
            assertEquals("{\"name\":\"second\"}", route.getString(0));
        } finally {
            route.close();
        }
        // The table now holds the second route's two shape points, and the rebuild has emptied
        // routeshapes_temp.
        assertEquals(2, count(db.queryRouteShapes(new String[0])));
        assertEquals(0, count(db.getReadableDatabase().query("routeshapes_temp", null, null, null, null, null, null)));

        // version 1 fills the alternative tables and leaves the route itself alone
        stageOneRoute(db, "alternative");
        db.rebuildTables(1);
        // The alternative's two shapes land in routeshapes_1, while the main table still holds the
        // second route's two.
        assertEquals(2, count(db.getReadableDatabase().query("routeshapes_1", null, null, null, null, null, null)));
        assertEquals(2, count(db.queryRouteShapes(new String[0])));
    }

    @Test
    public void bordersAreFoundByBoxAndOverlappingBoxesByPolygon() {
        final RouteDbHelper db = new RouteDbHelper(context, 0);
        final SQLiteDatabase database = db.getWritableDatabase();
        // boxes of a country the shipped borders (assets/geo_borders) don't hold, in their place
        database.delete("geoborder", null, null);
        // importJson reads an array of boxes with south, west, north and east edges, region r and
        // country c. The third box has a non-numeric east edge.
        RouteDbHelper.importJson(database, new ByteArrayInputStream((
                "[{\"s\":30,\"w\":-90,\"n\":35,\"e\":-85,\"r\":\"AL\",\"c\":\"ZZ\"},"
                + "{\"s\":30,\"w\":-88,\"n\":35,\"e\":-80,\"r\":\"GA\",\"c\":\"ZZ\"},"
                + "{\"s\":40,\"w\":-90,\"n\":45,\"e\":\"east\",\"r\":\"XX\",\"c\":\"ZZ\"}]").getBytes(StandardCharsets.UTF_8)));
        // the object with a bad value is left out
        assertEquals(2, count(database.query("geoborder", null, null, null, null, null, null)));

        // Point 32, -89 lies only in the AL box, since GA begins at -88.
        final Cursor single = db.queryGeoBorders(new String[] {"_data10"}, 32.0, -89.0, null, null, "_id");
        try {
            assertTrue(single.moveToFirst());
            assertEquals("AL", single.getString(0));
        } finally {
            single.close();
        }
        // Latitude 50 is north of both stored boxes, which end at 35.
        assertEquals(0, count(db.queryGeoBorders(null, 50.0, -89.0, null, null, "_id")));

        // two boxes hold -86.5: the polygons decide, and a missing polygon answers nothing
        assertEquals(0, count(db.queryGeoBorders(new String[] {"_data10", "_data12"}, 32.0, -86.5, null, null, "_id")));
        // Polygon tables are named country underscore region and hold one vertex per row.
        for (final String table : new String[] {"ZZ_AL", "ZZ_GA"}) {
            database.execSQL("CREATE TABLE `" + table + "` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL)");
        }
        // Alabama ends at -87, Georgia starts there (x is the latitude, y the longitude)
        for (final double[] vertex : new double[][] {{30, -90}, {35, -90}, {35, -87}, {30, -87}}) {
            database.execSQL("INSERT INTO `ZZ_AL` (`_data1`, `_data2`) VALUES (?, ?)", new Object[] {vertex[0], vertex[1]});
        }
        for (final double[] vertex : new double[][] {{30, -87}, {35, -87}, {35, -80}, {30, -80}}) {
            database.execSQL("INSERT INTO `ZZ_GA` (`_data1`, `_data2`) VALUES (?, ?)", new Object[] {vertex[0], vertex[1]});
        }
        // -86.5 is east of the AL polygon's edge at -87, so only GA holds the point.
        final Cursor refined = db.queryGeoBorders(new String[] {"_data10", "_data12"}, 32.0, -86.5, null, null, "_id");
        try {
            assertEquals(1, refined.getCount());
            assertTrue(refined.moveToFirst());
            assertEquals("GA", refined.getString(0));
        } finally {
            refined.close();
        }
        // containsPoint checks the AL polygon alone and agrees that it does not hold the point.
        assertFalse(db.containsPoint(32.0, -86.5, "AL", "ZZ"));
    }
}
