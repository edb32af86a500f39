package com.albetia.route_lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A route request with its places survives the JSON the route table keeps and the Intent the route service gets. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    private static GeoPlace place(String name, double lat, double lon) {
        final GeoPlace.Builder builder = new GeoPlace.Builder(0);
        builder.name = name;
        builder.setLatLon(lat, lon);
        return builder.build();
    }

    private static Route route() {
        final Route.Builder builder = new Route.Builder();
        builder.startPosition = place("Yard", 41.88, -87.63);
        builder.endPosition = place("Dock 4", 39.10, -84.51);
        builder.addViaPlace(place("Fuel", 40.42, -86.91));
        builder.addAvoidPlace(place("Bridge", 40.0, -86.0));
        builder.setType(Route.TYPE_TRUCK_QUICKEST);
        builder.setAvoidTolls(true);
        builder.avoidTunnels = true;
        builder.maxSpeed = 105;
        return builder.build();
    }

    @Test
    public void routeComesBackFromJsonAndIntent() throws Exception {
        final Route route = route();
        assertEquals(route, new Route.Builder(new JSONObject(route.toJson().toString())).build());

        final Parcel parcel = Parcel.obtain();
        try {
            new Intent("route").putExtra("route", route).writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            final Intent received = Intent.CREATOR.createFromParcel(parcel);
            received.setExtrasClassLoader(Route.class.getClassLoader());
            final Route read = received.getParcelableExtra("route", Route.class);
            assertEquals(route, read);
            assertEquals("Fuel", ((GeoPlace) read.viaPlaces.get(0)).name);
        } finally {
            parcel.recycle();
        }

        // avoiding tolls needs minimized tolls on every path
        final Route.Builder builder = new Route.Builder(route);
        builder.setMinimizeTolls(false);
        assertFalse(builder.build().avoidTolls);
    }
}
