/*
 * Tests the route manager against a route file and a database row that the tests stage themselves.
 * setUp builds a fresh manager and a route with one via. stageRouteFile copies a KML resource into
 * the manager's route file and writes the route and vehicle JSON into the database. Loading only
 * stages the route, and queries answer only after commitTempRoute, so every test that reads the
 * route calls load and then commit. A second manager built on the same context reads the committed
 * route back, and clearAll empties it again.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The route manager reads a route file into the route database and answers its route, places and shape. */
@RunWith(RobolectricTestRunner.class)
public class RouteManagerTest {

    /**
     * This is Robolectric's application context, and every manager in a test is built on it, so
     * the second manager in the restart test sees the route the first one committed.
     */
    final Context context = RuntimeEnvironment.getApplication();
    RouteManager manager;
    Route route;
    GeoPlace via;
    GeoPlace destination;

    /**
     * Builds a place from a name, a position and an extras JSON string that may be null;
     * RoutingServerJobsTest reuses this helper for its start and via.
     */
    static GeoPlace place(final String name, final double lat, final double lon, final String extras) {
        final GeoPlace.Builder builder = new GeoPlace.Builder();
        builder.name = name;
        builder.latLon = new LatLon(lat, lon);
        builder.extras = extras;
        return builder.build();
    }

    @Before
    public void setUp() throws Exception {
        manager = new RouteManager(context);
        // Points the static instance at the manager under test, so code that reaches the manager
        // through that field and the test use the same object.
        RouteManager.instance = manager;
        // The via's extras carry a 30 minute layover, which the start placemark later reports as
        // layoverTime 30 because that layover still lies ahead of it.
        via = place("Depot", 25.01, -79.99, "{\"layoverMins\":30}");
        destination = place("Yard", 25.02, -79.98, null);
        final Route.Builder builder = new Route.Builder();
        builder.startPosition = place("Start", 25.0, -80.0, null);
        builder.endPosition = destination;
        builder.setType(Route.TYPE_TRUCK_QUICKEST);
        builder.addViaPlace(via);
        route = builder.build();
    }

