/*
 * Looks up Street View panorama metadata and, on request, preview images for a place, caches the
 * outcome in a content provider table and a cache-directory file, and sends the answer as a local
 * broadcast. Callers queue work with enqueueImage or enqueueImagePlacemark. onHandleWork unpacks
 * the bundle, turns a placemark into an offset GeoPlace if needed, and calls buildResultIntent.
 * That method answers from the provider row keyed by buildCacheKey while the row is younger than
 * TimeConstants.cacheExpiryMillis, and otherwise calls fetchStreetView. fetchStreetView chains
 * fetchMetadata lookups (address, reverse-geocoded address, coordinates), derives a camera
 * bearing, optionally saves the image through saveBitmapToCache, and inserts a provider row.
 * Receivers read the answer with readPanorama, and the image file name equals the result_file_id
 * extra that loadCachedBitmap takes.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.HttpFetcher;
import app.location.NamedLatLng;
import app.route.ControlProviderMetadata;
import app.route.Placemark;
import app.route.RouteManager;

import app.storage.GeoMath;

import app.roads.RoadPatterns;

import app.settings.SettingsPrefs;

import app.chatbot.MapUtils;

import app.chatbot.TimeConstants;

import app.core.ParcelUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.JsonReader;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.R;

import java.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model.LoaderArgs;

/**
 * Queued requests run in onHandleWork on JobIntentService's background thread, which is where the
 * blocking network, geocoder and provider calls below are made for them.
 */
public class StreetViewJobIntentService extends JobIntentService {

    /**
     * The action selects the branch of onHandleWork that runs; both actions carry their arguments
     * packed together in one bundle stored under PARAM_GET_BUNDLE.
     */
    private static final String ACTION_GET_IMAGE           = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.action.get_image";
    private static final String ACTION_GET_IMAGE_PLACEMARK = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.action.get_image_placemark";
    /**
     * Key of the single bundle extra; the other PARAM_GET_* keys are keys inside that bundle, not
     * extras on the intent itself.
     */
    private static final String PARAM_GET_BUNDLE        =  "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.bundle";
    private static final String PARAM_GET_PLACEMARK        = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.param_placemark";
    private static final String PARAM_GET_GEOPLACE         = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.param_geoplace";
    private static final String PARAM_GET_WIDTH            = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.param_width";
    private static final String PARAM_GET_HEIGHT           = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.param_height";
    private static final String PARAM_GET_REFRESH_CACHE    = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.param_refresh_cache";
    private static final String PARAM_GET_PREVIEW          = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.param_get_preview";
    private static final String PARAM_GET_REQUEST_CODE     = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.param_request_code";

    /**
     * fetchStreetView offsets the place by this distance toward 225° and 45° to get the southwest
     * and northeast corners of the box that limits forward geocoding of the address.
     */
    public static final float maxDistanceMeters = Double.valueOf(8046.7).floatValue();

    // for US addresses that start with number ranges (e.g. 1200-1210 Main St)
    public static final Pattern houseNumberPattern = Pattern.compile("^\\d+(-\\d+)\\s+.*$", Pattern.CASE_INSENSITIVE);

