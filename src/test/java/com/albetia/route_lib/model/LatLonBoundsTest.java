/*
 * Pins the parsing, rounding, clamping and wrapping of points and the rules of boxes. Points are
 * parsed and written as "lat,lon" text. Boxes are built from points, parsed from
 * "southwest|northeast" text, and extended by the shorter way around the globe.
 */
package com.albetia.route_lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the points and boxes that places, routes and map views pass around. */
@RunWith(RobolectricTestRunner.class)
public class LatLonBoundsTest {

    @Test
    public void latLonIsParsedClampedWrappedAndFormatted() {
        final LatLon point = LatLon.parse("47.1234567,-122.5");
        assertTrue(point.valid);
        // Parsing rounds to six decimals: 47.1234567 becomes 47.123457.
        assertEquals(47.123457, point.lat, 0);
        assertEquals("47.123457,-122.500000", point.toString());
        // In the German locale the decimals use commas and four places, so the separator between
        // lat and lon is also a comma.
        assertEquals("47,1235,-122,5000", point.toFormattedString(Locale.GERMANY));
        assertEquals(point, LatLon.parse(point.toString()));

        // Latitude is clamped to 90, and longitude 190 wraps to 190 - 360 = -170.
        assertEquals(new LatLon(90.0, -170.0), LatLon.parse("91.5,190"));
        // 540 wraps to 180, which is kept as -180.
        assertEquals(-180.0, new LatLon(0.0, 540.0).lon, 0);
        // The integer constructor takes microdegrees: 47123456 becomes 47.123456.
        assertEquals(new LatLon(47.123456, -122.654321), new LatLon(47123456, -122654321));
    }

    @Test
    public void badLatLonTextGivesAnInvalidPoint() {
        // Null text, a missing longitude, no comma and non-numbers all give the invalid default
        // point.
        for (String text : new String[] {null, "1,", "12345", "a,b"}) {
            final LatLon point = LatLon.parse(text);
            assertFalse(text, point.valid);
            assertEquals(new LatLon(), point);
        }
    }

    @Test
    public void boundsAreParsedFromTheirTextForm() {
        final LatLonBounds bounds = LatLonBounds.parse("10.5,20|30,40.25");
        assertEquals(new LatLon(10.5, 20.0), bounds.southwest);
        assertEquals(new LatLon(30.0, 40.25), bounds.northeast);
        assertEquals(bounds, LatLonBounds.parse(bounds.toString()));

        // Empty text, a single point, a corner without longitude and a non-number corner give null
        // instead of throwing.
        assertNull(LatLonBounds.parse(""));
        assertNull(LatLonBounds.parse("10,20"));
        assertNull(LatLonBounds.parse("10|30,40"));
        assertNull(LatLonBounds.parse("10,x|30,40"));
        // A southwest latitude north of the northeast one throws.
        assertThrows(IllegalArgumentException.class, () -> LatLonBounds.parse("30,20|10,40"));
    }

    @Test
    public void builtBoundsHoldEveryPointAndNoMore() {
        final LatLonBounds.Builder builder = new LatLonBounds.Builder();
        builder.include(new LatLon(10.0, 10.0));
        builder.include(new LatLon(-5.0, 30.0));
        builder.include(new LatLon(20.0, 15.0));
        final LatLonBounds bounds = builder.build();
        // The builder keeps the least and greatest latitude and longitude: -5..20 and 10..30.
        assertEquals(new LatLon(-5.0, 10.0), bounds.southwest);
        assertEquals(new LatLon(20.0, 30.0), bounds.northeast);
        assertTrue(bounds.contains(new LatLon(0.0, 20.0)));
        assertFalse(bounds.contains(new LatLon(21.0, 20.0)));
        assertFalse(bounds.contains(new LatLon(0.0, 31.0)));
        // The center is the midpoint: (-5+20)/2 = 7.5 and (10+30)/2 = 20.
        assertEquals(new LatLon(7.5, 20.0), bounds.center());

        // With no points, the builder gives a zero box at 0,0.
        assertEquals(new LatLonBounds(new LatLon(0.0, 0.0), new LatLon(0.0, 0.0)), new LatLonBounds.Builder().build());
    }

    @Test
    public void extendingTakesTheShorterWayAcrossTheDateLine() {
        final LatLonBounds box = new LatLonBounds(new LatLon(0.0, 10.0), new LatLon(10.0, 20.0));
        // -170 lies 170 degrees east of the box but 180 west of it
        final LatLonBounds wrapped = box.extend(new LatLon(5.0, -170.0));
        assertEquals(new LatLon(10.0, -170.0), wrapped.northeast);
        assertEquals(new LatLon(0.0, 10.0), wrapped.southwest);
        // The extended box now crosses the date line, so 175 and -175 are inside and 0 is not.
        assertTrue(wrapped.contains(new LatLon(5.0, 175.0)));
        assertTrue(wrapped.contains(new LatLon(5.0, -175.0)));
        assertFalse(wrapped.contains(new LatLon(5.0, 0.0)));
        // extend returns a new box and leaves the original unchanged.
        assertEquals(new LatLon(10.0, 20.0), box.northeast);

        assertEquals(new LatLon(0.0, 5.0), box.extend(new LatLon(5.0, 5.0)).southwest);
        // A point already inside gives an equal box.
        assertEquals(box, box.extend(new LatLon(5.0, 15.0)));

        final LatLonBounds dateLine = new LatLonBounds(new LatLon(0.0, 170.0), new LatLon(10.0, -170.0));
        assertEquals(new LatLon(0.0, 160.0), dateLine.extend(new LatLon(5.0, 160.0)).southwest);
        assertEquals(new LatLon(10.0, -160.0), dateLine.extend(new LatLon(5.0, -160.0)).northeast);
        // The box runs east from 170 to -170, so its longitude midpoint is 180, written -180; the
        // latitude midpoint is 5.
        assertEquals(new LatLon(5.0, -180.0), dateLine.center());
    }
}
