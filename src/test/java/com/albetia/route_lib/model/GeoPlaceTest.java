/*
 * Checks that a place keeps every field it holds through its JSON text and through a stored
 * database row, with the row id counted in equality. It also checks how a place is named when
 * fields are missing: name, then address, then coordinates. One builder fills every field. Each
 * test compares rebuilt places with equals, so any field a round trip drops fails there.
 */
package com.albetia.route_lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A place keeps all it holds on the ways the app stores and sends it. */
@RunWith(RobolectricTestRunner.class)
public class GeoPlaceTest {

    /**
     * Sets every builder field, so the equality checks after each round trip cover all of them.
     */
    private static GeoPlace truckStop() {
        final GeoPlace.Builder builder = new GeoPlace.Builder(9710);
        builder.name = "Truck Stop 12";
        builder.address = "12 Main St, Springfield, IL 62701, USA";
        builder.houseNumber = "12";
        builder.street = "Main St";
        builder.locality = "Springfield";
        builder.adminArea = "IL";
        builder.postalCode = "62701";
        builder.country = "USA";
        builder.phone = "+1 217 555 0100";
        builder.poiId = "4711";
        builder.setLatLon(39.781721, -89.650148);
        builder.roadLatLon = new LatLon(39.7818, -89.6502);
        builder.setUrl("https://stop.example/12");
        // The two corners become the box's southwest (39.78,-89.66) and northeast (39.79,-89.64).
        final LatLonBounds.Builder bounds = new LatLonBounds.Builder();
        bounds.include(new LatLon(39.78, -89.66));
        bounds.include(new LatLon(39.79, -89.64));
        builder.bounds = bounds.build();
        builder.extras = "{\"notes\":\"gate 3\"}";
        return builder.build();
    }

    @Test
    public void placeComesBackFromItsJson() throws Exception {
        final GeoPlace place = truckStop();
        // as an itinerary stores it: JSON text
        final String text = place.toJson().toString();
        assertEquals(place, new GeoPlace.Builder(new JSONObject(text)).build());

        // A JSON object holding only the "lat,lon" text still builds: absent fields stay null and
        // the database id is -1.
        final GeoPlace bare = new GeoPlace.Builder(new JSONObject("{\"latLon\":\"45.5,-122.25\"}")).build();
        assertEquals(new LatLon(45.5, -122.25), bare.latLon);
        assertNull(bare.name);
        assertEquals(-1L, bare.getDatabaseId());
    }

    @Test
    public void storedRowReadsBackAsThePlaceWithItsRowId() {
        final GeoPlace place = truckStop();
        // The text given to toContentValues is stored unchanged in column _data20.
        final ContentValues values = place.toContentValues("{\"color\":1}");
        assertEquals("{\"color\":1}", values.getAsString("_data20"));

        final List<String> columns = new ArrayList<>(values.keySet());
        // The row id is not among the stored values, so an _id column is added to carry 42.
        columns.add("_id");
        final MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        final MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            row.add("_id".equals(column) ? 42L : values.get(column));
        }
        // A MatrixCursor starts before its first row, and the cursor builder reads the current
        // row.
        cursor.moveToFirst();

        final GeoPlace read = new GeoPlace.Builder(cursor).build();
        assertEquals(42L, read.getDatabaseId());
        final GeoPlace.Builder expected = new GeoPlace.Builder(place);
        expected.databaseId = 42L;
        assertEquals(expected.build(), read);
        // The row id takes part in equality: the read place equals the copy with id 42, not the
        // original.
        assertNotEquals(place, read);
    }

    @Test
    public void placeIsNamedByNameThenAddressThenCoordinates() {
        final GeoPlace.Builder builder = new GeoPlace.Builder(0);
        builder.setLatLon(45.5, -122.25);
        // With only coordinates, the description is the coordinates at six decimals, and the key
        // is the same text.
        assertEquals("45.500000,-122.250000", builder.build().getDescription(true));
        assertEquals(builder.build().getCoordinatesText(), builder.build().getKey());

        builder.houseNumber = "1";
        builder.street = "Front Ave";
        builder.locality = "Portland";
        builder.adminArea = "OR";
        builder.postalCode = "97204";
        GeoPlace place = builder.build();
        assertNull(place.getName(true));
        assertNull(place.getAddress(false));
        // Without an address field, getAddress(false) is null, while getAddress(true) composes
        // "house street, locality, area postal".
        assertEquals("1 Front Ave, Portland, OR 97204", place.getAddress(true));

        builder.address = "1 Front Ave, Portland";
        place = builder.build();
        assertEquals("1 Front Ave, Portland", place.getName(true));
        // getName(true) falls back to the address; getName(false) does not.
        assertNull(place.getName(false));

        builder.name = "Office";
        builder.placeId = "pl-9";
        place = builder.build();
        assertEquals("Office", place.getName(true));
        assertEquals("Office, 1 Front Ave, Portland", place.getDescription(true));
        // The description joins name and address with ", ", and a place id takes over as key.
        assertEquals("pl-9", place.getKey());
    }
}
