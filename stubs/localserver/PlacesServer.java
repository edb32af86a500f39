// Part of the local server stand-in (see LocalServer). Places and traffic points, kept in memory:
// /places/client_updates/new_poi.php  POST serial (with type, lat, lng and details, first adds that place):
//     {"code":"200","poi_list":[{"type","modified"}]}, each category with its last change in seconds.
// /places/client_updates/get_poi.php  POST serial, type: that category's places, gzipped JSON [{id,lat,lng,...}].
// /places/ and /places/index.php  GET id: {"status":"200","details":{the place, avgRating, totalReviews}}, or
//     with commentsOnly its reviews ({avgRating, comments[{comment,timestamp,rating,from,owner}]}); 404 unknown.
//     POST id, comment, rating, serial stores the device's review; POST id, remove=1, serial removes it.
// /scripts/str-survey.php  POST serial, poi_id, question_option_id (1 plenty, 2 few, 3 no parking left): sets the
//     place's parking availability and time; status 200, 402 for the device's answer within 30 min, 404 unknown.
// /traffic/client_updates/new_poi.php, get_poi.php  the same for traffic points ("category"; [{id,lat,lng}]).
// /traffic/  POST id: {"status":"200","details":{"name"}}, 404 for an unknown or unnamed point.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlacesServer {

    static final PoiStore places = new PoiStore("type");
    static final PoiStore traffic = new PoiStore("category");

    static void register(final HttpServer server) {
        server.createContext("/places/client_updates/new_poi.php", places::newPoi);
        server.createContext("/places/client_updates/get_poi.php", places::getPoi);
        server.createContext("/places/", exchange -> {
            if ("/places/".equals(exchange.getRequestURI().getPath())) place(exchange);
            else LocalServer.answer(exchange, 404, "not found");
        });
        server.createContext("/places/index.php", PlacesServer::place);
        server.createContext("/scripts/str-survey.php", PlacesServer::survey);
        server.createContext("/traffic/client_updates/new_poi.php", traffic::newPoi);
        server.createContext("/traffic/client_updates/get_poi.php", traffic::getPoi);
        server.createContext("/traffic/", exchange -> {
            if ("/traffic/".equals(exchange.getRequestURI().getPath())) trafficName(exchange);
            else LocalServer.answer(exchange, 404, "not found");
        });
    }

    static long now() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    static JSONObject status(final int status) throws JSONException {
        return new JSONObject().put("status", Integer.toString(status));
    }

    /** Details, reviews, and a review posted or removed. */
    static void place(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = LocalServer.params(exchange);
        final String serial = params.getOrDefault("serial", "");
        try {
            synchronized (places) {
                final Poi poi = places.find(params.get("id"));
                if (poi == null) {
                    LocalServer.json(exchange, status(404));
                } else if (params.containsKey("comment") || params.containsKey("remove")) {
                    final int rating = parse(params.get("rating"), 0);
                    final String comment = params.getOrDefault("comment", "").trim();
                    if (serial.isEmpty()) LocalServer.json(exchange, status(400));
                    else if (params.containsKey("remove")) LocalServer.json(exchange, status(poi.reviews.remove(serial) == null ? 404 : 200));
                    else if (comment.isEmpty() || rating < 1 || rating > 5) LocalServer.json(exchange, status(400));
                    else {
                        poi.reviews.put(serial, new Review(comment, rating, now()));
                        poi.modified = now();
                        LocalServer.json(exchange, status(200));
                    }
                } else if (params.containsKey("commentsOnly")) {
                    final JSONArray comments = new JSONArray();
                    for (final Map.Entry<String, Review> entry : poi.reviews.entrySet()) {
                        final Review review = entry.getValue();
                        comments.put(new JSONObject().put("comment", review.comment).put("timestamp", review.timestamp)
                                .put("rating", review.rating).put("from", "Driver " + tail(entry.getKey()))
                                .put("owner", entry.getKey().equals(serial) ? 1 : 0));
                    }
                    LocalServer.json(exchange, status(200).put("details", new JSONObject().put("avgRating", poi.averageRating()).put("comments", comments)));
                } else {
                    final JSONObject details = new JSONObject(poi.fields).put("modified", poi.modified)
                            .put("avgRating", poi.averageRating()).put("totalReviews", poi.reviews.size());
                    LocalServer.json(exchange, status(200).put("details", details));
                }
            }
        } catch (final JSONException e) {
            LocalServer.answer(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    /** A driver's answer to whether a place has parking left. */
    static void survey(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = LocalServer.params(exchange);
        final String serial = params.getOrDefault("serial", "");
        final int option = parse(params.get("question_option_id"), 0);
        try {
            synchronized (places) {
                final Poi poi = places.find(params.get("poi_id"));
                if (poi == null) {
                    LocalServer.json(exchange, status(404));
                } else if (serial.isEmpty() || !"ParkingSpaceSurvey".equals(params.get("page")) || option < 1 || option > 3) {
                    LocalServer.json(exchange, status(400));
                } else {
                    final Long last = poi.surveyed.put(serial, now());
                    // 1 (yes) is plenty, 2 (some) few, 3 (no) none: the app's availability codes 2, 1, 0
                    poi.fields.put("parking_spaces_available", Integer.toString(3 - option));
                    poi.fields.put("parking_spaces_timestamp", Long.toString(now()));
                    poi.modified = now();
                    LocalServer.json(exchange, status(last != null && now() - last < TimeUnit.MINUTES.toSeconds(30) ? 402 : 200));
                }
            }
        } catch (final JSONException e) {
            LocalServer.answer(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    static void trafficName(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = LocalServer.params(exchange);
        try {
            synchronized (traffic) {
                final Poi point = traffic.find(params.get("id"));
                final String name = point == null ? null : point.fields.get("name");
                if (name == null || name.isEmpty()) LocalServer.json(exchange, status(404));
                else LocalServer.json(exchange, status(200).put("details", new JSONObject().put("name", name)));
            }
        } catch (final JSONException e) {
            LocalServer.answer(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    static int parse(final String value, final int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            return otherwise;
        }
    }

    static String tail(final String serial) {
        return serial.substring(Math.max(0, serial.length() - 4));
    }

    record Review(String comment, int rating, long timestamp) {
    }

    static final class Poi {
        final long id;
        final int category;
        final Map<String, String> fields;
        final Map<String, Review> reviews = new LinkedHashMap<>();
        final Map<String, Long> surveyed = new HashMap<>();
        long modified;

        Poi(final long id, final int category, final Map<String, String> fields) {
            this.id = id;
            this.category = category;
            this.fields = fields;
        }

        double averageRating() {
            double sum = 0;
            for (final Review review : reviews.values()) sum += review.rating;
            return reviews.isEmpty() ? 0 : Math.round(sum * 10 / reviews.size()) / 10.0;
        }
    }

    /** The places or the traffic points, by id, each in a category (named by kind in requests). */
    static final class PoiStore {
        final String kind;
        final Map<Long, Poi> byId = new LinkedHashMap<>();
        final Map<Integer, Long> changed = new TreeMap<>();
        long nextId = 1000;
        long lastChange;

        PoiStore(final String kind) {
            this.kind = kind;
        }

        synchronized Poi find(final String id) {
            try {
                return id == null ? null : byId.get(Long.parseLong(id));
            } catch (final NumberFormatException e) {
                return null;
            }
        }

        /** Adds the place the request carries, if any, and lists the categories with their last change. */
        synchronized void newPoi(final HttpExchange exchange) throws IOException {
            final Map<String, String> params = LocalServer.params(exchange);
            try {
                final JSONObject answer = new JSONObject();
                if (params.getOrDefault("serial", "").isEmpty()) {
                    LocalServer.json(exchange, answer.put("code", "400").put("message", "No serial"));
                    return;
                }
                if (params.containsKey(kind)) {
                    final Map<String, String> fields = new LinkedHashMap<>(params);
                    fields.remove("serial");
                    final int category;
                    try {
                        category = Integer.parseInt(fields.remove(kind));
                        Double.parseDouble(fields.get("lat"));
                        Double.parseDouble(fields.get("lng"));
                    } catch (final NumberFormatException | NullPointerException e) {
                        LocalServer.json(exchange, answer.put("code", "400").put("message", "A new place needs " + kind + ", lat and lng"));
                        return;
                    }
                    final Poi poi = new Poi(nextId++, category, fields);
                    // strictly increasing, so two changes within a second still read as newer
                    lastChange = poi.modified = Math.max(now(), lastChange + 1);
                    byId.put(poi.id, poi);
                    changed.put(category, lastChange);
                    answer.put("id", Long.toString(poi.id));
                }
                final JSONArray list = new JSONArray();
                for (final Map.Entry<Integer, Long> entry : changed.entrySet())
                    list.put(new JSONObject().put(kind, entry.getKey().toString()).put("modified", entry.getValue().toString()));
                LocalServer.json(exchange, answer.put("code", "200").put("poi_list", list));
            } catch (final JSONException e) {
                LocalServer.answer(exchange, 500, String.valueOf(e.getMessage()));
            }
        }

        /** The whole category asked for, gzipped JSON. */
        synchronized void getPoi(final HttpExchange exchange) throws IOException {
            final Map<String, String> params = LocalServer.params(exchange);
            final int category = parse(params.get("type"), Integer.MIN_VALUE);
            if (params.getOrDefault("serial", "").isEmpty() || category == Integer.MIN_VALUE) {
                LocalServer.answer(exchange, 400, "serial and type needed");
                return;
            }
            final JSONArray list = new JSONArray();
            try {
                for (final Poi poi : byId.values()) {
                    if (poi.category != category) continue;
                    final JSONObject item = new JSONObject().put("id", poi.id)
                            .put("lat", Double.parseDouble(poi.fields.get("lat"))).put("lng", Double.parseDouble(poi.fields.get("lng")));
                    for (final String name : new String[] {"chain", "sid", "hwy_location"})
                        if (poi.fields.containsKey(name)) item.put(name, poi.fields.get(name));
                    list.put(item);
                }
            } catch (final JSONException e) {
                LocalServer.answer(exchange, 500, String.valueOf(e.getMessage()));
                return;
            }
            final ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (OutputStream out = new GZIPOutputStream(gzipped)) {
                out.write(list.toString().getBytes(StandardCharsets.UTF_8));
            }
            LocalServer.answer(exchange, 200, "application/gzip", gzipped.toByteArray());
        }
    }
}
