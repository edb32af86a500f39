// Part of the local server stand-in (see LocalServer). Stands in for weather.gov and Google's web APIs:
// - /MapClick.php?lat=&lon=&FcstType=json: the point forecast's "currentobservation" without
//   measurements, as weather.gov gives a station's missing readings ("NA"): no weather station can
//   be had here. What is no measurement stays: the latest hourly observation time (53 past) in the
//   US zone of the position, by longitude; 400 for a position that is none.
// - /scripts/images/weather-radar/latest_radar.gif, .gfw and /scripts/images/snowfall/snowfall6h.png,
//   .gfw: a blank PNG over the lower 48 (radar: opaque black, which the app clears; snowfall: clear)
//   and its world file (radar in degrees, snowfall in Web Mercator metres); 404 for other files.
// - /maps/api/streetview/metadata and /maps/api/streetview: no imagery (ZERO_RESULTS; 404).
// - /v1/speech:recognize: nothing recognised ({} without results); 400 for a request without audio.
// - /token (Google's OAuth token service): a bearer token for an hour, a new random one each time;
//   400 (invalid_request) for a request without grant type.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class WeatherServer {

    /** The images' cover: the lower 48 states, in degrees. */
    static final double WEST = -128, EAST = -64, NORTH = 52, SOUTH = 21.6;

    static void register(final HttpServer server) {
        server.createContext("/MapClick.php", WeatherServer::forecast);
        final double degrees = 0.05, metres = 8000;
        server.createContext("/scripts/images/weather-radar/", images("latest_radar.gif",
                png((int) Math.round((EAST - WEST) / degrees), (int) Math.round((NORTH - SOUTH) / degrees), 0, 1),
                worldFile(degrees, WEST, NORTH)));
        server.createContext("/scripts/images/snowfall/", images("snowfall6h.png",
                png((int) Math.round((mercatorX(EAST) - mercatorX(WEST)) / metres), (int) Math.round((mercatorY(NORTH) - mercatorY(SOUTH)) / metres), 6, 4),
                worldFile(metres, mercatorX(WEST), mercatorY(NORTH))));
        server.createContext("/maps/api/streetview/metadata", exchange -> {
            final String location = LocalServer.params(exchange).get("location");
            LocalServer.json(exchange, "{\"status\":\"" + (location == null || location.isEmpty() ? "INVALID_REQUEST" : "ZERO_RESULTS") + "\"}");
        });
        server.createContext("/maps/api/streetview", exchange -> LocalServer.answer(exchange, 404, "no imagery here"));
        server.createContext("/token", exchange -> {
            final String grant = LocalServer.params(exchange).get("grant_type");
            if (!"POST".equals(exchange.getRequestMethod()) || grant == null || grant.isEmpty()) {
                LocalServer.answer(exchange, 400, "application/json", "{\"error\":\"invalid_request\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            LocalServer.json(exchange, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"expires_in\":3599,\"token_type\":\"Bearer\"}");
        });
        server.createContext("/v1/speech:recognize", exchange -> {
            try {
                if (new JSONObject(LocalServer.body(exchange)).getJSONObject("audio").getString("content").isEmpty()) throw new JSONException("no audio");
                LocalServer.json(exchange, "{}");
            } catch (JSONException e) {
                LocalServer.answer(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"no audio\"}}".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The latest hourly observation time (at 53 past, as the stations report) for the position, without readings. */
    static void forecast(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = LocalServer.params(exchange);
        final double lat, lon;
        try {
            lat = Double.parseDouble(params.get("lat"));
            lon = Double.parseDouble(params.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            LocalServer.answer(exchange, 400, "no position");
            return;
        }
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
            LocalServer.answer(exchange, 400, "no position");
            return;
        }
        final long hour = 3600000, now = System.currentTimeMillis();
        final long observed = now - Math.floorMod(now - 53 * 60000, hour);
        // the US zone of the position, in whole hours: EST at -75, CST at -90; Alaska west of -130, Hawaii south of it
        final int offset = lon < -140 && lat < 30 ? -10 : lon < -130 ? -9 : (int) Math.max(-8, Math.min(-5, Math.round(lon / 15)));
        final String zone = new String[] {"HST", "AKST", "PST", "MST", "CST", "EST"}[offset + 10];
        final SimpleDateFormat format = new SimpleDateFormat("d MMM h:mm a", Locale.US);
        format.setTimeZone(new SimpleTimeZone((int) (offset * hour), zone));
        final String date = format.format(new Date(observed)).replace("AM", "am").replace("PM", "pm") + " " + zone;
        final JSONObject observation = new JSONObject();
        try {
            observation.put("Date", date).put("timezone", zone);
            for (final String reading : new String[] {"Weather", "Weatherimage", "Temp", "Relh", "SLP", "Winds", "Windd", "Gust", "Visibility", "WindChill"}) {
                observation.put(reading, "NA");
            }
            LocalServer.json(exchange, new JSONObject().put("currentobservation", observation));
        } catch (JSONException e) {
            LocalServer.answer(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    /** The image under its name and its world file under the same name with .gfw; 404 for others. */
    static HttpHandler images(final String image, final byte[] png, final String worldFile) {
        return exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.equals(image)) LocalServer.answer(exchange, 200, "image/png", png);
            else if (name.equals(image.substring(0, image.lastIndexOf('.')) + ".gfw")) LocalServer.answer(exchange, 200, worldFile);
            else LocalServer.answer(exchange, 404, "no such image");
        };
    }

    /** A north-up world file: pixel width, two rotations, pixel height (negative), upper left x and y. */
    static String worldFile(final double cell, final double west, final double north) {
        return cell + "\n0.0\n0.0\n" + -cell + "\n" + west + "\n" + north + "\n";
    }

    static double mercatorX(final double lon) {
        return 6378137.0 * Math.toRadians(lon);
    }

    static double mercatorY(final double lat) {
        return 6378137.0 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    /** A PNG of zero pixels, 8 bits a channel: colour type 0 (grey) is opaque black, 6 (RGBA) clear. */
    static byte[] png(final int width, final int height, final int colorType, final int channels) {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) colorType).put(new byte[3]).array());
        // each row is its filter byte (0, none) and its pixels
        final ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(pixels)) {
            out.write(new byte[(1 + width * channels) * height]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(final ByteArrayOutputStream png, final String type, final byte[] data) {
        final byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        final CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(name);
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
