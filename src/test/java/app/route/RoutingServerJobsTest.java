/*
 * Runs the route manager's server requests against a local server started before each test. The
 * answered route is then loaded and committed as RouteManagerTest does with a staged file. route()
 * builds a start, a via and a destination whose position may be null. metres() gives the reference
 * distances the answered placemarks are checked against. A full request writes the route file that
 * loadRouteFromFile reads, while a preview fills a two-slot array with distance and time.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;

import java.util.List;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The route manager asks the server for a route and a preview, and loads the route it answers. */
@RunWith(RobolectricTestRunner.class)
public class RoutingServerJobsTest {

    RouteManager manager;

    @Before
    public void setUp() throws Exception {
        // The server is started before the manager is built, so every request in the test reaches
        // it.
        LocalServer.start();
        manager = new RouteManager(RuntimeEnvironment.getApplication());
        RouteManager.instance = manager;
    }

    static Route route(final LatLon destination) {
        final Route.Builder builder = new Route.Builder();
        builder.startPosition = RouteManagerTest.place("Start", 25.0, -80.0, null);
        final GeoPlace.Builder end = new GeoPlace.Builder();
        end.name = "Yard";
        end.latLon = destination;
        builder.endPosition = end.build();
        builder.setType(Route.TYPE_TRUCK_QUICKEST);
        builder.addViaPlace(RouteManagerTest.place("Depot", 25.01, -79.99, null));
        return builder.build();
    }

    static double metres(final double lat1, final double lon1, final double lat2, final double lon2) {
        final float[] results = new float[1];
        // distanceBetween writes the distance in metres into results[0], so one slot is enough.
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    @Test
    public void aRouteIsAnsweredLoadedAndPreviewed() {
        final Route route = route(new LatLon(25.02, -79.98));
        assertEquals(0, manager.requestRouteFresh(route, Vehicle.preset(17), 20f, 90f, null, null, false, false, null));
        assertEquals(0, manager.loadRouteFromFile());
        assertEquals(0, manager.commitTempRoute());

        assertEquals(route, manager.getRoute());
        // a straight line through the via
        assertEquals(List.of(new LatLon(25.0, -80.0), new LatLon(25.01, -79.99), new LatLon(25.02, -79.98)), manager.getShapePoints());
        final List<Placemark> places = manager.getPlaces();
        assertEquals(3, places.size());
        // Each leg is about 1107 m north and 1009 m east, roughly 1498 m, so the total is near
        // 2996 m; the tolerance is 0.5 % of it.
        final double total = metres(25.0, -80.0, 25.01, -79.99) + metres(25.01, -79.99, 25.02, -79.98);
        assertEquals(total, places.get(0).distToDest, total * 0.005);
        // at 80 km/h, in minutes
        assertEquals(total / (80000.0 / 60.0), places.get(0).timeToDest, 0.1);
        assertEquals(12, places.get(1).type);
        assertEquals("Depot", places.get(1).targetName);
        assertEquals(route.viaPlaces.get(0), places.get(1).geoPlace);
        assertEquals(9, manager.getLastPlace().type);
        assertEquals(0.0, manager.getLastPlace().distToDest, 0);
        // the start heads north-east, toward the via
        assertEquals(130001, places.get(0).type);

        final double[] results = {-1, -1};
        // results[0] receives the distance in metres and results[1] the time in minutes, and both
        // must match the start placemark of the loaded route.
        assertEquals(0, manager.requestRoutePreview(route, Vehicle.preset(17), results));
        assertEquals(places.get(0).distToDest, results[0], 1.0);
        assertEquals(places.get(0).timeToDest, results[1], 0.01);
    }

    @Test
    public void aDestinationWithoutAPositionGetsNoRoute() {
        final Route route = route(null);
        // Without a destination position the request returns 1 and writes no route file, and the
        // preview leaves results[0] at its negative start value.
        assertEquals(1, manager.requestRouteFresh(route, Vehicle.preset(17), null, null, null, null, false, false, null));
        assertFalse(manager.getRouteFile().exists());
        final double[] results = {-1, -1};
        assertEquals(1, manager.requestRoutePreview(route, Vehicle.preset(17), results));
        assertTrue(results[0] < 0);
        assertFalse(manager.hasRoute());
    }
}
