/*
 * Runs MapUtils' text parsers under Robolectric. parseGeoPlace takes "name@lat,lon" or a bare
 * "lat,lon" and gives null for a point out of range or for text that is not a point. parseVehicle
 * takes a comma-separated spec whose first field picks the unit system, and gives null for a spec
 * it rejects.
 */
package app.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Vehicle;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text forms in which places and vehicles reach the app from links and messages. */
@RunWith(RobolectricTestRunner.class)
public class MapUtilsParseTest {

    @Test
    public void placeIsReadFromNameAtCoordinates() {
        // The part before @ becomes the name, and the latitude comes before the longitude.
        final GeoPlace named = MapUtils.parseGeoPlace("Truck stop@47.5,-122.25");
        assertEquals(new LatLon(47.5, -122.25), named.latLon);
        assertEquals("Truck stop", named.name);

        // Without a name, the name is the point formatted in the default locale.
        final GeoPlace unnamed = MapUtils.parseGeoPlace("-33.25,151.5");
        assertEquals(new LatLon(-33.25, 151.5).toFormattedString(Locale.getDefault()), unnamed.name);

        // Latitude 91 is beyond 90 and longitude 181 is beyond 180, so both give null.
        assertNull(MapUtils.parseGeoPlace("91,10"));
        assertNull(MapUtils.parseGeoPlace("10,181"));
        assertNull(MapUtils.parseGeoPlace("somewhere"));
    }

    @Test
    public void vehicleIsReadFromItsSpec() {
        // Fields in order: unit m, length, width, height, weights joined by |, hazmat classes
        // joined by |, axles, trailers, fifth wheel. Classes 1 and 3 become flag bits 1 | 4 = 5.
        final Vehicle metric = MapUtils.parseVehicle("m,20,3,4,30000|10000,1|3,5,1,1");
        assertEquals(1, metric.getUnitSystem());
        assertEquals(20, metric.length);
        assertEquals(3, metric.width);
        assertEquals(4, metric.height);
        assertEquals(30000, metric.weight);
        assertEquals(10000, metric.weight2);
        assertEquals(Vehicle.hazmatFlag(1) | Vehicle.hazmatFlag(3), metric.hazmat);
        assertEquals(5, metric.axles);
        assertEquals(1, metric.trailers);
        assertTrue(metric.fifthWheel);

        // "us" picks unit system 2 (SAE), a hazmat field of 0 sets no flags, and the last 0 gives
        // no fifth wheel.
        final Vehicle us = MapUtils.parseVehicle("us,840,102,162,80000,0,5,1,0");
        assertEquals(2, us.getUnitSystem());
        assertEquals(0, us.hazmat);
        assertFalse(us.fifthWheel);

        // each trailer needs its own weight; axles run 2 to 33
        assertNull(MapUtils.parseVehicle("m,20,3,4,30000,0,5,2,0"));
        assertNull(MapUtils.parseVehicle("m,20,3,4,30000,0,1,0,0"));
    }
}
