/*
 * Checks that SAE and metric vehicles and two presets survive their JSON text with their class. It
 * also checks which weights the builders fill when stored JSON leaves them out, and that JSON of
 * the wrong unit system is refused. Two helper builders give one vehicle of each unit system, and
 * the tests alter their JSON before reading it back.
 */
package com.albetia.route_lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Vehicles keep their unit system and values when stored and sent, and builders fill what is left out. */
@RunWith(RobolectricTestRunner.class)
public class VehicleTest {

    /**
     * An SAE double trailer with its trailer weight and two hazmat classes set.
     */
    private static SAEVehicle doubleTrailer() {
        final SAEVehicle.Builder builder = new SAEVehicle.Builder();
        builder.height = 162;
        builder.length = 672;
        builder.width = 102;
        builder.weight = 80000;
        builder.weight2 = 26500;
        // Hazmat classes are kept as bit flags OR-ed together.
        builder.hazmat = Vehicle.hazmatFlag(3) | Vehicle.hazmatFlag(8);
        builder.axles = 7;
        builder.trailers = 2;
        builder.fifthWheel = Boolean.TRUE;
        return builder.build();
    }

    private static MetricVehicle straightTruck() {
        final MetricVehicle.Builder builder = new MetricVehicle.Builder();
        builder.height = 400;
        builder.length = 1000;
        builder.width = 255;
        builder.weight = 18000;
        builder.axles = 3;
        return builder.build();
    }

    @Test
    public void vehiclesComeBackFromTheirJson() throws Exception {
        for (Vehicle vehicle : new Vehicle[] {doubleTrailer(), straightTruck(), Vehicle.preset(17), Vehicle.preset(20)}) {
            // as the vehicles table stores it: JSON text
            final Vehicle read = Vehicle.fromJson(new JSONObject(vehicle.toJson().toString())).build();
            assertEquals(vehicle, read);
            // fromJson picks the subclass from the stored unit system.
            assertSame(vehicle.getClass(), read.getClass());
        }
        assertEquals(Vehicle.hazmatFlag(3) | Vehicle.hazmatFlag(8), doubleTrailer().hazmat);
        // hazmatFlag(3) is 0x4 and hazmatFlag(8) is 0x80, one bit each.
        assertEquals(0x4 | 0x80, doubleTrailer().hazmat);
    }

    @Test
    public void buildersFillDefaults() throws Exception {
        final MetricVehicle truck = straightTruck();
        // Fields never set default to 0 or false.
        assertEquals(0, truck.trailers);
        assertEquals(0, truck.weight2);
        assertEquals(0, truck.weight3);
        assertFalse(truck.isHazmat());
        assertFalse(truck.fifthWheel);

        // trailer weights left out of stored JSON come from the number of trailers
        final JSONObject json = doubleTrailer().toJson();
        json.remove("weight2");
        json.remove("weight3");
        json.put("trailers", 3);
        final Vehicle triple = Vehicle.fromJson(json).build();
        // With weight2 and weight3 removed and three trailers, both become 34000, while the gross
        // weight stays 80000.
        assertEquals(34000, triple.weight2);
        assertEquals(34000, triple.weight3);
        assertEquals(80000, triple.weight);

        final JSONObject metric = straightTruck().toJson();
        metric.remove("weight");
        metric.put("trailers", 1);
        // A metric JSON without weight and with one trailer builds with a gross weight of 39500.
        assertEquals(39500, Vehicle.fromJson(metric).build().weight);
        metric.put("trailers", 2);
        metric.put("weight", 40000);
        metric.remove("weight2");
        final Vehicle road = Vehicle.fromJson(metric).build();
        assertEquals(40000, road.weight);
        // With two trailers and a gross weight of 40000, the missing weight2 is filled with 15400,
        // and weight3 stays 0.
        assertEquals(15400, road.weight2);
        assertEquals(0, road.weight3);

        final SAEVehicle.Builder noWeight = new SAEVehicle.Builder(doubleTrailer());
        noWeight.weight = null;
        // A null weight is refused when build is called, not when the field is set.
        assertThrows(IllegalArgumentException.class, noWeight::build);
    }

    @Test
    public void wrongUnitSystemIsRefused() throws Exception {
        final JSONObject sae = doubleTrailer().toJson();
        assertThrows(IllegalArgumentException.class, () -> new MetricVehicle.Builder(sae));
        final JSONObject metric = straightTruck().toJson();
        assertThrows(IllegalArgumentException.class, () -> new SAEVehicle.Builder(metric));
        metric.put("unitSystem", "metric");
        // The unit system text "metric" is refused by the metric builder.
        assertThrows(IllegalArgumentException.class, () -> new MetricVehicle.Builder(metric));
        metric.remove("unitSystem");
        // Without a unit system, fromJson cannot choose a class and throws.
        assertThrows(IllegalArgumentException.class, () -> Vehicle.fromJson(metric));

        // same numbers in another unit system are another vehicle
        final SAEVehicle asSae = new SAEVehicle.Builder(straightTruck()).build();
        // Copying a metric vehicle into an SAE builder keeps its numbers, but the two vehicles are
        // not equal.
        assertNotEquals(straightTruck(), asSae);
    }
}
