package app.core;

import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.billing.HttpFetcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcel reads that work the same before and after Android 13 (API 33), and the web geocoder the
 * app falls back on when the platform's Geocoder finds nothing.
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    /**
     * A Parcelable written by writeParcelable, or null. From API 33 the type-checked form is used,
     * so a value of another class throws BadParcelableException instead of being returned.
     */
    @SuppressWarnings("deprecation")
    public static <T extends Parcelable> T readParcelable(final Parcel in, final ClassLoader loader, final Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= 33) {
            return in.readParcelable(loader, clazz);
        }
        return in.readParcelable(loader);
    }

    /**
     * The places the web geocoder finds for the text, at most maxResults; null when it can't be
     * reached or refuses the request.
     */
    public static ArrayList<Address> getFromLocationName(final int maxResults, final String locationName, final String serial) {
        return geocode(maxResults, serial, "address", locationName);
    }

    /**
     * As getFromLocationName, preferring the places inside the box.
     */
    public static ArrayList<Address> getFromLocationNameInBounds(final String locationName, final int maxResults, final double lowerLeftLatitude, final double lowerLeftLongitude, final double upperRightLatitude, final double upperRightLongitude, final String serial) {
        return geocode(maxResults, serial, "address", locationName, "bounds", lowerLeftLatitude + "," + lowerLeftLongitude + "|" + upperRightLatitude + "," + upperRightLongitude);
    }

    /**
     * The addresses at the point, nearest first, at most maxResults; null as getFromLocationName.
     */
    public static ArrayList<Address> getFromLocation(final double latitude, final double longitude, final int maxResults, final String serial) {
        return geocode(maxResults, serial, "latlng", latitude + "," + longitude);
    }

    /**
     * Asks the main server, then the backup one, with the device's serial and the parameters
     * (name, value, ...). The reply has the JSON form of the Geocoding API: "status" and "results"
     * with formatted_address, address_components, geometry and place_id. ZERO_RESULTS gives an
     * empty list. place_id and the geometry's viewport go into each address's extras, where
     * GeocoderJobIntentService.putResults reads them.
     */
    public static ArrayList<Address> geocode(final int maxResults, final String serial, final String... params) {
        final String[] urls = {"https://main.example/places/geocoder/geocode.php", "https://backup.example/places/geocoder/geocode.php"};
        for (int i = 0; i < urls.length; i++) {
            final Uri.Builder builder = Uri.parse(urls[i]).buildUpon().appendQueryParameter("serial", serial);
            for (int p = 0; p + 1 < params.length; p += 2) builder.appendQueryParameter(params[p], params[p + 1]);
            urls[i] = builder.build().toString();
        }
        final String body = readUrl(urls);
        if (body == null) return null;
        try {
            final JSONObject reply = new JSONObject(body);
            final ArrayList<Address> addresses = new ArrayList<>();
            if ("ZERO_RESULTS".equals(reply.getString("status"))) return addresses;
            if (!"OK".equals(reply.getString("status"))) return null;
            final JSONArray results = reply.getJSONArray("results");
            for (int i = 0; i < results.length() && addresses.size() < maxResults; i++) {
                final JSONObject result = results.getJSONObject(i);
                final Address address = new Address(Locale.getDefault());
                final JSONObject geometry = result.getJSONObject("geometry");
                address.setLatitude(geometry.getJSONObject("location").getDouble("lat"));
                address.setLongitude(geometry.getJSONObject("location").getDouble("lng"));
                // "123 Main St, Springfield, IL 62701, USA" gives four lines
                final String[] lines = result.optString("formatted_address").split(", ");
                for (int line = 0; line < lines.length; line++) address.setAddressLine(line, lines[line]);
                final JSONArray components = result.optJSONArray("address_components");
                for (int c = 0; components != null && c < components.length(); c++) {
                    final JSONObject component = components.getJSONObject(c);
                    final String name = component.getString("long_name");
                    // The first part is the most precise: a street address's house number, a
                    // place's name
                    if (c == 0) address.setFeatureName(name);
                    final JSONArray types = component.getJSONArray("types");
                    for (int t = 0; t < types.length(); t++) {
                        switch (types.getString(t)) {
                            case "route" -> address.setThoroughfare(name);
                            case "sublocality" -> address.setSubLocality(name);
                            case "locality" -> address.setLocality(name);
                            case "administrative_area_level_1" -> address.setAdminArea(name);
                            case "postal_code" -> address.setPostalCode(name);
                            case "country" -> address.setCountryName(name);
                            default -> {
                            }
                        }
                    }
                }
                final Bundle extras = new Bundle();
                if (result.has("place_id")) extras.putString("place_id", result.getString("place_id"));
                final JSONObject viewport = geometry.optJSONObject("viewport");
                if (viewport != null) {
                    final Bundle corners = new Bundle(2);
                    for (final String corner : new String[] {"northeast", "southwest"}) {
                        final Bundle latLng = new Bundle(2);
                        latLng.putDouble("lat", viewport.getJSONObject(corner).getDouble("lat"));
                        latLng.putDouble("lng", viewport.getJSONObject(corner).getDouble("lng"));
                        corners.putBundle(corner, latLng);
                    }
                    extras.putBundle("viewport", corners);
                }
                address.setExtras(extras);
                addresses.add(address);
            }
            return addresses;
        } catch (JSONException ignore) {
            // a malformed reply counts as no answer
            return null;
        }
    }

    /**
     * The body of the first URL that answers a GET with 200 (5 s to connect, 60 s to read), or
     * null when none does.
     */
    public static String readUrl(final String... urls) {
        for (final String url : urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) HttpFetcher.toServer(new URL(url)).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(60000);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        final byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                    }
                    return body.toString("UTF-8");
                }
            } catch (IOException ignore) {
                // the next URL is tried
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return null;
    }
}
