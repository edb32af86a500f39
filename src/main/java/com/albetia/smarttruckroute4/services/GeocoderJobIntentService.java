/*
 * Runs geocoding requests in the background. Static start methods pack a query into an Intent and
 * enqueue it, onHandleWork picks a branch by action, and answers go back as local broadcasts on
 * one action string that echo the caller's request code. Free text is first tested as a from/to
 * route, decimal coordinates, one of three UTM forms or a store number, and only then sent to the
 * platform Geocoder, with an HTTP lookup through ParcelUtils as fallback. putResults turns Address
 * lists into GeoPlace arrays with a result count, appendSavedPlaces adds matching favorites after
 * them, and navigation links become a Route plus Vehicle.
 */
package com.albetia.smarttruckroute4.services;

import app.intents.IntentFactory;

import androidx.core.app.JobIntentService;

import app.route.GeoBorderContract;
import app.route.RouteProvider;
import app.route.RouteManager;
import app.route.AppConfig;

import calendar.style.CalendarItemStyle;

import app.storage.GeoMath;

import app.settings.SettingsPrefs;
import app.settings.VehicleSettingsFragment;

import app.chatbot.MapMarker;
import app.chatbot.MapUtils;

import app.core.ParcelUtils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;

import java.util.Objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The service keeps no instance fields, so each request stands alone. Its inputs arrive as Intent
 * extras, and its answer is an Intent with action "…geocoder_intent_service" sent through
 * LocalBroadcastManager. That answer carries the caller's request code so receivers can tell
 * replies apart.
 */
public class GeocoderJobIntentService extends JobIntentService {

    /**
     * Matches text that ends in exactly five digits after at least one other character, such as
     * "Town, ST 12345". putResults uses it so a postal code is not inserted a second time in front
     * of a "USA" line. A string of only five digits does not match, because .+ needs one character
     * first.
     */
    public static final Pattern ZIP_SUFFIX_PATTERN = Pattern.compile("^.+(\\d{5})$");

    /**
     * Group 1 captures a leading house number: digits, optionally joined by hyphens to more digit
     * runs, followed by the end or by whitespace and anything. "1600" and "12-4 Elm St" match with
     * groups "1600" and "12-4". "12A Elm" does not match, since a letter right after the digits is
     * neither space nor end. The pattern drives house-number extraction in putResults and the hack
     * that prefixes a zero.
     */
    public static final Pattern HOUSE_NUMBER_PATTERN = Pattern.compile("^(\\d+(?:-\\d+)*)(?:\\s+.*)?$");

    /**
     * Flag 32 is Pattern.DOTALL. Group 1 is a latitude from -90 to 90 and group 2 a longitude from
     * -180 to 180. Each takes an optional sign and decimals, and the two are separated by a comma
     * with optional spaces. The ends 90 and 180 accept only zero decimals, so "90.5, 10" fails
     * while "-33.9, 151.2" matches with groups "-33.9" and "151.2".
     */
    public static final Pattern LAT_LON_PATTERN = Pattern.compile("^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))\\s*$", 32);

    /**
     * Splits "from A to B" into group 1 = A and group 2 = B. Only the keywords are
     * case-insensitive, through the inline (?i:) groups. The first group is lazy, so "from A to B
     * to C" yields A and "B to C".
     */
    public static final Pattern FROM_TO_PATTERN = Pattern.compile("^(?i:\\s*from\\s+)(.+?)(?i:\\s+to\\s+)(.+)$");

    /**
     * This is FROM_TO_PATTERN in reverse order. "to B from A" gives group 1 = B, the destination,
     * and group 2 = A, so callers swap the groups when they assign from and to.
     */
    public static final Pattern TO_FROM_PATTERN = Pattern.compile("^(?i:\\s*to\\s+)(.+?)(?i:\\s+from\\s+)(.+)$");

    public static final Pattern UTM_COMPACT_PATTERN = Pattern.compile("^([1-9]|[1-5][0-9]|60)([cdefghjklmnpqrstuvwx]|[CDEFGHJKLMNPQRSTUVWX])(\\d+)$");

    /**
     * Zone and band, then easting and northing separated by whitespace. Each is a plain or decimal
     * number with no sign or exponent. "17T 630084 4833438" gives groups "17", "T", "630084" and
     * "4833438".
     */
    public static final Pattern UTM_PATTERN = Pattern.compile("^([1-9]|[1-5][0-9]|60)([cdefghjklmnpqrstuvwx]|[CDEFGHJKLMNPQRSTUVWX])\\s+([0-9]*\\.?[0-9]+)\\s+([0-9]*\\.?[0-9]+)$");

    /**
     * Easting, northing, then zone and band at the end, separated by commas with optional spaces,
     * as in "630084, 4833438, 17T". The trailing zone part keeps LAT_LON_PATTERN, which is tested
     * earlier and anchored after the longitude, from matching it.
     */
    public static final Pattern UTM_REVERSED_PATTERN = Pattern.compile("^([0-9]*\\.?[0-9]+)\\s*,\\s*([0-9]*\\.?[0-9]+)\\s*,\\s*([1-9]|[1-5][0-9]|60)([cdefghjklmnpqrstuvwx]|[CDEFGHJKLMNPQRSTUVWX])$");

    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE. Group 1 is a chain name of at least two characters, and
     * group 2 is the store number after whitespace and "#", with leading zeros dropped by 0*.
     * Anything after the digits is ignored. "abc stop #0042 north" gives "abc stop" and "42", and
     * "#000" still gives "0" because \d+ needs one digit.
     */
    public static final Pattern STORE_NUMBER_PATTERN = Pattern.compile("^\\s*(.{2,})\\s+#0*(\\d+).*$", 2);

    /**
     * This is the first of six case-insensitive chain-name patterns. They are tested in this order
     * against the trimmed group 1 of STORE_NUMBER_PATTERN, and the first match selects the
     * category and chain id passed to findStores. This one accepts the name alone or in plural.
     */
    public static final Pattern WALMART_PATTERN = Pattern.compile("^walmarts?$", 2);

    /**
     * Accepts the bare name, its plural or possessive, optionally followed by a truck stop or
     * travel center phrase. Spaces inside those phrases are optional, and plurals are allowed.
     */
    public static final Pattern PILOT_PATTERN = Pattern.compile("^pilot(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*centers?))?$", 2);

    /**
     * Requires whitespace between the two name words. The possessive, plural and trailing truck
     * stop or travel plaza phrases are all optional.
     */
    public static final Pattern FLYING_J_PATTERN = Pattern.compile("^flying\\s+j(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*plazas?))?$", 2);

    /**
     * The apostrophe is optional and the final s is required. A truck stop or travel stop phrase,
     * singular or plural, may follow.
     */
    public static final Pattern LOVES_PATTERN = Pattern.compile("^love'?s(?:\\s+(?:truck|travel)\\s*stops?)?$", 2);

    /**
     * Accepts the long form with an optional trailing phrase, or the two-letter short form. The
     * short form allows optional space between the letters and an optional possessive or plural,
     * and either form may end with an optional truck stop phrase.
     */
    public static final Pattern TRAVEL_CENTERS_PATTERN = Pattern.compile("^(?:travel\\s*centers(?:\\s+of\\s+america)?|t\\s*a(?:'s|s)?)(?:\\s+truck\\s*stops?)?$", 2);

    /**
     * The optional l lets both spellings match. The possessive, plural and truck stop or stopping
     * center phrases are optional.
     */
    public static final Pattern PETRO_PATTERN = Pattern.compile("^petrol?(?:'s|s)?(?:\\s+(?:truck\\s*stops?|stopping\\s*centers?))?$", 2);

