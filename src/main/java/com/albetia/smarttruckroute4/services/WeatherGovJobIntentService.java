/*
 * Runs weather requests as queued background work and reports results through local broadcasts on
 * one action string, with each result packed into a Bundle. The static query helpers put
 * coordinates or a Placemark into a nested bundle and enqueue it, and onHandleWork unpacks it by
 * action and dispatches to the radar, snowfall, current-observation, along-route and per-placemark
 * fetchers. Radar and snowfall images are kept as files in the app cache directory, each with a
 * world file whose lines place the image geographically. Observations and forecasts are read from
 * a content provider through one shared single-entry cache with a failure count. Route and
 * placemark forecasts sit in two static maps, which isStale checks and the clear actions empty.
 */
package com.albetia.smarttruckroute4.services;

import app.intents.IntentFactory;

import androidx.core.app.JobIntentService;

import app.billing.CrashHandler;
import app.billing.HttpFetcher;

import app.route.RouteManager;
import route.HazmatPrefs;
import app.route.WeatherContract;
import app.route.Placemark;

import app.storage.GeoMath;

import app.tasks.WeatherCache;

import app.chatbot.MapUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.validation.ResponseValidator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The static caches are shared by every instance of the service in the process, and
 * JobIntentService hands intents to onHandleWork one at a time, so the fetchers run one after
 * another on its worker thread.
 */
public class WeatherGovJobIntentService extends JobIntentService {

    /**
     * Window in which a stored observation counts as current; both fetchers compare it against
     * SystemClock.elapsedRealtime(), so deep sleep counts toward the age but wall-clock changes do
     * not.
     */
    public static final long weatherCacheMillis = TimeUnit.MINUTES.toMillis(30L);
    /**
     * Age limit for downloaded radar and snowfall files, measured against File.lastModified() with
     * System.currentTimeMillis(), because file times are wall-clock times.
     */
    public static final long fileFreshMillis = TimeUnit.MINUTES.toMillis(5L);
    /**
     * Outer limit isStale applies to any cached result bundle, the same 30 minutes as
     * weatherCacheMillis.
     */
    public static final long observationMaxAgeMillis = weatherCacheMillis;
    /**
     * Shorter limit isStale applies to bundles without a weather icon, such as the three-key
     * placeholders loadForecastBundle returns after a failed query, so those are retried after 5
     * minutes instead of 30.
     */
    public static final long observationRetryMillis = TimeUnit.MINUTES.toMillis(5L);
    /**
     * Per-placemark forecast bundles keyed by Placemark.index; filled by fetchWeatherForPlacemark
     * and emptied by both clear actions.
     */
    public static final SparseArray placemarkCache = new SparseArray<>();
    /**
     * Along-route forecast bundles keyed by the string form of each corridor's center;
     * fetchWeatherAlongRoute adds, replaces and removes entries, and only the clear-route-and-map
     * action empties the whole map.
     */
    public static final HashMap routeWeatherCache = new HashMap<>();
    /**
     * Single-entry cache shared by fetchCurrentObservation and loadForecastBundle: one bundle, the
     * position and elapsed-realtime time of its query, and a count of consecutive null-cursor
     * queries. A forecast fetch can therefore reuse or overwrite the last current observation, and
     * the reverse.
     */
    public static final WeatherCache observationCache;
    /**
     * Distance limit in meters from the current position to a corridor center; stale corridors at
     * or beyond it are not fetched and lose their cached entry.
     */
    public static final double routeSearchRadiusMeters = 965604.0;

    static {
        // The failure count starts at 0 because both fetchers cast it to Integer and unbox it; a
        // null there would throw as soon as the first null cursor incremented it.
        WeatherCache cache = new WeatherCache(1);
        cache.failures = 0;
        observationCache = cache;
    }