    /**
     * Matches text ending in ", XX, USA" (or US, United States, any case), where XX is any two
     * non-space characters, e.g. "Springfield, IL, USA"; for such addresses fetchStreetView first
     * tries an address line reverse-geocoded from the coordinates.
     */
    public static final Pattern usAddressPattern = Pattern.compile(
            "^\\s*\\S+(?:\\s+\\S+)*\\s*,\\s*\\S{2}\\s*,\\s*(?:USA|US|United States)\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Removes a trailing country name whether it follows a comma or a space: "Springfield, IL,
     * USA" becomes "Springfield, IL" and "Main St US" becomes "Main St"; fetchMetadata trims
     * whatever whitespace is left.
     */
    public static final Pattern countrySuffixPattern = Pattern.compile("(?:,\\s*|\\s+)(?:USA|US|United States)\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Copies the whole stream in 4096-byte chunks into streetviewcache/filename under the app
     * cache directory, creating the directory if needed and truncating any existing file. Returns
     * true only when the copy reaches end of stream; false when the directory or file cannot be
     * created or an IOException occurs. The stream is not closed here: fetchStreetView owns it and
     * closes it with try-with-resources. The bytes are stored as received, without checking that
     * they decode as an image.
     */
    public static boolean saveBitmapToCache(Context context, InputStream inputStream, String filename) {
        boolean result = false;
        try {
            File cacheDir = new File(context.getCacheDir(), "streetviewcache");

            // mkdirs is tried only when the directory is absent; if both checks fail nothing is
            // written and the method returns false.
            if (cacheDir.exists() || cacheDir.mkdirs()) {
                File file = new File(cacheDir, filename);

                if (file.exists() || file.createNewFile()) {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        int r;
                        byte buffer[] = new byte[4096];

                        while ((r = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, r);
                        }

                        // Set only after the loop reaches end of stream, so a read or write error
                        // partway through leaves the result false.
                        result = true;
                    }
                }
            }
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    /**
     * Decodes streetviewcache/filename into a Bitmap, or returns null when the file does not
     * exist, cannot be read, or BitmapFactory cannot decode it. Like the save method, it creates
     * the cache directory as a side effect when it is missing.
     */
    public static Bitmap loadCachedBitmap(Context context, String filename) {
        Bitmap result = null;
        try {
            File cacheDir = new File(context.getCacheDir(), "streetviewcache");

            if (cacheDir.exists() || cacheDir.mkdirs()) {
                File file = new File(cacheDir, filename);

                if (file.exists()) {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        result = BitmapFactory.decodeStream(fis);
                    }
                }
            }
        } catch (IOException e) {
            result = null;
        }

        return result;
    }

    /**
     * The panorama an answer found (pano id, position and camera bearing), or null when it found
     * none.
     */
    public static NamedLatLng readPanorama(Intent result) {
        String panoId = result.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_meta_pano_id");
        LatLng location = MapUtils.getParcelableExtraCompat(result, "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_meta_location", LatLng.class);
        // Null only when the pano id is empty and the location is missing; a cached negative
        // answer from buildResultIntent (empty pano id, null location, ZERO_RESULTS) ends up here.
        if (TextUtils.isEmpty(panoId) && location == null) {
            return null;
        }
        // A missing bearing extra reads as -1, the same value buildResultIntent writes when no
        // bearing is known.
        return new NamedLatLng(panoId, location, result.getFloatExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing", -1f));
    }

    /**
     * Concatenates the full address, the latLon's text form, width, height and direction (or "-1"
     * when direction is null), then hashes the result with RoadPatterns.hash. The result is both
     * the provider key in _svcdata1 and the image file name. For example, a 160 by 90 request with
     * no direction hashes a string ending in "16090-1". Each part must match for a lookup to hit,
     * so a placemark request with a heading never shares a row with a plain place request.
     */
    public static String buildCacheKey(GeoPlace place, int width, int height, Float direction) {
        return RoadPatterns.hash(place.getAddress(true)
                                      + place.latLon
                                      + width
                                      + height
                                      + (direction != null ? direction : "-1"));
    }

    /**
     * Calls the Street View metadata endpoint for free-text location, which is an address or
     * coordinates as text, after normalising it; the normalised text stays in result.location for
     * the later image request. status carries the service's own value, such as "OK" or
     * "ZERO_RESULTS". It is "ERR EXCEPTION" on an IOException or AssertionError, or "ERR NO
     * SUBSCRIPTION" when no request is made. This is a blocking network call, and the LoaderArgs
     * fields are untyped, so each use below casts them.
     */
    public static LoaderArgs fetchMetadata(final String location,
                                           String key,
                                           String signingKey) {
        final LoaderArgs result = new LoaderArgs();
        // Strip off trailing country name
        result.location = countrySuffixPattern.matcher(location).replaceAll("").trim();

        // Reduces a leading house-number range to its first number: for "1200-1210 Main St",
        // group(1) is "-1210", and removing its first occurrence gives "1200 Main St".
        // replaceFirst reads the group as a regex, which for digits and a hyphen matches
        // literally.
        Matcher matcher = houseNumberPattern.matcher((String) result.location);
        if (matcher.matches()) {
            result.location = ((String) result.location).replaceFirst(Objects.requireNonNull(matcher.group(1)), "");
        }

        // Metadata lookups need a subscription
        if (RouteManager.getInstance2().getCurrentAccount().status == 1) {
            try {
                Uri.Builder builder =
                        Uri.parse("https://maps.googleapis.com/maps/api/streetview/metadata").buildUpon()
                                .appendQueryParameter("location", (String) result.location)
                                .appendQueryParameter("key", key);
                // All query parameters are added before signing, so the signed URL carries the
                // complete query.
                String signedUrl = MapUtils.signUrl(builder.build(), signingKey);
                URL url = HttpFetcher.toServer(new URL(signedUrl));
                try (InputStream is = (InputStream) url.getContent()) {

                // A null content stream leaves every field unset, status included, and
                // fetchStreetView then treats the null status like any other non-OK answer and
                // retries by coordinates.
                if (is != null) {
                    JsonReader reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    reader.beginObject();
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "copyright":
                                result.copyright = reader.nextString();
                                break;
                            case "date":
                                result.date = reader.nextString();
                                break;
                            case "pano_id":
                                result.panoId = reader.nextString();
                                break;
                            case "location":
                                reader.beginObject();
                                String latString = null;
                                String lngString = null;
                                while (reader.hasNext()) {
                                    switch (reader.nextName()) {
                                        case "lat":
                                            // JsonReader.nextString also accepts a JSON number and
                                            // returns its text, which is how numeric lat and lng
                                            // values are read here.
                                            latString = reader.nextString();
                                            break;
                                        case "lng":
                                            lngString = reader.nextString();
                                            break;
                                        default:
                                            reader.skipValue();
                                            break;
                                    }
                                }
                                reader.endObject();
                                // latLng stays null unless both values are present and parse as
                                // doubles; a parse failure is swallowed and the other fields keep
                                // their values.
                                if (latString != null && !TextUtils.isEmpty(latString) && lngString != null && !TextUtils.isEmpty(lngString)) {
                                    try {
                                        double lat = Double.parseDouble(latString);
                                        double lng = Double.parseDouble(lngString);
                                        result.latLng = new LatLng(lat, lng);
                                    } catch (NumberFormatException ex) {
                                    }
                                }
                                break;
                            case "status":
                                result.status = reader.nextString();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.close();
                }
                }
            } catch (IOException | AssertionError ex) {
                result.status = "ERR EXCEPTION";
            }
        } else {
            result.status = "ERR NO SUBSCRIPTION";
        }

        return result;
    }

    /**
     * Resolves panorama metadata for a place, picks a camera bearing, optionally downloads the
     * preview into the file cache, and records the outcome as a new provider row keyed by
     * buildCacheKey. Lookup order: with no address, coordinates; with a US-style address, the
     * reverse-geocoded address line, else the given address; otherwise the given address. An OK
     * answer farther than 300 m away, or a non-OK answer other than the two ERR statuses, is
     * retried by coordinates. The final status may be rewritten to ERR BMP or ERR DB.
     */
    public static LoaderArgs fetchStreetView(Context context, GeoPlace place,
                                             int width, int height, Float heading,
                                             String key, String signingKey,
                                             boolean getPreview) {
        LoaderArgs result;

        final String address = place.getAddress(false);

        // With no address, the distance check and bearing derivation below are skipped, so the
        // bearing can only come from heading.
        if (TextUtils.isEmpty(address)) {
            // No address; look up by coordinates
            result = fetchMetadata(place.latLon.toString(), key, signingKey);
        } else {
            if (usAddressPattern.matcher(address).matches()) {
                // Reverse geocoding to resolve exact US address
                try {
                    // Asks the device geocoder for at most one address at the place's coordinates;
                    // an IOException from the geocoder falls back to the caller's address.
                    List<Address> addresses = new Geocoder(context).getFromLocation(
                            place.latLon.lat, place.latLon.lon, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address a = addresses.get(0);
                        String resolvedAddress = null;
                        int lines = a.getMaxAddressLineIndex() + 1;
                        if (lines > 0) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < lines; i++) {
                                String s = a.getAddressLine(i);
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                // At i == 0 the builder is still empty, so skipping a first line
                                // equal to the feature name adds no stray separator.
                                if (i == 0 && s.equals(a.getFeatureName())) {
                                    continue;
                                }
                                sb.append(s);
                            }
                            resolvedAddress = sb.toString().trim();
                        }

                        // A null or empty resolved address falls back to the caller's address, as
                        // does an empty geocoder result or an IOException.
                        if (resolvedAddress != null && !resolvedAddress.isEmpty()) {
                            result = fetchMetadata(resolvedAddress, key, signingKey);
                        } else {
                            result = fetchMetadata(address, key, signingKey);
                        }
                    } else {
                        result = fetchMetadata(address, key, signingKey);
                    }
                } catch (IOException e) {
                    result = fetchMetadata(address, key, signingKey);
                }
            } else {
                result = fetchMetadata(address, key, signingKey);
            }

            // With a two-element array, Location.distanceBetween stores the distance in meters in
            // results[0] and the initial bearing in degrees in results[1].
            if ("OK".equals(result.status)) {
                float[] results = new float[2];
                Location.distanceBetween(place.latLon.lat, place.latLon.lon, ((LatLng) result.latLng).latitude, ((LatLng) result.latLng).longitude, results);
                // E.g. a panorama 450 m from the place triggers a coordinate lookup, and no
                // bearing is derived for that answer; one 120 m away is kept and goes on to
                // bearing derivation.
                if (results[0] > 300f) {
                    // Result too far from the place; look up by coordinates instead
                    result = fetchMetadata(place.latLon.toString(), key, signingKey);
                } else if (heading == null) {
                    // No heading specified by the user, so make one up
                    if (!TextUtils.isEmpty(place.address)) {
                        // If the caller supplied an address, try approximating the view bearing from there
                        LatLng latLng = MapUtils.toLatLng(place.latLon);
                        // Offsets toward 225° and 45° give the southwest and northeast corners, so
                        // forward geocoding of the address is limited to a box centred on the
                        // place.
                        LatLngBounds bounds = new LatLngBounds(
                                MapUtils.offsetLatLng(latLng, 225f, maxDistanceMeters),
                                MapUtils.offsetLatLng(latLng, 45f, maxDistanceMeters));
                        List<Address> matched = null;
                        try {
                            Geocoder gcdr = new Geocoder(context);
                            matched = gcdr.getFromLocationName(address, 1,
                                                               bounds.southwest.latitude, bounds.southwest.longitude,
                                                               bounds.northeast.latitude, bounds.northeast.longitude);
                        } catch (IOException ex) {
                            // Try server-side geocoding fallback below
                        }

                        // The server-side lookup runs only when the device geocoder returned
                        // nothing or threw, and GeoMath.isGeocoderPresent is true; the device hash
                        // from RouteManager is passed with the query.
                        if ((matched == null || matched.isEmpty()) && GeoMath.isGeocoderPresent(context)) {
                            matched = ParcelUtils.getFromLocationNameInBounds(address, 1,
                                                                  bounds.southwest.latitude, bounds.southwest.longitude,
                                                                  bounds.northeast.latitude, bounds.northeast.longitude,
                                                                  RouteManager.getInstance2()
                                                                          .getDeviceHash("ttt"));
                        }

                        if (matched != null && !matched.isEmpty()) {
                            Address addr = matched.get(0);
                            // The bearing points from the panorama position toward the geocoded
                            // address point, which is not always the place's own coordinates.
                            Location.distanceBetween(((LatLng) result.latLng).latitude, ((LatLng) result.latLng).longitude, addr.getLatitude(), addr.getLongitude(), results);
                            result.bearing = GeoMath.normalizeBearing(results[1]);
                        }
                    }

                    // Also reached when place.address is empty or the address geocode found
                    // nothing; the bearing then points from the panorama to the place's
                    // coordinates, e.g. roughly 90° before normalising when the panorama lies due
                    // west of the place.
                    if (result.bearing == null) {
                        // Make up a bearing based on current view location
                        Location.distanceBetween(((LatLng) result.latLng).latitude, ((LatLng) result.latLng).longitude, place.latLon.lat, place.latLon.lon, results);
                        result.bearing = GeoMath.normalizeBearing(results[1]);
                    }
                }
            } else if ("ERR NO SUBSCRIPTION".equals(result.status)) {
                // No subscription; silently disable feature
                RelativeSizeSpan span = SettingsPrefs.enlargedSpan;
                // Both Street View preference flags are switched off, and the early return skips
                // the provider insert, so nothing is recorded for this place.
                MapUtils.getPreferences(context).edit().putBoolean("PREFS_ENABLE_STREETVIEW", false).apply();
                MapUtils.getPreferences(context).edit().putBoolean("PREFS_ENABLE_STREETVIEW_DESTINATION", false).apply();
                return result;
            } else if (!"ERR EXCEPTION".equals(result.status)) {
                // Look up by coordinates as fallback for empty or error result
                result = fetchMetadata(place.latLon.toString(), key, signingKey);
            }
        }

        // Exception and no-subscription results are neither stored nor given a row, so a later
        // request for the same key tries the network again.
        if (!"ERR EXCEPTION".equals(result.status) && !"ERR NO SUBSCRIPTION".equals(result.status)) {
            // Use the requested heading if no bearing was found
            if (result.bearing == null && heading != null) {
                result.bearing = GeoMath.normalizeBearing(heading);
            }

            ContentValues cv = new ContentValues();
            // Same key buildResultIntent and getStreetViewLocation compute from the same
            // arguments, which is how their later queries find this row.
            final String filename = buildCacheKey(place, width, height, heading);
            cv.put("_svcdata1", filename);

            // When no bearing exists, _svcdata7 is left unset; buildResultIntent checks it with
            // isNull and reports -1 instead.
            if (result.bearing != null) {
                cv.put("_svcdata7", (Float) result.bearing);
            }

            // Non-OK answers such as ZERO_RESULTS still get a row holding only the key and perhaps
            // a bearing; readers treat an empty _svcdata6 as no panorama, so negative answers are
            // cached too.
            if ("OK".equals(result.status)) {
                if (getPreview) {
                    boolean bitmapCached = false;
                    // Preload the image into the cache
                    if ("OK".equals(result.status)) {
                        try {
                            // The image request uses the normalised location text sent to the
                            // metadata lookup, not the panorama's coordinates, and adds heading
                            // only when the caller gave one, so a derived bearing does not steer
                            // the image.
                            Uri.Builder builder =
                                    Uri.parse("https://maps.googleapis.com/maps/api/streetview").buildUpon()
                                            .appendQueryParameter("location", (String) result.location)
                                            .appendQueryParameter("size", width + "x" + height)
                                            .appendQueryParameter("key", key);
                            if (heading != null) {
                                builder.appendQueryParameter("heading", heading.toString());
                            }
                            String signedUrl = MapUtils.signUrl(builder.build(), signingKey);
                            URL url = HttpFetcher.toServer(new URL(signedUrl));
                            try (InputStream is = (InputStream) url.getContent()) {
                                if (is != null) {
                                    // saveBitmapToCache copies the stream, and the
                                    // try-with-resources here closes it afterwards.
                                    bitmapCached = saveBitmapToCache(context, is, filename);
                                }
                            }
                        } catch (IOException ex) {
                            bitmapCached = false;
                        }
                    }

                    // A failed download changes the status to ERR BMP, but the metadata columns
                    // below are still filled and the row is still inserted.
                    if (!bitmapCached) {
                        result.status = "ERR BMP";
                    }
                }

                cv.put("_svcdata2", (String) result.copyright);
                cv.put("_svcdata3", (String) result.date);
                cv.put("_svcdata4", ((LatLng) result.latLng).latitude);
                cv.put("_svcdata5", ((LatLng) result.latLng).longitude);
                cv.put("_svcdata6", (String) result.panoId);
            }

            // The new row's id comes from the last path segment of the Uri the insert returns; id
            // stays -1 when the insert returns null or the segment is null.
            long id = -1;
            Uri resultUri = context.getContentResolver().insert(ControlProviderMetadata.Images.CONTENT_URI, cv);
            if (resultUri != null) {
                try {
                    id = Long.parseLong(Objects.requireNonNull(resultUri.getLastPathSegment()));
                } catch (NullPointerException e) {
                    id = -1;
                }
            }

            // ERR DB replaces any earlier status, including OK and ERR BMP.
            if (id == -1) {
                result.status = "ERR DB";
            }
        }

        return result;
    }

    /**
     * Returns the panorama position for a place under the 160 by 90, no-heading cache key. A row
     * younger than cacheExpiryMillis answers directly, giving null when it holds no pano id.
     * Otherwise fetchStreetView runs without preview, which inserts a new row, and an OK answer
     * supplies the position. If the row was stale and the fetch is not OK, the stale cached
     * position is returned. It blocks on network and geocoder calls on the caller's thread.
     */
    public static LatLon getStreetViewLocation(Context context, GeoPlace place) {
        String filename = buildCacheKey(place, 160, 90, null);

        LatLon result = null;
        LatLng latLng;
        String panoId;

        // _data21 holds the row's last-update time, compared against System.currentTimeMillis in
        // milliseconds.
        String[] projection = {
                "_svcdata4",
                "_svcdata5",
                "_svcdata6",
                "_data21"
        };
        Cursor c = context.getContentResolver().query(ControlProviderMetadata.Images.CONTENT_URI,
                                                      projection,
                                                      "_svcdata1 = ?",
                                                      new String[]{ filename },
                                                      null);
        if (c != null) {
            try {
                // Only the first matching row is read; since each fetch inserts a new row, which
                // row comes first depends on the provider's default ordering.
                if (MapUtils.moveToFirstSafely(c)) {
                    panoId = c.getString(c.getColumnIndexOrThrow("_svcdata6"));
                    if (!TextUtils.isEmpty(panoId)) {
                        latLng = new LatLng(
                                c.getDouble(c.getColumnIndexOrThrow("_svcdata4")),
                                c.getDouble(c.getColumnIndexOrThrow("_svcdata5")));
                        result = new LatLon(latLng.latitude, latLng.longitude);
                    }
                    long lastUpdated = c.getLong(c.getColumnIndexOrThrow("_data21"));
                    // A fresh row returns at once, even with a null result when its pano id was
                    // empty; a stale row's position is kept as the answer if the fetch below
                    // fails.
                    if (System.currentTimeMillis() - lastUpdated < TimeConstants.cacheExpiryMillis) {
                        return result;
                    }
                }
            } finally {
                c.close();
            }
        }

        LoaderArgs metadata = fetchStreetView(context, place, 160, 90, null,
                                              context.getString(R.string.google_maps_key), context.getString(R.string.google_maps_signing_key), false);
        if ("OK".equals(metadata.status)) {
            latLng = (LatLng) metadata.latLng;
            result = MapUtils.toLatLon(latLng);
        }

        return result;
    }

    /**
     * Packs the placemark, size, flags and the caller's requestCode into one bundle and queues
     * ACTION_GET_IMAGE_PLACEMARK; the broadcast answer echoes requestCode in result_request_code.
     */
    public static void enqueueImagePlacemark(Context context, Placemark placemark,
                                             int width, int height, boolean refreshCache, boolean getPreview, long requestCode) {
        Intent intent = new Intent(context.getApplicationContext(), StreetViewJobIntentService.class);
        intent.setAction(ACTION_GET_IMAGE_PLACEMARK);
        intent.putExtra(PARAM_GET_BUNDLE, MapUtils.createBundle(
                new String[]{ PARAM_GET_PLACEMARK, PARAM_GET_WIDTH, PARAM_GET_HEIGHT,
                              PARAM_GET_REFRESH_CACHE, PARAM_GET_PREVIEW, PARAM_GET_REQUEST_CODE },
                placemark, width, height, refreshCache, getPreview, requestCode));
        // Both enqueue methods pass the application context and the same job id for this service
        // class, as JobIntentService expects one id per service.
        enqueueWork(context.getApplicationContext(), StreetViewJobIntentService.class, 2147479647, intent);
    }

    /**
     * Same packing as enqueueImagePlacemark, but for a GeoPlace and with the request code fixed at
     * 259L, so every answer to this kind of request carries that same code.
     */
    public static void enqueueImage(Context context, GeoPlace place,
                                    int width, int height, boolean refreshCache, boolean getPreview) {
        Intent intent = new Intent(context.getApplicationContext(), StreetViewJobIntentService.class);
        intent.setAction(ACTION_GET_IMAGE);
        intent.putExtra(PARAM_GET_BUNDLE, MapUtils.createBundle(
                new String[]{ PARAM_GET_GEOPLACE, PARAM_GET_WIDTH, PARAM_GET_HEIGHT,
                              PARAM_GET_REFRESH_CACHE, PARAM_GET_PREVIEW, PARAM_GET_REQUEST_CODE },
                place, width, height, refreshCache, getPreview, 259L));
        enqueueWork(context.getApplicationContext(), StreetViewJobIntentService.class, 2147479647, intent);
    }

    /**
     * Builds the broadcast answer for one request. The result_file_id extra always carries the
     * cache key. The metadata extras come from the provider row when one exists and refreshCache
     * is false. They come from fetchStreetView when there is no row, when the row is stale, or
     * when refreshCache is true. The method may block on network calls, so it runs from
     * onHandleWork on the worker thread.
     */
    public final Intent buildResultIntent(GeoPlace place, int width, int height, Float heading,
                                          boolean refreshCache, boolean getPreview) {
        String filename = buildCacheKey(place, width, height, heading);

        Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service")
                .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_file_id", filename);

        boolean fromCache = false;
        // With refreshCache true the provider is not queried at all and the result_from_cache
        // extra is never set, so fetchStreetView's answer is always used.
        if (!refreshCache) {
            LatLng latLng;
            String panoId;
            String status;
            Float bearing = null;
            long lastUpdated;

            String[] projection = {
                    "_svcdata4",
                    "_svcdata5",
                    "_svcdata6",
                    "_svcdata7",
                    "_data21"
            };
            Cursor c = getContentResolver().query(ControlProviderMetadata.Images.CONTENT_URI,
                                                  projection,
                                                  "_svcdata1 = ?",
                                                  new String[]{ filename },
                                                  null);
            if (c != null) {
                try {
                    if (MapUtils.moveToFirstSafely(c)) {
                        panoId = c.getString(c.getColumnIndexOrThrow("_svcdata6"));
                        // An empty pano id is a cached negative answer, reported as ZERO_RESULTS
                        // with a null location.
                        if (!TextUtils.isEmpty(panoId)) {
                            latLng = new LatLng(c.getDouble(c.getColumnIndexOrThrow("_svcdata4")),
                                                c.getDouble(c.getColumnIndexOrThrow("_svcdata5")));
                            status = "OK";
                            int idx = c.getColumnIndexOrThrow("_svcdata7");
                            if (!c.isNull(idx)) {
                                bearing = c.getFloat(idx);
                            }
                        } else {
                            latLng = null;
                            status = "ZERO_RESULTS";
                        }

                        result.putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_meta_location", latLng)
                              .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_meta_pano_id", panoId)
                              .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing", bearing != null ? GeoMath.normalizeBearing(bearing) : -1f)
                              .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_meta_status", status)
                              .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_from_cache", true);

                        // Just return info from local cache without making server requests
                        fromCache = true;

                        // A stale row keeps its extras in the intent but clears fromCache, so a
                        // fetch follows that may replace them.
                        lastUpdated = c.getLong(c.getColumnIndexOrThrow("_data21"));
                        if (System.currentTimeMillis() - lastUpdated >= TimeConstants.cacheExpiryMillis) {
                            fromCache = false;
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }

        if (!fromCache) {
            LoaderArgs data = fetchStreetView(this, place, width, height, heading, getString(R.string.google_maps_key), getString(R.string.google_maps_signing_key), getPreview);
            // The fetch result replaces the cached extras unless it failed with ERR EXCEPTION
            // while stale cached extras are present; e.g. an expired row plus a network failure
            // still answers with the old data marked from_cache true. Without a cached row, ERR
            // EXCEPTION itself is sent.
            if (!"ERR EXCEPTION".equals(data.status) || !result.hasExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_from_cache")) {
                result.putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_meta_location", (LatLng) data.latLng)
                      .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_meta_pano_id", (String) data.panoId)
                      .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing", (data.bearing != null) ? GeoMath.normalizeBearing((Float) data.bearing) : -1f)
                      .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_meta_status", (String) data.status)
                      .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_from_cache", false);
            }
        }

        return result;
    }

    @Override
    public final void onHandleWork(Intent intent) {
        String action = intent.getAction();

        if (ACTION_GET_IMAGE.equals(action)) {
            final Bundle bundle = intent.getBundleExtra(PARAM_GET_BUNDLE);

            if (bundle != null) {
                GeoPlace place = (GeoPlace) MapUtils.getParcelableFromBundle(bundle,
                                                                      PARAM_GET_GEOPLACE,
                                                                      GeoPlace.class);
                if (place != null) {
                    // Missing width or height reads as -1 and flows unchanged into both the cache
                    // key and the image size parameter.
                    int width = bundle.getInt(PARAM_GET_WIDTH, -1);
                    int height = bundle.getInt(PARAM_GET_HEIGHT, -1);
                    boolean refreshCache = bundle.getBoolean(PARAM_GET_REFRESH_CACHE, false);
                    boolean getPreview = bundle.getBoolean(PARAM_GET_PREVIEW, false);
                    long requestCode = bundle.getLong(PARAM_GET_REQUEST_CODE, 0);

                    // Plain places pass a null heading, so fetchStreetView derives the bearing
                    // itself and the cache key ends in "-1".
                    Intent result = buildResultIntent(place, width, height, null, refreshCache, getPreview)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_orig_geoplace", place)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_orig_width", width)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_orig_height", height)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_orig_getpreview", getPreview)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_request_code", requestCode);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
                }
            }
        } else if (ACTION_GET_IMAGE_PLACEMARK.equals(action)) {
            final Bundle bundle = intent.getBundleExtra(PARAM_GET_BUNDLE);

            if (bundle != null) {
                Placemark placemark = (Placemark) MapUtils.getParcelableFromBundle(bundle,
                                                                       PARAM_GET_PLACEMARK,
                                                                       Placemark.class);
                if (placemark != null) {
                    int width = bundle.getInt(PARAM_GET_WIDTH, -1);
                    int height = bundle.getInt(PARAM_GET_HEIGHT, -1);
                    boolean refreshCache = bundle.getBoolean(PARAM_GET_REFRESH_CACHE, false);
                    boolean getPreview = bundle.getBoolean(PARAM_GET_PREVIEW, false);
                    long requestCode = bundle.getLong(PARAM_GET_REQUEST_CODE, 0);

                    // Offset the position 25 m against the initial heading
                    double[] out = new double[2];
                    // Bearing initialHeading - 180 points backwards: a heading of 90° (east) gives
                    // 270°, placing the point 25 m west so the camera, given heading 90°, looks
                    // east toward the placemark.
                    GeoMath.destination(placemark.position.lat, placemark.position.lon,
                                               placemark.initialHeading - 180f, 25f, out);
                    // The built place holds only the offset coordinates and the instruction text
                    // as its name; no separate address is set here.
                    GeoPlace.Builder builder = new GeoPlace.Builder(0);
                    builder.name = MapUtils.buildInstructionText(this, placemark, SettingsPrefs.isAlternateRoadNames(this), SettingsPrefs.isShowBigHighwayShields(this)).toString();
                    builder.setLatLon(out[0], out[1]);
                    GeoPlace place = builder.build();

                    // initialHeading is passed as heading, so it enters the cache key and the
                    // image request, and fetchStreetView skips its own bearing derivation,
                    // reporting this heading normalised instead.
                    Intent result = buildResultIntent(place, width, height, placemark.initialHeading, refreshCache, getPreview)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_orig_placemark", placemark)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_orig_geoplace", place)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_orig_width", width)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_orig_height", height)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_orig_getpreview", getPreview)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service.extra.result_request_code", requestCode);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
                }
            }
        }
    }
}
