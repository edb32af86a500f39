/*
 * Takes result broadcasts from the app's background services and applies each one to a single
 * InfocardFragment and its MainActivity. onReceive switches on the intent action. Within an
 * action, it picks a result kind by testing which extras are present: place details, amenities or
 * a bounding box from the POI service; weather bundles; reverse-geocoding answers; favorite and
 * history results; report outcomes; and road-restriction counts from the map-shapes worker.
 * Several branches match an answer to the card's current request through infocard.requestCode, a
 * SystemClock.elapsedRealtime() token that is cleared or replaced once used, so stale or repeated
 * answers are dropped. The receiver keeps no state beyond the fragment reference; every change
 * lands in fields of the fragment or of the activity reached through activityListener.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.ViaActivity;
import com.albetia.smarttruckroute4.WebActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.intents.IntentFactory;
import androidx.activity.result.ActivityResultLauncher;
import app.route.Placemark;
import app.tasks.DelayedAction;
import app.chatbot.MapUtils;
import app.chatbot.MapMarker;

import java.util.List;

/**
 * Does not register itself; the caller registers it for the actions switched on below. Each branch
 * reads and writes fields of the one fragment passed to the constructor, and nothing happens once
 * MapUtils.isActivityGone reports that fragment's activity.
 */
public final class InfocardResultReceiver extends BroadcastReceiver {
    /**
     * The fragment whose views and fields every branch updates. It also supplies the request-code
     * token and, through activityListener, the MainActivity that the bounds, photo and map-shape
     * branches reach into.
     */
    public final InfocardFragment infocard;

    public InfocardResultReceiver(InfocardFragment infocard) {
        super();
        this.infocard = infocard;
    }

