package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import app.chatbot.MapUtils;

import com.albetia.route_lib.MapShapesContentProvider;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The services' jobs that ask the routing server: the restrictions around a place and the order of the stops. */
@RunWith(RobolectricTestRunner.class)
public class RoutingServerJobsTest {

    static final String GEOPLACES = "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service";
    static final String MAPSHAPES = "com.albetia.smarttruckroute4.services.broadcast.mapshapes_intent_service";

    final Context context = RuntimeEnvironment.getApplication();
    List<Intent> received;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        received = Broadcasts.collect(context, GEOPLACES, MAPSHAPES);
    }

    public static GeoPlace stop(final String name, final double lat, final double lon) {
        final GeoPlace.Builder builder = new GeoPlace.Builder();
        builder.name = name;
        builder.latLon = new LatLon(lat, lon);
        return builder.build();
    }

    @Test
    public void theStopsComeBackNearestFirstFromTheStart() {
        final ArrayList<GeoPlace> stops = new ArrayList<>(List.of(stop("Start", 25.0, -80.0), stop("Far", 25.3, -80.0),
                stop("Near", 25.1, -80.0), stop("Middle", 25.2, -80.0)));
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(new Intent(GEOPLACES + ".action.optimize_via")
                .putParcelableArrayListExtra(GEOPLACES + ".extra.param_geoplaces", stops));
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        final ArrayList<GeoPlace> ordered = received.get(0).getParcelableArrayListExtra(GEOPLACES + ".extra.result_geoplaces", GeoPlace.class);
        assertNotNull(ordered);
        assertEquals(List.of(stops.get(0), stops.get(2), stops.get(3), stops.get(1)), ordered);
    }

    @Test
    public void theRestrictionsAroundAPlaceAreFetchedAndCounted() {
        Robolectric.setupContentProvider(MapShapesContentProvider.class, "com.albetia.smarttruckroute4.route_lib.provider.mapshapes");
        // the job's intent as enqueueRestrictionsQuery makes it
        MapShapesJobIntentService.running = true;
        Robolectric.setupService(MapShapesJobIntentService.class).onHandleWork(new Intent(MAPSHAPES + ".action.query_restrictions")
                .putExtra(MAPSHAPES + ".extra.bundle", MapUtils.createBundle(new String[] {MAPSHAPES + ".extra.param_latlon", MAPSHAPES + ".extra.param_radius"},
                        new LatLon(25.0, -80.0), 804.67)));
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        // the server answered (-1 would be no answer), and keeps no restrictions there
        assertEquals(0, received.get(0).getIntExtra(MAPSHAPES + ".extra.result_restrictions_count", -2));
        assertNotNull(received.get(0).getParcelableExtra(MAPSHAPES + ".extra.result_bounds"));
        assertEquals(false, MapShapesJobIntentService.running);
    }
}
