package app.route;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import app.billing.HttpFetcher;
import app.intents.IntentFactory;
import app.chatbot.MapUtils;
import app.location.ServiceState;
import app.roads.RoadPatterns;

import com.albetia.route_lib.model.ElevationProfile;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * The app's one route: the request it was made from (route and vehicle), its places (the steps
 * of the route, Placemark) and its shape points, and the alternative route the server may send
 * with it. It also sends the app's route requests and reports to the server and answers with the
 * device's serial.
 * <p>
 * A route comes in three steps: requestRouteFresh asks the server and keeps its KML answer in the
 * route file, loadRouteFromFile reads that file into RouteDbHelper's staging tables and
 * commitTempRoute makes them the current route. The route database keeps the route across
 * restarts; what the KML says about the whole route (stop line, speed signs, elevation profile)
 * is kept in memory only, for the route read in this process.
 * <p>
 * Placemark fields are stored in the placemarks tables as: _pdata1 routeShapeId, _pdata2
 * targetName, _pdata3 "country-region", _pdata4 exitName, _pdata5 exitOrdinal, _pdata6 dayMask,
 * _pdata7 monthMask, _pdata8 slope, _pdata9 elevation, _pdata10 type, _pdata11 laneInfo,
 * _pdata12/_pdata13 position, _pdata14 nextVia, _pdata15 initialHeading, _pdata16 finalHeading,
 * _pdata17 prevVia, _pdata18 distToDest, _pdata19 timeToDest, _pdata20 layoverTime, _pdata21
 * distToNext, _pdata22 timeToNext, _pdata23 sharpTurn (-1 for none), _pdata24 timeZoneId and
 * _pdata25 to _pdata36 the three shields. The geoPlace and the distance and time to the next via
 * are worked out again from the route when read. Route shapes store the full road name in
 * _rdata12, its first name (the road number) in _rdata13, its first shield type in _rdata14, the
 * speed sign in _rdata7 and the elevation in _rdata6.
 * <p>
 * Distances are in metres, times in minutes.
 */
public final class RouteManager {
    /**
     * Set once, by Application.onCreate.
     */
    public static RouteManager instance;
    public final Context context;
    public final RouteDbHelper dbHelper;
    /**
     * The distance and time of the last route preview; cleared by the route service before it
     * asks for another.
     */
    public double[] previewResult;

    // The current route, read from the database on first use and after each commit.
    public boolean loaded;
    public Route route;
    public Vehicle vehicle;
    public List<Placemark> places = Collections.emptyList();
    public List<Placemark> altPlaces = Collections.emptyList();
    public List<LatLon> shapePoints = Collections.emptyList();
    public List<LatLon> altShapePoints = Collections.emptyList();
    /**
     * The distance along the route to each of its shape points.
     */
    public double[] shapeAlong = new double[0];
    public int[] speedSigns = new int[0];
    public double[] shapeElevations = new double[0];
    public List<String> shapeNames = Collections.emptyList();
    public List<LatLonBounds> routeCorridors = Collections.emptyList();
    public List<LatLonBounds> mileMarkerCorridors = Collections.emptyList();
    /**
     * What the KML said about the current and the alternative route, null for a route read back
     * from the database only.
     */
    public ParsedRoute currentRoute;
    public ParsedRoute currentAltRoute;
    /**
     * Read by loadRouteFromFile, made current by commitTempRoute.
     */
    public ParsedRoute pendingRoute;
    public ParsedRoute pendingAltRoute;
    /**
     * The request staged with the route being read, for its alternative staged at commit.
     */
    public Route stagedRoute;
    /**
     * The shape segment the last locateOnRoute matched, -1 before the first.
     */
    public int lastSegment = -1;
    /**
     * The vias locateOnRoute found reached; the next request leaves them out when asked to.
     */
    public final HashSet<GeoPlace> reachedVias = new HashSet<>();
    /**
     * The time and distance still to go to each stop, as buildShapeCache found them before a
     * refresh.
     */
    public final HashMap<GeoPlace, double[]> cachedStops = new HashMap<>();

    public RouteManager(final Context context) {
        this.context = context.getApplicationContext();
        dbHelper = new RouteDbHelper(context, 1);
    }

    public static RouteManager getInstance() {
        return instance;
    }

    public static RouteManager getInstance2() {
        return instance;
    }

    //
    // Device settings
    //