    /**
     * Builds an Address in Locale.US from the cursor's current row, reading columns by name, so
     * they may come in any order and unknown ones are skipped; the cursor is not moved. findStores
     * calls it for local store rows and for server refresh rows. A third address line is composed
     * from locality, admin area and postal code: "Town", "ST" and "12345" give "Town, ST 12345".
     * Nothing is set when all three are empty.
     */
    public static Address addressFromCursor(Cursor cursor) {
        Address address = new Address(Locale.US);
        int columnCount = cursor.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            switch (cursor.getColumnName(i)) {
                case "_data1":
                    // Coordinates are set only for non-null cells. A row without them leaves
                    // hasLatitude or hasLongitude false, and putResults later drops that address.
                    if (!cursor.isNull(i)) {
                        address.setLatitude(cursor.getDouble(i));
                    }
                    break;
                case "_data2":
                    if (!cursor.isNull(i)) {
                        address.setLongitude(cursor.getDouble(i));
                    }
                    break;
                case "_data3": {
                    String string = cursor.getString(i);
                    address.setFeatureName(string);
                    address.setAddressLine(0, string);
                    break;
                }
                case "_data6":
                    address.setAddressLine(1, cursor.getString(i));
                    break;
                case "_data9":
                    address.setLocality(cursor.getString(i));
                    break;
                case "_data10":
                    address.setAdminArea(cursor.getString(i));
                    break;
                case "_data11":
                    address.setPostalCode(cursor.getString(i));
                    break;
                case "_data13":
                    address.setPhone(cursor.getString(i));
                    break;
                // A new one-entry Bundle replaces any extras. Its poiid is read by findStores to
                // refresh stale rows, and by putResults, which copies it as a string into poiId.
                case "_data15": {
                    Bundle bundle = new Bundle(1);
                    bundle.putLong("poiid", cursor.getLong(i));
                    address.setExtras(bundle);
                    break;
                }
                default:
                    break;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(address.getLocality())) {
            sb.append(address.getLocality());
        }
        if (!TextUtils.isEmpty(address.getAdminArea())) {
            // Separators depend on what came before: ", " goes only between locality and admin
            // area, and a single space goes before the postal code. A missing locality therefore
            // gives "ST 12345", and a lone postal code gives "12345".
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.getAdminArea());
        }
        if (!TextUtils.isEmpty(address.getPostalCode())) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(address.getPostalCode());
        }
        if (sb.length() > 0) {
            address.setAddressLine(2, sb.toString());
        }
        return address;
    }

    /**
     * Converts geocoder addresses into GeoPlace objects, stored as a Parcelable array under
     * extra_results, and always writes extra_results_count; it returns the same Intent it was
     * given. Only addresses with both latitude and longitude are kept, so the count can be lower
     * than the list size and is 0 for an empty list. When mode is 0 and query is coordinate text,
     * a place for the typed point may be put in front. Callers that already placed the point first
     * pass mode 1.
     */
    public static Intent putResults(Intent intent, List<Address> list, String query, int mode) {
        int size = list.size();
        if (size > 0) {
            ArrayList<GeoPlace> geoPlaces = new ArrayList<>(size);
            for (Address next : list) {
                // Entries without both coordinates are skipped here and never counted.
                if (next.hasLatitude() && next.hasLongitude()) {
                    GeoPlace.Builder builder = new GeoPlace.Builder(0);
                    // getMaxAddressLineIndex returns -1 for an address with no lines, so lineCount
                    // is 0 and addressLine stays null.
                    int lineCount = next.getMaxAddressLineIndex() + 1;
                    String addressLine = lineCount > 0 ? next.getAddressLine(0) : null;
                    String featureName = next.getFeatureName();
                    if (featureName != null) {
                        Matcher matcher = HOUSE_NUMBER_PATTERN.matcher(featureName);
                        if (matcher.matches() && addressLine != null && (addressLine.startsWith(featureName) || addressLine.endsWith(featureName))) {
                            builder.houseNumber = matcher.group(1);
                            builder.name = addressLine;
                        } else {
                            builder.name = featureName;
                            if (addressLine != null) {
                                Matcher matcher2 = (addressLine.equals(featureName) && lineCount > 1) ? HOUSE_NUMBER_PATTERN.matcher(next.getAddressLine(1)) : HOUSE_NUMBER_PATTERN.matcher(addressLine);
                                if (matcher2.matches()) {
                                    builder.houseNumber = matcher2.group(1);
                                }
                            }
                        }
                    }
                    // Extras are optional. place_id, a viewport Bundle with northeast and
                    // southwest corner bundles, and the poiid set by addressFromCursor each fill
                    // their field only when present.
                    Bundle extras = next.getExtras();
                    if (extras != null) {
                        if (extras.containsKey("place_id")) {
                            builder.placeId = extras.getString("place_id");
                        }
                        Bundle bundle = extras.getBundle("viewport");
                        if (bundle != null) {
                            BaseBundle northeast = bundle.getBundle("northeast");
                            BaseBundle southwest = bundle.getBundle("southwest");
                            if (northeast != null && northeast.containsKey("lat") && northeast.containsKey("lat") && southwest != null && southwest.containsKey("lat") && southwest.containsKey("lng")) {
                                double d = southwest.getDouble("lat");
                                double d2 = southwest.getDouble("lng");
                                double d3 = northeast.getDouble("lat");
                                double d4 = northeast.getDouble("lng");
                                // Both corners go through LatLonBounds.Builder include, so the
                                // bounds come from the builder's handling of the two points rather
                                // than from a fixed corner order.
                                LatLonBounds.Builder builder2 = new LatLonBounds.Builder();
                                builder2.include(new LatLon(d, d2));
                                builder2.include(new LatLon(d3, d4));
                                builder.bounds = builder2.build();
                            }
                        }
                        if (extras.containsKey("poiid")) {
                            builder.poiId = Long.toString(extras.getLong("poiid"));
                        }
                    }
                    builder.latLon = new LatLon(next.getLatitude(), next.getLongitude());
                    // The address text joins every line with ", ", and before a "USA" line it
                    // inserts the postal code unless the text already ends in five digits. Lines
                    // "Store", "12 Oak Rd", "Town, ST", "USA", with feature "Store" and postal
                    // code "12345", give "12 Oak Rd, Town, ST 12345, USA". An address without
                    // lines gets null.
                    int maxAddressLineIndex = next.getMaxAddressLineIndex() + 1;
                    String str3;
                    if (maxAddressLineIndex > 0) {
                        StringBuilder sb2 = new StringBuilder();
                        for (int i2 = 0; i2 < maxAddressLineIndex; i2++) {
                            String addressLine2 = next.getAddressLine(i2);
                            if (sb2.length() > 0) {
                                if ("USA".equals(addressLine2) && !TextUtils.isEmpty(next.getPostalCode()) && !ZIP_SUFFIX_PATTERN.matcher(sb2.toString()).matches()) {
                                    sb2.append(" ");
                                    sb2.append(next.getPostalCode());
                                }
                                sb2.append(", ");
                            }
                            if (i2 != 0 || !addressLine2.equals(next.getFeatureName())) {
                                sb2.append(addressLine2);
                            }
                        }
                        str3 = sb2.toString().trim();
                    } else {
                        str3 = null;
                    }
                    builder.address = str3;
                    builder.street = next.getThoroughfare();
                    builder.subLocality = next.getSubLocality();
                    builder.locality = next.getLocality();
                    builder.adminArea = next.getAdminArea();
                    builder.postalCode = next.getPostalCode();
                    builder.country = next.getCountryName();
                    builder.phone = next.getPhone();
                    builder.setUrl(next.getUrl());
                    geoPlaces.add(builder.build());
                }
            }
            // size now counts the kept places. If none were kept, extra_results is not written at
            // all and the count becomes 0.
            size = geoPlaces.size();
            if (size > 0) {
                // The places are copied into a Parcelable[] for putExtra, and readers get them
                // back through MapUtils.getGeoPlacesExtra.
                Parcelable[] parcelableArr = new Parcelable[size];
                for (int i3 = 0; i3 < size; i3++) {
                    parcelableArr[i3] = geoPlaces.get(i3);
                }
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results", parcelableArr);
            }
        }
        // When the query was typed as coordinates, put a place for the exact point in front of the results.
        if (mode == 0 && query != null && size > 0) {
            // This step needs mode 0, a query and at least one kept place, and the query must
            // match LAT_LON_PATTERN in full. Text like "40.5, -75.2" qualifies; an ordinary
            // address does not.
            Matcher matcher3 = LAT_LON_PATTERN.matcher(query);
            if (matcher3.matches()) {
                String group = matcher3.group(1);
                Objects.requireNonNull(group);
                double parseDouble = Double.parseDouble(group);
                String group2 = matcher3.group(2);
                Objects.requireNonNull(group2);
                double parseDouble2 = Double.parseDouble(group2);
                // The array is read back from the intent just written. Only its first place is
                // compared with the typed point.
                GeoPlace[] geoPlaceArr = (GeoPlace[]) MapUtils.getGeoPlacesExtra(intent, "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
                if (geoPlaceArr != null && geoPlaceArr.length > 0) {
                    GeoPlace geoPlace = geoPlaceArr[0];
                    float[] fArr = new float[1];
                    LatLon latLon = geoPlace.latLon;
                    // Location.distanceBetween writes the distance in meters into fArr[0].
                    Location.distanceBetween(parseDouble, parseDouble2, latLon.lat, latLon.lon, fArr);
                    float f2 = fArr[0];
                    // Within 30 m the first result stands for the point itself, and the array is
                    // left unchanged. Beyond that, one slot is added and size grows by one, so the
                    // count written at the end matches the new array.
                    if (f2 > 30.0f) {
                        size++;
                        GeoPlace[] geoPlaceArr2 = new GeoPlace[size];
                        // After the increment, size is 2 when only one place existed. A named
                        // point is built when that is so or when the first result lies within 800
                        // m; otherwise the point is labeled with LatLon.toString. With three
                        // places and the first 500 m away, size becomes 4 and the point gets a
                        // name. With three places 2 km away, it gets the coordinate text.
                        if (size != 2 && !(f2 <= 800.0f)) {
                            GeoPlace.Builder builder3 = new GeoPlace.Builder(0);
                            builder3.setLatLon(parseDouble, parseDouble2);
                            builder3.name = new LatLon(parseDouble, parseDouble2).toString();
                            geoPlaceArr2[0] = builder3.build();
                        } else {
                            // The name joins the first result's subLocality, locality and
                            // adminArea with ", ". Locality is skipped when it equals subLocality,
                            // and so is any part GeoPlace.hasText rejects. Parts "Midtown", "Town"
                            // and "ST" give "Midtown, Town, ST". The new place keeps the typed
                            // coordinates but takes address, country and postal code from that
                            // result.
                            StringBuilder sb3 = new StringBuilder();
                            boolean z2 = false;
                            String str4 = geoPlace.subLocality;
                            if (GeoPlace.hasText(str4)) {
                                sb3.append(str4.trim());
                                z2 = true;
                            }
                            String str5 = geoPlace.locality;
                            if (GeoPlace.hasText(str5) && !str5.equals(str4)) {
                                if (z2) {
                                    sb3.append(", ");
                                    sb3.append(str5.trim());
                                } else {
                                    sb3.append(str5.trim());
                                    z2 = true;
                                }
                            }
                            String str6 = geoPlace.adminArea;
                            if (GeoPlace.hasText(str6)) {
                                if (z2) {
                                    sb3.append(", ");
                                    sb3.append(str6.trim());
                                } else {
                                    sb3.append(str6.trim());
                                }
                            }
                            String trim = sb3.toString().trim();
                            // If no part had text, the point falls back to the coordinate label,
                            // so the first slot is always filled.
                            if (!TextUtils.isEmpty(trim)) {
                                GeoPlace.Builder builder4 = new GeoPlace.Builder(0);
                                builder4.setLatLon(parseDouble, parseDouble2);
                                builder4.name = trim;
                                builder4.address = geoPlace.address;
                                builder4.subLocality = str4;
                                builder4.locality = str5;
                                builder4.adminArea = str6;
                                builder4.country = geoPlace.country;
                                builder4.postalCode = geoPlace.postalCode;
                                geoPlaceArr2[0] = builder4.build();
                            } else {
                                GeoPlace.Builder builder5 = new GeoPlace.Builder(0);
                                builder5.setLatLon(parseDouble, parseDouble2);
                                builder5.name = new LatLon(parseDouble, parseDouble2).toString();
                                geoPlaceArr2[0] = builder5.build();
                            }
                        }
                        // The original places move up one slot behind the new point and replace
                        // the stored array.
                        System.arraycopy(geoPlaceArr, 0, geoPlaceArr2, 1, geoPlaceArr.length);
                        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results", geoPlaceArr2);
                    }
                }
            }
        }
        // extra_results_count is written on every path, including empty input, so readers can rely
        // on it. appendSavedPlaces may raise it later.
        return intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", size);
    }

    /**
     * Queues a reverse lookup for one coordinate pair, with at most one result and the caller's
     * request code. The Intent comes from IntentFactory.create with the get_from_location action.
     * The platform Geocoder is tried first, since http-only is false.
     */
    public static void startGetFromLocation(Context context, double d, double d2, long j) {
        Context applicationContext = context.getApplicationContext();
        Intent g = IntentFactory.create(applicationContext, GeocoderJobIntentService.class, "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_from_location");
        g.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_latitude", d);
        g.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_longitude", d2);
        g.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_max_results", 1);
        g.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code", j);
        g.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
        // Every starter passes this same job id with this service class to enqueueWork.
        // JobIntentService hands queued work to onHandleWork one item at a time on a background
        // thread.
        JobIntentService.enqueueWork(applicationContext, GeocoderJobIntentService.class, 2147474647, g);
    }

    /**
     * Queues a forward lookup of the GeoPlace's address text with request code 255, the
     * house-number hack on and http-only on. The platform Geocoder is therefore skipped, and only
     * ParcelUtils.getFromLocationName is asked. The reply carries the original GeoPlace back.
     */
    public static void startGetFromGeoPlace(Context context, GeoPlace geoPlace) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, GeocoderJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_from_location_name_with_geoplace");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_location", geoPlace);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code", 255L);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_hack", true);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_use_http_only", true);
        JobIntentService.enqueueWork(applicationContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Queues a name search limited to a box, given as lower-left latitude and longitude then
     * upper-right latitude and longitude, with the hack and http-only both off. The text may still
     * turn out to be a route, coordinates, UTM or a store number before the box is used.
     */
    public static void startGetFromLocationNameWithBounds(Context context, String str, int i, double d, double d2, double d3, double d4, long j) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, GeocoderJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_from_location_name_with_bounds");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_name", str);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_max_results", i);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_lower_left_latitude", d);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_lower_left_longitude", d2);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_upper_right_latitude", d3);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_upper_right_longitude", d4);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code", j);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_hack", false);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
        JobIntentService.enqueueWork(applicationContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Queues a plain name search. z turns on the house-number hack, and z2 restricts the lookup to
     * ParcelUtils, skipping the platform Geocoder.
     */
    public static void startGetFromLocationName(Context context, String str, int i, long j, boolean z, boolean z2) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, GeocoderJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_from_location_name");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_name", str);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_max_results", i);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code", j);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_hack", z);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_use_http_only", z2);
        JobIntentService.enqueueWork(applicationContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Queues parsing of a navigation link, marked with request code 252. location becomes the
     * route start unless the link's saddr text is geocoded to a place.
     */
    public static void startGetFromUri(Context context, Uri uri, Location location) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, GeocoderJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_from_locations_for_uri");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_for_uri", uri);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_location", location);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code", 252L);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_hack", false);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
        JobIntentService.enqueueWork(applicationContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Dispatches on the Intent action, and an unknown action does nothing. Missing extras fall
     * back to 5 results, request code 0, coordinates 0.0 and false flags. Results go out as local
     * broadcasts, sent either here or by the helpers it calls.
     */
    @Override
    public final void onHandleWork(Intent intent) {
        String action = intent.getAction();
        // Looks up the postal code for a point through the query_zipcode_from_server path of the
        // GeoBorderContract provider, passing the getDeviceHash value as PARAM_SERIAL and the
        // coordinates as text. The reply echoes the coordinates and request code.
        if ("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_postalcode_from_position".equals(action)) {
            double latitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_latitude", 0.0);
            double longitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_longitude", 0.0);
            long requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L);
            Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
            result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_latitude", latitude);
            result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_longitude", longitude);
            result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
            Uri uri = GeoBorderContract.CONTENT_URI.buildUpon().appendPath("query_zipcode_from_server")
                    .appendQueryParameter("PARAM_SERIAL", RouteManager.getInstance().getDeviceHash("ttt"))
                    .appendQueryParameter("PARAM_LATITUDE", Double.toString(latitude))
                    .appendQueryParameter("PARAM_LONGITUDE", Double.toString(longitude)).build();
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    // Only the _data11 column of the first row is read. getColumnIndexOrThrow
                    // throws if the provider leaves that column out, and the finally still closes
                    // the cursor.
                    if (MapUtils.moveToFirstSafely(cursor)) {
                        result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_rseult_postalcode", cursor.getString(cursor.getColumnIndexOrThrow("_data11")));
                    }
                } finally {
                    cursor.close();
                }
            }
            // The broadcast goes out even when no row came back; the postal code extra is then
            // absent.
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } else if ("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_from_location".equals(action)) {
            geocodeLocation(intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_latitude", 0.0),
                    intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_longitude", 0.0),
                    intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_max_results", 5),
                    intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L),
                    intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false), 0, null);
        } else if ("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_from_location_name".equals(action)) {
            // Forward lookup of free text. geocodeLocationName repeats the route, coordinate, UTM
            // and store checks before geocoding.
            geocodeLocationName(intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_name"),
                    intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_max_results", 5),
                    intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L),
                    intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_hack", false),
                    intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false));
        } else if ("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_from_location_name_with_bounds".equals(action)) {
            // Bounded name search. The text is tried in a fixed order: a from/to route, decimal
            // coordinates, the three UTM forms, a store number, and only then geocoding in a box.
            // The first form that resolves sends its broadcast and returns. name must be non-null,
            // because every matcher reads it.
            String name = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_name");
            int maxResults = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_max_results", 5);
            double lowerLeftLatitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_lower_left_latitude", 0.0);
            double lowerLeftLongitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_lower_left_longitude", 0.0);
            double upperRightLatitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_upper_right_latitude", 0.0);
            double upperRightLongitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_upper_right_longitude", 0.0);
            long requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L);
            boolean hack = intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_hack", false);
            boolean httpOnly = intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
            // Both orders produce the same from and to. Text matching neither leaves both null,
            // and the route check below is skipped.
            Matcher matcher = FROM_TO_PATTERN.matcher(name);
            String from;
            String to;
            if (matcher.matches()) {
                from = matcher.group(1);
                to = matcher.group(2);
            } else {
                Matcher matcher1 = TO_FROM_PATTERN.matcher(name);
                if (matcher1.matches()) {
                    from = matcher1.group(2);
                    to = matcher1.group(1);
                } else {
                    to = null;
                    from = null;
                }
            }
            // A route needs both ends non-empty. geocodeRoute then resolves each end and
            // broadcasts on its own.
            if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
                geocodeRoute(from, to, maxResults, requestCode, hack, httpOnly);
                return;
            }
            // Typed coordinates are reverse geocoded in mode 1, which puts the typed point first,
            // with the original text as its feature name.
            Matcher latLonMatcher = LAT_LON_PATTERN.matcher(name);
            if (latLonMatcher.matches()) {
                String latText = latLonMatcher.group(1);
                String lonText = latLonMatcher.group(2);
                if (latText != null && lonText != null) {
                    // A NumberFormatException is swallowed, and the text moves on to the UTM
                    // checks.
                    try {
                        double lat = Double.parseDouble(latText);
                        double lon = Double.parseDouble(lonText);
                        geocodeLocation(lat, lon, maxResults, requestCode, httpOnly, 1, name);
                        return;
                    } catch (NumberFormatException e) {
                    }
                }
            }
            // Compact UTM splits the digit run at its middle: "12345678" gives easting 1234 and
            // northing 5678. With an odd length such as seven digits, the northing gets the extra
            // digit. A half too long for an int throws, and the catch below lets the text fall
            // through to the next check.
            Matcher utmCompactMatcher = UTM_COMPACT_PATTERN.matcher(name);
            if (utmCompactMatcher.matches()) {
                try {
                    String zoneText = utmCompactMatcher.group(1);
                    Objects.requireNonNull(zoneText);
                    int zone = Integer.parseInt(zoneText);
                    String band = utmCompactMatcher.group(2);
                    Objects.requireNonNull(band);
                    String digits = utmCompactMatcher.group(3);
                    Objects.requireNonNull(digits);
                    int half = digits.length() / 2;
                    int easting = Integer.parseInt(digits.substring(0, half));
                    int northing = Integer.parseInt(digits.substring(half));
                    // CalendarItemStyle's utmToLatLon returns latitude at index 0 and longitude at
                    // index 1, which are then reverse geocoded in mode 1 under the original text.
                    double[] latLon = new CalendarItemStyle(23).utmToLatLon(easting, northing, zone, band);
                    geocodeLocation(latLon[0], latLon[1], maxResults, requestCode, httpOnly, 1, name);
                    return;
                } catch (Exception e) {
                }
            }
            // Spaced UTM with plain or decimal easting and northing. Any exception from parsing or
            // conversion falls through to the next form.
            Matcher utmMatcher = UTM_PATTERN.matcher(name);
            if (utmMatcher.matches()) {
                try {
                    String zoneText = utmMatcher.group(1);
                    Objects.requireNonNull(zoneText);
                    int zone = Integer.parseInt(zoneText);
                    String band = utmMatcher.group(2);
                    Objects.requireNonNull(band);
                    String eastingText = utmMatcher.group(3);
                    Objects.requireNonNull(eastingText);
                    double easting = Double.parseDouble(eastingText);
                    String northingText = utmMatcher.group(4);
                    Objects.requireNonNull(northingText);
                    double northing = Double.parseDouble(northingText);
                    double[] latLon = new CalendarItemStyle(23).utmToLatLon(easting, northing, zone, band);
                    geocodeLocation(latLon[0], latLon[1], maxResults, requestCode, httpOnly, 1, name);
                    return;
                } catch (Exception e) {
                }
            }
            // UTM with the zone at the end. The values are read in the pattern's order (easting,
            // northing, zone, band) before the same conversion.
            Matcher utmReversedMatcher = UTM_REVERSED_PATTERN.matcher(name);
            if (utmReversedMatcher.matches()) {
                try {
                    String eastingText = utmReversedMatcher.group(1);
                    Objects.requireNonNull(eastingText);
                    double easting = Double.parseDouble(eastingText);
                    String northingText = utmReversedMatcher.group(2);
                    Objects.requireNonNull(northingText);
                    double northing = Double.parseDouble(northingText);
                    String zoneText = utmReversedMatcher.group(3);
                    Objects.requireNonNull(zoneText);
                    int zone = Integer.parseInt(zoneText);
                    String band = utmReversedMatcher.group(4);
                    Objects.requireNonNull(band);
                    double[] latLon = new CalendarItemStyle(23).utmToLatLon(easting, northing, zone, band);
                    geocodeLocation(latLon[0], latLon[1], maxResults, requestCode, httpOnly, 1, name);
                    return;
                } catch (Exception e) {
                }
            }
            // Store number: the trimmed chain text picks a category and chain id from the first
            // matching chain pattern. Unknown chains get the sentinel -1, which skips the store
            // search.
            Matcher storeMatcher = STORE_NUMBER_PATTERN.matcher(name);
            if (storeMatcher.matches()) {
                String chainText = storeMatcher.group(1);
                String storeText = storeMatcher.group(2);
                if (chainText != null && storeText != null) {
                    String chain = chainText.trim();
                    String storeId = storeText.trim();
                    int chainId;
                    Integer category;
                    // Known store chains: category filter and chain id
                    if (WALMART_PATTERN.matcher(chain).matches()) {
                        category = 10000010;
                        chainId = 2704;
                    } else if (PILOT_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 573;
                    } else if (FLYING_J_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 138;
                    } else if (LOVES_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 4798;
                    } else if (TRAVEL_CENTERS_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 5001;
                    } else if (PETRO_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 5002;
                    } else {
                        category = null;
                        chainId = -1;
                    }
                    // A store result is broadcast only when it found at least one place. An empty
                    // store result is dropped, and the full text, "#" included, goes on to
                    // ordinary geocoding.
                    if (chainId != -1) {
                        Intent storeResult = findStores(category, chainId, storeId, maxResults, requestCode);
                        if (storeResult.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) > 0) {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(storeResult);
                            return;
                        }
                    }
                }
            }
            Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
            String query;
            // The hack prefixes a bare house number with "0"
            if (hack && HOUSE_NUMBER_PATTERN.matcher(name).matches()) {
                query = new StringBuffer(name).insert(0, "0").toString();
            } else {
                query = name;
            }
            List<Address> list = null;
            if (!httpOnly) {
                try {
                    new Geocoder(this).getFromLocationName(query, maxResults, lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude);
                    // list takes the result of the search in the fixed box held in northAmerica
                    // when that finds anything, and an unbounded search otherwise. An IOException
                    // from any of these calls leaves list null, and so does http-only mode, which
                    // skips the platform Geocoder.
                    List<Address> northAmerica = new Geocoder(this).getFromLocationName(query, maxResults, 23.700000762939453, -127.5999984741211, 50.29999923706055, -59.4);
                    list = northAmerica == null || northAmerica.isEmpty() ? new Geocoder(this).getFromLocationName(query, maxResults) : northAmerica;
                } catch (IOException e) {
                }
            }
            // ParcelUtils is asked with the caller's box only when the Geocoder gave nothing and
            // either the request is http-only or MapUtils.isOffline returns false. Otherwise the
            // Geocoder list, possibly empty, is kept.
            List<Address> addresses = (list == null || list.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))
                    ? ParcelUtils.getFromLocationNameInBounds(query, maxResults, lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude, RouteManager.getInstance().getDeviceHash("ttt"))
                    : list;
            // When addresses is null, geocodeLocationName reruns the text without the box and
            // sends its own broadcast, so this branch sends nothing itself.
            if (addresses == null) {
                geocodeLocationName(name, maxResults, requestCode, hack, httpOnly);
            } else {
                // Results are converted in mode 0, then matching saved places are appended, and
                // the original name, box, flag and request code are echoed.
                Intent results = putResults(result, addresses, name, 0);
                appendSavedPlaces(results, name);
                results.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", name);
                results.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_lower_left_latitude", lowerLeftLatitude);
                results.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_lower_left_longitude", lowerLeftLongitude);
                results.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_upper_right_latitude", upperRightLatitude);
                results.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_upper_right_longitude", upperRightLongitude);
                results.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                results.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(results);
            }
        } else if ("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_from_locations_for_uri".equals(action)) {
            // Turns a navigation link into either a destination place or a full route. Nothing is
            // broadcast in these cases: the link or location is missing; the destination is empty
            // or cannot be resolved; the vehicle type is unknown or its vehConfig does not parse;
            // or a via, avoid or start lookup returns null.
            Uri uri = (Uri) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_for_uri", Uri.class);
            Location location = (Location) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_location", Location.class);
            long requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L);
            boolean hack = intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_hack", false);
            boolean httpOnly = intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
            if (uri != null && location != null) {
                // Only the first daddr value is used. "+" is turned into a space before parsing,
                // so "12+Oak+Rd" becomes "12 Oak Rd".
                List<String> destinations = uri.getQueryParameters("daddr");
                if (!destinations.isEmpty()) {
                    String destination = destinations.get(0);
                    if (destination != null) {
                        destination = destination.replaceAll("\\+", " ");
                    }
                    // MapUtils.parseGeoPlace is tried first. Only when it yields null is the text
                    // geocoded, asking for a single address.
                    GeoPlace place = MapUtils.parseGeoPlace(destination);
                    if (place == null) {
                        if (destination == null || TextUtils.isEmpty(destination)) {
                            return;
                        }
                        String query;
                        if (hack && HOUSE_NUMBER_PATTERN.matcher(destination).matches()) {
                            query = new StringBuffer(destination).insert(0, "0").toString();
                        } else {
                            query = destination;
                        }
                        List<Address> addresses;
                        if (!httpOnly) {
                            try {
                                addresses = new Geocoder(this).getFromLocationName(query, 1);
                            } catch (IOException e) {
                                addresses = null;
                            }
                        } else {
                            addresses = null;
                        }
                        if ((addresses == null || addresses.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))) {
                            addresses = ParcelUtils.getFromLocationName(1, query, RouteManager.getInstance().getDeviceHash("ttt"));
                        }
                        // A null lookup or a zero count ends the request silently. Otherwise the
                        // first place becomes the destination; it can be a saved place appended
                        // after empty geocoder results.
                        if (addresses == null) {
                            return;
                        }
                        Intent results = putResults(new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service"), addresses, destination, 0);
                        appendSavedPlaces(results, destination);
                        if (results.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                            return;
                        }
                        GeoPlace[] places = (GeoPlace[]) MapUtils.getGeoPlacesExtra(results, "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
                        if (places == null || places.length < 1) {
                            return;
                        }
                        place = places[0];
                    }
                    // The route starts at the Location passed to startGetFromUri, converted with
                    // GeoPlace.Builder.
                    Route.Builder builder = new Route.Builder();
                    builder.startPosition = new GeoPlace.Builder(location).build();
                    List<String> pathSegments = uri.getPathSegments();
                    // A second path segment names the vehicle and selects a full route. A link
                    // with one segment or fewer returns only the destination place, in the else
                    // branch below.
                    if (pathSegments.size() > 1) {
                        String vehicleType = pathSegments.get(1);
                        Vehicle vehicle;
                        switch (vehicleType) {
                            // For rv, bus and truck, the first vehConfig value describes the
                            // vehicle, and the saved vehicle settings are used when it is absent.
                            // A vehConfig that does not parse ends the request with no broadcast.
                            // Car always uses Vehicle.preset(0).
                            case "rv": {
                                builder.setType(13);
                                List<String> vehicleConfigs = uri.getQueryParameters("vehConfig");
                                if (vehicleConfigs.isEmpty()) {
                                    vehicle = VehicleSettingsFragment.loadVehicle(this);
                                    break;
                                }
                                vehicle = MapUtils.parseVehicle(vehicleConfigs.get(0));
                                if (vehicle == null) {
                                    return;
                                }
                                break;
                            }
                            case "bus": {
                                builder.setType(16);
                                List<String> vehicleConfigs = uri.getQueryParameters("vehConfig");
                                if (vehicleConfigs.isEmpty()) {
                                    vehicle = VehicleSettingsFragment.loadVehicle(this);
                                    break;
                                }
                                vehicle = MapUtils.parseVehicle(vehicleConfigs.get(0));
                                if (vehicle == null) {
                                    return;
                                }
                                break;
                            }
                            case "car":
                                builder.setType(1);
                                vehicle = Vehicle.preset(0);
                                break;
                            // Truck routes read the first routeType value. 7, 9, 10 and 24 pass
                            // through to setType; any other value, or none, uses 8.
                            case "truck": {
                                List<String> routeTypes = uri.getQueryParameters("routeType");
                                if (routeTypes.isEmpty()) {
                                    builder.setType(8);
                                } else {
                                    switch (routeTypes.get(0)) {
                                        case "7":
                                            builder.setType(7);
                                            break;
                                        case "9":
                                            builder.setType(9);
                                            break;
                                        case "10":
                                            builder.setType(10);
                                            break;
                                        case "24":
                                            builder.setType(24);
                                            break;
                                        default:
                                            builder.setType(8);
                                            break;
                                    }
                                }
                                List<String> vehicleConfigs = uri.getQueryParameters("vehConfig");
                                if (vehicleConfigs.isEmpty()) {
                                    vehicle = VehicleSettingsFragment.loadVehicle(this);
                                    break;
                                }
                                vehicle = MapUtils.parseVehicle(vehicleConfigs.get(0));
                                if (vehicle == null) {
                                    return;
                                }
                                break;
                            }
                            // Any other vehicle segment ends the request with no broadcast.
                            default:
                                return;
                        }
                        // Via points are added in link order. Each value has "+" replaced and is
                        // parsed directly when possible, otherwise geocoded to one address. Each
                        // place used is also queued for a history update through
                        // GeoPlacesJobIntentService.
                        for (String via : uri.getQueryParameters("vaddr")) {
                            if (via != null) {
                                via = via.replaceAll("\\+", " ");
                            }
                            GeoPlace viaPlace = MapUtils.parseGeoPlace(via);
                            if (viaPlace != null) {
                                builder.addViaPlace(viaPlace);
                                GeoPlacesJobIntentService.enqueueUpdateHistory(this, viaPlace, null);
                            } else if (via != null && !TextUtils.isEmpty(via)) {
                                if (hack && HOUSE_NUMBER_PATTERN.matcher(via).matches()) {
                                    via = new StringBuffer(via).insert(0, "0").toString();
                                }
                                List<Address> addresses = null;
                                if (!httpOnly) {
                                    try {
                                        addresses = new Geocoder(this).getFromLocationName(via, 1);
                                    } catch (IOException e) {
                                        addresses = null;
                                    }
                                }
                                if ((addresses == null || addresses.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))) {
                                    addresses = ParcelUtils.getFromLocationName(1, via, RouteManager.getInstance().getDeviceHash("ttt"));
                                }
                                // A null lookup for one via point abandons the whole link. A
                                // lookup that yields no places only skips that via point.
                                if (addresses == null) {
                                    return;
                                }
                                Intent results = putResults(new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service"), addresses, via, 0);
                                appendSavedPlaces(results, via);
                                if (results.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) > 0) {
                                    GeoPlace[] places = (GeoPlace[]) MapUtils.getGeoPlacesExtra(results, "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
                                    if (places != null && places.length > 0) {
                                        GeoPlace found = places[0];
                                        if (found != null) {
                                            builder.addViaPlace(found);
                                            GeoPlacesJobIntentService.enqueueUpdateHistory(this, found, null);
                                        }
                                    }
                                }
                            }
                        }
                        // Avoid points follow the same rules as via points, using the xaddr values
                        // and addAvoidPlace.
                        for (String excluded : uri.getQueryParameters("xaddr")) {
                            if (excluded != null) {
                                excluded = excluded.replaceAll("\\+", " ");
                            }
                            GeoPlace excludedPlace = MapUtils.parseGeoPlace(excluded);
                            if (excludedPlace != null) {
                                builder.addAvoidPlace(excludedPlace);
                                GeoPlacesJobIntentService.enqueueUpdateHistory(this, excludedPlace, null);
                            } else if (excluded != null && !TextUtils.isEmpty(excluded)) {
                                if (hack && HOUSE_NUMBER_PATTERN.matcher(excluded).matches()) {
                                    excluded = new StringBuffer(excluded).insert(0, "0").toString();
                                }
                                List<Address> addresses = null;
                                if (!httpOnly) {
                                    try {
                                        addresses = new Geocoder(this).getFromLocationName(excluded, 1);
                                    } catch (IOException e) {
                                        addresses = null;
                                    }
                                }
                                if ((addresses == null || addresses.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))) {
                                    addresses = ParcelUtils.getFromLocationName(1, excluded, RouteManager.getInstance().getDeviceHash("ttt"));
                                }
                                if (addresses == null) {
                                    return;
                                }
                                Intent results = putResults(new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service"), addresses, excluded, 0);
                                appendSavedPlaces(results, excluded);
                                if (results.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) > 0) {
                                    GeoPlace[] places = (GeoPlace[]) MapUtils.getGeoPlacesExtra(results, "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
                                    if (places != null && places.length > 0) {
                                        GeoPlace found = places[0];
                                        if (found != null) {
                                            builder.addAvoidPlace(found);
                                            GeoPlacesJobIntentService.enqueueUpdateHistory(this, found, null);
                                        }
                                    }
                                }
                            }
                        }
                        // Only the first saddr value is read. Text that must be geocoded and
                        // resolves replaces the device location as start and sets preserveStart. A
                        // null lookup abandons the link, and zero places keep the device location.
                        List<String> starts = uri.getQueryParameters("saddr");
                        if (!starts.isEmpty()) {
                            String start = starts.get(0);
                            if (start != null) {
                                start = start.replaceAll("\\+", " ");
                            }
                            if (MapUtils.parseGeoPlace(start) == null && start != null && !TextUtils.isEmpty(start)) {
                                if (hack && HOUSE_NUMBER_PATTERN.matcher(start).matches()) {
                                    start = new StringBuffer(start).insert(0, "0").toString();
                                }
                                List<Address> addresses;
                                if (!httpOnly) {
                                    try {
                                        addresses = new Geocoder(this).getFromLocationName(start, 1);
                                    } catch (IOException e) {
                                        addresses = null;
                                    }
                                } else {
                                    addresses = null;
                                }
                                if ((addresses == null || addresses.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))) {
                                    addresses = ParcelUtils.getFromLocationName(1, start, RouteManager.getInstance().getDeviceHash("ttt"));
                                }
                                if (addresses == null) {
                                    return;
                                }
                                Intent results = putResults(new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service"), addresses, start, 0);
                                appendSavedPlaces(results, start);
                                if (results.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) > 0) {
                                    GeoPlace[] places = (GeoPlace[]) MapUtils.getGeoPlacesExtra(results, "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
                                    if (places != null && places.length > 0) {
                                        GeoPlace found = places[0];
                                        if (found != null) {
                                            builder.startPosition = found;
                                            GeoPlacesJobIntentService.enqueueUpdateHistory(this, found, null);
                                            builder.preserveStart = true;
                                        }
                                    }
                                }
                            }
                        }
                        // The destination is set and queued for history only after the via, avoid
                        // and start lookups have finished.
                        builder.endPosition = place;
                        GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
                        // Each option counts as on only when its first value is exactly "1".
                        // Absent values or other text leave it off.
                        List<String> minimizeTolls = uri.getQueryParameters("minimizeTolls");
                        builder.setMinimizeTolls(!minimizeTolls.isEmpty() && "1".equals(minimizeTolls.get(0)));
                        List<String> avoidTolls = uri.getQueryParameters("avoidTolls");
                        boolean avoid;
                        if (!avoidTolls.isEmpty() && "1".equals(avoidTolls.get(0))) {
                            avoid = true;
                        } else {
                            avoid = false;
                        }
                        builder.setAvoidTolls(avoid);
                        // This runs after setMinimizeTolls, so avoiding tolls always also sets
                        // minimizeTolls, even when the link left it off.
                        if (avoid) {
                            builder.minimizeTolls = true;
                        }
                        List<String> avoidTunnels = uri.getQueryParameters("avoidTunnels");
                        builder.avoidTunnels = !avoidTunnels.isEmpty() && "1".equals(avoidTunnels.get(0));
                        List<String> avoidWeighStations = uri.getQueryParameters("avoidWeighStations");
                        builder.avoidWeighStations = !avoidWeighStations.isEmpty() && "1".equals(avoidWeighStations.get(0));
                        List<String> avoidBorderCrossings = uri.getQueryParameters("avoidBorderCrossings");
                        builder.avoidBorderCrossings = !avoidBorderCrossings.isEmpty() && "1".equals(avoidBorderCrossings.get(0));
                        List<String> verbose = uri.getQueryParameters("verbose");
                        // Instructions are simplified unless verbose is "1", the reverse of the
                        // other options.
                        builder.simplifiedInstructions = verbose.isEmpty() || !"1".equals(verbose.get(0));
                        // Dropping avoid points, the alternate route and the speed offset come from
                        // the app settings, not from the link.
                        builder.dropAvoidPoints = GeoMath.isDropAvoidPointsEnabled(this);
                        builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                        builder.maxSpeed = MapUtils.getSignedOffset(this);
                        // The reply carries the link, the built Route, the Vehicle and the request
                        // code.
                        Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
                        result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_uri", uri);
                        result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_route", builder.build());
                        result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_vehicle", vehicle);
                        result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
                    } else {
                        Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
                        result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_uri", uri);
                        result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_daddr", place);
                        result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
                    }
                }
            }
        } else if ("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_from_location_name_with_geoplace".equals(action)) {
            // Geocodes the address text of a GeoPlace to one result. When the place is present,
            // the finally always broadcasts a reply carrying the original place. If its address is
            // null or empty, that reply has no count or results at all.
            GeoPlace place = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_location", GeoPlace.class);
            if (place != null) {
                long requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L);
                boolean hack = intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_hack", false);
                boolean httpOnly = intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
                Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
                try {
                    String address = place.address;
                    if (address != null && !TextUtils.isEmpty(address)) {
                        String query;
                        if (hack && HOUSE_NUMBER_PATTERN.matcher(address).matches()) {
                            query = new StringBuffer(address).insert(0, "0").toString();
                        } else {
                            query = address;
                        }
                        List<Address> list = null;
                        IOException error = null;
                        if (!httpOnly) {
                            try {
                                list = new Geocoder(this).getFromLocationName(query, 1);
                            } catch (IOException e) {
                                error = e;
                            }
                        }
                        // Same fallback rule as elsewhere: ParcelUtils is asked only when the
                        // Geocoder list is empty and the request is http-only or online.
                        List<Address> addresses = (list == null || list.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))
                                ? ParcelUtils.getFromLocationName(1, query, RouteManager.getInstance().getDeviceHash("ttt")) : list;
                        // There are three outcomes. A list, even an empty one, goes through
                        // putResults and gets saved places. No list after an IOException gives
                        // count -1 with the exception message. No list otherwise gives count 0,
                        // any saved places and an empty status message.
                        if (addresses != null) {
                            result = putResults(result, addresses, address, 0);
                            appendSavedPlaces(result, address);
                        } else if (error != null) {
                            result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                            result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", error.getMessage());
                        } else {
                            result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                            appendSavedPlaces(result, address);
                            result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", "");
                        }
                    }
                } finally {
                    result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_geoplace", place);
                    result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                    result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
                }
            }
        }
    }

    /**
     * Searches the store provider for a chain id and store number, optionally filtered by
     * category, and returns an Intent without broadcasting it; callers decide whether to send it.
     * The count starts at 0, so a missing cursor or no rows still reads as zero. The chain id,
     * store id and request code are written in the finally on every path, and limit goes to the
     * provider as PARAM_LIMIT.
     */
    public final Intent findStores(Integer category, int chainId, String storeId, int limit, long requestCode) {
        // The path is storeid, then the chain id, then the store id with "%" appended, so store id
        // "42" becomes the segment "42%".
        Uri uri = AppConfig.CONTENT_URI.buildUpon().appendPath("storeid").appendPath(Long.toString(chainId)).appendPath(storeId + "%")
                .appendQueryParameter("PARAM_LIMIT", Integer.toString(limit)).build();
        // The projection lists the columns addressFromCursor maps, plus _data25, which is read
        // below as a time stamp.
        String[] projection = {"_data1", "_data2", "_data3", "_data6", "_data9", "_data10", "_data11", "_data13", "_data15", "_data25"};
        Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
        try {
            String selection;
            String[] selectionArgs;
            // With a category, rows are restricted to _data23 equal to it. A null category passes
            // no selection.
            if (category != null) {
                selectionArgs = new String[]{category.toString()};
                selection = "_data23 = ?";
            } else {
                selection = null;
                selectionArgs = null;
            }
            // Rows come back sorted by _data30 ascending, and that order carries into the results.
            Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, "_data30 ASC");
            if (cursor != null) {
                try {
                    if (MapUtils.moveToFirstSafely(cursor)) {
                        int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_data25");
                        ArrayList<Address> addresses = new ArrayList<>();
                        do {
                            Address address = addressFromCursor(cursor);
                            // Rows with a name are used as they are. A nameless row is refreshed
                            // only when _data25 is null or more than AppConfig.POI_MAX_AGE
                            // milliseconds older than System.currentTimeMillis. A nameless row
                            // that is still fresh is dropped.
                            if (TextUtils.isEmpty(address.getFeatureName())) {
                                // Nameless or stale entries are refreshed from the server by poi id
                                if (cursor.isNull(columnIndexOrThrow)
                                        || System.currentTimeMillis() - cursor.getLong(columnIndexOrThrow) > AppConfig.POI_MAX_AGE) {
                                    BaseBundle extras = address.getExtras();
                                    if (extras != null) {
                                        // The poi id comes from the extras addressFromCursor built
                                        // from _data15. -1 means none and skips the refresh.
                                        long poiId = extras.getLong("poiid", -1L);
                                        if (poiId != -1L) {
                                            Uri poiUri = AppConfig.CONTENT_URI.buildUpon().appendPath("poiid_server")
                                                    .appendPath(Long.toString(poiId)).build();
                                            Cursor poiCursor = getContentResolver().query(poiUri, projection, null, null, null);
                                            if (poiCursor != null) {
                                                try {
                                                    if (MapUtils.moveToFirstSafely(poiCursor)) {
                                                        Address poiAddress = addressFromCursor(poiCursor);
                                                        // The refreshed row is added only if it now has a
                                                        // name; otherwise nothing is added for it.
                                                        if (!TextUtils.isEmpty(poiAddress.getFeatureName())) {
                                                            addresses.add(poiAddress);
                                                        }
                                                    }
                                                } finally {
                                                    poiCursor.close();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                addresses.add(address);
                            }
                        } while (cursor.moveToNext());
                        // A null query means putResults never adds a typed-point entry to store
                        // results.
                        intent = putResults(intent, addresses, null, 0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } finally {
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_chainid", chainId);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_storeid", storeId);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
        }
        return intent;
    }

    /**
     * Reverse geocodes one point and always broadcasts a reply from the finally. The reply echoes
     * the coordinates, the http-only flag, the request code and, when not null, the name. In mode
     * 1 the typed point is put first, with name as its feature name. name also drives the
     * saved-place search, which does nothing for null names or names under three characters.
     */
    public final void geocodeLocation(double latitude, double longitude, int maxResults, long requestCode, boolean httpOnly, int mode, String name) {
        Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
        try {
            List<Address> list = null;
            IOException error = null;
            // Mode 1 adds the typed point itself, so one result fewer is requested
            int requested = mode == 1 ? maxResults - 1 : maxResults;
            if (!httpOnly) {
                try {
                    list = new Geocoder(this).getFromLocation(latitude, longitude, requested);
                } catch (IOException e) {
                    error = e;
                    list = null;
                }
            }
            // The HTTP lookup runs only when the Geocoder list is null or empty and the request is
            // http-only or MapUtils.isOffline returns false. Any IOException stays in error for
            // the reply.
            if ((list == null || list.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))) {
                list = ParcelUtils.getFromLocation(latitude, longitude, requested, RouteManager.getInstance().getDeviceHash("ttt"));
            }
            if (list != null) {
                Address address;
                // The typed point goes into a copy at index 0, so the list returned by the
                // Geocoder or ParcelUtils is not changed. The point is added even when that list
                // is empty, giving a count of 1.
                if (mode == 1) {
                    address = new Address(Locale.getDefault());
                    address.setLatitude(latitude);
                    address.setLongitude(longitude);
                    address.setFeatureName(name);
                    ArrayList<Address> withPoint = new ArrayList<>(list);
                    withPoint.add(0, address);
                    list = withPoint;
                } else {
                    address = null;
                }
                for (Address next : list) {
                    // Each address other than the typed point that lacks a postal code gets one
                    // from the query_zipcode_from_server provider path. The query is built from
                    // latitude and longitude, and the code is set only when a row comes back.
                    if (TextUtils.isEmpty(next.getPostalCode()) && !next.equals(address)) {
                        Uri uri = GeoBorderContract.CONTENT_URI.buildUpon()
                                .appendPath("query_zipcode_from_server")
                                .appendQueryParameter("PARAM_SERIAL", RouteManager.getInstance().getDeviceHash("ttt"))
                                .appendQueryParameter("PARAM_LATITUDE", Double.toString(latitude))
                                .appendQueryParameter("PARAM_LONGITUDE", Double.toString(longitude)).build();
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            try {
                                if (MapUtils.moveToFirstSafely(cursor)) {
                                    next.setPostalCode(cursor.getString(cursor.getColumnIndexOrThrow("_data11")));
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                }
                // mode is passed on. In mode 1 the point is already first, so putResults adds no
                // second one.
                intent = putResults(intent, list, name, mode);
                appendSavedPlaces(intent, name);
            } else if (error != null) {
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", error.getMessage());
            } else {
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                appendSavedPlaces(intent, name);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", "");
            }
        } finally {
            // name is echoed only when present. Coordinates, flag and request code are echoed on
            // every path, error paths included.
            if (name != null) {
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", name);
            }
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_latitude", latitude);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_longitude", longitude);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Forward geocodes free text after the same ordered checks as the bounded branch: route,
     * coordinates, compact UTM, spaced UTM, reversed UTM, store number. Each check that resolves
     * broadcasts through its helper and returns. Otherwise the Geocoder and then ParcelUtils are
     * asked, and one reply is broadcast from the finally. name must not be null.
     */
    public final void geocodeLocationName(String name, int maxResults, long requestCode, boolean hack, boolean httpOnly) {
        String query = name;
        Matcher matcher = FROM_TO_PATTERN.matcher(name);
        String from;
        String to;
        if (matcher.matches()) {
            from = matcher.group(1);
            to = matcher.group(2);
        } else {
            Matcher matcher1 = TO_FROM_PATTERN.matcher(name);
            if (matcher1.matches()) {
                from = matcher1.group(2);
                to = matcher1.group(1);
            } else {
                from = null;
                to = null;
            }
        }
        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
            geocodeRoute(from, to, maxResults, requestCode, hack, httpOnly);
            return;
        }
        // Coordinates go to geocodeLocation in mode 1 under the original text.
        Matcher latLonMatcher = LAT_LON_PATTERN.matcher(name);
        if (latLonMatcher.matches()) {
            String latText = latLonMatcher.group(1);
            Objects.requireNonNull(latText);
            double lat = Double.parseDouble(latText);
            String lonText = latLonMatcher.group(2);
            Objects.requireNonNull(lonText);
            geocodeLocation(lat, Double.parseDouble(lonText), maxResults, requestCode, httpOnly, 1, name);
            return;
        }
        Matcher utmCompactMatcher = UTM_COMPACT_PATTERN.matcher(name);
        if (utmCompactMatcher.matches()) {
            try {
                String zoneText = utmCompactMatcher.group(1);
                Objects.requireNonNull(zoneText);
                int zone = Integer.parseInt(zoneText);
                String band = utmCompactMatcher.group(2);
                Objects.requireNonNull(band);
                String digits = utmCompactMatcher.group(3);
                Objects.requireNonNull(digits);
                int half = digits.length() / 2;
                int easting = Integer.parseInt(digits.substring(0, half));
                int northing = Integer.parseInt(digits.substring(half));
                double[] latLon = new CalendarItemStyle(23).utmToLatLon(easting, northing, zone, band);
                geocodeLocation(latLon[0], latLon[1], maxResults, requestCode, httpOnly, 1, name);
                return;
            } catch (Exception e) {
            }
        }
        Matcher utmMatcher = UTM_PATTERN.matcher(name);
        if (utmMatcher.matches()) {
            try {
                String zoneText = utmMatcher.group(1);
                Objects.requireNonNull(zoneText);
                int zone = Integer.parseInt(zoneText);
                String band = utmMatcher.group(2);
                Objects.requireNonNull(band);
                String eastingText = utmMatcher.group(3);
                Objects.requireNonNull(eastingText);
                double easting = Double.parseDouble(eastingText);
                String northingText = utmMatcher.group(4);
                Objects.requireNonNull(northingText);
                double northing = Double.parseDouble(northingText);
                double[] latLon = new CalendarItemStyle(23).utmToLatLon(easting, northing, zone, band);
                geocodeLocation(latLon[0], latLon[1], maxResults, requestCode, httpOnly, 1, name);
                return;
            } catch (Exception e) {
            }
        }
        Matcher utmReversedMatcher = UTM_REVERSED_PATTERN.matcher(name);
        if (utmReversedMatcher.matches()) {
            try {
                String eastingText = utmReversedMatcher.group(1);
                Objects.requireNonNull(eastingText);
                double easting = Double.parseDouble(eastingText);
                String northingText = utmReversedMatcher.group(2);
                Objects.requireNonNull(northingText);
                double northing = Double.parseDouble(northingText);
                String zoneText = utmReversedMatcher.group(3);
                Objects.requireNonNull(zoneText);
                int zone = Integer.parseInt(zoneText);
                String band = utmReversedMatcher.group(4);
                Objects.requireNonNull(band);
                double[] latLon = new CalendarItemStyle(23).utmToLatLon(easting, northing, zone, band);
                geocodeLocation(latLon[0], latLon[1], maxResults, requestCode, httpOnly, 1, name);
                return;
            } catch (Exception e) {
            }
        }
        // Known chains are searched with findStores. A result with places is broadcast; an empty
        // one falls through to ordinary geocoding of the whole text.
        Matcher storeMatcher = STORE_NUMBER_PATTERN.matcher(name);
        if (storeMatcher.matches()) {
            String chainText = storeMatcher.group(1);
            String storeText = storeMatcher.group(2);
            if (chainText != null && storeText != null) {
                String chain = chainText.trim();
                String storeId = storeText.trim();
                Integer category;
                int chainId;
                if (WALMART_PATTERN.matcher(chain).matches()) {
                    category = 10000010;
                    chainId = 2704;
                } else if (PILOT_PATTERN.matcher(chain).matches()) {
                    category = 9522;
                    chainId = 573;
                } else if (FLYING_J_PATTERN.matcher(chain).matches()) {
                    category = 9522;
                    chainId = 138;
                } else if (LOVES_PATTERN.matcher(chain).matches()) {
                    category = 9522;
                    chainId = 4798;
                } else if (TRAVEL_CENTERS_PATTERN.matcher(chain).matches()) {
                    category = 9522;
                    chainId = 5001;
                } else if (PETRO_PATTERN.matcher(chain).matches()) {
                    category = 9522;
                    chainId = 5002;
                } else {
                    chainId = -1;
                    category = null;
                }
                if (chainId != -1) {
                    Intent storeResult = findStores(category, chainId, storeId, maxResults, requestCode);
                    if (storeResult.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) > 0) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(storeResult);
                        return;
                    }
                }
            }
        }
        Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
        try {
            // The hack changes only query. name, unchanged, labels the results and drives the
            // saved-place search.
            if (hack && HOUSE_NUMBER_PATTERN.matcher(name).matches()) {
                query = new StringBuffer(name).insert(0, "0").toString();
            }
            List<Address> list = null;
            IOException error = null;
            if (!httpOnly) {
                try {
                    list = new Geocoder(this).getFromLocationName(query, maxResults);
                } catch (IOException e) {
                    error = e;
                }
            }
            // ParcelUtils is asked only when the Geocoder list is null or empty and the request is
            // http-only or online. Otherwise the Geocoder list is used as it is.
            List<Address> addresses = (list == null || list.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))
                    ? ParcelUtils.getFromLocationName(maxResults, query, RouteManager.getInstance().getDeviceHash("ttt")) : list;
            // No list after an IOException gives count -1 with the message. No list without an
            // error gives count 0, saved places and an empty message. A list, even empty, goes
            // through putResults in mode 0.
            if (addresses == null) {
                if (error != null) {
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", error.getMessage());
                } else {
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    appendSavedPlaces(intent, name);
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", "");
                }
            } else {
                intent = putResults(intent, addresses, name, 0);
                appendSavedPlaces(intent, name);
            }
        } finally {
            // The finally echoes name, flag and request code and broadcasts, so a reply is sent
            // even if an exception escapes the block above.
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", name);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Resolves both ends of a from/to query in turn, trying each end as coordinates, then as a
     * store number, then by forward geocoding. When one end yields a null list or zero places,
     * that end's reply is broadcast alone with its own text, and the method returns. When both
     * succeed, one combined reply carries the two result Intents under extra_results_from and
     * extra_results_to. fromResult and toResult stay null until their end resolves.
     */
    public final void geocodeRoute(String from, String to, int maxResults, long requestCode, boolean hack, boolean httpOnly) {
        String fromQuery = from;
        Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
        Matcher matcher = LAT_LON_PATTERN.matcher(from);
        Intent fromResult = null;
        // A coordinate start asks for maxResults - 1 nearby addresses so the typed point can join
        // them, as geocodeLocation does in mode 1.
        if (matcher.matches()) {
            String latText = matcher.group(1);
            Objects.requireNonNull(latText);
            double lat = Double.parseDouble(latText);
            String lonText = matcher.group(2);
            Objects.requireNonNull(lonText);
            double lon = Double.parseDouble(lonText);
            List<Address> list = null;
            IOException error = null;
            if (!httpOnly) {
                try {
                    list = new Geocoder(this).getFromLocation(lat, lon, maxResults - 1);
                } catch (IOException e) {
                    error = e;
                    list = null;
                }
            }
            if ((list == null || list.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))) {
                list = ParcelUtils.getFromLocation(lat, lon, maxResults - 1, RouteManager.getInstance().getDeviceHash("ttt"));
            }
            // No list means the start failed. The reply has count -1 with the message after an
            // IOException, or count 0 with any saved places otherwise, and it names only from, not
            // the whole query.
            if (list == null) {
                if (error != null) {
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", error.getMessage());
                } else {
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    appendSavedPlaces(intent, from);
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", "");
                }
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", from);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return;
            }
            // The typed point is put first with from as its feature name. Addresses lacking a
            // postal code get one queried for the typed coordinates.
            Address address = new Address(Locale.getDefault());
            address.setLatitude(lat);
            address.setLongitude(lon);
            address.setFeatureName(from);
            ArrayList<Address> withPoint = new ArrayList<>(list);
            withPoint.add(0, address);
            for (Address next : withPoint) {
                if (TextUtils.isEmpty(next.getPostalCode()) && !next.equals(address)) {
                    Uri uri = GeoBorderContract.CONTENT_URI.buildUpon().appendPath("query_zipcode_from_server")
                            .appendQueryParameter("PARAM_SERIAL", RouteManager.getInstance().getDeviceHash("ttt"))
                            .appendQueryParameter("PARAM_LATITUDE", Double.toString(lat))
                            .appendQueryParameter("PARAM_LONGITUDE", Double.toString(lon))
                            .build();
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        try {
                            if (MapUtils.moveToFirstSafely(cursor)) {
                                next.setPostalCode(cursor.getString(cursor.getColumnIndexOrThrow("_data11")));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
            // Mode 1 keeps putResults from adding the point a second time.
            fromResult = putResults(intent, withPoint, from, 1);
            appendSavedPlaces(fromResult, from);
            if (fromResult.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                fromResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", from);
                fromResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                fromResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(fromResult);
                return;
            }
        }
        // Only text that was not coordinates reaches the store check. An empty store result is
        // broadcast as the start's failure, and an unknown chain falls through to geocoding.
        if (fromResult == null) {
            Matcher storeMatcher = STORE_NUMBER_PATTERN.matcher(from);
            if (storeMatcher.matches()) {
                String chainText = storeMatcher.group(1);
                String storeText = storeMatcher.group(2);
                if (chainText != null && storeText != null) {
                    String chain = chainText.trim();
                    String storeId = storeText.trim();
                    Integer category;
                    int chainId;
                    if (WALMART_PATTERN.matcher(chain).matches()) {
                        category = 10000010;
                        chainId = 2704;
                    } else if (PILOT_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 573;
                    } else if (FLYING_J_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 138;
                    } else if (LOVES_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 4798;
                    } else if (TRAVEL_CENTERS_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 5001;
                    } else if (PETRO_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 5002;
                    } else {
                        category = null;
                        chainId = -1;
                    }
                    if (chainId != -1) {
                        fromResult = findStores(category, chainId, storeId, maxResults, requestCode);
                        if (fromResult.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                            fromResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", from);
                            fromResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                            fromResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(fromResult);
                            return;
                        }
                    }
                }
            }
        }
        // Plain start text is geocoded with the hack applied only to fromQuery; results and saved
        // places use from.
        if (fromResult == null) {
            if (hack && HOUSE_NUMBER_PATTERN.matcher(from).matches()) {
                fromQuery = new StringBuffer(from).insert(0, "0").toString();
            }
            List<Address> list = null;
            IOException error = null;
            if (!httpOnly) {
                try {
                    list = new Geocoder(this).getFromLocationName(fromQuery, maxResults);
                } catch (IOException e) {
                    error = e;
                    list = null;
                }
            }
            if ((list == null || list.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))) {
                list = ParcelUtils.getFromLocationName(maxResults, fromQuery, RouteManager.getInstance().getDeviceHash("ttt"));
            }
            // A list is converted in mode 0, and a zero count ends the request with this reply for
            // from alone.
            if (list != null) {
                fromResult = putResults(intent, list, from, 0);
                appendSavedPlaces(fromResult, from);
                if (fromResult.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                    fromResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", from);
                    fromResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                    fromResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(fromResult);
                    return;
                }
            } else {
                if (error == null) {
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    appendSavedPlaces(intent, from);
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", "");
                } else {
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", error.getMessage());
                }
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", from);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return;
            }
        }
        // The destination goes through the same three steps, building toResult in its own Intent.
        // Any failure here broadcasts only the destination's reply, and the start results are not
        // sent.
        Intent toIntent = new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
        String toQuery = to;
        Matcher toMatcher = LAT_LON_PATTERN.matcher(to);
        Intent toResult = null;
        // Destination coordinates follow the start's rule: maxResults - 1 nearby addresses plus
        // the typed point, with each missing postal code queried for the typed coordinates.
        if (toMatcher.matches()) {
            String latText = toMatcher.group(1);
            Objects.requireNonNull(latText);
            double lat = Double.parseDouble(latText);
            String lonText = toMatcher.group(2);
            Objects.requireNonNull(lonText);
            double lon = Double.parseDouble(lonText);
            List<Address> list = null;
            IOException error = null;
            if (!httpOnly) {
                try {
                    list = new Geocoder(this).getFromLocation(lat, lon, maxResults - 1);
                } catch (IOException e) {
                    error = e;
                    list = null;
                }
            }
            if ((list == null || list.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))) {
                list = ParcelUtils.getFromLocation(lat, lon, maxResults - 1, RouteManager.getInstance().getDeviceHash("ttt"));
            }
            if (list == null) {
                if (error != null) {
                    toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                    toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", error.getMessage());
                } else {
                    toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    appendSavedPlaces(toIntent, to);
                    toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", "");
                }
                toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", to);
                toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(toIntent);
                return;
            }
            Address address = new Address(Locale.getDefault());
            address.setLatitude(lat);
            address.setLongitude(lon);
            address.setFeatureName(to);
            ArrayList<Address> withPoint = new ArrayList<>(list);
            withPoint.add(0, address);
            for (Address next : withPoint) {
                if (TextUtils.isEmpty(next.getPostalCode()) && !next.equals(address)) {
                    Uri uri = GeoBorderContract.CONTENT_URI.buildUpon().appendPath("query_zipcode_from_server")
                            .appendQueryParameter("PARAM_SERIAL", RouteManager.getInstance().getDeviceHash("ttt"))
                            .appendQueryParameter("PARAM_LATITUDE", Double.toString(lat))
                            .appendQueryParameter("PARAM_LONGITUDE", Double.toString(lon))
                            .build();
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        try {
                            if (MapUtils.moveToFirstSafely(cursor)) {
                                next.setPostalCode(cursor.getString(cursor.getColumnIndexOrThrow("_data11")));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
            toResult = putResults(toIntent, withPoint, to, 1);
            appendSavedPlaces(toResult, to);
            if (toResult.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                toResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", to);
                toResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                toResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(toResult);
                return;
            }
        }
        // Store lookup for the destination. An empty result is broadcast as the destination's
        // failure, and a non-empty one becomes toResult.
        if (toResult == null) {
            Matcher storeMatcher = STORE_NUMBER_PATTERN.matcher(to);
            if (storeMatcher.matches()) {
                String chainText = storeMatcher.group(1);
                String storeText = storeMatcher.group(2);
                if (chainText != null && storeText != null) {
                    String chain = chainText.trim();
                    String storeId = storeText.trim();
                    Integer category;
                    int chainId;
                    if (WALMART_PATTERN.matcher(chain).matches()) {
                        category = 10000010;
                        chainId = 2704;
                    } else if (PILOT_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 573;
                    } else if (FLYING_J_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 138;
                    } else if (LOVES_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 4798;
                    } else if (TRAVEL_CENTERS_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 5001;
                    } else if (PETRO_PATTERN.matcher(chain).matches()) {
                        category = 9522;
                        chainId = 5002;
                    } else {
                        category = null;
                        chainId = -1;
                    }
                    if (chainId != -1) {
                        toResult = findStores(category, chainId, storeId, maxResults, requestCode);
                        if (toResult.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                            toResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", to);
                            toResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                            toResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(toResult);
                            return;
                        }
                    }
                }
            }
        }
        // Plain destination text is geocoded like the start, with the hack changing only toQuery.
        if (toResult == null) {
            if (hack) {
                if (HOUSE_NUMBER_PATTERN.matcher(to).matches()) {
                    toQuery = new StringBuffer(to).insert(0, "0").toString();
                }
            }
            List<Address> list = null;
            IOException error = null;
            if (!httpOnly) {
                try {
                    list = new Geocoder(this).getFromLocationName(toQuery, maxResults);
                } catch (IOException e) {
                    error = e;
                }
            }
            if ((list == null || list.isEmpty()) && (httpOnly || !MapUtils.isOffline(this))) {
                list = ParcelUtils.getFromLocationName(maxResults, toQuery, RouteManager.getInstance().getDeviceHash("ttt"));
            }
            if (list != null) {
                toResult = putResults(toIntent, list, to, 0);
                appendSavedPlaces(toResult, to);
                if (toResult.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                    toResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", to);
                    toResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                    toResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(toResult);
                    return;
                }
            } else {
                if (error == null) {
                    toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    appendSavedPlaces(toIntent, to);
                    toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", "");
                } else {
                    toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                    toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_status_msg", error.getMessage());
                }
                toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", to);
                toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
                toIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(toIntent);
                return;
            }
        }
        // Both ends resolved. Each result Intent is labeled with its own text and nested in one
        // reply with the http-only flag and request code, so a receiver gets start and destination
        // candidates together.
        Intent combined = new Intent("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
        fromResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", from);
        combined.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_from", fromResult);
        toResult.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", to);
        combined.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_to", toResult);
        combined.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", httpOnly);
        combined.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(combined);
    }

    /**
     * Looks up saved places in RouteProvider.URI_FAVORITES whose _data3 or _data4 text starts with
     * the query or has a word starting with a query word. They are appended after any results
     * already in the Intent, and extra_results_count is raised to the new total. Text that is null
     * or shorter than three characters after trimming is ignored, and nothing changes when no row
     * matches.
     */
    public final void appendSavedPlaces(Intent intent, String str) {
        if (str != null && !TextUtils.isEmpty(str.trim()) && str.trim().length() >= 3) {
            // The text is split on whitespace. A single word searches both columns with the word
            // followed by "%" and with a term built from "% ", the text and "%".
            String[] split = str.split("\\s+");
            int length = split.length;
            String str2 = "(`_data3` LIKE ?) OR (`_data3` LIKE ?) OR (`_data4` LIKE ?) OR (`_data4` LIKE ?)";
            String[] strArr;
            // With several words, the first word longer than two characters gets both the prefix
            // and word-start tests on both columns, and each later long word adds word-start tests
            // only, all joined with OR. For "blue oak cafe" the arguments are "blue%", "% blue%",
            // "blue%", "% blue%", "% oak%", "% oak%", "% cafe%", "% cafe%": one for each of the
            // eight placeholders.
            if (length > 1) {
                ArrayList<String> arrayList = new ArrayList<>(split.length * 2 + 2);
                StringBuilder sb3 = null;
                for (String str3 : split) {
                    if (str3.length() > 2) {
                        if (sb3 == null) {
                            sb3 = new StringBuilder("(`_data3` LIKE ?) OR (`_data3` LIKE ?) OR (`_data4` LIKE ?) OR (`_data4` LIKE ?)");
                            String sb4 = str3.concat("%");
                            String sb5 = "% " + str3 + "%";
                            arrayList.add(sb4);
                            arrayList.add(sb5);
                            arrayList.add(sb4);
                            arrayList.add(sb5);
                        } else {
                            sb3.append(" OR (`_data3` LIKE ?) OR (`_data4` LIKE ?)");
                            String sb6 = "% " + str3 + "%";
                            arrayList.add(sb6);
                            arrayList.add(sb6);
                        }
                    }
                }
                // When every word has two characters or fewer, as in "a b c", the whole text is
                // used as one term with the four clauses of the single-word case.
                if (sb3 == null) {
                    String sb7 = str.concat("%");
                    String sb8 = IntentFactory.concat("% ", str, "%");
                    strArr = new String[]{sb7, sb8, sb7, sb8};
                } else {
                    str2 = sb3.toString();
                    strArr = arrayList.toArray(new String[0]);
                }
            } else {
                String sb = str.concat("%");
                String sb2 = IntentFactory.concat("% ", str, "%");
                strArr = new String[]{sb, sb2, sb, sb2};
            }
            // Matches are sorted by _data3 ascending, ignoring case.
            Cursor query = getContentResolver().query(RouteProvider.URI_FAVORITES, null, str2, strArr, "_data3 COLLATE NOCASE ASC");
            if (query != null) {
                ArrayList<GeoPlace> arrayList2 = new ArrayList<>(query.getCount());
                try {
                    if (query.moveToFirst()) {
                        do {
                            // A row that MapMarker.fromCursor turns into a marker gets extras JSON
                            // holding favoriteId, the marker id as a string. Other rows, or a JSON
                            // or number error, give a plain GeoPlace built from the row.
                            MapMarker marker = MapMarker.fromCursor(query);
                            if (marker == null) {
                                arrayList2.add(new GeoPlace.Builder(query).build());
                            } else {
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("favoriteId", Long.toString(marker.id));
                                    GeoPlace.Builder builder = new GeoPlace.Builder(query);
                                    builder.extras = object.toString();
                                    arrayList2.add(builder.build());
                                } catch (JSONException | NumberFormatException e) {
                                    arrayList2.add(new GeoPlace.Builder(query).build());
                                }
                            }
                        } while (query.moveToNext());
                    }
                } finally {
                    query.close();
                }
                // Saved places go after the existing results in their sorted order. With 3 results
                // and 2 favorites, the array holds 5 and the count becomes 5.
                int size = arrayList2.size();
                if (size > 0) {
                    GeoPlace[] geoPlaceArr = (GeoPlace[]) MapUtils.getGeoPlacesExtra(intent, "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results");
                    int existing = geoPlaceArr != null ? geoPlaceArr.length : 0;
                    int total = size + existing;
                    GeoPlace[] geoPlaceArr2 = new GeoPlace[total];
                    if (existing > 0) {
                        System.arraycopy(geoPlaceArr, 0, geoPlaceArr2, 0, existing);
                    }
                    for (int i = 0; i < size; i++) {
                        geoPlaceArr2[i + existing] = arrayList2.get(i);
                    }
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results", geoPlaceArr2);
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra_results_count", total);
                }
            }
        }
    }
}
