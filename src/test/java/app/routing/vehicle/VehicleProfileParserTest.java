/*
 * Feeds vehicle profile JSON through VehicleProfileParser.parseVehicles and turns each resulting
 * Bundle back into a Vehicle. The tests check which entries survive, which unit class each
 * becomes, and how dimensions and hazmat values combine. The parser receives a reader already
 * inside the outer object and consumes its keys, so the category label may follow the list.
 */
package app.routing.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.util.JsonReader;

import com.albetia.route_lib.model.MetricVehicle;
import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;

import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vehicle profile reader: complete entries become vehicles in the units they give in full. */
@RunWith(RobolectricTestRunner.class)
public class VehicleProfileParserTest {

    static ArrayList<Bundle> parse(final String json) throws Exception {
        // parseVehicles starts after beginObject and must leave the reader at the end of the
        // object, or endObject throws.
        final JsonReader reader = new JsonReader(new StringReader(json));
        reader.beginObject();
        final ArrayList<Bundle> vehicles = VehicleProfileParser.parseVehicles(reader);
        reader.endObject();
        return vehicles;
    }

    static Vehicle vehicleOf(final Bundle bundle) throws Exception {
        // Each bundle carries the vehicle as a JSON string under "vehicle", beside label,
        // category_label and alwaysAskBeforeRoute.
        return Vehicle.fromJson(new JSONObject(bundle.getString("vehicle"))).build();
    }

    @Test
    public void readsCompleteVehiclesInTheirUnits() throws Exception {
        final ArrayList<Bundle> vehicles = parse("{\"list\":["
                + "{\"label\":\"53 ft\",\"height\":{\"ft\":13,\"in\":6},\"length\":{\"ft\":70},\"width\":{\"in\":102},"
                + "\"gross_weight\":{\"lb\":80000,\"kg\":36287},\"axles\":5,\"trailers\":1,\"hazmat\":3,\"hazMatClassFlag\":1,\"5th_wheel\":true},"
                + "{\"label\":\"EU\",\"height\":{\"m\":4},\"length\":{\"m\":16,\"cm\":50},\"width\":{\"cm\":255},"
                + "\"gross_weight\":{\"kg\":40000},\"axles\":5,\"trailers\":1,\"hazMatClassFlag\":0,\"5th_wheel\":false},"
                + "{\"label\":\"no axles\",\"height\":{\"ft\":13},\"length\":{\"ft\":70},\"width\":{\"in\":102},"
                + "\"gross_weight\":{\"lb\":80000},\"trailers\":1,\"hazmat\":0,\"5th_wheel\":true},"
                + "7],\"alwaysAskBeforeRoute\":true,\"category_label\":\"Trucks\"}");

        // Two of the four entries survive: the one without axles and the bare number 7 are
        // dropped.
        assertEquals(2, vehicles.size());
        final Bundle sae = vehicles.get(0);
        assertEquals("53 ft", sae.getString("label"));
        // the category reaches every vehicle whatever the key order
        assertEquals("Trucks", sae.getString("category_label"));
        assertEquals(true, sae.getBoolean("alwaysAskBeforeRoute"));
        final Vehicle truck = vehicleOf(sae);
        assertEquals(SAEVehicle.class, truck.getClass());
        // 13 ft 6 in is 162 in and 70 ft is 840 in. With both lb and kg given, the SAE class and
        // the pound value are used.
        assertEquals(162, truck.height);
        assertEquals(840, truck.length);
        assertEquals(80000, truck.weight);
        // class 3 and the explicit flag bit combine
        assertEquals(Vehicle.hazmatFlag(3) | 1, truck.hazmat);
        assertEquals(true, truck.fifthWheel);

        final Vehicle metric = vehicleOf(vehicles.get(1));
        assertEquals(MetricVehicle.class, metric.getClass());
        // 4 m is 400 cm and 16 m 50 cm is 1650 cm.
        assertEquals(400, metric.height);
        assertEquals(1650, metric.length);
        assertEquals(40000, metric.weight);
    }

    @Test
    public void withoutACategoryLabelTheListIsDropped() throws Exception {
        // Without category_label the parser returns null, not an empty list.
        assertNull(parse("{\"list\":[{\"label\":\"53 ft\",\"height\":{\"ft\":13},\"length\":{\"ft\":70},\"width\":{\"in\":102},"
                + "\"gross_weight\":{\"lb\":80000},\"axles\":5,\"trailers\":1,\"hazmat\":0,\"5th_wheel\":true}]}"));
    }
}
