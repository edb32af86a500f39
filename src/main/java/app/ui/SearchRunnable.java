/*
 * Runs one search for a SearchActivity using the query text it was built with. A "nearby" query
 * whose place words match a known POI category or brand opens the POI fragment's nearby list. A
 * query matching the location pattern returns the last known device location and closes the
 * activity. Any other query goes to the geocoder service under requestId, limited to the given map
 * bounds when they are not null.
 */
package app.ui;

import android.location.Location;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.SearchPoiFragment;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

import app.chatbot.MapUtils;

import java.util.Objects;

import java.util.regex.Matcher;

public final class SearchRunnable implements Runnable {
    /**
     * Sent with the geocoder request as its request code; GeocodeResultReceiver compares the code
     * in the reply with the activity's pendingId.
     */
    public final long requestId;
    public final String query;
    public final SearchActivity activity;
    public final LatLngBounds bounds;

    public SearchRunnable(SearchActivity activity, long requestId, String query, LatLngBounds bounds) {
        this.activity = activity;
        this.requestId = requestId;
        this.query = query;
        this.bounds = bounds;
    }

    @Override
    public final void run() {
        SearchActivity activity = this.activity;
        // The activity may have finished before this runnable gets to run.
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        String queryText = query;
        Matcher locationMatcher = SearchActivity.NEARBY_PATTERN.matcher(queryText);
        if (locationMatcher.matches() && locationMatcher.groupCount() > 0) {
            // requireNonNull throws if group 1 took no part in the match; the text is trimmed and
            // lowercased before the category patterns are tried.
            String locationText = Objects.requireNonNull(locationMatcher.group(1)).trim().toLowerCase();
            int poiType = 0;
            Integer truckStopCode = null;
            // The brand patterns share the first pattern's POI type and add a brand code.
            if (SearchActivity.TRUCK_STOP_PATTERN.matcher(locationText).matches()) {
                poiType = 9522;
            } else if (SearchActivity.TRUCK_PARKING_PATTERN.matcher(locationText).matches()) {
                poiType = 9720;
            } else if (SearchActivity.SAFE_HAVEN_PATTERN.matcher(locationText).matches()) {
                poiType = 10000026;
            } else if (SearchActivity.REST_AREA_PATTERN.matcher(locationText).matches()) {
                poiType = 7897;
            } else if (SearchActivity.GAS_STATION_PATTERN.matcher(locationText).matches()) {
                poiType = 5540;
            } else if (SearchActivity.WEIGH_STATION_PATTERN.matcher(locationText).matches()) {
                poiType = 9710;
            } else if (SearchActivity.BORDER_PATROL_PATTERN.matcher(locationText).matches()) {
                poiType = 10000025;
            } else if (SearchActivity.CAT_SCALE_PATTERN.matcher(locationText).matches()) {
                poiType = 10000002;
            } else if (SearchActivity.AGRICULTURAL_STATION_PATTERN.matcher(locationText).matches()) {
                poiType = 10000017;
            } else if (SearchActivity.TRUCK_SCALE_PATTERN.matcher(locationText).matches()) {
                poiType = 10000019;
            } else if (SearchActivity.RETAIL_OUTLET_PATTERN.matcher(locationText).matches()) {
                poiType = 10000010;
            } else if (SearchActivity.WALMART_PATTERN.matcher(locationText).matches()) {
                poiType = 10000010;
                truckStopCode = 2704;
            } else if (SearchActivity.PILOT_PATTERN.matcher(locationText).matches()) {
                poiType = 9522;
                truckStopCode = 573;
            } else if (SearchActivity.FLYING_J_PATTERN.matcher(locationText).matches()) {
                poiType = 9522;
                truckStopCode = 138;
            } else if (SearchActivity.LOVES_PATTERN.matcher(locationText).matches()) {
                poiType = 9522;
                truckStopCode = 4798;
            } else if (SearchActivity.AMBEST_PATTERN.matcher(locationText).matches()) {
                poiType = 9522;
                truckStopCode = 9900000;
            } else if (SearchActivity.TRAVEL_CENTERS_PATTERN.matcher(locationText).matches()) {
                poiType = 9522;
                truckStopCode = 5001;
            } else if (SearchActivity.PETRO_PATTERN.matcher(locationText).matches()) {
                poiType = 9522;
                truckStopCode = 5002;
            } else if (SearchActivity.ROAD_RANGER_PATTERN.matcher(locationText).matches()) {
                poiType = 9522;
                truckStopCode = 21;
            }
            // poiType 0 means no category matched; in that case, or when the POI fragment is
            // absent, the full query falls through to the geocoder unchanged.
            if (poiType != 0) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_location_poi);
                if (fragment instanceof SearchPoiFragment) {
                    ((SearchPoiFragment) fragment).launchNearbyPois(poiType, truckStopCode);
                    // Clear the nearby name from the search.
                    activity.searchEditText.setText(null);
                    return;
                }
            }
        } else if (SearchActivity.LOCATION_PATTERN.matcher(queryText).matches()) {
            Location location = Application.getLastLocation();
            // With no known location nothing happens, and the geocoder is not called either.
            if (location != null) {
                GeoPlace.Builder builder = new GeoPlace.Builder(location);
                // The place is named with LatLon's string form of the coordinates.
                builder.name = new LatLon(location.getLatitude(), location.getLongitude()).toString();
                activity.returnPlaceResult(builder.build(), null);
                activity.finish();
            }
            return;
        }
        // Both calls pass a count of 10; with bounds present, the southwest and northeast corners
        // limit the search area.
        if (bounds == null) {
            GeocoderJobIntentService.startGetFromLocationName(activity, queryText, 10, requestId, false, false);
        } else {
            GeocoderJobIntentService.startGetFromLocationNameWithBounds(activity, queryText, 10, bounds.southwest.latitude
                , bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, requestId);
        }
    }
}