    /**
     * Dispatches one broadcast on its action string; any action not listed falls out of the switch
     * with no effect. Branches that cast activityListener require it to be a MainActivity, or a
     * ClassCastException is thrown.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        InfocardFragment infocard = this.infocard;
        // The fragment's activity is the Context for the toasts, dialogs, inflation and resource
        // lookups below. The broadcast is dropped before any view is touched when
        // MapUtils.isActivityGone says that activity is unusable.
        FragmentActivity ctx = infocard.getActivity();
        if (MapUtils.isActivityGone(ctx)) {
            return;
        }
        String action = intent.getAction();
        // A switch on a null String throws NullPointerException, so a broadcast without an action
        // is discarded here.
        if (action == null) {
            return;
        }
        switch (action) {
            // Three result kinds share this action, and the first matching test wins: amenities
            // for the shown placemark, a Place answer tagged with the card's request code, or a
            // bounding box to fit the map to.
            case "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service": {
                // Amenities are applied only while a placemark is on the card. Presence is tested
                // on the poiid key, but the object is read from the amenities key; a null read
                // leaves the card unchanged.
                if (infocard.placemark != null &&
                        intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_poiid_amenity")) {
                    final PoiAmenities amenities = (PoiAmenities) MapUtils.getParcelableExtraCompat(intent,
                            "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_amenities",
                            PoiAmenities.class);
                    if (amenities != null) {
                        infocard.showPlacemark(infocard.placemark, amenities);
                    }
                } else if (infocard.requestCode != null &&
                        intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_request_code")) {
                    // The -1 default is seen only if the extra is not a long. Comparing it with
                    // the card's pending token means an answer to an older request is ignored.
                    final long resultRequestCode = intent.getLongExtra(
                            "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_request_code", -1L);
                    if (infocard.requestCode == resultRequestCode) {
                        // Clearing the token first means a second delivery with the same code
                        // fails the match above instead of rebuilding the card.
                        infocard.requestCode = null;
                        final Place place = (Place) MapUtils.getParcelableExtraCompat(intent,
                                "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_place",
                                Place.class);
                        // If the Place or its location is missing, no card or photos are built.
                        // The history step below still runs when the card already holds a place.
                        if (place != null) {
                            final LatLng geoPoint = place.getLocation();
                            if (geoPoint != null) {
                                GeoPlace.Builder geoPlaceBuilder = new GeoPlace.Builder(0);
                                geoPlaceBuilder.setLatLon(geoPoint.latitude, geoPoint.longitude);
                                // placeId and website are copied even when null. Name, address and
                                // phone are copied only when the Place has them, so the builder
                                // keeps its own values otherwise.
                                geoPlaceBuilder.placeId = place.getId();
                                geoPlaceBuilder.url = place.getWebsiteUri();
                                if (place.getDisplayName() != null) {
                                    geoPlaceBuilder.name = place.getDisplayName();
                                }
                                if (place.getFormattedAddress() != null) {
                                    geoPlaceBuilder.address = place.getFormattedAddress();
                                }
                                if (place.getInternationalPhoneNumber() != null) {
                                    geoPlaceBuilder.phone = place.getInternationalPhoneNumber();
                                }
                                final List<String> attributions = place.getAttributions();
                                // Attributions are joined one per line, so "A" and "B" become "A",
                                // a newline, then "B". A null or empty list leaves the builder's
                                // attributions untouched.
                                if (attributions != null && !attributions.isEmpty()) {
                                    final StringBuilder attributionsBuilder = new StringBuilder();
                                    for (final String attribution : attributions) {
                                        if (attributionsBuilder.length() > 0) {
                                            attributionsBuilder.append("\n");
                                        }
                                        attributionsBuilder.append(attribution);
                                    }
                                    geoPlaceBuilder.attributions = attributionsBuilder.toString();
                                }

                                final List<PhotoMetadata> photoMetadatas = place.getPhotoMetadatas();
                                // At most two photos are kept, stored on the fragment so
                                // showPlacePhotos below gets the same list; with five photos only
                                // indices 0 and 1 remain. subList returns a view backed by the
                                // Place's list. A Place without photos clears any earlier
                                // selection.
                                if (photoMetadatas != null && !photoMetadatas.isEmpty()) {
                                    // choose place photos
                                    if (photoMetadatas.size() > 2) {
                                        infocard.photoMetadatas = photoMetadatas.subList(0, 2);
                                    } else {
                                        infocard.photoMetadatas = photoMetadatas;
                                    }
                                } else {
                                    infocard.photoMetadatas = null;
                                }

                                final LatLngBounds viewportBounds = place.getViewport();
                                // The viewport, when present, becomes the place's bounds in the
                                // app's own LatLon types; otherwise bounds stay as the builder set
                                // them.
                                if (viewportBounds != null) {
                                    geoPlaceBuilder.bounds = new LatLonBounds(
                                            MapUtils.toLatLon(viewportBounds.southwest),
                                            MapUtils.toLatLon(viewportBounds.northeast));
                                }

                                final GeoPlace geoPlace = geoPlaceBuilder.build();
                                // Shows the card with no favorite, then hands the same GeoPlace
                                // and the capped photo list to the activity.
                                infocard.showPlaceWithFavorite(geoPlace, null);
                                ((MainActivity) infocard.activityListener)
                                        .showPlacePhotos(geoPlace, infocard.photoMetadatas);
                            }
                        }
                        // A fresh elapsedRealtime() token travels with the history update. The
                        // geoplaces branch below matches the reply against it and records the
                        // stored history id on the card.
                        if (infocard.geoPlace != null) {
                            // save this place in the history
                            infocard.requestCode = SystemClock.elapsedRealtime();
                            GeoPlacesJobIntentService.enqueueUpdateHistory(context,
                                    infocard.geoPlace, infocard.requestCode);
                        }
                    }
                } else if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_bounds_south")) {
                    // Integer.MAX_VALUE, widened to 2147483647.0, marks a missing side. No
                    // latitude or longitude comes near it, so a box missing any side is ignored.
                    final double resultBoundsSouth = intent.getDoubleExtra(
                            "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_bounds_south", Integer.MAX_VALUE),
                            resultBoundsWest = intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_bounds_west", Integer.MAX_VALUE),
                            resultBoundsNorth = intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_bounds_north", Integer.MAX_VALUE),
                            resultBoundsEast = intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_bounds_east", Integer.MAX_VALUE);
                    if (resultBoundsSouth != Integer.MAX_VALUE &&
                            resultBoundsWest != Integer.MAX_VALUE &&
                            resultBoundsNorth != Integer.MAX_VALUE &&
                            resultBoundsEast != Integer.MAX_VALUE) {
                        // The south-west and north-east corners form the bounds; for example,
                        // south 40, west -75, north 41, east -74 gives a one-degree box.
                        final LatLonBounds bounds = new LatLonBounds(new LatLon(resultBoundsSouth,
                                resultBoundsWest), new LatLon(resultBoundsNorth, resultBoundsEast));

                        final MainActivity activity = (MainActivity) infocard.activityListener;
                        // With the card on screen, the card, its markers, the bottom bar and the
                        // results panel are cleared, the selection state is reset, the banner
                        // fades in and the fragment is removed. After that, a map fit is posted to
                        // run 500 ms later on handler6.
                        if (activity.infocardFragment.isVisible()) {
                            activity.infocardFragment.resetCard();
                            if (activity.placeMarker != null && activity.placeMarker.isVisible()) {
                                activity.placeMarker.setVisible(false);
                            }
                            if (activity.destinationMarker != null && activity.destinationMarker.isVisible()) {
                                activity.destinationMarker.setVisible(false);
                            }
                            activity.bottomBarView.setVisibility(View.GONE);
                            activity.nextPlace = null;
                            activity.pendingRouteInfo = null;
                            activity.resultsPanelView.setVisibility(View.GONE);
                            activity.selectedPlace = null;
                            activity.placeList = null;
                            MapUtils.fadeIn(activity.bannerView);
                            // commit() throws IllegalStateException once the activity has saved
                            // its state. The exception is swallowed so the map fit and pending
                            // launches below still happen, though the fragment then stays added.
                            try {
                                final FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.setCustomAnimations(android.R.anim.fade_out,
                                        android.R.anim.fade_out, 0, 0);
                                ft.remove(activity.infocardFragment);
                                ft.commit();
                            } catch (IllegalStateException ignore) {}

                            final LatLngBounds viewBounds = MapUtils.toLatLngBounds(bounds);
                            final Handler handler = activity.handler6;
                            // Without handler6 no fit is scheduled at all.
                            if (handler != null) {
                                handler.postDelayed(
                                        new MapFitRunnable(activity, viewBounds, 0), 500L);
                            }
                            // A pending itinerary bundle takes precedence over a via bundle.
                            // Whichever is used is cleared afterwards, even when its launcher is
                            // null, so it is resumed at most once.
                            if (activity.itineraryBundle != null) {
                                final ActivityResultLauncher itineraryLauncher =
                                        activity.itineraryLauncher;
                                if (itineraryLauncher != null) {
                                    final Intent itineraryIntent = new Intent(activity,
                                            ItinerariesActivity.class)
                                            .putExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle",
                                                    activity.itineraryBundle);
                                    itineraryLauncher.launch(itineraryIntent);
                                }
                                activity.itineraryBundle = null;
                            } else if (activity.viaBundle != null) {
                                final ActivityResultLauncher viaLauncher = activity.viaLauncher;
                                if (viaLauncher != null) {
                                    final Intent viaIntent = new Intent(activity, ViaActivity.class)
                                            .putExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_bundle", activity.viaBundle);
                                    viaLauncher.launch(viaIntent);
                                }
                                activity.viaBundle = null;
                            }
                        } else if (activity.googleMap != null) {
                            // With the card hidden, the camera moves at once, provided the map
                            // exists.
                            final LatLngBounds viewBounds = MapUtils.toLatLngBounds(bounds);
                            // The padding is 48 dp in pixels: at density 2.0 it is
                            // Math.round(96.0) = 96 px, and at 2.625 it is 126 px.
                            final int padding = Math.round(48F * activity.getResources()
                                    .getDisplayMetrics().density);
                            CameraUpdate cameraUpdate;
                            // The padding-only newLatLngBounds update needs the map view to have
                            // been laid out. If it throws IllegalStateException, the retry passes
                            // the screen's width and height, so the update no longer depends on
                            // the view's size.
                            try {
                                cameraUpdate = CameraUpdateFactory.newLatLngBounds(viewBounds,
                                        padding);
                                activity.googleMap.animateCamera(cameraUpdate);
                            } catch (IllegalStateException ignore) {
                                final DisplayMetrics dm = activity.getResources()
                                        .getDisplayMetrics();
                                cameraUpdate = CameraUpdateFactory.newLatLngBounds(viewBounds,
                                        dm.widthPixels, dm.heightPixels, padding);
                                activity.googleMap.animateCamera(cameraUpdate);
                            }
                        }
                    }
                }
                break;
            }
            // There are two result kinds: weather for a specific placemark and a current
            // observation. A missing or empty bundle sets the weather text to R.string.empty
            // rather than leaving an older reading.
            case "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service": {
                if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_for_placemark")) {
                    // The placemark echoed back by the service must equal the one on the card, so
                    // weather for a placemark the card no longer shows is discarded; a null echo
                    // is discarded too.
                    final Placemark placemark = (Placemark) MapUtils.getParcelableExtraCompat(intent,
                            "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_orig_placemark",
                            Placemark.class);
                    if (placemark != null && placemark.equals(infocard.placemark)) {
                        final Bundle weatherBundle = intent.getBundleExtra(
                                "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_for_placemark");
                        if (weatherBundle != null && !weatherBundle.isEmpty()) {
                            InfocardFragment.showWeather(infocard, context, weatherBundle);
                        } else {
                            infocard.weatherText.setText(R.string.empty);
                        }
                    }
                } else if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_current_observation")) {
                    // A current observation carries no placemark to check against, so it is
                    // applied to whatever the card shows.
                    final Bundle weatherBundle = intent.getBundleExtra(
                            "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_current_observation");
                    if (weatherBundle != null && !weatherBundle.isEmpty()) {
                        InfocardFragment.showWeather(infocard, context, weatherBundle);
                    } else {
                        infocard.weatherText.setText(R.string.empty);
                    }
                }
                break;
            }
            case "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service": {
                // The request code says which caller asked. A missing code reads as 0, and any
                // code other than the three handled below falls through to break.
                final long requestCode = intent.getLongExtra(
                        "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", 0L);
                if (requestCode == 255L) {
                    // The echoed original place anchors every check below; without it nothing is
                    // done.
                    final GeoPlace originalPlace = (GeoPlace) MapUtils.getParcelableExtraCompat(intent,
                            "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_geoplace",
                            GeoPlace.class);
                    if (originalPlace != null) {
                        // An absent flag counts as true, which rules out the fallback geocode
                        // below.
                        final boolean originalHttpOnly = intent.getBooleanExtra(
                                "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", true);
                        final int numResults = intent.getIntExtra(
                                "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                        // Only a single result is trusted; zero or several results leave the card
                        // as it was.
                        if (numResults == 1) {
                            final GeoPlace[] geoPlaces = (GeoPlace[]) MapUtils.getGeoPlacesExtra(intent,
                                    "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
                            final GeoPlace geoPlace = geoPlaces != null && geoPlaces.length >= 1 ?
                                    geoPlaces[0] : null;
                            if (geoPlace != null) {
                                // ensure the reversed address matches what we're thinking:
                                // place names or titles must match and the places must be within 805m
                                boolean proceed = true;
                                // When the two addresses are equal, the name test is skipped and
                                // only the distance check decides.
                                if (!originalPlace.getAddress(true).equals(
                                        geoPlace.getAddress(true))) {
                                    // Compare if reversed place name matches any
                                    // of the place names we know from here
                                    final String newPlaceTitle = originalPlace.name,
                                            resultTitle = geoPlace.name;
                                    // && binds tighter than ||, so the prefix test runs only when
                                    // both titles are non-null, but MapUtils.isSimilarName is reached
                                    // even when either title is null. Either test passing is
                                    // enough to go on to the distance check.
                                    proceed = resultTitle != null && newPlaceTitle != null &&
                                            (resultTitle.startsWith(newPlaceTitle) ||
                                            newPlaceTitle.startsWith(resultTitle)) ||
                                            MapUtils.isSimilarName(resultTitle, newPlaceTitle);
                                }
                                if (proceed) {
                                    // Compare the places distance within 805m
                                    final float[] results = new float[1];
                                    Location.distanceBetween(originalPlace.latLon.lat,
                                            originalPlace.latLon.lon, geoPlace.latLon.lat,
                                            geoPlace.latLon.lon, results);
                                    // The distance is in metres and the bound is strict: 500
                                    // passes, while 805 and 900 both fail.
                                    proceed = results[0] < 805F;
                                }
                                if (proceed) {
                                    // The original place is kept as it is and only gains the
                                    // result's coordinates as roadLatLon, so the card shows the
                                    // original name and address.
                                    final GeoPlace.Builder geoPlaceBuilder = new GeoPlace.Builder(originalPlace);
                                    geoPlaceBuilder.roadLatLon = geoPlace.latLon;
                                    final GeoPlace revGeoPlace = geoPlaceBuilder.build();
                                    infocard.showPlaceWithFavorite(revGeoPlace, null);
                                    // This uses the same token scheme as the POI branch: the
                                    // geoplaces reply carrying this token sets the card's history
                                    // id.
                                    if (infocard.geoPlace != null) {
                                        // save this place in the History
                                        infocard.requestCode = SystemClock.elapsedRealtime();
                                        GeoPlacesJobIntentService.enqueueUpdateHistory(context,
                                                infocard.geoPlace, infocard.requestCode);
                                    }
                                } else if (!originalHttpOnly) {
                                    // HTTP-only search not enabled, geocode the original place
                                    GeocoderJobIntentService.startGetFromGeoPlace(context, originalPlace);
                                }
                            }
                        }
                    }
                } else if (requestCode == 247L) {
                    // "Find the address" (InfocardLinkSpan kind 10): the address found at the
                    // card's place is shown with it. An answer for another place is ignored.
                    final GeoPlace[] geoPlaces = (GeoPlace[]) MapUtils.getGeoPlacesExtra(intent,
                            "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
                    // Double.NaN is the default because NaN equals nothing, so a reply without the
                    // original coordinates never matches. Coordinates are compared exactly, so if
                    // the card's place changed since the request, the reply counts as stale.
                    if (infocard.geoPlace != null && geoPlaces != null && geoPlaces.length >= 1
                            && infocard.geoPlace.latLon.lat == intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_latitude", Double.NaN)
                            && infocard.geoPlace.latLon.lon == intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_longitude", Double.NaN)) {
                        // Only the address is taken from the first result; the position, name and
                        // everything else stay from the card's place.
                        final GeoPlace.Builder geoPlaceBuilder = new GeoPlace.Builder(infocard.geoPlace);
                        geoPlaceBuilder.address = geoPlaces[0].address;
                        infocard.showPlaceWithFavorite(geoPlaceBuilder.build(), null);
                    }
                } else if (requestCode == 260L) {
                    // The postal code picks the page. If it is null or empty, a toast appears and
                    // break leaves the switch before any activity starts.
                    final String postalCode = intent.getStringExtra(
                            "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_rseult_postalcode");
                    if (TextUtils.isEmpty(postalCode)) {
                        Toast.makeText(ctx,
                                "Unable to check area for Traffic Cams.",
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Opens a web page inside WebActivity with JavaScript enabled. The path is
                    // traffic-cam/ followed by the code as received, so code 12345 gives
                    // traffic-cam/12345.
                    infocard.startActivity(new Intent(ctx, WebActivity.class)
                            .putExtra("PARAMS_TITLE",
                                    "Traffic Cams by WeatherBug")
                            .putExtra("PARAMS_URL",
                                    new Uri.Builder().scheme("https")
                                            .authority("www.weatherbug.com")
                                            .path("traffic-cam/" + postalCode).build()
                                            .toString())
                            .putExtra("PARAMS_ENABLE_JAVASCRIPT", true));
                }
                break;
            }
            case "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service":
                // Three result kinds are tested in order: an error code, a favorite lookup with
                // its geoplace id, and the reply to a history update matched by request code.
                if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code")) {
                    // Codes 0 and -1 are ignored. Any other code shows a toast containing the
                    // number, but only while the card is visible. The -2 default applies only if
                    // the extra is not an int.
                    final int errCode = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code",
                            -2);
                    switch (errCode) {
                        case 0:
                        case -1:
                            // ignore
                            break;
                        default:
                            if (infocard.isVisible()) {
                                Toast.makeText(ctx,
                                        infocard.getString(R.string.genericErrorToast, errCode),
                                        Toast.LENGTH_SHORT).show();
                            }
                    }
                    // break leaves the outer switch, so no other result kind is examined for an
                    // error broadcast.
                    break;
                } else if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id") &&
                        intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite")) {
                    // -1 is the service's no-id value and is stored as null, so geoPlaceId ends up
                    // as either a real id or null.
                    infocard.geoPlaceId = intent.getLongExtra(
                            "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", -1L);
                    if (infocard.geoPlaceId == -1L) {
                        infocard.geoPlaceId = null;
                    }
                    final MapMarker favorite = (MapMarker) MapUtils.getParcelableExtraCompat(intent,
                            "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", MapMarker.class);
                    if (favorite == null) {
                        // we don't have a stored Favorite for this address
                        // we can hide the related views
                        infocard.favorite = null;
                        // The empty-favorite icon depends on resId. The filled label becomes the
                        // outline label; otherwise the add icon appears only when no placemark is
                        // shown. With a placemark and any other resId, the button image is left
                        // alone.
                        if (infocard.resId ==
                                R.drawable.ic_action_label_black_24dp) {
                            infocard.favoriteButton.setImageResource(
                                    R.drawable.ic_outline_label_24);
                        } else if (infocard.placemark == null) {
                            infocard.favoriteButton.setImageResource(
                                    R.drawable.outline_add_24);
                        }
                        infocard.favoriteTagSection.setVisibility(View.GONE);
                        infocard.notesSection.setVisibility(View.GONE);
                        infocard.notesText.setText(null);
                    } else {
                        // With a stored favorite, the tag section is shown and the address icon
                        // takes the favorite's drawable, tinted with its colour.
                        infocard.favorite = favorite;
                        if (infocard.placemark == null) {
                            infocard.favoriteButton.setImageResource(
                                    R.drawable.ic_action_label_24dp);
                        }
                        infocard.favoriteTagSection.setVisibility(View.VISIBLE);
                        final int markerColor = favorite.color;
                        // check the Favorite's current image
                        final String currentFavoriteIcon = favorite.drawableName;
                        // getIdentifier with a null type and package needs a fully qualified name
                        // such as package:drawable/name. It returns 0 when nothing matches, which
                        // falls back to the generic place icon.
                        int currentResId = ctx.getResources().getIdentifier(
                                currentFavoriteIcon, null, null);
                        if (currentResId == 0) {
                            // since icon resource is missing, use default
                            currentResId = R.drawable.ic_place;
                        }
                        infocard.addressIcon.setImageResource(currentResId);
                        infocard.addressIcon.setColorFilter(markerColor);
                        final String note = favorite.notes;
                        // Null or empty notes hide the section and clear the text, so a note from
                        // a previous favorite never lingers.
                        if (TextUtils.isEmpty(note)) {
                            infocard.notesSection.setVisibility(View.GONE);
                            infocard.notesText.setText(null);
                        } else {
                            infocard.notesSection.setVisibility(View.VISIBLE);
                            infocard.notesText.setText(note);
                            infocard.notesText.setAutoLinkMask(Linkify.ALL);
                        }
                    }
                    // The progress bar is hidden for both outcomes, and the favorite button is
                    // shown only on cards without a placemark.
                    infocard.progressBar.setVisibility(View.GONE);
                    if (infocard.placemark == null) {
                        infocard.favoriteButton.setVisibility(View.VISIBLE);
                    }
                } else if (infocard.requestCode != null &&
                        intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_request_code")) {
                    // The reply must carry the card's current token and a history id. A reply to
                    // an older token is ignored, and a -1 id leaves geoPlaceId unchanged.
                    if (infocard.requestCode == intent.getLongExtra(
                            "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_request_code", -1L) &&
                            intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_history_geoplace_id")) {
                        final long newGeoPlaceId = intent.getLongExtra(
                                "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_history_geoplace_id", -1L);
                        if (newGeoPlaceId != -1L) {
                            infocard.geoPlaceId = newGeoPlaceId;
                        }
                    }
                }
                break;

            // Every outcome re-enables the compose controls first, then acts on the result code,
            // then clears the form and puts the card back in its previous mode.
            case "com.albetia.smarttruckroute4.services.broadcast.report_intent_service": {
                infocard.progressBar.setVisibility(View.GONE);
                infocard.markerIcon.setVisibility(View.VISIBLE);
                infocard.infoIcon.setVisibility(View.GONE);
                infocard.submitReportButton.setEnabled(true);

                // 0 means sent and shows a thank-you toast. -1, which is also the value when the
                // extra is missing, adds nothing. Any other value is treated as a failure: the
                // report is queued and an error dialog is shown.
                final int reportId = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra_report_result",
                        -1);
                switch (reportId) {
                    case 0: {
                        // show toast when we report
                        final Toast toast = new Toast(ctx);
                        // Inflating against a throwaway LinearLayout with attachToRoot false lets
                        // the layout's root attributes resolve without attaching the view
                        // anywhere.
                        View view = infocard.getLayoutInflater().inflate(R.layout.custom_toast,
                                new LinearLayout(ctx), false);
                        toast.setView(view);
                        ((TextView) view.findViewById(android.R.id.message)).setText(R.string.reportThankYou);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    }
                    case -1:
                        break;
                    default: {
                        // queue the failed report
                        final Bundle reportParams = intent.getBundleExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra_report_bundle");
                        // The failed report is queued only when the bundle and its position are
                        // present; otherwise only the dialog appears.
                        if (reportParams != null) {
                            final LatLon position = (LatLon) MapUtils.getParcelableFromBundle(reportParams, "position", LatLon.class);
                            if (position != null) {
                                // Missing values become null for the queue: a pendingReportId of
                                // -1, an absent svBearing key (getFloat alone would give 0) and a
                                // null or empty body.
                                final long pendingReportId = reportParams.getLong("pendingReportId", -1L);
                                final String svId = reportParams.getString("svId");
                                final Float svBearing = reportParams.containsKey("svBearing") ? reportParams.getFloat("svBearing") : null;
                                final long timestamp = reportParams.getLong("timestamp");
                                final int subjectPos = reportParams.getInt("subjectPos", -1);
                                final String bodyText = reportParams.getString("body");
                                TripStatsJobIntentService.enqueueInsertFailedReport(ctx, position,
                                        pendingReportId == -1L ? null : pendingReportId, svId,
                                        svBearing, timestamp, subjectPos,
                                        TextUtils.isEmpty(bodyText) ? null : bodyText);
                            }
                        }
                        // The message is formatted with a marker as its argument, and the first
                        // occurrence of that marker is then drawn as an info icon through an
                        // ImageSpan. The 15 added to indexOf must stay equal to the marker's
                        // length if the marker is changed.
                        final String stringWithPlaceholder =
                                infocard.getString(R.string.app_reportError, "!@PLACEHOLDER@!");
                        final int indexOf =
                                TextUtils.indexOf(stringWithPlaceholder, "!@PLACEHOLDER@!");
                        final SpannableString spannableString =
                                new SpannableString(stringWithPlaceholder);
                        final Drawable drawable =
                                MapUtils.getTintedDrawable(ctx, R.drawable.ic_info_outline,
                                        null, PorterDuff.Mode.SRC_IN);
                        // An ImageSpan draws its drawable within the drawable's bounds, so they
                        // are set to its intrinsic size; empty bounds would draw nothing.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), indexOf,
                                indexOf + 15 /* Magic number which is the length of placeholder. */, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(ctx);
                        dialogBuilder.setMessage(spannableString);
                        dialogBuilder.setPositiveButton(android.R.string.ok, null);
                        MapUtils.showDialog(dialogBuilder.create());
                        break;
                    }
                }
                // The form is reset for every outcome, including -1: the keyboard is hidden, the
                // subject goes back to the first entry, the date and body are cleared and the
                // creation time is zeroed.
                MapUtils.hideKeyboard(ctx, infocard.reportBodyEdit);
                infocard.subjectSpinner.setSelection(0);
                infocard.dateText.setText(null);
                infocard.creationTimeMillis = 0L;
                infocard.occurrenceDate = null;
                infocard.reportBodyEdit.setText(null);
                // Posted to the scroll view's message queue, so it runs after this method has
                // returned.
                infocard.reportScrollView.post(new DelayedAction(this, 10));

                // A report from a pending entry deletes that entry, resets the id and leaves
                // compose mode. Otherwise the card is restored from the first state that applies:
                // restriction, avoid mode, placemark, then a plain place.
                if (infocard.pendingReportId != -1L) {
                    TripStatsJobIntentService.enqueueDeletePendingReport(infocard.pendingReportId,
                            context);
                    infocard.pendingReportId = -1L;
                    infocard.finishCompose(false);
                } else if (infocard.restriction != null && infocard.geoPlace != null) {
                    // we are done with reporting, restore state
                    infocard.showRestriction(infocard.geoPlace, infocard.restriction);
                } else if (infocard.avoidMode && infocard.geoPlace != null) {
                    infocard.showAvoidPlace(infocard.geoPlace);
                } else if (infocard.placemark != null) {
                    infocard.showPlacemark(infocard.placemark, infocard.poiAmenities);
                } else if (infocard.geoPlace != null) {
                    // For a plain place, resId picks the view: the edit-location icon means a
                    // custom place, an empty poiId means an ordinary place with its favorite, and
                    // a non-empty poiId means a POI favorite with amenities.
                    if (infocard.resId == R.drawable.ic_outline_edit_location_24) {
                        infocard.showCustomPlace(infocard.geoPlace);
                    } else if (TextUtils.isEmpty(infocard.geoPlace.poiId)) {
                        infocard.showPlaceWithFavorite(infocard.geoPlace, infocard.favorite);
                    } else {
                        infocard.showFavoriteGeoPlace(infocard.geoPlace,
                                infocard.poiAmenities, infocard.resId);
                    }
                }
                break;
            }
            case "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker":
                // Only the restrictions-count result is handled. The street-view image is made
                // visible again before the count is looked at.
                if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.result_restrictions_count")) {
                    if (((MainActivity) infocard.activityListener).streetViewImage != null) {
                        ((MainActivity) infocard.activityListener).streetViewImage.setVisibility(View.VISIBLE);
                    }
                    final int totalRestrictions = intent.getIntExtra(
                            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.result_restrictions_count", 0);
                    // The bounds may be absent; then the count is still reported but the camera
                    // does not move.
                    final LatLonBounds viewportBounds = (LatLonBounds) MapUtils.getParcelableExtraCompat(intent,
                            "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.result_bounds", LatLonBounds.class);
                    final MainActivity activity = (MainActivity)infocard.activityListener;
                    // Without a map nothing further happens, not even the count message. Existing
                    // shapes are cleared before anything else.
                    if (activity.googleMap != null) {
                        activity.mapController.clearShapes();
                        // indicate total results
                        if (totalRestrictions > 0) {
                            // The plural form follows the count, formatted with the number itself,
                            // so 1 and 3 pick their own quantity strings.
                            final String message = activity.getResources().getQuantityString(
                                    R.plurals.app_mapshapesResults, totalRestrictions, totalRestrictions);
                            final SharedPreferences prefs = MapUtils.getPreferences(activity);
                            // Once the do-not-remind preference is true, the count shows as a
                            // toast. Until then, a dialog adds a tap hint and a Do not remind
                            // button handled by MainActivityClickListener.
                            if (prefs.getBoolean(
                                    "PREFS_DO_NOT_REMIND_RESTRICTIONS_USAGE", false)) {
                                MapUtils.showToast(activity, 0, message);
                            } else {
                                final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
                                dialogBuilder.setMessage(IntentFactory.concat(message,
                                        "\n\nHint: Tap on any dotted line to view the road restriction info."));
                                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                                dialogBuilder.setNeutralButton("Do not remind", new MainActivityClickListener(activity, 0));
                                MapUtils.showDialog(dialogBuilder.create());
                            }
                            // When restrictions are shown, traffic display is switched off on the
                            // map, in the drawer's checkbox and in the stored preference together,
                            // so the three stay in agreement.
                            if (prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false)) {
                                activity.googleMap.setTrafficEnabled(false);
                                activity.navigationView.getMenu().findItem(R.id.nav_map_traffic).setChecked(false);
                                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false)
                                        .apply();
                            }
                            if (viewportBounds != null) {
                                // This is the same teardown and 500 ms deferred fit as the POI
                                // bounds branch, with 1 instead of 0 as MapFitRunnable's third
                                // argument.
                                if (activity.infocardFragment.isVisible()) {
                                    activity.infocardFragment.resetCard();
                                    if (activity.placeMarker != null && activity.placeMarker.isVisible()) {
                                        activity.placeMarker.setVisible(false);
                                    }
                                    if (activity.destinationMarker != null && activity.destinationMarker.isVisible()) {
                                        activity.destinationMarker.setVisible(false);
                                    }
                                    activity.bottomBarView.setVisibility(View.GONE);
                                    activity.nextPlace = null;
                                    activity.pendingRouteInfo = null;
                                    activity.resultsPanelView.setVisibility(View.GONE);
                                    activity.selectedPlace = null;
                                    activity.placeList = null;
                                    MapUtils.fadeIn(activity.bannerView);
                                    try {
                                        final FragmentManager fm = activity.getSupportFragmentManager();
                                        FragmentTransaction ft = fm.beginTransaction();
                                        ft.setCustomAnimations(android.R.anim.fade_out,
                                                android.R.anim.fade_out, 0, 0);
                                        ft.remove(activity.infocardFragment);
                                        ft.commit();
                                    } catch (IllegalStateException ignore) {}

                                    final LatLngBounds viewBounds = MapUtils.toLatLngBounds(viewportBounds);
                                    final Handler handler = activity.handler6;
                                    if (handler != null) {
                                        handler.postDelayed(new MapFitRunnable(activity, viewBounds, 1), 500L);
                                    }
                                    if (activity.itineraryBundle != null) {
                                        final ActivityResultLauncher itineraryLauncher =
                                                activity.itineraryLauncher;
                                        if (itineraryLauncher != null) {
                                            final Intent itineraryIntent = new Intent(activity,
                                                    ItinerariesActivity.class)
                                                    .putExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle",
                                                            activity.itineraryBundle);
                                            itineraryLauncher.launch(itineraryIntent);
                                        }
                                        activity.itineraryBundle = null;
                                    } else if (activity.viaBundle != null) {
                                        final ActivityResultLauncher viaLauncher = activity.viaLauncher;
                                        if (viaLauncher != null) {
                                            final Intent viaIntent = new Intent(activity, ViaActivity.class)
                                                    .putExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_bundle", activity.viaBundle);
                                            viaLauncher.launch(viaIntent);
                                        }
                                        activity.viaBundle = null;
                                    }
                                } else {
                                    // With the card hidden, the map fits at once with 48 dp
                                    // padding, retrying with the explicit screen size if the map
                                    // view has not been laid out.
                                    final LatLngBounds viewBounds = MapUtils.toLatLngBounds(viewportBounds);
                                    final int padding = Math.round(48F * activity.getResources().getDisplayMetrics().density);
                                    CameraUpdate cameraUpdate;
                                    try {
                                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(viewBounds, padding);
                                        activity.googleMap.animateCamera(cameraUpdate);
                                    } catch (IllegalStateException ignore) {
                                        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(viewBounds, dm.widthPixels, dm.heightPixels, padding);
                                        activity.googleMap.animateCamera(cameraUpdate);
                                    }
                                }
                            }
                        } else if (totalRestrictions == 0) {
                            MapUtils.showToastResource(activity, R.string.app_noShapes, Toast.LENGTH_SHORT);
                        } else {
                            MapUtils.showToastResource(activity, R.string.app_mapshapesException, Toast.LENGTH_SHORT);
                        }
                    }
                }
                break;
        }
    }
}
