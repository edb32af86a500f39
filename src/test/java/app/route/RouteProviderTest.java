/*
 * Drives the places store only through a ContentResolver, using the URIs, column names and query
 * parameters the app sends. Favorites, history and itineraries are checked through inserts,
 * updates, deletes and counts. Inserting the same place again returns the existing row id rather
 * than a new one. A history row made into a favorite keeps its id and leaves the history. Helpers
 * build places and marker JSON, read names back through GeoPlace.Builder from each cursor row, and
 * count rows through the COUNT path. The history test spaces its writes one millisecond apart
 * because the history is sorted on write time.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.chatbot.MapMarker;

import com.albetia.route_lib.model.GeoPlace;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favorites, history and itineraries store, reached as the app reaches it: by its URIs. */
@RunWith(RobolectricTestRunner.class)
public class RouteProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * poiId may be null; the history test later deletes a row by its numeric POI id, 4711.
     */
    private static GeoPlace place(final String name, final double lat, final double lon, final String poiId) {
        final GeoPlace.Builder builder = new GeoPlace.Builder(0);
        builder.name = name;
        builder.poiId = poiId;
        builder.setLatLon(lat, lon);
        return builder.build();
    }

    /**
     * Serialises a marker whose notes and folder vary by test. An empty folder string leaves the
     * favorite out of the folder list, as Home shows below.
     */
    private static String marker(final String notes, final String folder) {
        return new MapMarker(-1, "ic_star", 255, 1000L, 2000L, notes, false, -1, -1, folder).toJson().toString();
    }

    /**
     * Rebuilds a GeoPlace from each row, in cursor order, so names come through the same column
     * mapping the app reads. The try block closes the cursor even when an assert or the builder
     * throws.
     */
    private List<String> names(final Uri uri, final String selection, final String[] args, final String sortOrder) {
        final ArrayList<String> names = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, null, selection, args, sortOrder)) {
            while (cursor.moveToNext()) {
                names.add(new GeoPlace.Builder(cursor).build().name);
            }
        }
        return names;
    }

    private long count(final Uri uri) {
        // Appending COUNT to a URI asks for a single row whose first column holds the row count.
        // If moveToFirst fails, the test fails instead of reading nothing.
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(uri, "COUNT"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }

    @Test
    public void favoriteInAFolderIsStoredFoundRenamedAndRemoved() {
        final GeoPlace yard = place("North Yard", 41.878113, -87.629799, null);
        // parseId takes the new row id from the end of the returned URI. This first favorite's
        // notes, "gate 3", are replaced by the repeat insert below.
        final long id = ContentUris.parseId(resolver.insert(RouteProvider.URI_FAVORITES, yard.toContentValues(marker("gate 3", "Yards"))));
        resolver.insert(RouteProvider.URI_FAVORITES, place("South Yard", 41.7, -87.6, null).toContentValues(marker(null, "Yards")));
        resolver.insert(RouteProvider.URI_FAVORITES, place("Home", 42.0, -88.0, null).toContentValues(marker(null, "")));

        // the same place again is the same favorite
        assertEquals(id, ContentUris.parseId(resolver.insert(RouteProvider.URI_FAVORITES, yard.toContentValues(marker("gate 4", "Yards")))));
        // The count is three, not four, because the repeat insert updated North Yard, whose marker
        // now holds "gate 4".
        assertEquals(3, count(RouteProvider.URI_FAVORITES));

        // as the favorites screen reads it: the folder names, a folder's favorites, the top level
        try (Cursor folders = resolver.query(RouteProvider.URI_FAVORITE_FOLDERS, new String[] {"_data36"}, null, null, "_data36 COLLATE NOCASE ASC")) {
            // Only "Yards" comes back, because Home's empty folder is not listed as a folder.
            assertEquals(1, folders.getCount());
            assertTrue(folders.moveToFirst());
            assertEquals("Yards", folders.getString(0));
        }
        assertEquals(List.of("North Yard", "South Yard"), names(RouteProvider.URI_FAVORITES, "`_data36` = ?", new String[] {"Yards"}, "_data3 COLLATE NOCASE ASC"));
        assertEquals(2, names(FavoritesContract.FAVORITES_URI, null, null, "_data3 COLLATE NOCASE ASC").size());
        // The first pattern matches a first word starting with n and the second matches any later
        // word starting with n; SQLite's LIKE ignores ASCII case. North Yard matches, while South
        // Yard and Home do not.
        assertEquals(List.of("North Yard"), names(FavoritesContract.FAVORITES_URI, "(`_data3` LIKE ?) OR (`_data3` LIKE ?)", new String[] {"n%", "% n%"}, null));

        // the favorite of a place, by its key, with the marker
        final Uri byKey = RouteProvider.URI_GEOPLACES.buildUpon().appendQueryParameter("PARAM_FAVORITE", yard.getKey()).build();
        try (Cursor cursor = resolver.query(byKey, new String[] {"_id", "_data20"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            final MapMarker found = MapMarker.fromCursor(cursor);
            assertEquals(id, found.id);
            assertEquals("gate 4", found.notes);
        }

        // the folder renamed: the marker says so too
        assertEquals(2, resolver.update(RouteProvider.URI_FAVORITE_FOLDERS, folder("Depots"), "`_data36` = ?", new String[] {"Yards"}));
        final Uri row = ContentUris.withAppendedId(RouteProvider.URI_GEOPLACES, id);
        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Depots", MapMarker.fromCursor(cursor).folder);
        }

        // the marker edited, then the favorite removed
        final ContentValues edited = new ContentValues();
        edited.put("_data20", marker("closed on Sundays", "Depots"));
        // PARAM_FAVORITE 1 with values replaces the marker. PARAM_FAVORITE 0 with no values
        // removes the favorite, after which only Home and South Yard remain, sorted by name.
        assertEquals(1, resolver.update(row.buildUpon().appendQueryParameter("PARAM_FAVORITE", "1").build(), edited, null, null));
        assertEquals(1, resolver.update(row.buildUpon().appendQueryParameter("PARAM_FAVORITE", "0").build(), null, null, null));
        assertEquals(List.of("Home", "South Yard"), names(RouteProvider.URI_FAVORITES, null, null, "_data3 COLLATE NOCASE ASC"));
    }

    private static ContentValues folder(final String name) {
        final ContentValues values = new ContentValues(1);
        values.put("_data36", name);
        return values;
    }

    @Test
    public void historyKeepsEachPlaceOnceNewestFirst() {
        final GeoPlace stop = place("Truck Stop 12", 39.781721, -89.650148, "4711");
        // Inserting into URI_GEOPLACES with no marker records a history entry.
        final long stopId = ContentUris.parseId(resolver.insert(RouteProvider.URI_GEOPLACES, stop.toContentValues(null)));
        nextMillisecond();
        final long scaleId = ContentUris.parseId(resolver.insert(RouteProvider.URI_GEOPLACES, place("Scale", 40.0, -90.0, null).toContentValues(null)));
        nextMillisecond();
        resolver.insert(RouteProvider.URI_GEOPLACES, place("Fuel", 40.5, -90.5, null).toContentValues(null));
        // Home goes in as a favorite, so it never appears in the history counts below.
        resolver.insert(RouteProvider.URI_FAVORITES, place("Home", 42.0, -88.0, null).toContentValues(marker(null, "")));
        nextMillisecond();
        // looked at again: the same row, now the newest
        final Uri again = resolver.insert(RouteProvider.URI_GEOPLACES, stop.toContentValues(null));
        assertEquals(stopId, ContentUris.parseId(again));
        assertEquals("1", again.getQueryParameter("was_update"));

        final Uri latest = RouteProvider.URI_HISTORY.buildUpon().appendQueryParameter("PARAM_LIMIT", "2").build();
        // With a limit of 2, newest first: the revisited Truck Stop 12 was written last and Fuel
        // before it, so Scale falls off. The count ignores the limit and still sees three history
        // rows.
        assertEquals(List.of("Truck Stop 12", "Fuel"), names(latest, null, null, "_data21 DESC"));
        assertEquals(3, count(RouteProvider.URI_HISTORY));

        // a place of the history made a favorite keeps its id and leaves the history
        final ContentValues favorite = new ContentValues();
        favorite.put("_data20", marker(null, ""));
        // Scale is made a favorite through its own row id, which moves it out of the history.
        resolver.update(ContentUris.withAppendedId(RouteProvider.URI_GEOPLACES, scaleId).buildUpon().appendQueryParameter("PARAM_FAVORITE", "1").build(), favorite, null, null);
        assertEquals(List.of("Truck Stop 12", "Fuel"), names(RouteProvider.URI_HISTORY, null, null, "_data21 DESC"));

        // Deleting by POI id 4711 removes Truck Stop 12. Deleting Scale's id from the history
        // finds nothing, since Scale is now a favorite. Clearing the history then removes only
        // Fuel, leaving the favorites Home and Scale.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(RouteProvider.URI_HISTORY_BY_POI, 4711), null, null));
        assertEquals(0, resolver.delete(ContentUris.withAppendedId(RouteProvider.URI_HISTORY, scaleId), null, null));
        assertEquals(1, resolver.delete(RouteProvider.URI_HISTORY, null, null));
        assertEquals(0, count(RouteProvider.URI_HISTORY));
        assertEquals(2, count(RouteProvider.URI_FAVORITES));
    }

    /** The history is ordered by the time of writing: rows written in one millisecond would tie. */
    private static void nextMillisecond() {
        final long now = System.currentTimeMillis();
        // Spins until the clock ticks over; onSpinWait only hints to the processor that this is a
        // busy loop.
        while (System.currentTimeMillis() == now) {
            Thread.onSpinWait();
        }
    }

    @Test
    public void itinerariesAreKeptByLabel() {
        final ContentValues values = new ContentValues();
        // _data3 holds the itinerary's label and _idata1 holds its JSON.
        values.put("_data3", "Weekly run");
        values.put("_idata1", "{\"start\":{},\"destinations\":[]}");
        final long id = ContentUris.parseId(resolver.insert(RouteProvider.URI_ITINERARIES, values));
        assertNotEquals(-1L, id);

        // a label in use is refused unless overwriting is asked for
        values.put("_idata1", "{\"start\":{},\"destinations\":[{}]}");
        // Reusing a label without the overwrite flag puts -2 where the id would be. Setting
        // _idata3 to true replaces the existing row and returns the original id.
        assertEquals(-2L, ContentUris.parseId(resolver.insert(RouteProvider.URI_ITINERARIES, values)));
        values.put("_idata3", Boolean.TRUE);
        assertEquals(id, ContentUris.parseId(resolver.insert(RouteProvider.URI_ITINERARIES, values)));

        final ContentValues json = new ContentValues();
        json.put("_idata1", "{\"start\":{},\"destinations\":[{},{}]}");
        // An update by label matches the one Weekly run row; an unknown label matches none.
        assertEquals(1, resolver.update(RouteProvider.URI_ITINERARIES, json, "_data3 = ?", new String[] {"Weekly run"}));
        assertEquals(0, resolver.update(RouteProvider.URI_ITINERARIES, json, "_data3 = ?", new String[] {"Other"}));

        try (Cursor cursor = resolver.query(RouteProvider.URI_ITINERARIES, new String[] {"_id", "_data3", "_idata1"}, "(`_data3` LIKE ?)", new String[] {"W%"}, "_data3 COLLATE NOCASE ASC")) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(id, cursor.getLong(0));
            // The stored JSON is the two-destination version written by the last update.
            assertEquals("{\"start\":{},\"destinations\":[{},{}]}", cursor.getString(cursor.getColumnIndexOrThrow("_idata1")));
            assertFalse(cursor.moveToNext());
        }

        // Deleting by id removes the only itinerary, so the final query returns no rows.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(RouteProvider.URI_ITINERARIES, id), null, null));
        try (Cursor cursor = resolver.query(RouteProvider.URI_ITINERARIES, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
