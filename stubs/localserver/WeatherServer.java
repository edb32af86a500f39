// Part of the local server stand-in (see LocalServer). Stands in for weather.gov and Google's web APIs:
// - /MapClick.php?lat=&lon=&FcstType=json: the point forecast's "currentobservation", worked out from
//   the position and the time (temperature by latitude, season and local hour, the zone by longitude,
//   wind by latitude, wind chill by the NWS formula); 400 for a position that is none.
// - /scripts/images/weather-radar/latest_radar.gif, .gfw and /scripts/images/snowfall/snowfall6h.png,
//   .gfw: a blank PNG over the lower 48 (radar: opaque black, which the app clears; snowfall: clear)
//   and its world file (radar in degrees, snowfall in Web Mercator metres); 404 for other files.
// - /maps/api/streetview/metadata and /maps/api/streetview: no imagery (ZERO_RESULTS; 404).
// - /v1/speech:recognize: nothing recognised ({} without results); 400 for a request without audio.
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
        server.createContext("/v1/speech:recognize", exchange -> {
            try {
                if (new JSONObject(LocalServer.body(exchange)).getJSONObject("audio").getString("content").isEmpty()) throw new JSONException("no audio");
                LocalServer.json(exchange, "{}");
            } catch (JSONException e) {
                LocalServer.answer(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"no audio\"}}".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The latest hourly observation (at 53 past, as the stations report) for the position. */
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

        // the sun's hour at the position; the season from mid-January (-1) to mid-July (1), the other way south
        final double solarHour = Math.floorMod(observed, 86400000L) / (double) hour + lon / 15;
        final double day = Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        final double season = -Math.cos(2 * Math.PI * ((observed / 86400000.0) % 365.2425 - 15) / 365.2425) * Math.signum(lat);
        final double absLat = Math.abs(lat);
        final long temp = Math.round(80 - 0.8 * Math.max(0, absLat - 20) + 0.5 * absLat * season + 9 * day);
        final long wind = Math.round(4 + absLat / 5 + 3 * day);
        final String windChill = temp <= 50 && wind > 3
                ? Long.toString(Math.round(35.74 + 0.6215 * temp - 35.75 * Math.pow(wind, 0.16) + 0.4275 * temp * Math.pow(wind, 0.16))) : "NA";
        final double localHour = (solarHour % 24 + 24) % 24;
        final boolean daylight = localHour >= 6 && localHour < 18;
        final JSONObject observation = new JSONObject();
        try {
            observation.put("Date", date).put("timezone", zone).put("Weather", "Fair").put("Weatherimage", daylight ? "skc.png" : "nskc.png")
                    .put("Temp", Long.toString(temp)).put("Relh", Long.toString(Math.round(60 - 20 * day)))
                    .put("SLP", String.format(Locale.US, "%.2f", 29.92 + 0.03 * Math.cos(2 * Math.PI * (solarHour - 10) / 12)))
                    .put("Winds", Long.toString(wind)).put("Windd", absLat >= 30 ? "270" : "90").put("Gust", wind >= 15 ? Long.toString(wind + 8) : "NA")
                    .put("Visibility", "10.00").put("WindChill", windChill);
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
