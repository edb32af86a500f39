package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.albetia.route_lib.model.LatLon;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

/**
 * Unit helpers of the app's measures, spherical geometry on the earth's mean radius, and the
 * readers of a few navigation settings.
 */
public final class GeoMath {
    private static final double EARTH_RADIUS_METERS = 6371009.0;

    private GeoMath() {
    }

    /**
     * Whole inches as {feet, inches}: 162 gives {13, 6}.
     */
    public static int[] toFeetAndInches(final int inches) {
        return new int[]{inches / 12, inches % 12};
    }

    /**
     * The bearing in [0, 360): -90 gives 270, 450 gives 90.
     */
    public static float normalizeBearing(final float bearing) {
        final float value = bearing % 360f;
        return value < 0f ? value + 360f : value;
    }

    /**
     * The point distance metres away from (lat, lon) along the initial bearing, on a sphere.
     * result receives the latitude in [0] and the longitude in [1], in degrees.
     */
    public static void destination(final double lat, final double lon, final float bearing, final float distance, final double[] result) {
        final double angular = distance / EARTH_RADIUS_METERS;
        final double heading = Math.toRadians(bearing);
        final double fromLat = Math.toRadians(lat);
        final double fromLon = Math.toRadians(lon);
        final double sinLat = Math.sin(fromLat) * Math.cos(angular)
                + Math.cos(fromLat) * Math.sin(angular) * Math.cos(heading);
        final double toLat = Math.asin(sinLat);
        final double toLon = fromLon + Math.atan2(Math.sin(heading) * Math.sin(angular) * Math.cos(fromLat),
                Math.cos(angular) - Math.sin(fromLat) * sinLat);
        result[0] = Math.toDegrees(toLat);
        // back into [-180, 180)
        result[1] = (Math.toDegrees(toLon) + 540.0) % 360.0 - 180.0;
    }

    /**
     * Metres between the two points, as Location.distanceBetween measures them.
     */
    public static float distanceBetween(final double lat1, final double lon1, final double lat2, final double lon2) {
        final float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * Degrees, minutes and seconds: 40.7128 gives "40:42:46.08".
     */
    public static String formatCoordinate(final double degrees) {
        return Location.convert(degrees, Location.FORMAT_SECONDS);
    }

    /**
     * At most two decimals, with '.' on every device: 13.4842 gives "13.48", 22046.2 gives
     * "22046.2".
     */
    public static String formatNumber(final double value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Half the Mercator y of the latitude, kept within [-pi/2, pi/2], so the difference of two of
     * them divided by pi is the fraction of the world's height between the two latitudes.
     */
    public static double mercatorLatitude(final double lat) {
        final double sin = Math.sin(Math.toRadians(lat));
        final double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * Web Mercator metres (the world file coordinates of the weather images) to latitude and
     * longitude.
     */
    public static LatLon toLatLon(final double x, final double y) {
        final double radius = 6378137.0;
        final double lon = Math.toDegrees(x / radius);
        final double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / radius)) - Math.PI / 2);
        return new LatLon(lat, lon);
    }

    /**
     * The reroute distance setting in metres, kept within the 30 to 2000 the settings screen
     * allows; a missing or unreadable value gives the 93 m default.
     */
    public static double getDistanceThreshold(final Context context) {
        double threshold = 93d;
        try {
            final String value = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("PREFS_REROUTE_DISTANCE_THRESHOLD7", Double.toString(93));
            Objects.requireNonNull(value);
            threshold = Math.max(30d, Math.min(2000d, Double.parseDouble(value)));
        } catch (NumberFormatException | ClassCastException | NullPointerException e) {
            // keep the default
        }
        return threshold;
    }

    /**
     * Factor from metres per second to the speed unit shown: km/h in metric, mph otherwise.
     */
    public static double getSpeedFactor(final Context context) {
        return readBoolean(context, "PREFS_USE_METRIC") ? 3.6 : 2.23694;
    }

    public static boolean isDropAvoidPointsEnabled(final Context context) {
        return readBoolean(context, "PREFS_DROP_AVOID");
    }

    /**
     * The enhanced auto-zoom setting: the camera follows the next maneuver rather than the speed.
     */
    public static boolean isRouteCameraEnabled(final Context context) {
        return readBoolean(context, "PREFS_USE_ENHANCED_AUTOZOOM");
    }

    /**
     * Whether street view images are fetched with their preview.
     */
    public static boolean getImageQuality(final Context context) {
        return readBoolean(context, "PREFS_PREVIEW_STREETVIEW");
    }

    /**
     * Whether the web geocoder is asked when the device geocoder finds nothing.
     */
    public static boolean isGeocoderPresent(final Context context) {
        return readBoolean(context, "PREFS_USE_WEB_GEOCODER_ON_FAIL");
    }

    /**
     * null while the renderer has never been chosen or the stored value is not a boolean.
     */
    public static Boolean isLatestMapRendererPreferred(final Context context) {
        return readOptionalBoolean(context, "PREFS_USE_LATEST_MAP_RENDERER");
    }

    /**
     * The saved navigate state; null when none is saved.
     */
    public static Boolean isNavigationOn(final Context context) {
        return readOptionalBoolean(context, "PREFS_LAST_NAVIGATE_STATE");
    }

    private static boolean readBoolean(final Context context, final String key) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
        } catch (ClassCastException e) {
            return false;
        }
    }

    private static Boolean readOptionalBoolean(final Context context, final String key) {
        try {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.contains(key) ? Boolean.valueOf(preferences.getBoolean(key, false)) : null;
        } catch (ClassCastException e) {
            return null;
        }
    }
}
