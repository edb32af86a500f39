package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.chatbot.AppUtils;
import util.Pair2;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

import java.util.ArrayList;
import java.util.Arrays;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Handles geocoder and POI service broadcasts for one SearchActivity. Geocoder replies are routed
 * by request id, and POI replies by which extras are present.
 */
public final class GeocodeResultReceiver extends BroadcastReceiver {

    public final SearchActivity activity;

    public GeocodeResultReceiver(SearchActivity activity) {this.activity = activity;}

    @Override public final void onReceive(Context receiverContext, Intent receiverIntent) {
        SearchActivity activity = this.activity;
        // The broadcast can arrive after the activity is finishing or destroyed. Touching its
        // views then would fail, so the broadcast is dropped.
        if (AppUtils.isActivityGone(activity)) {
            return;
        }
        String action = receiverIntent.getAction();
        if ("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service".equals(action)) {
            long receivedId = receiverIntent.getLongExtra(
                "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", 0L);
            // Id 4100 is the re-check of the selected place. It is handled before the pendingId
            // test, so it is processed even while a typed search is pending.
            if (4100L == receivedId) {
                SearchActivity.setProgressVisible(activity, false);
                int count = receiverIntent.getIntExtra(
                    "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                // Only exactly one result is taken as a match. Zero, several or a missing count
                // (default 0) go to the else branch.
                if (count == 1) {
                    GeoPlace[] places = (GeoPlace[]) AppUtils.getGeoPlacesExtra(receiverIntent,
                        "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
                    if (places != null && places.length > 0) {
                        GeoPlace place0 = places[0];
                        if (activity.selectedPlace == null) {
                            activity.returnPlaceResult(place0, null);
                        } else {
                            // Check if the keys are the same.
                            boolean keysSame = activity.selectedPlace.getKey().equals(place0.getKey());
                            if (!keysSame) {
                                String place0Name = place0.name;
                                String secondName;
                                // Names count as the same when either is a prefix of the other,
                                // e.g. "Springfield" and "Springfield IL". A null name on either
                                // side leaves the decision to isSimilarName.
                                boolean simpleSame = place0Name != null
                                    && (secondName = activity.selectedPlace.name) != null
                                    && (place0Name.startsWith(secondName) || secondName.startsWith(place0Name));
                                if (!simpleSame && !AppUtils.isSimilarName(place0Name, activity.selectedPlace.name)) {
                                    // A missing flag defaults to true, so an intent without it
                                    // returns selectedPlace instead of geocoding again.
                                    boolean useHttpOnly = receiverIntent.getBooleanExtra(
                                        "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only",
                                        true);
                                    if (useHttpOnly) {
                                        activity.returnPlaceResult(activity.selectedPlace, null);
                                        activity.finish();
                                    } else {
                                        // Call again with http only.
                                        SearchActivity.setProgressVisible(activity, true);
                                        GeocoderJobIntentService.startGetFromLocationName(activity, activity.selectedPlace.name, 1,
                                            4100L,
                                            true, true);
                                    }
                                    // This return skips the finish() below. The retry branch keeps
                                    // the activity open for the next 4100 reply, and the other
                                    // branch has already finished.
                                    return;
                                }
                            }
                            float[] results = new float[1];
                            Location.distanceBetween(activity.selectedPlace.latLon.lat, activity.selectedPlace
                                .latLon.lon, place0.latLon.lat, place0.latLon.lon, results);
                            // distanceBetween yields metres. A result within 805 m keeps every
                            // field of selectedPlace except the location, which comes from the
                            // geocoder.
                            if (results[0] < 805.0F) {
                                // Use the actual location.
                                GeoPlace.Builder b = new GeoPlace.Builder(activity.selectedPlace);
                                b.latLon = place0.latLon;
                                activity.returnPlaceResult(b.build(), null);
                            } else {
                                boolean useHttpOnly = receiverIntent.getBooleanExtra(
                                    "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only",
                                    true);
                                if (useHttpOnly) {
                                    activity.returnPlaceResult(activity.selectedPlace, null);
                                } else {
                                    // Call again with http only.
                                    SearchActivity.setProgressVisible(activity, true);
                                    GeocoderJobIntentService.startGetFromLocationName(activity, activity.selectedPlace.name, 1,
                                        4100L,
                                        true, true);
                                    // This skips finish() so the reply to the retry, again with id
                                    // 4100, still reaches this receiver.
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    // With no selection and no single result, nothing is returned and the activity
                    // stays open.
                    if (activity.selectedPlace == null) {
                        return;
                    }
                    activity.returnPlaceResult(activity.selectedPlace, null);
                }
                activity.finish();
                return;
            }
            // Replies to superseded searches are ignored. Only the id stored in pendingId is
            // accepted.
            if (receivedId != activity.pendingId) {
                return;
            }
            SearchActivity.setProgressVisible(activity, false);
            // Clearing pendingId makes a second reply with the same id fail the check above.
            activity.pendingId = -1;
            // The default of -2 keeps a missing count apart from -1 (error toast) and 0 (no
            // results). Any count below -1 falls through to the from/to pair handling.
            int count = receiverIntent.getIntExtra(
                "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", -2);
            if (count == -1) {
                Toast.makeText(activity, activity.getString(2131951978), Toast.LENGTH_SHORT).show();
                return;
            } else if (count == 0) {
                String originalName = receiverIntent.getStringExtra(
                    "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
                // A bounded search that found nothing is retried as a plain name search for up to
                // 10 results. It gets a fresh pendingId so its reply passes the id check.
                if (receiverIntent.hasExtra(
                        "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_lower_left_latitude")
                        && !TextUtils.isEmpty(originalName)) {
                    // See if there are results from a name search.
                    activity.pendingId = SystemClock.elapsedRealtime();
                    GeocoderJobIntentService.startGetFromLocationName(activity, originalName, 10, activity.pendingId,
                        false, false);
                } else {
                    // Otherwise a single placeholder entry at a default LatLon is shown, with the
                    // typed text as its address, so the list is not left empty.
                    ArrayList<GeoPlace> fake = new ArrayList<>(1);
                    GeoPlace.Builder fakeBuilder = new GeoPlace.Builder(0);
                    fakeBuilder.latLon = new LatLon();
                    fakeBuilder.roadLatLon = fakeBuilder.latLon;
                    int placeNameRes = 2131952056;
                    fakeBuilder.name = activity.getString(placeNameRes);
                    fakeBuilder.address = originalName;
                    fake.add(fakeBuilder.build());
                    activity.resultsAdapter.updateResults(originalName, fake);
                    activity.resultsList.setVisibility(View.VISIBLE);
                }
                return;
            } else if (count > 0) {
                String originalName = receiverIntent.getStringExtra(
                    "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
                GeoPlace[] places = (GeoPlace[]) AppUtils.getGeoPlacesExtra(receiverIntent,
                    "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
                // A null array leaves the previous list contents unchanged.
                if (places != null) {
                    activity.resultsAdapter.updateResults(originalName, Arrays.asList(places));
                    activity.resultsList.setVisibility(View.VISIBLE);
                }
                return;
            }
            // Any other count means a from/to search. Both sub-results must be present, or an
            // error toast is shown.
            if (!receiverIntent.hasExtra(
                    "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_from")
                    || !receiverIntent.hasExtra(
                    "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_to")) {
                Toast.makeText(activity, 2131951980, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent fromIntent = (Intent) AppUtils.getParcelableExtraCompat(receiverIntent,
                "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_from",
                Intent.class);
            Intent toIntent = (Intent) AppUtils.getParcelableExtraCompat(receiverIntent,
                "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_to",
                Intent.class);
            if (fromIntent == null || toIntent == null) {
                return;
            }
            GeoPlace[] placesFrom = (GeoPlace[]) AppUtils.getGeoPlacesExtra(fromIntent,
                "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
            GeoPlace[] placesTo = (GeoPlace[]) AppUtils.getGeoPlacesExtra(toIntent,
                "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
            if (placesFrom == null || placesTo == null) {
                return;
            }
            String originalFrom = fromIntent.getStringExtra(
                "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
            String originalTo = toIntent.getStringExtra(
                "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
            // Find the cartesian product of results.
            ArrayList pairs = new ArrayList<>(placesFrom.length * placesTo.length);
            for (GeoPlace placeFrom : placesFrom) {
                for (GeoPlace placeTo : placesTo) {
                    pairs.add(new Pair2(placeFrom, placeTo));
                }
            }
            // Update the display.
            SearchResultAdapter adapter = activity.resultsAdapter;
            // Clearing places puts the adapter into pair mode. Each original query is split on
            // whitespace, e.g. " Dallas  TX " gives ["Dallas", "TX"].
            adapter.places = null;
            adapter.pairs = pairs;
            adapter.fromWords = originalFrom != null ? originalFrom.trim().split("\\s+") : null;
            adapter.toWords = originalTo != null ? originalTo.trim().split("\\s+") : null;
            activity.resultsAdapter.notifyDataSetChanged();
            activity.resultsList.setVisibility(View.VISIBLE);
            return;
        } else if ("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service".equals(action)) {
            if (receiverIntent.hasExtra(
                    "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_poiid")) {
                long poiId = receiverIntent.getLongExtra(
                    "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_poiid", -1L);
                int serverId = receiverIntent.getIntExtra(
                    "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_poiid_server", -1);
                GeoPlace place = (GeoPlace) AppUtils.getParcelableExtraCompat(receiverIntent,
                    "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_geoplace",
                    GeoPlace.class);
                // Without a place, serverId 2 is ignored silently. Otherwise the POI was either
                // removed, which shows a dialog, or not found, which shows a toast.
                if (place == null) {
                    if (serverId == 2) {
                        return;
                    }
                    boolean remove = receiverIntent.getBooleanExtra(
                        "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_poi_remove",
                        false);
                    if (remove) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setMessage("The POI no longer exists.");
                        builder.setPositiveButton(android.R.string.ok,
                            new GeoPlacesClickListener(poiId, receiverContext));
                        AppUtils.showDialog(builder.create());
                    } else {
                        Toast.makeText(activity, 2131953304, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A found POI is returned with its amenities, type and resource id, and the
                    // search screen closes.
                    PoiAmenities amenities = (PoiAmenities) AppUtils.getParcelableExtraCompat(receiverIntent,
                        "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_amenities",
                        PoiAmenities.class);
                    int poiType = receiverIntent.getIntExtra(
                        "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_type",
                        0);
                    int poiResId = receiverIntent.getIntExtra(
                        "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_resid", 0);
                    activity.returnPoiResult(place, amenities, poiType, poiResId);
                    activity.finish();
                }
            }
        }
    }
}