    /**
     * The KML resource is copied byte for byte into the file that loadRouteFromFile reads. The
     * route and vehicle JSON go into the database, and getRoute and getVehicle are later compared
     * with these same objects.
     */
    void stageRouteFile() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/routes/small-route.kml");
             OutputStream out = new FileOutputStream(manager.getRouteFile())) {
            out.write(in.readAllBytes());
        }
        manager.dbHelper.insertRoute(route.toJson().toString(), Vehicle.preset(17).toJson().toString());
    }

    @Test
    public void aLoadedRouteAnswersItsRequestPlacesAndShape() throws Exception {
        assertFalse(manager.hasRoute());
        stageRouteFile();
        assertEquals(0, manager.loadRouteFromFile());
        // staged, not yet current
        assertFalse(manager.hasRoute());
        assertEquals(0, manager.commitTempRoute());

        assertEquals(route, manager.getRoute());
        assertEquals(Vehicle.preset(17), manager.getVehicle());
        assertEquals(5, manager.getShapePoints().size());
        // Shape point 1, at (25.01, -80.0), is the corner: the road runs north from the start at
        // (25.0, -80.0), then east to the via.
        assertEquals(new LatLon(25.01, -80.0), manager.getShapePoints().get(1));
        assertEquals(Integer.valueOf(2), manager.findActiveShapeId());

        final List<Placemark> places = manager.getPlaces();
        assertEquals(3, places.size());
        final Placemark start = places.get(0);
        final Placemark stop = places.get(1);
        final Placemark end = manager.getLastPlace();
        // Placemarks point into the shape by index: the start is at 0, the via at 2 and the
        // destination at 4 of the five points.
        assertEquals(0, start.routeShapeId);
        assertEquals(2, stop.routeShapeId);
        assertEquals(4, end.routeShapeId);
        assertEquals(via, stop.geoPlace);
        assertEquals(destination, end.geoPlace);
        // each place knows the next and the previous stop, and the layovers still ahead
        assertEquals(1, start.nextVia);
        assertEquals(2, stop.nextVia);
        // A nextVia of -1 marks that no via lies ahead of the destination.
        assertEquals(-1, end.nextVia);
        assertEquals(1, end.prevVia);
        // 2120 m is close to the 1107 m north leg plus the 1009 m east leg (2116 m), and it is
        // asserted with no tolerance.
        assertEquals(2120.0, start.distToNextVia, 0);
        assertEquals(30, start.layoverTime);
        assertEquals(0, end.layoverTime);
        assertEquals("US", start.country);
        assertEquals("GA", end.region);
        assertEquals("1", start.hwyShieldRtNum1);
        // the road east turns north at the via
        assertEquals(90f, stop.initialHeading, 1f);
        assertEquals(0f, stop.finalHeading, 1f);

        assertEquals(3, manager.getAltShapePoints().size());
        // Passing true makes getPlace read the alternative's placemarks; after rebuildViews swaps
        // the two views, the same type 28 comes from getPlace(0, false).
        assertEquals(28, manager.getPlace(0, true).type);
        // Index 3 is past the three main placemarks, so getPlace answers null rather than
        // throwing.
        assertNull(manager.getPlace(3, false));
    }

    @Test
    public void theRouteOutlivesTheManagerAndSwitchesToItsAlternative() throws Exception {
        stageRouteFile();
        manager.loadRouteFromFile();
        manager.commitTempRoute();

        // a new process reads the same route back from the database
        final RouteManager restarted = new RouteManager(context);
        assertEquals(route, restarted.getRoute());
        assertEquals(manager.getPlaces(), restarted.getPlaces());
        assertEquals(manager.getShapePoints(), restarted.getShapePoints());

        // Each rebuildViews call swaps the main and alternative views: the shape sizes go from 5
        // and 3 to 3 and 5, and a second call restores 5. It returns 0 while a route exists and 1
        // after clearAll.
        assertEquals(0, manager.rebuildViews());
        assertEquals(3, manager.getShapePoints().size());
        assertEquals(28, manager.getPlace(0, false).type);
        assertEquals(5, manager.getAltShapePoints().size());
        assertEquals(0, manager.rebuildViews());
        assertEquals(5, manager.getShapePoints().size());

        manager.clearAll();
        assertFalse(manager.hasRoute());
        assertTrue(manager.getPlaces().isEmpty());
        assertTrue(manager.getShapePoints().isEmpty());
        assertEquals(1, manager.rebuildViews());
    }

    @Test
    public void missingOrBadRouteFilesLeaveTheRouteAsItWas() throws Exception {
        // These asserts pin the return codes: 1 when no route file exists, 3 when committing with
        // nothing staged, and 2 when the file parses but its single coordinate pair makes no
        // usable route.
        assertEquals(1, manager.loadRouteFromFile());
        assertEquals(3, manager.commitTempRoute());
        try (OutputStream out = new FileOutputStream(manager.getRouteFile())) {
            out.write("<kml><Document><Placemark><MultiGeometry><LineString><coordinates>1 2</coordinates></LineString></MultiGeometry></Placemark></Document></kml>".getBytes());
        }
        assertEquals(2, manager.loadRouteFromFile());
        assertFalse(manager.hasRoute());
    }

    @Test
    public void theVehicleIsFoundOnTheRouteAndTheWayAheadMeasured() throws Exception {
        stageRouteFile();
        manager.loadRouteFromFile();
        manager.commitTempRoute();

        // 10 m east of the first road, a third of the way up, heading north at 20 m/s
        final RouteSegment onRoute = manager.locateOnRoute(new LatLon(25.0033, -79.9999), 0f, 20f, false);
        assertEquals(0, onRoute.stepIndex);
        assertEquals(0, onRoute.laneCount);
        assertEquals(10.0, onRoute.distance, 1.0);
        assertEquals(manager.getPlace(1, false), onRoute.startPlacemark);
        assertEquals(manager.getPlace(0, false), onRoute.nextPlacemark);
        assertEquals(manager.getPlace(1, false), onRoute.endPlacemark);
        assertEquals(manager.getLastPlace(), onRoute.destPlacemark);
        assertEquals(55, onRoute.turnType);
        // about two thirds of the 1107 m road plus the 1009 m east are left to the via
        assertEquals(1107.0 * 2 / 3 + 1009.0, onRoute.duration, 15.0);

        // the same place heading south is against the route
        assertEquals(3, manager.locateOnRoute(new LatLon(25.0033, -79.9999), 180f, 20f, false).stepIndex);
        // at the via, with vias to be removed, the via counts as reached once
        assertEquals(2, manager.locateOnRoute(new LatLon(25.0101, -79.99), 90f, 20f, true).stepIndex);
        assertEquals(0, manager.locateOnRoute(new LatLon(25.0101, -79.9899), 90f, 20f, true).stepIndex);

        final double[] side = manager.findNearestDistances(25.005, -80.001);
        // At latitude 25, 0.001 degrees west of the north road is about 101 m, hence the 100 m
        // expected within a tolerance of 5.
        assertEquals(100.0, side[0], 5.0);
        // west of a road going north is its left
        assertTrue(side[3] > 180.0);

        manager.clearAll();
        // Once the route is cleared, locating gives stepIndex 1 even with -1 for heading and
        // speed, and the side distances come back null.
        assertEquals(1, manager.locateOnRoute(new LatLon(25.0, -80.0), -1f, -1f, false).stepIndex);
        assertNull(manager.findNearestDistances(25.0, -80.0));
    }
}