    /**
     * The device's serial: the first 20 hex digits, in upper case, of the hash of salt and the
     * device's ANDROID_ID. The first serial worked out is kept as PREFS_SAVED_SERIAL, so an
     * account can still be found under it after ANDROID_ID changes.
     */
    public final String getDeviceHash(final String salt) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String serial = RoadPatterns.hash(salt + androidId).substring(0, 20).toUpperCase(Locale.US);
        final SharedPreferences preferences = MapUtils.getPreferences(context);
        if (!preferences.contains("PREFS_SAVED_SERIAL")) {
            preferences.edit().putString("PREFS_SAVED_SERIAL", serial).apply();
        }
        return serial;
    }

    //
    // The current route
    //

    public final synchronized Route getRoute() {
        load();
        return route;
    }

    public final synchronized Vehicle getVehicle() {
        load();
        return vehicle;
    }

    public final synchronized boolean hasRoute() {
        load();
        return route != null;
    }

    /**
     * The route's places in route order; empty without a route.
     */
    public final synchronized List<Placemark> getPlaces() {
        load();
        return places;
    }

    /**
     * The place at index of the route, or of the alternative route when alt is true; null when
     * there is none.
     */
    public final synchronized Placemark getPlace(final int index, final boolean alt) {
        load();
        final List<Placemark> list = alt ? altPlaces : places;
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public final synchronized Placemark getLastPlace() {
        load();
        return places.isEmpty() ? null : places.get(places.size() - 1);
    }

    public final synchronized List<LatLon> getShapePoints() {
        load();
        return shapePoints;
    }

    public final synchronized List<LatLon> getAltShapePoints() {
        load();
        return altShapePoints;
    }

    /**
     * The shape point where the route's stop line starts, null when the route has none.
     */
    public final synchronized Integer findActiveShapeId() {
        load();
        return stopLineOf(currentRoute, shapePoints);
    }

    public final synchronized Integer findActiveShapeIdAlt() {
        load();
        return stopLineOf(currentAltRoute, altShapePoints);
    }

    public static Integer stopLineOf(final ParsedRoute parsed, final List<LatLon> points) {
        if (parsed == null || parsed.stopLine == null) return null;
        return parsed.stopLine >= 0 && parsed.stopLine < points.size() ? parsed.stopLine : null;
    }

    /**
     * The points of the route reached after each full hour of driving from its start.
     */
    public final synchronized List<LatLon> getStopPoints() {
        load();
        final ArrayList<LatLon> points = new ArrayList<>();
        if (places.isEmpty() || shapePoints.size() < 2) return points;
        final double[] along = shapeAlong;
        final double totalTime = remaining(along[0])[1];
        int hour = 1;
        for (int i = 1; i < shapePoints.size(); i++) {
            final double elapsedStart = totalTime - remaining(along[i - 1])[1];
            final double elapsedEnd = totalTime - remaining(along[i])[1];
            while (elapsedEnd >= hour * 60.0 && elapsedEnd > elapsedStart) {
                final double fraction = (hour * 60.0 - elapsedStart) / (elapsedEnd - elapsedStart);
                points.add(interpolate(shapePoints.get(i - 1), shapePoints.get(i), fraction));
                hour++;
            }
        }
        return points;
    }

    /**
     * The stops (vias and destination) whose time or distance to go changed with the last
     * refresh, against what buildShapeCache kept before it. Each is a copy of the stop's place
     * whose details read "minutes|miles": the change in driving minutes and in whole miles, each
     * signed, "+" for later or longer.
     */
    public final synchronized ArrayList<GeoPlace> getChangedPlaces() {
        load();
        final ArrayList<GeoPlace> changed = new ArrayList<>();
        for (final Placemark placemark : places) {
            final double[] before = placemark.geoPlace == null ? null : cachedStops.get(placemark.geoPlace);
            if (before == null) continue;
            // The refreshed route starts where the vehicle is, so its first place gives the way
            // from there.
            final long minutes = Math.round(places.get(0).timeToDest - placemark.timeToDest - before[1]);
            final long miles = Math.round((places.get(0).distToDest - placemark.distToDest - before[0]) / 1609.34);
            if (minutes == 0 && miles == 0) continue;
            final GeoPlace.Builder builder = new GeoPlace.Builder(placemark.geoPlace);
            builder.details = minutes + "|" + miles;
            changed.add(builder.build());
        }
        return changed;
    }

    /**
     * Boxes along the route, about 10 miles of it each, widened by a mile; the POIs along the route
     * are the ones inside them.
     */
    public final synchronized List<LatLonBounds> getRouteCorridors() {
        load();
        return routeCorridors;
    }

    /**
     * Boxes of about 50 miles of the route each, in route order.
     */
    public final synchronized List<LatLonBounds> getMileMarkerCorridors() {
        load();
        return mileMarkerCorridors;
    }

    /**
     * The route's elevation profile as the KML gave it, each point with the road it lies on; empty
     * when the route in memory has none.
     */
    public final synchronized List<ElevationProfile> getElevationProfiles() {
        load();
        final ArrayList<ElevationProfile> profiles = new ArrayList<>();
        if (currentRoute == null) return profiles;
        final List<Double> distances = currentRoute.distances;
        final List<Double> elevations = currentRoute.elevations;
        final double[] along = shapeAlong;
        int shape = 0;
        for (int i = 0, n = Math.min(distances.size(), elevations.size()); i < n; i++) {
            final double distance = distances.get(i);
            while (shape + 1 < along.length && along[shape + 1] <= distance) shape++;
            profiles.add(new ElevationProfile(distance, elevations.get(i), shape < shapeNames.size() ? shapeNames.get(shape) : null));
        }
        return profiles;
    }

    /**
     * Drops the route and its alternative, in the database and in memory.
     */
    public final synchronized void clearAll() {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            for (final String table : new String[] {"route", "placemarks", "placemarks_1", "routeshapes", "routeshapes_1", "routeshapecorridor", "routeshapecorridor_1", "milemarkercorridor", "milemarkercorridor_1"}) {
                database.delete(table, null, null);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        pendingRoute = null;
        pendingAltRoute = null;
        currentRoute = null;
        currentAltRoute = null;
        reachedVias.clear();
        cachedStops.clear();
        loaded = false;
    }

    /**
     * Reads the current route from the database once; later calls keep what was read.
     */
    public final synchronized void load() {
        if (loaded) return;
        loaded = true;
        lastSegment = -1;
        route = null;
        vehicle = null;
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        final Cursor cursor = database.query("route", new String[] {"json_route", "json_vehicle"}, null, null, null, null, "_id DESC", "1");
        try {
            if (MapUtils.moveToFirstSafely(cursor)) {
                route = new Route.Builder(new JSONObject(cursor.getString(0))).build();
                vehicle = Vehicle.fromJson(new JSONObject(cursor.getString(1))).build();
            }
        } catch (final JSONException | IllegalArgumentException | NullPointerException e) {
            // a stored route that can no longer be read counts as none
            route = null;
            vehicle = null;
        } finally {
            cursor.close();
        }
        shapePoints = readShapes(database, "routeshapes", true);
        shapeAlong = alongDistances(shapePoints);
        altShapePoints = readShapes(database, "routeshapes_1", false);
        places = readPlaces(database, "viewplacemarks");
        altPlaces = readPlaces(database, "viewplacemarks_1");
        routeCorridors = readCorridors(database, "routeshapecorridor");
        mileMarkerCorridors = readCorridors(database, "milemarkercorridor");
    }

    public final List<LatLon> readShapes(final SQLiteDatabase database, final String table, final boolean primary) {
        final ArrayList<LatLon> points = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        final Cursor cursor = database.query(table, new String[] {"_rdata2", "_rdata3", "_rdata7", "_rdata6", "_rdata12"}, null, null, null, null, "_id ASC");
        try {
            final int[] signs = new int[cursor.getCount()];
            final double[] elevations = new double[cursor.getCount()];
            if (MapUtils.moveToFirstSafely(cursor)) {
                do {
                    signs[points.size()] = cursor.getInt(2);
                    elevations[points.size()] = cursor.getDouble(3);
                    names.add(cursor.getString(4));
                    points.add(new LatLon(cursor.getDouble(0), cursor.getDouble(1)));
                } while (cursor.moveToNext());
            }
            if (primary) {
                speedSigns = signs;
                shapeElevations = elevations;
                shapeNames = Collections.unmodifiableList(names);
            }
        } finally {
            cursor.close();
        }
        return Collections.unmodifiableList(points);
    }

    public final List<Placemark> readPlaces(final SQLiteDatabase database, final String view) {
        final ArrayList<Placemark> list = new ArrayList<>();
        final Cursor cursor = database.query(view, null, null, null, null, null, "_id ASC");
        try {
            if (MapUtils.moveToFirstSafely(cursor)) {
                do {
                    list.add(readPlace(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        // The geoPlace and the way to the next via come from the route and the other places.
        final ArrayList<Placemark> places = new ArrayList<>(list.size());
        int via = 0;
        for (final Placemark p : list) {
            GeoPlace geoPlace = null;
            if (route != null) {
                if (p.index == list.size() - 1) geoPlace = route.endPosition;
                else if (p.type == 12 && via < route.viaPlaces.size()) geoPlace = (GeoPlace) route.viaPlaces.get(via++);
            }
            final Placemark next = p.nextVia >= 0 && p.nextVia < list.size() ? list.get(p.nextVia) : null;
            places.add(copyOf(p, geoPlace, next == null ? 0.0 : p.distToDest - next.distToDest, next == null ? 0.0 : p.timeToDest - next.timeToDest));
        }
        return Collections.unmodifiableList(places);
    }

    public static Placemark readPlace(final Cursor c) {
        final String regionCode = string(c, "_pdata3");
        String country = regionCode;
        String region = null;
        if (regionCode != null && regionCode.indexOf('-') > 0) {
            country = regionCode.substring(0, regionCode.indexOf('-'));
            region = regionCode.substring(regionCode.indexOf('-') + 1);
        }
        final int sharpTurn = c.getInt(c.getColumnIndexOrThrow("_pdata23"));
        return new Placemark(string(c, "_pdata2"), string(c, "_pdata4"), integer(c, "_pdata5"), string(c, "_pdata6"), string(c, "_pdata7"),
                real(c, "_pdata8"), real(c, "_pdata9"), c.getInt(c.getColumnIndexOrThrow("_pdata10")), string(c, "_pdata11"),
                c.getDouble(c.getColumnIndexOrThrow("_pdata18")), c.getDouble(c.getColumnIndexOrThrow("_pdata19")),
                new LatLon(c.getDouble(c.getColumnIndexOrThrow("_pdata12")), c.getDouble(c.getColumnIndexOrThrow("_pdata13"))),
                c.getInt(c.getColumnIndexOrThrow("_pdata1")), c.getFloat(c.getColumnIndexOrThrow("_pdata15")), c.getFloat(c.getColumnIndexOrThrow("_pdata16")),
                null, c.getInt(c.getColumnIndexOrThrow("_id")), c.getDouble(c.getColumnIndexOrThrow("_pdata21")), c.getDouble(c.getColumnIndexOrThrow("_pdata22")),
                c.getInt(c.getColumnIndexOrThrow("_pdata14")), 0.0, 0.0, c.getInt(c.getColumnIndexOrThrow("_pdata17")), string(c, "_pdata24"),
                new Integer[] {integer(c, "_pdata25"), integer(c, "_pdata29"), integer(c, "_pdata33")},
                new String[] {string(c, "_pdata26"), string(c, "_pdata30"), string(c, "_pdata34")},
                new String[] {string(c, "_pdata27"), string(c, "_pdata31"), string(c, "_pdata35")},
                new String[] {string(c, "_pdata28"), string(c, "_pdata32"), string(c, "_pdata36")},
                country, region, c.getInt(c.getColumnIndexOrThrow("_pdata20")), sharpTurn < 0 ? null : sharpTurn);
    }

    public static String string(final Cursor c, final String column) {
        final int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getString(i);
    }

    public static Integer integer(final Cursor c, final String column) {
        final int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getInt(i);
    }

    public static Double real(final Cursor c, final String column) {
        final int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getDouble(i);
    }

    /**
     * The placemark p with its place and the distance and time to its next via set; the lane
     * range is taken as p has it.
     */
    public static Placemark copyOf(final Placemark p, final GeoPlace geoPlace, final double distToNextVia, final double timeToNextVia) {
        return new Placemark(p.targetName, p.exitName, p.exitOrdinal, p.dayMask, p.monthMask, p.slope, p.elevation, p.type, p.laneInfo,
                p.distToDest, p.timeToDest, p.position, p.routeShapeId, p.initialHeading, p.finalHeading, geoPlace, p.index, p.distToNext, p.timeToNext,
                p.nextVia, distToNextVia, timeToNextVia, p.prevVia, p.timeZoneId,
                new Integer[] {p.hwyShieldType1, p.hwyShieldType2, p.hwyShieldType3},
                new String[] {p.hwyShieldRtNum1, p.hwyShieldRtNum2, p.hwyShieldRtNum3},
                new String[] {p.hwyShieldHeading1, p.hwyShieldHeading2, p.hwyShieldHeading3},
                new String[] {p.hwyShieldAux1, p.hwyShieldAux2, p.hwyShieldAux3},
                p.country, p.region, p.layoverTime, p.sharpTurn);
    }

    public static List<LatLonBounds> readCorridors(final SQLiteDatabase database, final String table) {
        final ArrayList<LatLonBounds> list = new ArrayList<>();
        final Cursor cursor = database.query(table, new String[] {"_rdata8", "_rdata9", "_rdata10", "_rdata11"}, null, null, null, null, "_id ASC");
        try {
            if (MapUtils.moveToFirstSafely(cursor)) {
                do {
                    list.add(new LatLonBounds(new LatLon(cursor.getDouble(0), cursor.getDouble(1)), new LatLon(cursor.getDouble(2), cursor.getDouble(3))));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return Collections.unmodifiableList(list);
    }

    //
    // Route requests
    //

    /**
     * The server's answer to the last route request, a KML document.
     */
    public final File getRouteFile() {
        return new File(context.getFilesDir(), "route.kml");
    }

    /**
     * Asks the server for a route and keeps its answer in the route file, and the request in the
     * staging table of the route. Blocks for up to 5 s to connect and 60 s to read. With
     * autoRemoveVia TRUE the vias the vehicle has reached are left out of the request first. The
     * request needs nothing of state (the route service's broadcaster and flags).
     * Returns 0 when the answer was kept, 1 when the server answered with no route, 4 when no
     * server answered.
     */
    public final int requestRouteFresh(Route route, final Vehicle vehicle, final Float speed, final Float heading, final Integer hint, final Integer exceptionCount, final Boolean autoRemoveVia, final boolean useEntrances, final ServiceState state) {
        if (Boolean.TRUE.equals(autoRemoveVia)) {
            synchronized (this) {
                if (!reachedVias.isEmpty()) {
                    final Route.Builder builder = new Route.Builder(route);
                    builder.viaPlaces.removeAll(reachedVias);
                    route = builder.build();
                }
            }
        }
        final String routeJson;
        final String vehicleJson;
        try {
            routeJson = route.toJson().toString();
            vehicleJson = vehicle.toJson().toString();
        } catch (final JSONException e) {
            return 1;
        }
        final HttpFetcher fetcher = newRouteRequest(routeJson, vehicleJson);
        if (speed != null) fetcher.addParam("speed", Float.toString(speed));
        if (heading != null) fetcher.addParam("heading", Float.toString(heading));
        if (hint != null) fetcher.addParam("hint", Integer.toString(hint));
        if (exceptionCount != null) fetcher.addParam("exception_count", Integer.toString(exceptionCount));
        fetcher.addParam("use_entrances", useEntrances ? "1" : "0");
        if (!fetcher.execute()) return 4;
        final String kml = fetcher.getResponseBody();
        if (!kml.contains("<kml")) return 1;
        try {
            final OutputStream out = new FileOutputStream(getRouteFile());
            try {
                out.write(kml.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (final IOException e) {
            return 1;
        }
        dbHelper.insertRoute(routeJson, vehicleJson);
        return 0;
    }

    public final HttpFetcher newRouteRequest(final String routeJson, final String vehicleJson) {
        final HttpFetcher fetcher = IntentFactory.createFetcher("https://main.example/truckroutes2/services/route.php",
                "https://backup.example/truckroutes2/services/route.php");
        fetcher.usePost = true;
        fetcher.connectTimeout = 5000;
        fetcher.readTimeout = 60000;
        fetcher.doInput = true;
        fetcher.addParam("serial", getDeviceHash("ttt"));
        fetcher.addParam("route", routeJson);
        fetcher.addParam("vehicle", vehicleJson);
        return fetcher;
    }

    /**
     * Asks the server for the distance (results[0]) and time (results[1]) of a route without
     * keeping it. Returns 0 with the results filled, 1 when the answer has no route, 4 when no
     * server answered.
     */
    public final int requestRoutePreview(final Route route, final Vehicle vehicle, final double[] results) {
        final HttpFetcher fetcher;
        try {
            fetcher = newRouteRequest(route.toJson().toString(), vehicle.toJson().toString());
        } catch (final JSONException | NullPointerException e) {
            return 1;
        }
        fetcher.addParam("preview", "1");
        if (!fetcher.execute()) return 4;
        final ArrayList<ParsedRoute> parsed;
        try {
            parsed = parseKml(new ByteArrayInputStream(fetcher.getResponseBody().getBytes(StandardCharsets.UTF_8)));
        } catch (final IOException | SAXException e) {
            return 1;
        }
        if (parsed.isEmpty() || parsed.get(0).maneuvers.isEmpty()) return 1;
        final Placemark start = parsed.get(0).maneuvers.get(0);
        results[0] = start.distToDest;
        results[1] = start.timeToDest;
        synchronized (this) {
            previewResult = results.clone();
        }
        return 0;
    }

    public static ArrayList<ParsedRoute> parseKml(final InputStream in) throws IOException, SAXException {
        final RouteKmlHandler handler = new RouteKmlHandler();
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // RouteKmlHandler tells the tt: tags by their prefixed names.
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            factory.newSAXParser().parse(in, handler);
        } catch (final ParserConfigurationException e) {
            throw new SAXException(e.getMessage());
        } finally {
            in.close();
        }
        return handler.results;
    }

    /**
     * Reads the route file into the staging tables. The first KML Document is the route, a second
     * one its alternative. Returns 0 when read, 1 without a route file or a route in it, 2 when
     * the file cannot be read.
     */
    public final int loadRouteFromFile() {
        final File file = getRouteFile();
        if (!file.exists()) return 1;
        final ArrayList<ParsedRoute> parsed;
        try {
            parsed = parseKml(new java.io.FileInputStream(file));
        } catch (final IOException | SAXException e) {
            return 2;
        }
        if (parsed.isEmpty() || parsed.get(0).maneuvers.isEmpty()) return 1;
        // The staged request gives the places of the vias and the destination.
        Route staged = null;
        final Cursor cursor = dbHelper.getReadableDatabase().query("route_temp", new String[] {"json_route"}, null, null, null, null, "_id DESC", "1");
        try {
            if (MapUtils.moveToFirstSafely(cursor)) staged = new Route.Builder(new JSONObject(cursor.getString(0))).build();
        } catch (final JSONException | IllegalArgumentException | NullPointerException e) {
            staged = null;
        } finally {
            cursor.close();
        }
        final ParsedRoute primary = parsed.get(0);
        final ParsedRoute alternative = parsed.size() > 1 ? parsed.get(1) : null;
        try {
            stage(primary, staged);
        } catch (final SQLException e) {
            return 2;
        }
        synchronized (this) {
            pendingRoute = primary;
            pendingAltRoute = alternative;
            stagedRoute = staged;
        }
        return 0;
    }

    /**
     * Makes the staged route current, with its alternative (none when the KML had one Document
     * only). Returns 0 when done, 3 when nothing was staged or the database failed.
     */
    public final int commitTempRoute() {
        final ParsedRoute primary;
        final ParsedRoute alternative;
        final Route staged;
        synchronized (this) {
            primary = pendingRoute;
            alternative = pendingAltRoute;
            staged = stagedRoute;
        }
        if (primary == null) return 3;
        try {
            dbHelper.rebuildTables(0);
            // rebuildTables(0) left the emptied old tables as the staging ones.
            if (alternative != null) stage(alternative, staged);
            dbHelper.rebuildTables(1);
            repairViewsIfStale();
        } catch (final SQLException e) {
            return 3;
        }
        synchronized (this) {
            pendingRoute = null;
            pendingAltRoute = null;
            currentRoute = primary;
            currentAltRoute = alternative;
            reachedVias.clear();
            loaded = false;
        }
        return 0;
    }

    /**
     * Switches to the alternative route: the two routes trade tables, and the views are made
     * again. Returns 0 when switched, 1 without an alternative, 3 when the database failed.
     */
    public final int rebuildViews() {
        synchronized (this) {
            load();
            if (altPlaces.isEmpty()) return 1;
        }
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            try {
                RouteDbHelper.dropRouteIndex(database, "routeshapes");
                RouteDbHelper.dropRouteIndex(database, "routeshapes_1");
                for (final String table : new String[] {"routeshapes", "placemarks", "routeshapecorridor", "milemarkercorridor"}) {
                    RouteDbHelper.renameTable(database, table, "foo");
                    RouteDbHelper.renameTable(database, table + "_1", table);
                    RouteDbHelper.renameTable(database, "foo", table + "_1");
                }
                RouteDbHelper.createRouteIndex(database, "routeshapes");
                RouteDbHelper.createRouteIndex(database, "routeshapes_1");
                recreateViews(database);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (final SQLException e) {
            return 3;
        }
        synchronized (this) {
            final ParsedRoute parsed = currentRoute;
            currentRoute = currentAltRoute;
            currentAltRoute = parsed;
            loaded = false;
        }
        return 0;
    }

    /**
     * Renaming tables can leave the views on the old names (SQLite moves a view with the table it
     * reads). Makes the views again when one of them no longer reads the plain and _1 tables.
     */
    public final void repairViewsIfStale() {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        boolean stale = false;
        final Cursor cursor = database.rawQuery("SELECT `name`, `sql` FROM `sqlite_master` WHERE `type` = 'view' AND `name` IN (?, ?)", new String[] {"viewplacemarks", "viewplacemarks_1"});
        try {
            int count = 0;
            if (MapUtils.moveToFirstSafely(cursor)) {
                do {
                    count++;
                    final String suffix = "viewplacemarks".equals(cursor.getString(0)) ? "" : "_1";
                    final String sql = cursor.getString(1).replace("`", "");
                    if (!sql.contains("From placemarks" + suffix + " INNER JOIN routeshapes" + suffix + " ON")) stale = true;
                } while (cursor.moveToNext());
            }
            if (count < 2) stale = true;
        } finally {
            cursor.close();
        }
        if (stale) {
            database.beginTransaction();
            try {
                recreateViews(database);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    public final void recreateViews(final SQLiteDatabase database) {
        database.execSQL("DROP VIEW IF EXISTS `viewplacemarks`");
        database.execSQL("DROP VIEW IF EXISTS `viewplacemarks_1`");
        // onCreate makes the missing tables and the two views, and leaves the existing tables.
        dbHelper.onCreate(database);
    }

    /**
     * Keeps, for each stop of the current route, the time and distance still to go from where the
     * vehicle was last found, for getChangedPlaces after a refresh.
     */
    public final synchronized void buildShapeCache() {
        load();
        cachedStops.clear();
        if (places.isEmpty()) return;
        final double[] now = remainingAt(Math.max(lastSegment, 0));
        for (final Placemark p : places) {
            if (p.geoPlace != null && p.distToDest <= now[0]) {
                cachedStops.put(p.geoPlace, new double[] {now[0] - p.distToDest, now[1] - p.timeToDest});
            }
        }
    }

    /**
     * Writes one parsed route into the staging tables: its shape points, places and corridors.
     */
    public final void stage(final ParsedRoute parsed, final Route request) {
        final List<LatLon> points = parsed.coordinates;
        final double[] along = alongDistances(points);
        // Each step goes to the nearest shape point at or after the previous step's.
        final int count = parsed.maneuvers.size();
        final int[] shapeIds = new int[count];
        int from = 0;
        for (int i = 0; i < count; i++) {
            final LatLon position = parsed.maneuvers.get(i).position;
            int best = from;
            double bestDistance = Double.MAX_VALUE;
            for (int s = from; position != null && s < points.size(); s++) {
                final double d = flatDistanceSquared(position, points.get(s));
                if (d < bestDistance) {
                    bestDistance = d;
                    best = s;
                }
            }
            shapeIds[i] = points.isEmpty() ? -1 : best;
            from = Math.max(best, 0);
        }
        final int[] nextVia = new int[count];
        final int[] prevVia = new int[count];
        int previous = -1;
        for (int i = 0; i < count; i++) {
            prevVia[i] = previous;
            if (parsed.maneuvers.get(i).type == 12) previous = i;
        }
        int next = -1;
        for (int i = count - 1; i >= 0; i--) {
            nextVia[i] = next;
            if (parsed.maneuvers.get(i).type == 12 || i == count - 1) next = i;
        }
        // Layovers of the vias still ahead, from the request's via places.
        final int[] layovers = new int[count];
        int layover = 0;
        int via = countVias(parsed) - 1;
        for (int i = count - 1; i >= 0; i--) {
            if (parsed.maneuvers.get(i).type == 12 && request != null && via >= 0 && via < request.viaPlaces.size()) {
                layover += layoverOf((GeoPlace) request.viaPlaces.get(via));
            }
            if (parsed.maneuvers.get(i).type == 12) via--;
            layovers[i] = layover;
        }
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            // The road of each shape point is the one of the last step at or before it.
            int step = -1;
            for (int s = 0; s < points.size(); s++) {
                while (step + 1 < count && shapeIds[step + 1] <= s) step++;
                final Placemark governing = step >= 0 ? parsed.maneuvers.get(step) : null;
                final String name = governing == null ? null : governing.targetName;
                final LatLon point = points.get(s);
                // The bearing of the segment leaving the point; the last point takes the one
                // arriving at it.
                final LatLon start = s + 1 < points.size() ? point : (s > 0 ? points.get(s - 1) : null);
                final LatLon end = s + 1 < points.size() ? points.get(s + 1) : point;
                final double bearing = start == null ? 0.0 : bearing(start, end);
                final int sign = parsed.speedSigns.size() == points.size() ? parsed.speedSigns.get(s) : 0;
                dbHelper.insertRouteShape(s, null, point.lat, point.lon, s == 0 ? 0.0 : along[s] - along[s - 1], bearing, elevationAt(parsed, along[s]),
                        sign, name, name == null ? null : MapUtils.getBeforeSlash(name.replace(" / ", "/")), governing == null ? null : governing.hwyShieldType1, false, 0);
            }
            for (int i = 0; i < count; i++) {
                final Placemark p = parsed.maneuvers.get(i);
                final Placemark following = i + 1 < count ? parsed.maneuvers.get(i + 1) : null;
                final int shape = shapeIds[i];
                final float initialHeading = shape > 0 ? (float) bearing(points.get(shape - 1), points.get(shape)) : 0f;
                final float finalHeading = shape >= 0 && shape + 1 < points.size() ? (float) bearing(points.get(shape), points.get(shape + 1)) : initialHeading;
                final LatLon position = p.position != null ? p.position : (shape >= 0 ? points.get(shape) : new LatLon(0.0, 0.0));
                dbHelper.insertPlacemark(i, shape < 0 ? null : (long) shape, p.targetName, p.exitName, p.exitOrdinal, p.dayMask, p.monthMask, p.slope, p.elevation,
                        p.type, p.laneInfo, position.lat, position.lon, nextVia[i], initialHeading, finalHeading, prevVia[i],
                        p.distToDest, p.timeToDest, layovers[i], following == null ? 0.0 : p.distToDest - following.distToDest,
                        following == null ? 0.0 : p.timeToDest - following.timeToDest, p.sharpTurn == null ? -1 : p.sharpTurn, p.timeZoneId,
                        p.hwyShieldType1, p.hwyShieldRtNum1, p.hwyShieldHeading1, p.hwyShieldAux1,
                        p.hwyShieldType2, p.hwyShieldRtNum2, p.hwyShieldHeading2, p.hwyShieldAux2,
                        p.hwyShieldType3, p.hwyShieldRtNum3, p.hwyShieldHeading3, p.hwyShieldAux3);
                if (parsed.regions.size() == count && !TextUtils.isEmpty(parsed.regions.get(i))) {
                    final ContentValues values = new ContentValues(1);
                    values.put("_pdata3", parsed.regions.get(i));
                    database.update("placemarks_temp", values, "`_id` = ?", new String[] {Integer.toString(i)});
                }
            }
            stageCorridors(points, along, 16093.4, 1609.34, false);
            stageCorridors(points, along, 80467.0, 0.0, true);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public static int countVias(final ParsedRoute parsed) {
        int vias = 0;
        for (final Placemark p : parsed.maneuvers) {
            if (p.type == 12) vias++;
        }
        return vias;
    }

    /**
     * The "layoverMins" of a via's extras; 0 without them.
     */
    public static int layoverOf(final GeoPlace place) {
        if (place == null || TextUtils.isEmpty(place.extras)) return 0;
        try {
            return new JSONObject(place.extras).optInt("layoverMins", 0);
        } catch (final JSONException e) {
            return 0;
        }
    }

    /**
     * The elevation profile's value at the distance along the route, 0 where it has none.
     */
    public static double elevationAt(final ParsedRoute parsed, final double distance) {
        final int n = Math.min(parsed.distances.size(), parsed.elevations.size());
        if (n == 0) return 0.0;
        int i = 0;
        while (i + 1 < n && parsed.distances.get(i + 1) <= distance) i++;
        if (i + 1 >= n || parsed.distances.get(i) > distance) return parsed.elevations.get(i);
        final double d0 = parsed.distances.get(i);
        final double d1 = parsed.distances.get(i + 1);
        final double e0 = parsed.elevations.get(i);
        return d1 <= d0 ? e0 : e0 + (parsed.elevations.get(i + 1) - e0) * (distance - d0) / (d1 - d0);
    }

    /**
     * Cuts the route into pieces of about pieceLength metres and stages each piece's box, widened
     * by margin metres.
     */
    public final void stageCorridors(final List<LatLon> points, final double[] along, final double pieceLength, final double margin, final boolean mileMarkers) {
        int start = 0;
        while (start < points.size() - 1) {
            int end = start + 1;
            while (end < points.size() - 1 && along[end] - along[start] < pieceLength) end++;
            double south = 90.0, north = -90.0, west = 180.0, east = -180.0;
            for (int i = start; i <= end; i++) {
                final LatLon p = points.get(i);
                south = Math.min(south, p.lat);
                north = Math.max(north, p.lat);
                west = Math.min(west, p.lon);
                east = Math.max(east, p.lon);
            }
            final double latMargin = margin / 111320.0;
            final double lonMargin = margin / (111320.0 * Math.max(Math.cos(Math.toRadians((south + north) / 2.0)), 0.01));
            if (mileMarkers) dbHelper.insertMileMarkerCorridor(south - latMargin, west - lonMargin, north + latMargin, east + lonMargin);
            else dbHelper.insertRouteShapeCorridor(south - latMargin, west - lonMargin, north + latMargin, east + lonMargin);
            start = end;
        }
    }

    //
    // Navigation
    //

    /**
     * Finds the vehicle on the route. stepIndex is 0 on the route, 1 without a route, 2 when a via
     * was just reached (and autoRemoveVia is on: the next request leaves it out), 3 when moving
     * against the route. The fields as RouteSegment's readers take them: position the given
     * position, initialHeading the speed (m/s, -1 unknown), finalHeading the bearing (-1 unknown),
     * turnType and roadClass the speed sign in mph and km/h, endPosition the nearest route point,
     * distance the distance to it, laneCount the shape segment it is on and nextPosition that
     * segment's end, roadName and refName the region and country of the road, startPlacemark the
     * next step with its distance (duration) and time (length), viaPlacemark the step after it
     * with its distance (travelTime) and time (cost), endPlacemark the next via with its time
     * (slope) and distance (elevation), destPlacemark the destination with its time (distToDest)
     * and distance (timeToDest), nextPlacemark the step last passed, timeZoneId the road's name
     * and timestamp the elapsedRealtime of the fix. shapeId is 0; geoPlace, minSpeed and maxSpeed
     * are left to the caller.
     */
    public final synchronized RouteSegment locateOnRoute(final LatLon position, final float bearing, final float speed, final boolean autoRemoveVia) {
        load();
        final long timestamp = SystemClock.elapsedRealtime();
        if (route == null || shapePoints.size() < 2 || places.isEmpty()) {
            return new RouteSegment(1, null, position, speed, bearing, 0, 0, null, 0.0, -1, null, null, null, 0, null, 0.0, 0.0, null,
                    0.0, 0.0, null, 0.0, 0.0, null, 0.0, 0.0, null, null, 0.0, 0.0, null, timestamp);
        }
        final double[] match = nearest(shapePoints, shapeAlong, position, lastSegment);
        final int segment = (int) match[1];
        lastSegment = segment;
        final LatLon snapped = new LatLon(match[4], match[5]);
        final double offRoute = match[0];
        final double along = match[2];
        final double[] toGo = remaining(along);
        final int speedSign = segment < speedSigns.length ? speedSigns[segment] : 0;
        final int speedSignKph = (int) Math.round(speedSign * 1.609344);
        final LatLon segmentEnd = shapePoints.get(segment + 1);
        int stepIndex = 0;
        // A via is reached within 100 m of it, on or past its segment.
        for (final Placemark p : places) {
            if (autoRemoveVia && p.type == 12 && p.geoPlace != null && !reachedVias.contains(p.geoPlace)
                    && segment >= p.routeShapeId - 1 && distance(position, p.position) <= 100.0) {
                reachedVias.add(p.geoPlace);
                stepIndex = 2;
            }
        }
        if (stepIndex == 0 && bearing >= 0f && speed > 1f) {
            final double turn = Math.abs(((bearing - match[3]) % 360.0 + 540.0) % 360.0 - 180.0);
            if (turn > 120.0) stepIndex = 3;
        }
        Placemark start = null;
        Placemark last = null;
        for (final Placemark p : places) {
            if (p.routeShapeId > segment) {
                start = p;
                break;
            }
            last = p;
        }
        if (start == null) start = places.get(places.size() - 1);
        final Placemark after = start.index + 1 < places.size() ? places.get(start.index + 1) : null;
        Placemark stop = null;
        for (int i = start.index; i < places.size() - 1; i++) {
            if (places.get(i).type == 12) {
                stop = places.get(i);
                break;
            }
        }
        final Placemark destination = places.get(places.size() - 1);
        return new RouteSegment(stepIndex, start.targetName, position, speed, bearing, speedSign, speedSignKph, snapped, offRoute, segment, segmentEnd,
                last == null ? null : last.region, last == null ? null : last.country, 0,
                start, toGo[1] - start.timeToDest, toGo[0] - start.distToDest,
                after, after == null ? 0.0 : toGo[1] - after.timeToDest, after == null ? 0.0 : toGo[0] - after.distToDest,
                stop, stop == null ? 0.0 : toGo[1] - stop.timeToDest, stop == null ? 0.0 : toGo[0] - stop.distToDest,
                destination, toGo[1] - destination.timeToDest, toGo[0] - destination.distToDest,
                last, null, 0.0, 0.0, segment < shapeNames.size() ? shapeNames.get(segment) : null, timestamp);
    }

    /**
     * Where a point lies against the route: [0] its distance from the route, [1] the shape
     * segment nearest to it, [2] the distance along the route to the nearest route point and [3]
     * the direction to the point seen from the route, in degrees clockwise from the route's
     * direction (below 180 on the right). Null without a route.
     */
    public final synchronized double[] findNearestDistances(final double latitude, final double longitude) {
        load();
        if (shapePoints.size() < 2) return null;
        final LatLon point = new LatLon(latitude, longitude);
        final double[] match = nearest(shapePoints, shapeAlong, point, -1);
        final double side = bearing(new LatLon(match[4], match[5]), point);
        final double relative = match[0] == 0.0 ? 0.0 : ((side - match[3]) % 360.0 + 360.0) % 360.0;
        return new double[] {match[0], match[1], match[2], relative};
    }

    /**
     * The first steep grade within checkDistance metres ahead of route shape shapeId: a run of
     * the elevation profile at least runDistance metres long whose slope stays at threshold or
     * more (0.06 for 6 %), up or down. Null when there is none or the route has no profile.
     */
    public final synchronized GradeInfo findGrade(final long shapeId, final double checkDistance, final double threshold, final double runDistance) {
        load();
        if (currentRoute == null || shapePoints.size() < 2 || shapeId < 0 || shapeId >= shapePoints.size()) return null;
        final List<Double> distances = currentRoute.distances;
        final List<Double> elevations = currentRoute.elevations;
        final int n = Math.min(distances.size(), elevations.size());
        final double[] along = shapeAlong;
        final double from = along[(int) shapeId];
        int runStart = -1;
        int sign = 0;
        for (int i = 0; i + 1 < n; i++) {
            final double d0 = distances.get(i);
            final double d1 = distances.get(i + 1);
            if (d1 <= from) continue;
            if (d0 > from + checkDistance && runStart < 0) break;
            final double slope = d1 > d0 ? (elevations.get(i + 1) - elevations.get(i)) / (d1 - d0) : 0.0;
            final int slopeSign = Math.abs(slope) >= threshold ? (slope > 0 ? 1 : -1) : 0;
            if (slopeSign != 0 && (runStart < 0 || slopeSign == sign)) {
                if (runStart < 0) {
                    runStart = i;
                    sign = slopeSign;
                }
                continue;
            }
            if (runStart >= 0) {
                final GradeInfo grade = gradeOf(distances, elevations, runStart, i, from, along, runDistance);
                if (grade != null) return grade;
                runStart = slopeSign != 0 ? i : -1;
                sign = slopeSign;
            }
        }
        return runStart >= 0 ? gradeOf(distances, elevations, runStart, n - 1, from, along, runDistance) : null;
    }

    public static GradeInfo gradeOf(final List<Double> distances, final List<Double> elevations, final int first, final int last, final double from, final double[] along, final double runDistance) {
        final double start = distances.get(first);
        final double length = distances.get(last) - start;
        if (length < runDistance || length <= 0.0) return null;
        final double percent = (elevations.get(last) - elevations.get(first)) / length * 100.0;
        return new GradeInfo(percent, shapeAt(along, distances.get(last)), shapeAt(along, start), Math.max(start - from, 0.0), length);
    }

    public static int shapeAt(final double[] along, final double distance) {
        int shape = 0;
        while (shape + 1 < along.length && along[shape + 1] <= distance) shape++;
        return shape;
    }

    /**
     * The distance and time to the destination from the point at distance along the route, worked
     * out between the steps before and after it.
     */
    public final double[] remaining(final double along) {
        final double[] alongShapes = shapeAlong;
        Placemark before = null;
        Placemark after = null;
        for (final Placemark p : places) {
            final double at = p.routeShapeId >= 0 && p.routeShapeId < alongShapes.length ? alongShapes[p.routeShapeId] : 0.0;
            if (at <= along) before = p;
            else {
                after = p;
                break;
            }
        }
        if (before == null && after == null) return new double[] {0.0, 0.0};
        if (before == null) return new double[] {after.distToDest, after.timeToDest};
        if (after == null) return new double[] {before.distToDest, before.timeToDest};
        final double a0 = alongShapes[Math.max(before.routeShapeId, 0)];
        final double a1 = alongShapes[after.routeShapeId];
        final double fraction = a1 > a0 ? (along - a0) / (a1 - a0) : 0.0;
        return new double[] {before.distToDest + (after.distToDest - before.distToDest) * fraction, before.timeToDest + (after.timeToDest - before.timeToDest) * fraction};
    }

    public final double[] remainingAt(final int segment) {
        return remaining(segment < shapeAlong.length ? shapeAlong[segment] : 0.0);
    }

    /**
     * The distance along the path to each of its points.
     */
    public static double[] alongDistances(final List<LatLon> points) {
        final double[] along = new double[points.size()];
        for (int i = 1; i < along.length; i++) {
            along[i] = along[i - 1] + distance(points.get(i - 1), points.get(i));
        }
        return along;
    }

    /**
     * The path segment nearest to the point: [0] the distance to it, [1] its index, [2] the
     * distance along the path to the nearest point, [3] the segment's bearing, [4] and [5] the
     * nearest point. Of segments equally near, the one closest to hint wins.
     */
    public static double[] nearest(final List<LatLon> points, final double[] along, final LatLon point, final int hint) {
        double[] best = null;
        final double cos = Math.cos(Math.toRadians(point.lat));
        for (int i = 0; i + 1 < points.size(); i++) {
            final LatLon a = points.get(i);
            final LatLon b = points.get(i + 1);
            // flat metres around the point
            final double ax = (a.lon - point.lon) * cos * 111320.0, ay = (a.lat - point.lat) * 111320.0;
            final double bx = (b.lon - point.lon) * cos * 111320.0, by = (b.lat - point.lat) * 111320.0;
            final double dx = bx - ax, dy = by - ay;
            final double lengthSquared = dx * dx + dy * dy;
            final double t = lengthSquared == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, -(ax * dx + ay * dy) / lengthSquared));
            final LatLon on = interpolate(a, b, t);
            final double d = distance(point, on);
            if (best == null || d < best[0] || (d == best[0] && hint >= 0 && Math.abs(i - hint) < Math.abs(best[1] - hint))) {
                best = new double[] {d, i, along[i] + distance(a, on), bearing(a, b), on.lat, on.lon};
            }
        }
        return best;
    }

    /**
     * A cheap measure that orders nearby points by distance.
     */
    public static double flatDistanceSquared(final LatLon a, final LatLon b) {
        final double dx = (b.lon - a.lon) * Math.cos(Math.toRadians(a.lat));
        final double dy = b.lat - a.lat;
        return dx * dx + dy * dy;
    }

    public static LatLon interpolate(final LatLon a, final LatLon b, final double fraction) {
        return new LatLon(a.lat + (b.lat - a.lat) * fraction, a.lon + (b.lon - a.lon) * fraction);
    }

    public static double distance(final LatLon a, final LatLon b) {
        final float[] results = new float[1];
        Location.distanceBetween(a.lat, a.lon, b.lat, b.lon, results);
        return results[0];
    }

    /**
     * The initial bearing from a to b in [0, 360).
     */
    public static double bearing(final LatLon a, final LatLon b) {
        final float[] results = new float[2];
        Location.distanceBetween(a.lat, a.lon, b.lat, b.lon, results);
        return (results[1] + 360.0) % 360.0;
    }

    //
    // Reports
    //

    /**
     * Sends a driver's report about the road at position (with the Street View bearing when one
     * was looked at) and where the vehicle was. Blocks for up to 60 s. Returns 0 when the server
     * took it, 1 when it refused it, 2 when its answer cannot be read and 4 when no server
     * answered.
     */
    public final int sendReport(final LatLon position, final Float svBearing, final String subject, final String body, final long timestamp, final long created, final LatLon currentPosition, final Float currentSpeed, final Float currentHeading) {
        final HttpFetcher fetcher = IntentFactory.createFetcher("https://main.routes.example/scripts/str-report.php",
                "https://mirror.routes.example/scripts/str-report.php");
        fetcher.usePost = true;
        fetcher.connectTimeout = 60000;
        fetcher.readTimeout = 60000;
        fetcher.doInput = true;
        fetcher.addParam("Action", "SubmitReport");
        fetcher.addParam("serial", getDeviceHash("ttt"));
        fetcher.addParam("latitude", Double.toString(position.lat));
        fetcher.addParam("longitude", Double.toString(position.lon));
        if (svBearing != null) fetcher.addParam("sv_bearing", Float.toString(svBearing));
        fetcher.addParam("subject", subject == null ? "" : subject);
        fetcher.addParam("body", body == null ? "" : body);
        fetcher.addParam("timestamp", Long.toString(timestamp));
        fetcher.addParam("created", Long.toString(created));
        if (currentPosition != null) {
            fetcher.addParam("current_latitude", Double.toString(currentPosition.lat));
            fetcher.addParam("current_longitude", Double.toString(currentPosition.lon));
        }
        if (currentSpeed != null) fetcher.addParam("current_speed", Float.toString(currentSpeed));
        if (currentHeading != null) fetcher.addParam("current_heading", Float.toString(currentHeading));
        if (!fetcher.execute()) return 4;
        try {
            return Integer.parseInt(new JSONObject(fetcher.getResponseBody()).getString("code")) == 200 ? 0 : 1;
        } catch (final JSONException | NumberFormatException e) {
            return 2;
        }
    }

    //
    // Account (the server decides; the app keeps nothing that could stand in for its answer)
    //

    public final AccountInfo getCurrentAccount() {
        return getAccount(getDeviceHash("ttt"));
    }

    /**
     * Asks the server for the account of a serial. Blocks for up to 60 s; an unreadable answer
     * gives status -1 with error 500, no answer status -1 with error 404.
     */
    public static AccountInfo getAccount(final String serial) {
        final HttpFetcher fetcher = newOrdersRequest("account.php");
        fetcher.addParam("serial", serial);
        fetcher.addParam("platform", "android");
        if (!fetcher.execute()) return new AccountInfo(-1, serial, "", "", "", "", 404, "Server Error", false);
        try {
            final JSONObject json = new JSONObject(fetcher.getResponseBody());
            final int code = Integer.parseInt(json.getString("code"));
            if (code != 200) return new AccountInfo(-1, serial, "", "", "", "", code, json.optString("message", ""), false);
            return new AccountInfo(json.getInt("status"), serial, json.optString("email", ""), json.optString("order_id", ""),
                    json.optString("phone", ""), json.optString("expiration", ""), 200, "", false);
        } catch (final JSONException | NumberFormatException e) {
            return new AccountInfo(-1, serial, "", "", "", "", 500, String.valueOf(e.getMessage()), false);
        }
    }

    /**
     * Moves the account registered to a phone number to this device. 0 when moved; otherwise as
     * for a transfer: -5, -6, -4, -3 for the server's 406, 409, 403, 404, 2 for any other answer,
     * 4 for none.
     */
    public final int restoreByPhone(final String phone) {
        final HttpFetcher fetcher = newOrdersRequest("restore_phone.php");
        fetcher.addParam("serial", getDeviceHash("ttt"));
        fetcher.addParam("platform", "android");
        fetcher.addParam("phone", phone);
        return transferResult(fetcher);
    }

    /**
     * Checks a Play purchase with the server and ties it to this device. Results as for
     * restoreByPhone.
     */
    public final int verifyPurchase(final String purchaseData, final String signature, final String payload) {
        final HttpFetcher fetcher = newOrdersRequest("verify_purchase.php");
        fetcher.addParam("serial", getDeviceHash("ttt"));
        fetcher.addParam("platform", "android");
        fetcher.addParam("purchase_data", purchaseData);
        fetcher.addParam("signature", signature);
        fetcher.addParam("payload", payload);
        return transferResult(fetcher);
    }

    public static int transferResult(final HttpFetcher fetcher) {
        if (!fetcher.execute()) return 4;
        try {
            switch (Integer.parseInt(new JSONObject(fetcher.getResponseBody()).getString("code"))) {
                case 200:
                    return 0;
                case 406:
                    return -5;
                case 409:
                    return -6;
                case 403:
                    return -4;
                case 404:
                    return -3;
                default:
                    return 2;
            }
        } catch (final JSONException | NumberFormatException e) {
            return 2;
        }
    }

    /**
     * Registers a phone number to this device's account: 1 when the server took it, 0 when it
     * refused, -1 without a readable answer.
     */
    public final int setRegistrationStatus(final String phone) {
        final HttpFetcher fetcher = newOrdersRequest("registration.php");
        fetcher.addParam("serial", getDeviceHash("ttt"));
        fetcher.addParam("phone", phone == null ? "" : phone);
        if (!fetcher.execute()) return -1;
        try {
            return Integer.parseInt(new JSONObject(fetcher.getResponseBody()).getString("code")) == 200 ? 1 : 0;
        } catch (final JSONException | NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The server's codes for whether this device must register a phone number: [0] for the app
     * (401 when it must), [1] for the IFTA reports. -1 for each without a readable answer.
     */
    public final int[] getRegistrationRequired() {
        final HttpFetcher fetcher = newOrdersRequest("registration_required.php");
        fetcher.addParam("serial", getDeviceHash("ttt"));
        if (!fetcher.execute()) return new int[] {-1, -1};
        try {
            final JSONObject json = new JSONObject(fetcher.getResponseBody());
            return new int[] {Integer.parseInt(json.getString("code")), json.optInt("ifta", -1)};
        } catch (final JSONException | NumberFormatException e) {
            return new int[] {-1, -1};
        }
    }

    public static HttpFetcher newOrdersRequest(final String script) {
        final HttpFetcher fetcher = IntentFactory.createFetcher("https://server-a.example/truckroutes2/orders/" + script,
                "https://server-b.example/truckroutes2/orders/" + script);
        fetcher.usePost = true;
        fetcher.connectTimeout = 5000;
        fetcher.readTimeout = 60000;
        fetcher.doInput = true;
        return fetcher;
    }
}
