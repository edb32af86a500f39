// Part of the local server stand-in (see LocalServer). The routing area:
// - route.php: no routing engine here, so a straight-line route from the request's start through
//   its vias to its destination, as KML with each step's distance (haversine) and time (at 80 km/h)
//   to the destination; a request without a destination or with bad JSON gets an error text.
// - get_restrictions.php: the server keeps no restriction data, so an empty set for a good area.
// - geocode.php: a query that is coordinates gets an address at them; any other finds none.
// - get_zipcode.php: no zipcode data, so "not found" for a good position.
// - optimize/api.php: the stops in nearest-neighbour order from the first one.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoutingServer {

    static final double EARTH_RADIUS = 6371000.0;
    /** The plain driving speed of the straight-line routes, in metres a minute (80 km/h). */
    static final double METRES_PER_MINUTE = 80000.0 / 60.0;
    static final Pattern COORDINATES = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    static void register(final HttpServer server) {
        server.createContext("/truckroutes2/services/route.php", RoutingServer::route);
        server.createContext("/truckroutes2/services/get_restrictions.php", RoutingServer::restrictions);
        server.createContext("/places/geocoder/geocode.php", RoutingServer::geocode);
        server.createContext("/places/zipcode/get_zipcode.php", RoutingServer::zipcode);
        server.createContext("/dispatch/optimize/api.php", RoutingServer::optimize);
    }

    /** "lat,lon" as the app's places write it, or null. */
    static double[] point(final String text) {
        if (text == null) return null;
        final Matcher m = COORDINATES.matcher(text);
        if (!m.matches()) return null;
        final double lat = Double.parseDouble(m.group(1));
        final double lon = Double.parseDouble(m.group(2));
        return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[] {lat, lon} : null;
    }

    static double distance(final double[] a, final double[] b) {
        final double dLat = Math.toRadians(b[0] - a[0]);
        final double dLon = Math.toRadians(b[1] - a[1]);
        final double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    static String compass(final double[] a, final double[] b) {
        final double y = Math.sin(Math.toRadians(b[1] - a[1])) * Math.cos(Math.toRadians(b[0]));
        final double x = Math.cos(Math.toRadians(a[0])) * Math.sin(Math.toRadians(b[0])) - Math.sin(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.cos(Math.toRadians(b[1] - a[1]));
        final double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
        return new String[] {"N", "NE", "E", "SE", "S", "SW", "W", "NW"}[(int) Math.round(bearing / 45.0) % 8];
    }

    static String xml(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A JSON object of the names and values given in turn. */
    static JSONObject obj(final Object... pairs) {
        final JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        } catch (final JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** The route's places in order (start, vias, destination) and their names. */
    static void route(final HttpExchange exchange) throws IOException {
        final List<double[]> points = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        try {
            final JSONObject route = new JSONObject(LocalServer.params(exchange).get("route"));
            final JSONArray vias = route.optJSONArray("via");
            final List<JSONObject> places = new ArrayList<>();
            places.add(route.getJSONObject("startPosition"));
            for (int i = 0; vias != null && i < vias.length(); i++) places.add(vias.getJSONObject(i));
            places.add(route.getJSONObject("endPosition"));
            for (final JSONObject place : places) {
                final double[] p = point(place.optString("latLon", null));
                if (p == null) throw new JSONException("a place without a position");
                points.add(p);
                names.add(place.isNull("name") ? "" : place.optString("name"));
            }
        } catch (final JSONException | NullPointerException e) {
            LocalServer.answer(exchange, 200, "ERROR: no route: " + e.getMessage());
            return;
        }
        final int n = points.size();
        final double[] toDest = new double[n];
        for (int i = n - 2; i >= 0; i--) toDest[i] = toDest[i + 1] + distance(points.get(i), points.get(i + 1));
        final StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:tt=\"http://www.albetia.com/kml\"><Document>\n"
                + "<Placemark><MultiGeometry><LineString><coordinates>");
        for (int i = 0; i < n; i++) kml.append(i == 0 ? "" : " ").append(String.format(Locale.US, "%.6f,%.6f", points.get(i)[1], points.get(i)[0]));
        kml.append("</coordinates></LineString></MultiGeometry></Placemark>\n");
        for (int i = 0; i < n; i++) {
            // the start heads toward the next place, each via is a stop (12), the last the destination (9)
            final String code = i == 0 ? "14" : i == n - 1 ? "9" : "12";
            kml.append(String.format(Locale.US, "<Placemark><Point><coordinates>%.6f,%.6f</coordinates></Point><ExtendedData><tt:messageCode>%s</tt:messageCode>",
                    points.get(i)[1], points.get(i)[0], code));
            if (i == 0) kml.append("<tt:compass>").append(compass(points.get(0), points.get(1))).append("</tt:compass>");
            else if (!names.get(i).trim().isEmpty()) kml.append("<tt:targetName>").append(xml(names.get(i))).append("</tt:targetName>");
            kml.append(String.format(Locale.US, "<tt:distToDest>%d</tt:distToDest><tt:timeToDest>%.2f</tt:timeToDest></ExtendedData></Placemark>\n",
                    Math.round(toDest[i]), toDest[i] / METRES_PER_MINUTE));
        }
        kml.append("</Document></kml>\n");
        LocalServer.answer(exchange, 200, "application/vnd.google-earth.kml+xml; charset=utf-8", kml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** No restriction data is kept: a good area gets an empty set. */
    static void restrictions(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = LocalServer.params(exchange);
        try {
            for (final String side : new String[] {"south", "west", "north", "east"}) Double.parseDouble(params.get(side));
        } catch (final NumberFormatException | NullPointerException e) {
            LocalServer.json(exchange, obj("code", 400, "message", "bad area"));
            return;
        }
        LocalServer.json(exchange, obj("code", 200, "result", new JSONArray()));
    }

    /** A query that is coordinates gets an address at them; any other finds none. */
    static void geocode(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = LocalServer.params(exchange);
        final String query = params.containsKey("latlng") ? params.get("latlng") : params.get("address");
        final double[] p = point(query);
        if (p == null) {
            LocalServer.json(exchange, obj("status", query == null ? "INVALID_REQUEST" : "ZERO_RESULTS", "results", new JSONArray()));
            return;
        }
        LocalServer.json(exchange, obj("status", "OK", "results", new JSONArray().put(obj(
                "formatted_address", String.format(Locale.US, "%.6f,%.6f", p[0], p[1]), "address_components", new JSONArray(),
                "geometry", obj("location", obj("lat", p[0], "lng", p[1]))))));
    }

    /** No zipcode data is kept: a good position is answered "not found". */
    static void zipcode(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = LocalServer.params(exchange);
        final double[] p = point(params.get("latitude") + "," + params.get("longitude"));
        LocalServer.json(exchange, obj("code", p == null ? 400 : 404, "result", JSONObject.NULL));
    }

    /** The stops in nearest-neighbour order, from the first one sent. */
    static void optimize(final HttpExchange exchange) throws IOException {
        final JSONArray order = new JSONArray();
        try {
            final JSONArray stops = new JSONObject(LocalServer.body(exchange)).getJSONArray("Route");
            final List<JSONObject> left = new ArrayList<>();
            for (int i = 0; i < stops.length(); i++) left.add(stops.getJSONObject(i));
            JSONObject at = left.isEmpty() ? null : left.remove(0);
            while (at != null) {
                order.put(obj("id", at.getString("id")));
                final double[] from = {at.getDouble("lat"), at.getDouble("lon")};
                JSONObject next = null;
                double best = Double.MAX_VALUE;
                for (final JSONObject stop : left) {
                    final double d = distance(from, new double[] {stop.getDouble("lat"), stop.getDouble("lon")});
                    if (d < best) {
                        best = d;
                        next = stop;
                    }
                }
                left.remove(next);
                at = next;
            }
        } catch (final JSONException e) {
            LocalServer.json(exchange, obj("status", "400", "message", "bad request: " + e.getMessage()));
            return;
        }
        LocalServer.json(exchange, obj("status", "200", "message", order));
    }
}
