// Part of the local server stand-in (see LocalServer): the orders and licence server, messaging
// registration, reports, trip data and IFTA, and the chat token. Answers are JSON with HTTP 200,
// since the app reads a refusal from the JSON code (an HTTP error reads to it as no server).
// - orders/activate.php, orders/license.php: always refuse, code 403 (no order is ever activated).
// - orders/products.php: the product SKUs of the requested package, 404 for another package.
// - orders/transfers.php, orders/restore_phone.php: 404, no paid account is found (none is made).
// - orders/verify_purchase.php: always refuses, code 403 (no purchase is verified).
// - orders/account.php: status 0 (no subscription) with the phone registered for the serial.
// - orders/registration.php: keeps the phone it is sent for the serial, without spaces, brackets,
//   plus signs, dots and dashes (400 for none); registration_required.php answers
//   401 (app and IFTA) while the serial has none, 0 once it has.
// - services/getAlertsGooglePlay_ii.php: no alerts for the user (code 200, empty alerts).
// - scripts/str-report.php: keeps the driver's report, code 200 (400 without a valid position).
// - firebase/messaging/register3.php: keeps the serial's messaging token; scripts/firebase_xmpp.php
//   keeps the user's message.
// - data_collection/data_collection.php: keeps the posted track's points under its id.
// - scripts/ifta_report.php: adds the posted metres to the serial's total for the state, status
//   200; 401 for a serial with no registered phone.
// - chatbotwebws/token: a new token for name/user_id, with the session start in seconds.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountServer {

    /** The products sold per app package. */
    static final Map<String, List<String>> PRODUCTS = Map.of("com.albetia.smarttruckroute4",
            List.of("com.albetia.smarttruckroute4.monthly", "com.albetia.smarttruckroute4.yearly"));

    /** The phone registered per device serial. */
    static final Map<String, String> phones = new ConcurrentHashMap<>();
    /** The messaging token per device serial. */
    static final Map<String, String> messagingTokens = new ConcurrentHashMap<>();
    static final List<Map<String, String>> reports = new ArrayList<>();
    static final List<Map<String, String>> messages = new ArrayList<>();
    /** The GPS points per track id. */
    static final Map<String, JSONArray> tracks = new ConcurrentHashMap<>();
    /** Metres driven per serial and state, as reported for IFTA. */
    static final Map<String, Map<String, Double>> iftaMetres = new ConcurrentHashMap<>();
    /** The user id per chat token. */
    static final Map<String, String> chatTokens = new ConcurrentHashMap<>();

    interface Reply {
        JSONObject answer(Map<String, String> params, HttpExchange exchange) throws Exception;
    }

    static void handle(final HttpServer server, final String path, final Reply reply) {
        server.createContext(path, exchange -> {
            JSONObject answer;
            try {
                answer = reply.answer(LocalServer.params(exchange), exchange);
            } catch (final Exception e) {
                LocalServer.answer(exchange, 400, String.valueOf(e.getMessage()));
                return;
            }
            LocalServer.json(exchange, answer);
        });
    }

    static JSONObject code(final int code, final String message) throws Exception {
        return new JSONObject().put("code", Integer.toString(code)).put("message", message);
    }

    static String serial(final Map<String, String> params) {
        final String serial = params.getOrDefault("serial", params.get("Serial"));
        if (serial == null || serial.isEmpty()) throw new IllegalArgumentException("no serial");
        return serial;
    }

    static void register(final HttpServer server) {
        final String orders = "/truckroutes2/orders/";
        handle(server, orders + "activate.php", (p, e) -> code(403, "No order is activated for this device."));
        handle(server, orders + "license.php", (p, e) -> code(403, "The licence is not activated."));
        handle(server, orders + "verify_purchase.php", (p, e) -> code(403, "The purchase is not verified."));
        handle(server, orders + "transfers.php", (p, e) -> code(404, "No paid account for " + p.get("email") + ", order " + p.get("order_id") + "."));
        handle(server, orders + "restore_phone.php", (p, e) -> code(404, "No paid account for phone " + p.get("phone") + "."));
        handle(server, orders + "products.php", (p, e) -> {
            final List<String> skus = PRODUCTS.get(p.get("package"));
            if (skus == null) return code(404, "No products for " + p.get("package") + ".");
            final JSONArray products = new JSONArray();
            for (final String sku : skus) products.put(new JSONObject().put("sku", sku));
            return new JSONObject().put("code", 200).put("message", "OK").put("products", products);
        });
        handle(server, orders + "account.php", (p, e) -> code(200, "").put("status", 0)
                .put("phone", phones.getOrDefault(serial(p), "")).put("email", "").put("order_id", "").put("expiration", ""));
        handle(server, orders + "registration.php", (p, e) -> {
            final String phone = p.getOrDefault("phone", "").replaceAll("[\\s()+.-]", "");
            if (phone.isEmpty()) return code(400, "No phone number.");
            phones.put(serial(p), phone);
            return code(200, "Registered.");
        });
        handle(server, orders + "registration_required.php", (p, e) -> {
            final int required = phones.containsKey(serial(p)) ? 0 : 401;
            return code(required, "").put("ifta", required);
        });
        handle(server, "/truckroutes2/services/getAlertsGooglePlay_ii.php", (p, e) -> {
            if (p.getOrDefault("userid", "").isEmpty()) return new JSONObject().put("status", code(400, "No user."));
            return new JSONObject().put("status", new JSONObject().put("code", 200)).put("alerts", new JSONObject());
        });
        handle(server, "/scripts/str-report.php", (p, e) -> {
            final double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return code(400, "Invalid position.");
            serial(p);
            synchronized (reports) {
                reports.add(p);
                return code(200, "Report stored.").put("id", reports.size());
            }
        });
        handle(server, "/firebase/messaging/register3.php", (p, e) -> {
            if (p.getOrDefault("token", "").isEmpty()) return code(400, "No token.");
            messagingTokens.put(serial(p), p.get("token"));
            return code(200, "Registered.");
        });
        handle(server, "/scripts/firebase_xmpp.php", (p, e) -> {
            if (!"StoreMessage_android".equals(p.get("Action")) || p.getOrDefault("Message", "").isEmpty()) {
                return new JSONObject().put("status", 400).put("message", "Nothing to store.");
            }
            serial(p);
            synchronized (messages) {
                messages.add(p);
            }
            return new JSONObject().put("status", 200).put("message", "Message stored.");
        });
        handle(server, "/data_collection/data_collection.php", (p, e) -> {
            final JSONObject track = new JSONObject(LocalServer.body(e)).getJSONObject("tttrack");
            final JSONArray gps = track.getJSONArray("gps");
            final JSONArray stored = tracks.computeIfAbsent(track.getString("id"), id -> new JSONArray());
            synchronized (stored) {
                for (int i = 0; i < gps.length(); i++) {
                    final JSONObject point = gps.getJSONObject(i);
                    point.getDouble("lat");
                    point.getDouble("lon");
                    point.getLong("tme");
                    stored.put(point);
                }
            }
            return new JSONObject().put("code", 200).put("message", "Stored " + gps.length() + " points.");
        });
        handle(server, "/scripts/ifta_report.php", (p, e) -> {
            final String serial = serial(p);
            if (!phones.containsKey(serial)) return new JSONObject().put("status", "401").put("message", "Register this device first.");
            final double metres = Double.parseDouble(p.get("Meters"));
            final String state = p.get("State");
            if (state == null || state.isEmpty() || metres < 0) return new JSONObject().put("status", "400");
            final double total = iftaMetres.computeIfAbsent(serial, s -> new ConcurrentHashMap<>()).merge(state, metres, Double::sum);
            return new JSONObject().put("status", "200").put("state", state).put("meters", total);
        });
        handle(server, "/chatbotwebws/token", (p, e) -> {
            if (p.getOrDefault("user_id", "").isEmpty()) throw new IllegalArgumentException("no user_id");
            final String token = UUID.randomUUID().toString();
            chatTokens.put(token, p.get("user_id"));
            return new JSONObject().put("token", token).put("name", p.get("name"))
                    .put("session_start_ts", Long.toString(System.currentTimeMillis() / 1000));
        });
    }
}
