package app.location;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import java.util.ArrayList;

import app.chatbot.AppUtils;
import app.route.AppConfig;
import app.storage.GeoMath;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Searches for points of interest around the current location and announces parking surveys for matching places.
 */
public final class ParkingSurveyLookup implements Runnable {
    /**
     * A handler to the service tracking the current location.
     */
    private final LocationUpdateService service;

    /**
     * The current latitude for this search.
     */
    private final double latitude;
    /**
     * The current longitude for this search.
     */
    private final double longitude;

    /**
     * latitude and longitude are the centre of the square search box.
     */
    public ParkingSurveyLookup(@NonNull LocationUpdateService service, double latitude, double longitude) {
        this.service = service;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final void run() {
        LocationUpdateService service = this.service;
        // Only the first four entries are used as category values matched against _data23. A
        // shorter array throws.
        int[] authorities = LocationUpdateService.statusCodes;
        double[] northEast = new double[2];
        double[] southWest = new double[2];
        double latitude = this.latitude;
        double longitude = this.longitude;
        // Both corners lie 304.8 from the centre on opposite diagonals, so the box is centred on
        // the position. Each edge lies about 304.8 × sin 45° ≈ 215.5 from it.
        GeoMath.destination(latitude, longitude, 45F, 304.8F, northEast);
        GeoMath.destination(latitude, longitude, 225F, 304.8F, southWest);
        ArrayList<TimedPlace> points = null;
        LatLon sw;
        LatLon ne;
        try {
            sw = new LatLon(southWest[0], southWest[1]);
            ne = new LatLon(northEast[0], northEast[1]);
            // This object exists only to validate the corners and is discarded.
            new LatLonBounds(sw, ne);
        } catch (IllegalArgumentException e) {
            // Invalid bounds skip the query.
            sw = null;
            ne = null;
        }
        if (sw != null && ne != null) {
            Uri poiUri = AppConfig.CONTENT_URI.buildUpon().appendPath("in_bounds").appendQueryParameter("PARAM_SOUTH", Double.toString(sw.lat)).appendQueryParameter("PARAM_WEST", Double.toString(sw.lon)).appendQueryParameter("PARAM_NORTH", Double.toString(ne.lat)).appendQueryParameter("PARAM_EAST", Double.toString(ne.lon)).build();
            if (poiUri != null) {
                ArrayList<String> selection = new ArrayList<>();
                StringBuilder filter = new StringBuilder();
                // Gives "(_data23 = ? OR _data23 = ? OR _data23 = ? OR _data23 = ?)". The four
                // values are bound as strings.
                for (int i = 0; i < 4; i++) {
                    int authority = authorities[i];
                    if (filter.length() > 0) {
                        filter.append(" OR ");
                    }
                    filter.append("_data23 = ?");
                    selection.add(Integer.toString(authority));
                }
                String filterValue = '(' + filter.toString() + ')';
                String[] arguments = new String[selection.size()];
                selection.toArray(arguments);
                ContentResolver resolver = service.getContentResolver();
                String[] projection = new String[]{"_data1", "_data2", "_data15", "_data23", "_data3", "_data22"};
                Cursor cursor = resolver.query(poiUri, projection, filterValue, arguments, null);
                if (cursor != null) {
                    try {
                        // An empty cursor leaves points null, which later clears
                        // parkingCandidates.
                        int cursorCount = cursor.getCount();
                        if (cursorCount > 0) {
                            points = new ArrayList<>(cursorCount);
                            if (AppUtils.moveToFirstSafely(cursor)) {
                                do {
                                    double poiLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("_data1"));
                                    double poiLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("_data2"));
                                    GeoPlace.Builder poiBuilder = new GeoPlace.Builder(0);
                                    poiBuilder.setLatLon(poiLatitude, poiLongitude);
                                    long poiId = cursor.getLong(cursor.getColumnIndexOrThrow("_data15"));
                                    int poiSort = cursor.getInt(cursor.getColumnIndexOrThrow("_data23"));
                                    String poiName = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
                                    // poiChainId first holds the column index and is then replaced
                                    // by the value, or by -1 when the column is NULL.
                                    int poiChainId = cursor.getColumnIndexOrThrow("_data22");
                                    if (cursor.isNull(poiChainId)) {
                                        poiChainId = -1;
                                    } else {
                                        poiChainId = cursor.getInt(poiChainId);
                                    }
                                    // A missing name is looked up by id through poiid_server.
                                    // Places still without a name are dropped.
                                    if (TextUtils.isEmpty(poiName)) {
                                        Uri lookup = AppConfig.CONTENT_URI.buildUpon().appendPath("poiid_server").appendPath(Long.toString(poiId)).build();
                                        Cursor external = resolver.query(lookup, new String[]{"_data3"}, null, null, null);
                                        if (external != null) {
                                            try {
                                                if (AppUtils.moveToFirstSafely(external)) {
                                                    poiName = external.getString(external.getColumnIndexOrThrow("_data3"));
                                                }
                                            } finally {
                                                external.close();
                                            }
                                        }
                                    }
                                    if (!TextUtils.isEmpty(poiName)) {
                                        poiBuilder.poiId = Long.toString(poiId);
                                        poiBuilder.name = poiName;
                                        GeoPlace place = poiBuilder.build();
                                        points.add(new TimedPlace(place, poiSort, poiChainId));
                                    }
                                } while (cursor.moveToNext());
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        // Only candidates seen again in this search are kept, then the new ones are added. Kept
        // entries are the existing instances, so their notified and createdAt carry over between
        // runs. Which entries match depends on TimedPlace equality.
        ArrayList<TimedPlace> places = LocationUpdateService.parkingCandidates;
        if (points != null && !points.isEmpty()) {
            if (places.isEmpty()) {
                places.addAll(points);
            } else {
                places.retainAll(points);
                if (!places.isEmpty()) {
                    points.removeAll(places);
                }
                if (!points.isEmpty()) {
                    places.addAll(points);
                }
            }
            long timestamp = System.currentTimeMillis();
            for (TimedPlace place : places) {
                if (!place.notified) {
                    // A place is handled only once it has stayed listed longer than
                    // ONE_MINUTE_MILLIS. notified is set before the category check, so a
                    // non-matching place is never checked again.
                    if (timestamp - place.createdAt > LocationUpdateService.ONE_MINUTE_MILLIS) {
                        place.notified = true;
                        int chainId = place.rank;
                        int poiSort = place.sortOrder;
                        // Only certain categories or chains lead to a parking survey.
                        if (poiSort == 9720) {
                            ;
                        } else if (poiSort == 10000026) {
                            ;
                        } else if (poiSort == 9522) {
                            ;
                        } else if (chainId == 2704) {
                            ;
                        } else {
                            continue;
                        }
                        Context context = service;
                        // When parse yields null, no earlier survey area applies and the survey
                        // goes ahead.
                        LatLonBounds gate = LatLonBounds.parse(AppUtils.getPreferences(context).getString("PREFS_LAST_PARKING_SURVEY_POSITION_BOUNDS", null));
                        GeoPlace nearby = place.place;
                        if (gate == null || !gate.contains(nearby.latLon)) {
                            // Skip places inside the last surveyed bounds.
                            double[] neighborNE = new double[2];
                            double[] neighborSW = new double[2];
                            GeoMath.destination(nearby.latLon.lat, nearby.latLon.lon, 45F, 304.8F, neighborNE);
                            GeoMath.destination(nearby.latLon.lat, nearby.latLon.lon, 225F, 304.8F, neighborSW);
                            try {
                                LatLon nearbySW = new LatLon(neighborSW[0], neighborSW[1]);
                                LatLon nearbyNE = new LatLon(neighborNE[0], neighborNE[1]);
                                // The box around this place is saved before the broadcast. apply
                                // updates the in-memory preferences at once, so later places
                                // inside it in this same loop are skipped.
                                gate = new LatLonBounds(nearbySW, nearbyNE);
                                AppUtils.getPreferences(context).edit().putString("PREFS_LAST_PARKING_SURVEY_POSITION_BOUNDS", gate.toString()).apply();
                                Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 23).putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_nearby_poi", nearby).putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_nearby_poi_category", poiSort).putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_nearby_poi_chain_id", chainId);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } catch (IllegalArgumentException e) {
                                ;
                            }
                        }
                    }
                }
            }
        } else {
            // An empty or failed search drops every candidate, so their one-minute wait starts
            // over when they are found again.
            places.clear();
        }
        // surveyExecutor is cleared on the main thread after the lookup has finished.
        new Handler(Looper.getMainLooper()).post(new ResetRunnable(0));
    }
}
