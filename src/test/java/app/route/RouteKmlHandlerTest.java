/*
 * Feeds KML to RouteManager.parseKml, from a resource file or from strings built by document and
 * step, and checks the ParsedRoute list it returns. The first test checks a resource route's path,
 * its per-route lists and its three steps. The second maps tt:messageCode, compass, sharp turn,
 * exit and target name tags to step type codes and highway shields. The third expects SAXException
 * for a non-numeric code and for coordinates that lack a latitude.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.albetia.route_lib.model.LatLon;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

/** The KML route reader: a route's path, steps and route-wide lists, and the steps' codes and shields. */
@RunWith(RobolectricTestRunner.class)
public class RouteKmlHandlerTest {

    /**
     * Encodes the text as UTF-8 before parsing; parseKml's checked exceptions pass through to the
     * test.
     */
    static ArrayList<ParsedRoute> read(final String kml) throws Exception {
        return RouteManager.parseKml(new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Wraps the placemarks in one Document, so read returns a single route. The tt prefix is the
     * namespace of the extended tags.
     */
    static String document(final String placemarks) {
        return "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:tt=\"http://www.albetia.com/kml\"><Document>"
                + placemarks + "</Document></kml>";
    }

    /**
     * A point placemark at latitude 25, longitude -80 carrying the given tags as ExtendedData,
     * which the reader takes as one step.
     */
    static String step(final String tags) {
        return "<Placemark><Point><coordinates>-80.0,25.0</coordinates></Point><ExtendedData>" + tags + "</ExtendedData></Placemark>";
    }

    @Test
    public void readsEachDocumentAsARouteWithItsPathStepsAndLists() throws Exception {
        // The resource holds two documents, so two routes come back.
        final ArrayList<ParsedRoute> routes = RouteManager.parseKml(getClass().getResourceAsStream("/routes/small-route.kml"));
        assertEquals(2, routes.size());
        final ParsedRoute route = routes.get(0);
        // KML gives longitude first
        assertEquals(Arrays.asList(new LatLon(25.0, -80.0), new LatLon(25.01, -80.0), new LatLon(25.01, -79.99),
                new LatLon(25.02, -79.99), new LatLon(25.02, -79.98)), route.coordinates);
        assertEquals(Integer.valueOf(2), route.stopLine);
        assertEquals(Arrays.asList(55, 55, 45, 45, 45), route.speedSigns);
        assertEquals(Arrays.asList(0.0, 2000.0, 4000.0), route.distances);
        assertEquals(Arrays.asList(10.0, 130.0, 250.0), route.elevations);
        assertEquals(Arrays.asList("US-FL", "US-FL", "US-GA"), route.regions);
        // the path and route-wide placemarks give no step
        assertEquals(3, route.maneuvers.size());

        final Placemark start = route.maneuvers.get(0);
        assertEquals(140000, start.type);
        assertEquals(new LatLon(25.0, -80.0), start.position);
        // Distance and time to destination are compared with delta 0, so they must match exactly.
        assertEquals(4240.0, start.distToDest, 0);
        assertEquals(6.0, start.timeToDest, 0);
        // The start step's road gives shield type 1, route number 1 and heading N.
        assertEquals(Integer.valueOf(1), start.hwyShieldType1);
        assertEquals("1", start.hwyShieldRtNum1);
        assertEquals("N", start.hwyShieldHeading1);

        final Placemark via = route.maneuvers.get(1);
        assertEquals(12, via.type);
        // The via step's targetName keeps both road names with " / " between them.
        assertEquals("Main St / Market St", via.targetName);
        assertEquals(9, route.maneuvers.get(2).type);

        // an unnamed "turn" step takes its own code
        assertEquals(28, routes.get(1).maneuvers.get(0).type);
    }

    @Test
    public void stepCodesAndShieldsFollowNameCompassAndExit() throws Exception {
        final ArrayList<Placemark> steps = read(document(
                step("<tt:messageCode>13</tt:messageCode><tt:compass>SW</tt:compass>")
                + step("<tt:messageCode>14</tt:messageCode><tt:compass>E</tt:compass>")
                + step("<tt:messageCode>1</tt:messageCode><tt:sharpTurn>1</tt:sharpTurn><tt:targetName>I-95-BL S \\ US-1 \\ FL-5</tt:targetName>")
                + step("<tt:messageCode>5</tt:messageCode><tt:exitName>12A</tt:exitName><tt:exitNumber>third</tt:exitNumber><tt:targetName>CR-12 / Elm St</tt:targetName>")
                + step("<tt:messageCode>3</tt:messageCode><tt:targetName>   </tt:targetName>"))).get(0).maneuvers;

        // Code 13 gives 130000 plus a compass offset: SW makes 130005, and E, reached through code
        // 14, makes 130002.
        assertEquals(130005, steps.get(0).type);
        // an unnamed 14 goes on to the code 13 handling
        assertEquals(130002, steps.get(1).type);

        final Placemark named = steps.get(2);
        // Code 1 with sharpTurn 1 gives type 10000 and keeps the sharp turn flag.
        assertEquals(10000, named.type);
        assertEquals(Integer.valueOf(1), named.sharpTurn);
        // The target name splits at each backslash into three shields. "I-95-BL S" gives type 0,
        // number 95, aux BL and heading S; "US-1" gives type 1; "FL-5" gives type 2 with number 5.
        assertEquals(Integer.valueOf(0), named.hwyShieldType1);
        assertEquals("95", named.hwyShieldRtNum1);
        assertEquals("BL", named.hwyShieldAux1);
        assertEquals("S", named.hwyShieldHeading1);
        assertEquals(Integer.valueOf(1), named.hwyShieldType2);
        assertEquals(Integer.valueOf(2), named.hwyShieldType3);
        assertEquals("5", named.hwyShieldRtNum3);

        final Placemark exit = steps.get(3);
        // The exitNumber word "third" becomes ordinal 3.
        assertEquals(Integer.valueOf(3), exit.exitOrdinal);
        // the exit name takes the first slot, the road the next
        assertEquals(Integer.valueOf(3), exit.hwyShieldType1);
        assertEquals("12A", exit.hwyShieldRtNum1);
        // CR-12 after the exit name gives shield type 4 with number 12.
        assertEquals(Integer.valueOf(4), exit.hwyShieldType2);
        assertEquals("12", exit.hwyShieldRtNum2);

        final Placemark blank = steps.get(4);
        // A target name of only spaces becomes null, and code 3 then gives type 30.
        assertNull(blank.targetName);
        assertEquals(30, blank.type);
    }

    @Test
    public void badNumbersAndCoordinatesFailTheRead() {
        // A non-numeric messageCode fails the whole read instead of dropping the step.
        assertThrows(SAXException.class, () -> read(document(step("<tt:messageCode>left</tt:messageCode>"))));
        // A LineString coordinate with a longitude but no latitude fails the read as well.
        assertThrows(SAXException.class, () -> read(document(
                "<Placemark><MultiGeometry><LineString><coordinates>-80.0,25.0 -79.9</coordinates></LineString></MultiGeometry></Placemark>")));
        // A Point with a single number fails too.
        assertThrows(SAXException.class, () -> read(document(
                "<Placemark><Point><coordinates>-80.0</coordinates></Point></Placemark>")));
    }
}