    /**
     * Decides from result_last_queried whether a result bundle must be fetched again. Null, a
     * missing or zero time, or an age over 30 minutes is stale. Within 30 minutes a bundle holding
     * a weather icon is fresh, while one without an icon is fresh only for its first 5 minutes.
     * Example: queried 10 minutes ago, a bundle with an icon is kept and one without is fetched
     * again.
     */
    public static boolean isStale(Bundle weatherData) {
        if (weatherData == null) {
            return true;
        }
        // Bundle.getLong returns 0 for a missing key, so a bundle that never had a query time
        // falls through to the stale return below.
        final long queryTimeMs = weatherData.getLong("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_last_queried");
        if (queryTimeMs != 0) {
            if (((SystemClock.elapsedRealtime() - queryTimeMs) <= observationMaxAgeMillis) && (weatherData.getString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_icon") != null || (SystemClock.elapsedRealtime() - queryTimeMs) <= observationRetryMillis)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Enqueues a current-observation request using only the application context, so the activity
     * itself is not passed into the queued work. The coordinates travel in a nested bundle under
     * the extra.bundle key, which onHandleWork reads back with the same parameter keys.
     */
    public static void queryWeather(FragmentActivity hostActivityRef, double lat, double lon) {
        final Context applicationContext = hostActivityRef.getApplicationContext();
        final Intent intent = IntentFactory.create(applicationContext, WeatherGovJobIntentService.class, "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_weather");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.bundle", MapUtils.createBundle(new String[]{"com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_latitude", "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_longitude"}, lat, lon));
        // All helpers use the same job id, which JobIntentService needs to stay constant for one
        // service class.
        JobIntentService.enqueueWork(applicationContext, WeatherGovJobIntentService.class, 2147478647, intent);
    }

    /**
     * Enqueues an along-route forecast pass from the given position; forceRefresh makes
     * fetchWeatherAlongRoute ignore the freshness of cached corridor bundles.
     */
    public static void queryWeatherAlongRoute(FragmentActivity hostActivityRef, double lat, double lon, boolean forceRefresh) {
        final Context applicationContext = hostActivityRef.getApplicationContext();
        final Intent intent = IntentFactory.create(applicationContext, WeatherGovJobIntentService.class, "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_weather_along_the_route");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.bundle", MapUtils.createBundle(new String[]{"com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_latitude", "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_longitude", "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_force_refresh"}, lat, lon, forceRefresh));
        JobIntentService.enqueueWork(applicationContext, WeatherGovJobIntentService.class, 2147478647, intent);
    }

    /**
     * Enqueues a forecast for one placemark. The placemark is parcelled into the nested bundle and
     * sent back as result_orig_placemark, so receivers can match each answer to its request.
     */
    public static void queryWeatherForRoute(FragmentActivity hostActivityRef, Placemark placemark) {
        final Context applicationContext = hostActivityRef.getApplicationContext();
        final Intent intent = IntentFactory.create(applicationContext, WeatherGovJobIntentService.class, "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_weather_for_route");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.bundle", MapUtils.singleValueBundle(placemark, "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_placemark"));
        JobIntentService.enqueueWork(applicationContext, WeatherGovJobIntentService.class, 2147478647, intent);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        // A missing bundle, a missing placemark, or coordinates left at the 2147483647.0 default
        // end the request without a broadcast. Only BadParcelableException is caught; any other
        // exception leaves this method.
        try {
            String action = intent.getAction();
            Bundle extra;
            if ("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_weather".equals(action)) {
                extra = intent.getBundleExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.bundle");
                if (extra != null) {
                    // 2147483647.0 marks a missing key because getDouble's usual default of 0.0 is
                    // a valid coordinate.
                    double lat = extra.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_latitude", 2147483647.0);
                    double lon = extra.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_longitude", 2147483647.0);
                    if (lat != 2147483647.0 && lon != 2147483647.0) {
                        fetchCurrentObservation(lat, lon);
                    }
                }
            } else if ("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_radar".equals(action)) {
                // The radar and snowfall actions take no parameters.
                fetchRadar();
            } else if ("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_snowfall".equals(action)) {
                fetchSnowfall();
            } else if ("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_weather_for_route".equals(action)) {
                Bundle routeBundle = intent.getBundleExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.bundle");
                if (routeBundle != null) {
                    Placemark placemark = (Placemark) MapUtils.getParcelableFromBundle(routeBundle, "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_placemark", Placemark.class);
                    // A null placemark, as when the key is absent, ends the request with no
                    // broadcast.
                    if (placemark != null) {
                        fetchWeatherForPlacemark(placemark);
                    }
                }
            } else if ("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_weather_along_the_route".equals(action)) {
                extra = intent.getBundleExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.bundle");
                if (extra != null) {
                    double lat = extra.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_latitude", 2147483647.0);
                    double lon = extra.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_longitude", 2147483647.0);
                    if (lat != 2147483647.0 && lon != 2147483647.0) {
                        // A missing force-refresh flag means a normal pass that keeps fresh cached
                        // corridors.
                        fetchWeatherAlongRoute(lat, lon, extra.getBoolean("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.param_force_refresh", false));
                    }
                }
            } else if ("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route".equals(action)) {
                // Drops only the placemark forecasts and sends no broadcast.
                placemarkCache.clear();
            } else if ("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route_and_map".equals(action)) {
                placemarkCache.clear();
                routeWeatherCache.clear();
                // The clears run first on this thread, so both maps are already empty when
                // receivers get the true result_clear_weather_for_route_and_map flag.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_clear_weather_for_route_and_map", true));
            }
        } catch (final BadParcelableException e) {
            // The parcel failure is saved as a crash log with device details, and the request ends
            // without a result.
            CrashHandler crashHandler = new CrashHandler(this);
            crashHandler.collectDeviceInfo();
            crashHandler.saveCrashLog(e, true);
        }
    }

    /**
     * Keeps the radar image, its world file and a derived PNG in the cache directory, downloading
     * the image again once it is older than 5 minutes. The PNG is the image with opaque black made
     * transparent, and it is rebuilt whenever a new image or world file arrives. The result bundle
     * holds the north, east, south and west edges from the world file and the path of the image to
     * draw. Any failure sends an empty bundle instead.
     */
    public final void fetchRadar() {
        File l2File = new File(getCacheDir(), "latest_radar.gif");
        File gfwFile = new File(getCacheDir(), "latest_radar.gfw");
        File pngFile = new File(getCacheDir(), "latest_radar.png");
        boolean hasL2 = l2File.exists();
        boolean hasGfw = gfwFile.exists();
        boolean hasPng = pngFile.exists();

        // Example: an image modified 6 minutes ago is 360000 ms old, over the 300000 ms limit, so
        // it is fetched again. The world file is fetched with it so the edges match the image.
        boolean needL2Download = !hasL2 || (System.currentTimeMillis() - l2File.lastModified() > fileFreshMillis);
        if (needL2Download) {
            hasL2 = downloadRadarFile("latest_radar.gif");
            hasGfw = downloadRadarFile("latest_radar.gfw");
            // The PNG was built from the older image, so it is deleted and hasPng cleared, which
            // makes the decode below rebuild it. A failed download leaves hasL2 or hasGfw false,
            // which goes straight to the empty result even if an older file remains.
            if (hasL2 && hasGfw && hasPng) {
                pngFile.delete();
                hasPng = false;
            }
        } else if (!hasGfw) {
            // The image is fresh but the world file is missing, so only the world file is fetched,
            // and an existing PNG is discarded so it is rebuilt with this pair.
            hasGfw = downloadRadarFile("latest_radar.gfw");
            if (hasGfw && hasPng) {
                pngFile.delete();
                hasPng = false;
            }
        }

        if (hasL2 && hasGfw) {
            // try-with-resources closes the image stream; an IOException while opening or reading
            // either file ends in the empty result.
            try (FileInputStream fis = new FileInputStream(l2File)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // With a PNG present only the image size is needed, so bounds-only decoding
                // returns a null bitmap. Otherwise the image is decoded at one eighth size into a
                // mutable bitmap so its pixels can be edited.
                if (hasPng) {
                    opts.inJustDecodeBounds = true;
                } else {
                    opts.inSampleSize = 8;
                    opts.inMutable = true;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(fis, null, opts);
                // outWidth and outHeight describe the sampled bitmap, so multiplying by the sample
                // size gives back about the full size that the world file's pixel sizes apply to.
                // Example: a 3400-pixel-wide image decodes 425 wide, and 425 * 8 = 3400; with a
                // PNG present, bounds decoding already gives 3400.
                int previewWidth = opts.outWidth * (hasPng ? 1 : opts.inSampleSize);
                int previewHeight = opts.outHeight * (hasPng ? 1 : opts.inSampleSize);

                // A zero or negative size means the stream could not be decoded at all, so the
                // empty result is sent.
                if (previewWidth > 0 && previewHeight > 0) {
                    String previewFilePath;
                    if (hasPng) {
                        previewFilePath = pngFile.getPath();
                    } else if (bitmap == null) {
                        // The size is known but no pixels were decoded, so the unmodified image
                        // file is offered instead of a PNG.
                        previewFilePath = l2File.getPath();
                    } else {
                        // Marks the bitmap as having alpha so the transparent pixels written below
                        // are kept in the PNG.
                        bitmap.setHasAlpha(true);
                        Float cachedZoom = MapUtils.cachedZoom;
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        int[] pixels = new int[bitmapWidth * bitmapHeight];
                        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                        // Only exact opaque black, 0xFF000000, is replaced; near-black pixels keep
                        // their color.
                        for (int i = 0; i < pixels.length; i++) {
                            int currentPixel = pixels[i];
                            if (currentPixel == Color.BLACK) {
                                pixels[i] = Color.TRANSPARENT;
                            }
                        }

                        bitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                        try {
                            // The PNG is written at one eighth of the image size, while the edges
                            // below use the full size, so it still covers the same area.
                            FileOutputStream fos = new FileOutputStream(pngFile);
                            try {
                                // PNG is lossless, so the quality argument 0 has no effect on the
                                // output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
                                fos.flush();
                                previewFilePath = pngFile.getPath();
                            } finally {
                                try {
                                    fos.close();
                                } catch (IOException ignored) {
                                }
                            }
                        } catch (FileNotFoundException fnfe) {
                            // the original image is used when the PNG cannot be written
                            previewFilePath = l2File.getPath();
                        }
                        // The bitmap and its pixel array can be large, so the bitmap's memory is
                        // released as soon as the file is written, and a collection is requested.
                        bitmap.recycle();
                        System.gc();
                    }

                    // Reads the world file lines in order: x pixel size, two rotation terms that
                    // are skipped, y pixel size, then the x and y of the top-left pixel used as
                    // west and north. A file shorter than six lines or holding a bad number sends
                    // the empty result.
                    try (BufferedReader gfwReader = new BufferedReader(new InputStreamReader(MapUtils.openInputStream(gfwFile)))) {
                        String widthStr = gfwReader.readLine();
                        gfwReader.readLine();
                        gfwReader.readLine();
                        String heightStr = gfwReader.readLine();
                        String westStr = gfwReader.readLine();
                        String northStr = gfwReader.readLine();
                        if (widthStr != null && heightStr != null && westStr != null && northStr != null) {
                            try {
                                double west = Double.parseDouble(westStr);
                                double north = Double.parseDouble(northStr);
                                // Example: a pixel size of 0.01 over 3400 pixels from west -127.0
                                // gives east -93.0. The y pixel size is normally negative in a
                                // world file, so south comes out below north.
                                double east = Double.parseDouble(widthStr) * previewWidth + west;
                                double south = Double.parseDouble(heightStr) * previewHeight + north;
                                Bundle radarResultBundle = new Bundle();
                                radarResultBundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_north", north);
                                radarResultBundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_east", east);
                                radarResultBundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_south", south);
                                radarResultBundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_west", west);
                                // The path is the PNG when one exists or was just written, and
                                // otherwise the downloaded image file.
                                radarResultBundle.putString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_bitmap", previewFilePath);
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_radar", radarResultBundle));
                                return;
                            } catch (NumberFormatException e) {
                                // falls through to the empty result below
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                // falls through to the empty result below
            }
        }
        // An empty bundle under result_radar tells receivers that no radar overlay could be built
        // this time.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_radar", new Bundle()));
    }

    /**
     * Works like fetchRadar but for a ready-made PNG and its world file. Both are fetched again
     * when the PNG is missing or older than 5 minutes, the image is decoded only for its size, and
     * a full affine world transform turns its corners into the edges sent under result_snowfall. A
     * missing file, unreadable image, short world file or bad number sends an empty bundle.
     */
    public final void fetchSnowfall() {
        File gfwFile = new File(getCacheDir(), "snowfall6h.gfw");
        File pngFile = new File(getCacheDir(), "snowfall6h.png");
        boolean hasGfw = gfwFile.exists();
        boolean hasPng = pngFile.exists();

        // Freshness is judged by the PNG alone, and both files are fetched together so the
        // transform matches the image; a missing world file beside a fresh PNG is not fetched by
        // itself.
        if (!hasPng || (System.currentTimeMillis() - pngFile.lastModified() > fileFreshMillis)) {
            hasPng = downloadSnowfallFile("snowfall6h.png");
            hasGfw = downloadSnowfallFile("snowfall6h.gfw");
        }

        if (hasPng && hasGfw) {
            try (FileInputStream fis = new FileInputStream(pngFile)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Bounds-only decoding reads the width and height without allocating pixels;
                // receivers get the PNG by its path.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fis, null, opts);
                int imageWidth = opts.outWidth;
                int imageHeight = opts.outHeight;

                if (imageWidth > 0 && imageHeight > 0) {
                    String imagePath = pngFile.getPath();
                    try (BufferedReader gfwReader = new BufferedReader(new InputStreamReader(MapUtils.openInputStream(gfwFile)))) {
                        String affineXScaleStr = gfwReader.readLine();
                        String affineYRotStr = gfwReader.readLine();
                        String affineXRotStr = gfwReader.readLine();
                        String affineYScaleStr = gfwReader.readLine();
                        String affineXTransStr = gfwReader.readLine();
                        String affineYTransStr = gfwReader.readLine();
                        // All six world file lines are required here, including the rotation terms
                        // that fetchRadar skips.
                        if (affineXScaleStr != null && affineYRotStr != null && affineXRotStr != null && affineYScaleStr != null && affineXTransStr != null && affineYTransStr != null) {
                            try {
                                double affineXScale = Double.parseDouble(affineXScaleStr);
                                double affineYRot = Double.parseDouble(affineYRotStr);
                                double affineXRot = Double.parseDouble(affineXRotStr);
                                double affineYScale = Double.parseDouble(affineYScaleStr);
                                double affineXTrans = Double.parseDouble(affineXTransStr);
                                double affineYTrans = Double.parseDouble(affineYTransStr);

                                // Compute the image corners as (x', y') = (xScale * x + xRot * y + xTrans, yRot * x + yScale * y + yTrans).
                                double topLeftY = affineYScale * 0.0 + affineYRot * 0.0 + affineYTrans;
                                double topLeftX = 0.0 * affineXRot + affineXScale * 0.0 + affineXTrans;
                                // The far corner is the last pixel, at index width - 1 and height
                                // - 1. Example: an x scale of 1000, no rotation, an x offset of
                                // -2000000 and a width of 2000 give bottomRightX = -2000000 + 1000
                                // * 1999 = -1000.
                                double bottomRightY = affineYScale * (imageHeight - 1.0) + affineYRot * (imageWidth - 1.0) + affineYTrans;
                                double bottomRightX = affineXRot * (imageHeight - 1.0) + affineXScale * (imageWidth - 1.0) + affineXTrans;
                                // toLatLon takes x then y, so the left x with the bottom y gives
                                // the corner stored as south and west, and the right x with the
                                // top y gives north and east.
                                LatLon southWest = GeoMath.toLatLon(topLeftX, bottomRightY);
                                LatLon northEast = GeoMath.toLatLon(bottomRightX, topLeftY);
                                Bundle snowfallResultBundle = new Bundle();
                                snowfallResultBundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_north", northEast.lat);
                                snowfallResultBundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_east", northEast.lon);
                                snowfallResultBundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_south", southWest.lat);
                                snowfallResultBundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_west", southWest.lon);
                                snowfallResultBundle.putString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_bitmap", imagePath);
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_snowfall", snowfallResultBundle));
                                return;
                            } catch (NumberFormatException nfe) {
                                // falls through to the empty result below
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                // falls through to the empty result below
            }
        }
        // An empty bundle under result_snowfall tells receivers that no snowfall overlay is
        // available.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_snowfall", new Bundle()));
    }

    /**
     * Broadcasts the current observation at a position as result_current_observation. It serves
     * observationCache when that is recent and the position matches or lies within 2 miles;
     * otherwise it queries the weather content provider, fills the result from the first row, and
     * stores a copy with the position and time. A null cursor counts as a failure and broadcasts
     * an empty bundle. After repeated failures inside the 30-minute window, a nearby request with
     * no cached bundle is answered empty without another query.
     */
    public final void fetchCurrentObservation(double lat, double lon) {
        WeatherCache cache = observationCache;
        // Boxed zero used to reset the failure count, which the cache holds as an Object.
        Integer noFailures = 0;

        // All three fields must be set before the cache is consulted; a query that returns a row
        // or a null cursor writes them together.
        if (cache.lastQueried != null && cache.lastLat != null && cache.lastLon != null) {
            if ((SystemClock.elapsedRealtime() - (Long) cache.lastQueried) < weatherCacheMillis) {
                // Exact double equality: the same position asked again within 30 minutes gets a
                // copy of the cached bundle, or, with no bundle and more than two failures, an
                // empty bundle without a query. With two or fewer failures it queries again.
                if (lat == ((Double) cache.lastLat).doubleValue() && lon == ((Double) cache.lastLon).doubleValue()) {
                    if (cache.bundle != null) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_current_observation", new Bundle((Bundle) cache.bundle)));
                        return;
                    }
                    if (((Integer) cache.failures).intValue() > 2) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_current_observation", new Bundle()));
                        return;
                    }
                } else {
                    float[] distance = new float[1];
                    Location.distanceBetween((Double) cache.lastLat, (Double) cache.lastLon, lat, lon, distance);
                    // There are 1609.34 meters in a mile, so a position within 3218.68 meters of
                    // the cached one counts as the same place. Example: a position 2 km away
                    // reuses the cached bundle, and one 5 km away gets a new query. Here it takes
                    // more than three failures before the empty answer.
                    if (distance[0] <= 1609.34 * 2.0) {
                        if (cache.bundle != null) {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_current_observation", new Bundle((Bundle) cache.bundle)));
                            return;
                        }
                        if (((Integer) cache.failures).intValue() > 3) {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_current_observation", new Bundle()));
                            return;
                        }
                    }
                }
            } else {
                // Once the window has passed the failure count restarts, so earlier failures no
                // longer block queries.
                cache.failures = noFailures;
            }
        }

        // loadForecastBundle builds the same URI shape, so both read the same provider path.
        Uri currentWeatherUri = WeatherContract.CONTENT_URI.buildUpon()
                .appendPath("query_weather_from_server")
                .appendQueryParameter("PARAM_LAT", Double.toString(lat))
                .appendQueryParameter("PARAM_LON", Double.toString(lon))
                .build();

        // ContentResolver.query can return null, which is handled as a failed fetch; a returned
        // cursor is closed below.
        Cursor currentWeatherCursor = getContentResolver().query(currentWeatherUri, null, null, null, null);
        final long nowMs = SystemClock.elapsedRealtime();
        if (currentWeatherCursor == null) {
            // A null cursor clears the bundle but still records the position and time, so the
            // checks above can count failures for this position. The count keeps rising until the
            // window passes or a non-null cursor comes back.
            cache.bundle = null;
            cache.lastLat = lat;
            cache.lastLon = lon;
            cache.lastQueried = nowMs;
            cache.failures = ((Integer) cache.failures).intValue() + 1;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_current_observation", new Bundle()));
        } else {
            try {
                if (MapUtils.moveToFirstSafely(currentWeatherCursor)) {
                    // Each column is copied only when it is non-null, so absent values leave their
                    // key out and receivers see the Bundle default. getColumnIndexOrThrow throws
                    // when the provider lacks a column, and that exception leaves this method
                    // after the cursor is closed.
                    Bundle result = new Bundle(12);
                    result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_latitude", lat);
                    result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_longitude", lon);
                    int colPos = currentWeatherCursor.getColumnIndexOrThrow("_data24");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putLong("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_dt", currentWeatherCursor.getLong(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data199");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_tz", currentWeatherCursor.getString(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data204");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_temp", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data210");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_humidity", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data211");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data212");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data218");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_gust", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data201");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_main", currentWeatherCursor.getString(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data203");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_icon", currentWeatherCursor.getString(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data219");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_visibility", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data208");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_pressure_sea", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data220");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_windchill", currentWeatherCursor.getString(colPos));
                    }
                    // result_last_queried is the time isStale reads, and the presence of the
                    // weather icon decides whether its limit is 5 or 30 minutes.
                    result.putLong("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_last_queried", nowMs);
                    // The cache keeps its own copy and each later hit broadcasts another copy, so
                    // changes to the keys of a broadcast bundle do not reach the cache.
                    cache.bundle = new Bundle(result);
                    cache.lastLat = lat;
                    cache.lastLon = lon;
                    cache.lastQueried = nowMs;
                    cache.failures = noFailures;
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_current_observation", result));
                }
            } finally {
                // Closed in finally so an exception from a column lookup cannot leave the cursor
                // open.
                currentWeatherCursor.close();
            }
            // Any non-null cursor resets the failure count, including one with no rows.
            cache.failures = noFailures;
        }
    }

    /**
     * Sends forecasts for the route's mile-marker corridors, from the one containing the current
     * position to the end, between start and end broadcasts. Each corridor's bundle comes from
     * routeWeatherCache, unless a refresh is forced or the bundle is stale; then it comes from
     * loadForecastBundle with a 15-mile reuse radius. Nothing at all is sent when there is no
     * route.
     */
    public final void fetchWeatherAlongRoute(double Lat, double Lon, boolean forcedRefresh) {
        RouteManager routeManager = RouteManager.getInstance2();
        if (routeManager.hasRoute()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_start_weather_along_route", true));
            // Records whether the map was empty, or a refresh forced, before this pass; receivers
            // get the value in the end broadcast.
            boolean prevEmpty = routeWeatherCache.isEmpty() || forcedRefresh;
            boolean searchDone = false;

            LatLon currentPosition = new LatLon(Lat, Lon);
            List<LatLonBounds> list = (List<LatLonBounds>) routeManager.getMileMarkerCorridors();
            for (LatLonBounds mmcBounds : list) {
                // Corridors before the first one containing the position are skipped, and after
                // that every later corridor is handled. Example: with corridors A, B, C, D and the
                // position in B, results go out for B, C and D. If no corridor contains the
                // position, only the start and end broadcasts are sent.
                if (!searchDone && !mmcBounds.contains(currentPosition)) {
                    continue;
                }
                searchDone = true;
                LatLon mmcCenter = mmcBounds.center();
                // The center's string form is the map key, so a corridor keeps its cached forecast
                // across passes as long as its center prints the same.
                String centerString = mmcCenter.toString();

                Bundle result = (Bundle) routeWeatherCache.get(centerString);
                if (forcedRefresh || isStale(result)) {
                    if (Lat != 2147483647.0 && Lon != 2147483647.0) {
                        // Example: a corridor center 500 km away is under the 965604-meter limit
                        // and is fetched; one at or beyond the limit has any stale entry dropped
                        // and sends nothing.
                        if (GeoMath.distanceBetween(Lat, Lon, mmcCenter.lat, mmcCenter.lon) < routeSearchRadiusMeters) {
                            result = loadForecastBundle(mmcCenter.lat, mmcCenter.lon, 15);
                            routeWeatherCache.put(centerString, result);
                        } else if (result != null) {
                            routeWeatherCache.remove(centerString);
                            result = null;
                        }
                    } else {
                        // A position left at the 2147483647.0 marker skips the distance check and
                        // fetches every stale corridor; onHandleWork never passes that marker.
                        result = loadForecastBundle(mmcCenter.lat, mmcCenter.lon, 15);
                        routeWeatherCache.put(centerString, result);
                    }
                }
                // A fresh cached bundle is sent again on every pass, so each pass reports all
                // corridors from the current one onward.
                if (result != null) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_along_route", result));
                }
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_end_weather_along_route", true).putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_previously_empty_weather_along_route", prevEmpty));
        }
    }

    /**
     * Answers one placemark from placemarkCache, fetching with a 2-mile reuse radius when isStale
     * says so. The broadcast always goes out, since loadForecastBundle never returns null.
     */
    public final void fetchWeatherForPlacemark(Placemark placemark) {
        int placemarkIndex = placemark.index;
        Bundle result = (Bundle) placemarkCache.get(placemarkIndex);
        if (isStale(result)) {
            LatLon position = placemark.position;
            result = loadForecastBundle(position.lat, position.lon, 2);
            placemarkCache.put(placemarkIndex, result);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_for_placemark", result).putExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_orig_placemark", placemark));
    }

    /**
     * Downloads one radar file by GET, with two candidate URLs, into the cache file of the same
     * name that fetchRadar reads, with connect and read timeouts of 5000 and 60000. Output goes
     * through HazmatPrefs and responses through ResponseValidator, each built with the number
     * shown. The return value is the fetcher's result, which fetchRadar uses to decide whether the
     * file is available.
     */
    public final boolean downloadRadarFile(String filename) {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.addUrl("https://primary-host.example/scripts/images/weather-radar/".concat(filename));
        fetcher.addUrl("https://backup-host.example/scripts/images/weather-radar/".concat(filename));
        fetcher.usePost = false;
        fetcher.connectTimeout = 5000;
        fetcher.readTimeout = 60000;
        fetcher.doInput = true;
        File outputFile = new File(getCacheDir(), filename);
        fetcher.streamCloser = new HazmatPrefs(outputFile, 1);
        fetcher.validator = new ResponseValidator(12);
        return fetcher.execute();
    }

    /**
     * Same download setup as downloadRadarFile but from the snowfall path, with different numbers
     * given to HazmatPrefs and ResponseValidator; fetchSnowfall uses the result as hasPng or
     * hasGfw.
     */
    public final boolean downloadSnowfallFile(String filename) {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.addUrl("https://primary-host.example/scripts/images/snowfall/".concat(filename));
        fetcher.addUrl("https://backup-host.example/scripts/images/snowfall/".concat(filename));
        fetcher.usePost = false;
        fetcher.connectTimeout = 5000;
        fetcher.readTimeout = 60000;
        fetcher.doInput = true;
        File outputFile = new File(getCacheDir(), filename);
        fetcher.streamCloser = new HazmatPrefs(outputFile, 2);
        fetcher.validator = new ResponseValidator(13);
        return fetcher.execute();
    }

    /**
     * Returns a forecast bundle for a position instead of broadcasting it, sharing
     * observationCache with fetchCurrentObservation. A cached bundle is returned as is when it is
     * under 30 minutes old and the position matches or lies within radiusMiles. A null cursor, an
     * empty cursor or repeated failures give a three-key bundle with only the position and a query
     * time. That placeholder has no weather icon, so isStale allows it to be retried after 5
     * minutes.
     */
    public final Bundle loadForecastBundle(double lat, double lon, int radiusMiles) {
        WeatherCache cache = observationCache;
        Integer noFailures = 0;
        if (cache.lastQueried != null && cache.lastLat != null && cache.lastLon != null) {
            if ((SystemClock.elapsedRealtime() - (Long) cache.lastQueried) < weatherCacheMillis) {
                if (lat == ((Double) cache.lastLat).doubleValue() && lon == ((Double) cache.lastLon).doubleValue()) {
                    Bundle cached = (Bundle) cache.bundle;
                    if (cached != null) {
                        // The cached instance itself is returned, not a copy, so the route and
                        // placemark maps can hold the same object as the cache.
                        return cached;
                    }
                    // With no cached bundle and more than three failures at this exact position, a
                    // placeholder is returned without a query.
                    if (((Integer) cache.failures).intValue() > 3) {
                        Bundle bundle = new Bundle(3);
                        bundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_latitude", lat);
                        bundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_longitude", lon);
                        bundle.putLong("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_last_queried", SystemClock.elapsedRealtime());
                        return bundle;
                    }
                } else {
                    float[] distance = new float[1];
                    Location.distanceBetween((Double) cache.lastLat, (Double) cache.lastLon, lat, lon, distance);
                    // Example: radiusMiles 15 allows 15 * 1609.34 = 24140.1 meters, so a cached
                    // query 10 km away is reused for a corridor; for a placemark, radius 2 allows
                    // 3218.68 meters.
                    if (distance[0] <= radiusMiles * 1609.34) {
                        Bundle cached = (Bundle) cache.bundle;
                        // A nearby hit returns a bundle whose coordinates are those of the earlier
                        // query, not lat and lon.
                        if (cached != null) {
                            return cached;
                        }
                        // Nearby positions need only more than two failures to get the
                        // placeholder.
                        if (((Integer) cache.failures).intValue() > 2) {
                            Bundle bundle = new Bundle(3);
                            bundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_latitude", lat);
                            bundle.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_longitude", lon);
                            bundle.putLong("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_last_queried", SystemClock.elapsedRealtime());
                            return bundle;
                        }
                    }
                }
            } else {
                // The window has expired, so the failure count restarts before this query.
                cache.failures = noFailures;
            }
        }

        Uri currentWeatherUri = WeatherContract.CONTENT_URI.buildUpon()
                .appendPath("query_weather_from_server")
                .appendQueryParameter("PARAM_LAT", Double.toString(lat))
                .appendQueryParameter("PARAM_LON", Double.toString(lon))
                .build();

        Cursor currentWeatherCursor = getContentResolver().query(currentWeatherUri, null, null, null, null);
        // The query time is recorded for a null cursor or a returned row, so those outcomes
        // restart the 30-minute window.
        final long nowMs = SystemClock.elapsedRealtime();
        if (currentWeatherCursor == null) {
            // A null cursor clears the cached bundle and adds one failure; the placeholder below
            // is then returned.
            cache.bundle = null;
            cache.lastLat = lat;
            cache.lastLon = lon;
            cache.lastQueried = nowMs;
            cache.failures = ((Integer) cache.failures).intValue() + 1;
        } else {
            try {
                if (MapUtils.moveToFirstSafely(currentWeatherCursor)) {
                    Bundle result = new Bundle(12);
                    result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_latitude", lat);
                    result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_longitude", lon);
                    int colPos = currentWeatherCursor.getColumnIndexOrThrow("_data24");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putLong("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_dt", currentWeatherCursor.getLong(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data199");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_tz", currentWeatherCursor.getString(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data204");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_temp", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data210");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_humidity", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data211");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data212");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data218");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_gust", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data201");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_main", currentWeatherCursor.getString(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data203");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_icon", currentWeatherCursor.getString(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data219");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_visibility", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data208");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_pressure_sea", currentWeatherCursor.getDouble(colPos));
                    }
                    colPos = currentWeatherCursor.getColumnIndexOrThrow("_data220");
                    if (!currentWeatherCursor.isNull(colPos)) {
                        result.putString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_windchill", currentWeatherCursor.getString(colPos));
                    }
                    // This time is read again instead of reusing nowMs, so it can be slightly
                    // later than cache.lastQueried.
                    result.putLong("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_last_queried", SystemClock.elapsedRealtime());
                    cache.bundle = new Bundle(result);
                    cache.lastLat = lat;
                    cache.lastLon = lon;
                    cache.lastQueried = nowMs;
                    cache.failures = noFailures;
                    // The cache's copy is returned, so the caller's map and the cache share this
                    // instance.
                    return (Bundle) cache.bundle;
                }
            } finally {
                currentWeatherCursor.close();
            }
            // A non-null cursor resets the failure count even when it had no row, and the
            // placeholder below follows.
            cache.failures = noFailures;
        }

        // Placeholder for a null or empty cursor: the position and query time only, with no
        // weather keys, so isStale allows a retry after 5 minutes.
        Bundle result = new Bundle(3);
        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_latitude", lat);
        result.putDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_longitude", lon);
        result.putLong("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_last_queried", nowMs);
        return result;
    }
}
