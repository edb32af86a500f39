/*
 * Binds rows of a RecyclerView list of places, read from a cursor held by one of two fragment
 * kinds, into list-item views. The constructor fixes a mode: 0 for the NearbyPoisFragment source
 * and 1 for the POIsAlongTheRouteFragment source. Every adapter callback here switches on that
 * mode to cast the shared source to its concrete fragment class and its matching view holder. The
 * row count comes from that fragment's cursor field. Each bind reads a GeoPlace, a PoiAmenities
 * object and raw cursor columns for the position, then fills the name, distance and direction,
 * rating, icon, phone link, and either the amenity table or an open/closed status line. A bind
 * also starts a background server query for the place when its cached timestamp is missing,
 * unparsable or older than AppConfig.POI_MAX_AGE.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.POIsAlongTheRouteFragment;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import app.chatbot.MapUtils;
import app.route.AppConfig;
import app.storage.GeoMath;

import java.util.Locale;

/**
 * Both constructors pin type to one of two values, and every switch sends 0 to the nearby casts
 * and any other value to the along-the-route casts. The class of source must therefore agree with
 * type, or the casts in the callbacks throw ClassCastException.
 */
public final class PoiListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // 0: nearby POIs, 1: POIs along the route
    public final int type;
    /**
     * Stored as the common CursorListFragment type. Each use casts it back according to type,
     * because the cursor, reference point, unit flag and category fields differ between the two
     * fragment classes.
     */
    public final CursorListFragment source;
    /**
     * Built once per adapter and passed to MapUtils.formatDistance on each bind. The name line
     * uses the fragment's own boldSpan instead of this one.
     */
    public final StyleSpan boldSpan;
    /**
     * Used to inflate item views, build distance and direction strings, load tinted icons and
     * start the server query. It is supplied separately from the fragment whose resources give the
     * strings.
     */
    public final Context context;
    /**
     * Resolved once at construction so binds don't look it up again. Shown wherever an amenity
     * field or a fuel price is null, meaning unknown.
     */
    public final String naText;
    /**
     * Shown for a Boolean amenity that is TRUE.
     */
    public final String yesText;
    /**
     * Shown for FALSE amenities, zero shower stalls, zero parking capacity, an empty restaurants
     * string and a fuel price of exactly 0. A reported absence therefore stays distinct from the
     * unknown text.
     */
    public final String noText;
    /**
     * Output array for Location.distanceBetween: index 0 receives the distance in meters and index
     * 1 the initial bearing in degrees. Each bind overwrites it, so its values only mean something
     * inside the bind that just filled it.
     */
    public final float[] distanceAndBearing = new float[2];

    /**
     * Along-the-route mode. Setting type to 1 sends every later cast to POIsAlongTheRouteFragment
     * and PoiViewHolder.
     */
    public PoiListAdapter(@NonNull POIsAlongTheRouteFragment source, Context context) {
        this.type = 1;
        this.source = source;
        // The yes, no and n/a strings come from the fragment's resources, not from the context
        // argument.
        this.naText = source.getString(R.string.na);
        this.yesText = source.getString(R.string.yes);
        this.noText = source.getString(R.string.no);
        this.boldSpan = new StyleSpan(Typeface.BOLD);
        this.context = context;
    }

    /**
     * Nearby mode. Setting type to 0 sends every later cast to NearbyPoisFragment and
     * NearbyPoiViewHolder. Apart from that, the body matches the other constructor.
     */
    public PoiListAdapter(@NonNull NearbyPoisFragment source, Context context) {
        this.type = 0;
        this.source = source;
        this.naText = source.getString(R.string.na);
        this.yesText = source.getString(R.string.yes);
        this.noText = source.getString(R.string.no);
        this.boldSpan = new StyleSpan(Typeface.BOLD);
        this.context = context;
    }

    /**
     * Every row inflates the same layout, and only the holder class depends on the mode. viewType
     * is not consulted.
     */
    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = this.context;
        // attachToRoot is false because RecyclerView attaches item views itself. Passing parent
        // still lets the inflater build layout params for the item root.
        View view = LayoutInflater.from(context).inflate(
                R.layout.points_explorer_list_item, parent, false);
        // Each holder gets the fragment already cast to its concrete class, along with the
        // adapter's context and the new view.
        switch (type) {
            case 0:
                return new NearbyPoiViewHolder((NearbyPoisFragment) source, context, view);
            default:
                return new PoiViewHolder((POIsAlongTheRouteFragment) source, context, view);
        }
    }

    /**
     * Reads the cursor field straight from the fragment on every call, so the count changes as
     * soon as the fragment replaces that field. A null cursor yields 0 rows instead of throwing.
     */
    @Override
    public final int getItemCount() {
        Cursor cursor;
        switch (type) {
            case 0:
                cursor = ((NearbyPoisFragment) source).cursor;
                break;
            default:
                cursor = ((POIsAlongTheRouteFragment) source).cursor;
                break;
        }
        // getCount on the cursor is the number of rows in its result. Each position bound later
        // indexes one of those rows.
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Fills one row from the cursor at position. Both branches run the same steps in the same
     * order. They differ only in the fragment fields they read (center, useMetric and categoryId,
     * or location, enabled and category), in the place and amenity readers, and in the code given
     * to ActionSpan (2 or 3). Views are recycled, so most steps either set or clear each view they
     * touch.
     */
    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseViewHolder, int position) {
        Context context = this.context;
        CursorListFragment fragment = this.source;
        // The same array serves every row. Location.distanceBetween fills it before it is read
        // below.
        float[] distanceAndBearing = this.distanceAndBearing;
        StyleSpan boldSpan = this.boldSpan;
        // case 0 is the nearby list, and default covers the along-the-route list.
        switch (type) {
            case 0: {
                NearbyPoiViewHolder viewHolder = (NearbyPoiViewHolder) baseViewHolder;
                final NearbyPoisFragment realFragment = (NearbyPoisFragment) fragment;
                // A null place blanks the name, icon and amenity sections. The break then ends the
                // bind, so no server query starts for that row.
                final GeoPlace place = NearbyPoisFragment.getPlace(realFragment, position);
                if (place == null) {
                    viewHolder.nameText.setText(null);
                    viewHolder.iconView.setImageDrawable(null);
                    viewHolder.amenitiesHeader.setVisibility(View.GONE);
                    viewHolder.amenitiesTable.setVisibility(View.GONE);
                    viewHolder.fuelPricesRow.setVisibility(View.GONE);
                    break;
                }

                // _data25 holds the time the row was cached, read as epoch milliseconds in the
                // staleness test below. Null means no time was stored, which both picks the
                // loading name and forces a server query.
                String updateTime = realFragment.getCursorString(position, "_data25");
                boolean queryServer = updateTime == null;

                // POI name
                if (TextUtils.isEmpty(place.getName(true))) {
                    // The name is set before the staleness check, so a row without a name shows
                    // the loading text only when _data25 is null. A row with a stale but present
                    // timestamp still shows the unknown text while it is refetched.
                    viewHolder.nameText.setText(queryServer
                            ? R.string.poi_name_loading
                            : R.string.poi_name_unknown);
                } else {
                    // getName(true) and getDescription are combined by MapUtils.applyStyleToText
                    // using the fragment's bold span, not the adapter's.
                    viewHolder.nameText.setText(MapUtils.applyStyleToText(
                            place.getName(true), place.getDescription(), realFragment.boldSpan));
                }

                // query the server if there is too much cache time
                try {
                    // A cached row counts as stale once its age is past AppConfig.POI_MAX_AGE.
                    // For example, with a limit of 3,600,000 ms, a row stored 7,200,000 ms ago is
                    // refetched. A timestamp in the future gives a negative age, so it is never
                    // treated as stale.
                    if (updateTime != null) {
                        long millisSincePoiQueryTime = System.currentTimeMillis()
                                - Long.parseLong(updateTime);
                        if (millisSincePoiQueryTime > AppConfig.POI_MAX_AGE) {
                            queryServer = true;
                        }
                    }
                } catch (NumberFormatException ignored) {
                    // A timestamp that isn't a valid long, for example "abc", counts as stale, so
                    // the row is queried again instead of being cached forever.
                    queryServer = true;
                }

                // distance and bearing from the reference point
                if (realFragment.getCursorString(position, "_data26") == null) {
                    // Only the presence of _data26 is checked, and its value is never read. The
                    // distance itself is computed live from the fragment's center to place.latLon.
                    viewHolder.distanceText.setVisibility(View.GONE);
                } else {
                    // Writes meters into distanceAndBearing[0] and the initial bearing, which may
                    // be negative, into distanceAndBearing[1].
                    Location.distanceBetween(
                            realFragment.center.latitude, realFragment.center.longitude,
                            place.latLon.lat, place.latLon.lon, distanceAndBearing);
                    // Unit choice follows realFragment.useMetric. The two literal flags are passed
                    // to MapUtils.formatDistance unchanged.
                    viewHolder.distanceText.setText(MapUtils.formatDistance(
                            context, distanceAndBearing[0],
                            realFragment.useMetric, true, false, boldSpan));
                    // A non-breaking space keeps the distance and the direction label from
                    // wrapping onto separate lines.
                    viewHolder.distanceText.append("\u00A0");
                    // The raw bearing goes through GeoMath.normalizeBearing before
                    // MapUtils.getWindDirection turns it into a direction label.
                    viewHolder.distanceText.append(MapUtils.getWindDirection(
                            context, GeoMath.normalizeBearing(distanceAndBearing[1])));
                    viewHolder.distanceText.setVisibility(View.VISIBLE);
                }

                // rating
                String entityCode = realFragment.getCursorString(position, "_data23");
                // _data23 holds a numeric code. Only the three codes listed below show a rating
                // row. A null, empty or non-numeric code leaves isCategoryWithRating false, and
                // the block after the try hides the row.
                boolean isCategoryWithRating = false;
                if (!TextUtils.isEmpty(entityCode)) {
                    try {
                        int entity = Integer.parseInt(entityCode);
                        // Compared as ints, so a value such as "9522" enables the rating while
                        // "9523" falls through to the hide path.
                        if (entity == 9522
                                || entity == 9720
                                || entity == 10000026) {
                            isCategoryWithRating = true;

                            // get rating
                            String averageRatingStr = realFragment.getCursorString(position, "_data33");
                            String userRatingCountStr = realFragment.getCursorString(position, "_data34");
                            // Both columns must be non-empty, and both must parse, for a rating to
                            // show. If the rating parses as "4.5" but the count is "x", the catch
                            // resets the rating to 0 too. The row then shows 0 stars and a zero
                            // review count rather than a half-parsed value.
                            float averageRating = 0f;
                            int userRatingCount = 0;
                            if (!TextUtils.isEmpty(averageRatingStr) && !TextUtils.isEmpty(userRatingCountStr)) {
                                try {
                                    averageRating = Float.parseFloat(averageRatingStr);
                                    userRatingCount = Integer.parseInt(userRatingCountStr);
                                } catch (NumberFormatException ignored) {
                                    averageRating = 0f;
                                    userRatingCount = 0;
                                }
                            }

                            viewHolder.ratingBar.setRating(averageRating);

                            // getQuantityString picks the plural form from userRatingCount and
                            // also formats the number into it. The result is then wrapped in
                            // parentheses.
                            String reviewText = "("
                                    + realFragment.getResources().getQuantityString(
                                    R.plurals.reviewer_count, userRatingCount, userRatingCount)
                                    + ")";
                            viewHolder.reviewCountText.setText(reviewText);
                            viewHolder.ratingRow.setVisibility(View.VISIBLE);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Reached for a missing, unparsable or unlisted code. The bar and the count are
                // reset so a recycled holder doesn't keep a previous row's rating.
                if (!isCategoryWithRating) {
                    viewHolder.ratingRow.setVisibility(View.GONE);
                    viewHolder.ratingBar.setRating(0f);
                    viewHolder.reviewCountText.setText(null);
                }

                // POI image
                String poiIconStr = realFragment.getCursorString(position, "_data22");
                // -1 marks "no icon id". It stays -1 when _data22 is null or not an integer, and
                // MapUtils.getSignIconResId then gets -1 together with the fragment's categoryId.
                int poiIconId = -1;
                if (poiIconStr != null) {
                    try {
                        poiIconId = Integer.parseInt(poiIconStr);
                    } catch (NumberFormatException ignored) {
                    }
                }
                int drawableId = MapUtils.getSignIconResId(poiIconId, realFragment.categoryId, false);
                // getSignIconResId reports no match with -1, the same sentinel used for poiIconId,
                // and the fixed resource id below replaces it.
                if (drawableId == -1)
                    drawableId = 2131231431; // fallback icon
                // The drawable is loaded through MapUtils.getTintedDrawable in SRC_IN mode, with
                // the null argument passed as is.
                viewHolder.iconView.setImageDrawable(MapUtils.getTintedDrawable(
                        context, drawableId, null, PorterDuff.Mode.SRC_IN));
                // Clears any background on the icon view, so a recycled holder shows only the new
                // drawable.
                viewHolder.iconView.setBackground(null);

                // phone number
                String phoneStr = place.phone;
                // An empty or null phone hides the view, clears its text and removes its movement
                // method, so the view no longer handles taps as links.
                if (TextUtils.isEmpty(phoneStr)) {
                    viewHolder.phoneText.setVisibility(View.GONE);
                    viewHolder.phoneText.setText(null);
                    viewHolder.phoneText.setMovementMethod(null);
                } else {
                    // PhoneNumberUtils.formatNumber with region "US" formats the digits under that
                    // country's numbering rules. The span below is then laid over the formatted
                    // text.
                    SpannableString formatted = new SpannableString(
                            phoneStr != null && !phoneStr.isEmpty()
                                    ? PhoneNumberUtils.formatNumber(phoneStr, "US")
                                    : phoneStr);
                    // The span covers the whole formatted string but stores the raw phoneStr, not
                    // the formatted text. This branch passes 2 as the last argument.
                    formatted.setSpan(
                            new ActionSpan(this, phoneStr, 2),
                            0, formatted.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.phoneText.setText(formatted);
                    // LinkMovementMethod sends taps on the text to its clickable spans. It is set
                    // only when a span was attached and is removed again in the empty branch.
                    viewHolder.phoneText.setMovementMethod(LinkMovementMethod.getInstance());
                    viewHolder.phoneText.setVisibility(View.VISIBLE);
                }

                // amenities
                PoiAmenities amenities = NearbyPoisFragment.getAmenities(realFragment, position);

                // The full amenity table shows only when amenities exist and categoryId is not
                // 9710. A 9710 row, or one without amenities, goes to the else branch, which
                // clears the table and may show the status line.
                if (amenities != null && realFragment.categoryId != 9710) {
                    // The status line belongs to the other branch. It is hidden here so a recycled
                    // holder doesn't keep it.
                    viewHolder.statusText.setVisibility(View.GONE);

                    // ... create additional amenity details, else clear
                    final String yesText = this.yesText;
                    final String noText = this.noText;
                    final String naText = this.naText;
                    // Each Boolean amenity maps null to naText, TRUE to yesText and FALSE to
                    // noText.
                    Boolean hasWifi = amenities.hasWifi;
                    if (hasWifi == null) {
                        viewHolder.wifiText.setText(naText);
                    } else {
                        viewHolder.wifiText.setText(hasWifi ? yesText : noText);
                    }
                    Boolean hasTse = amenities.hasTSE;
                    if (hasTse == null) {
                        viewHolder.tseText.setText(naText);
                    } else {
                        viewHolder.tseText.setText(hasTse ? yesText : noText);
                    }
                    Integer showerStalls = amenities.showerStalls;
                    // Null shows naText and zero shows noText. Any other count is formatted into
                    // the number_of_showers pattern under the default locale.
                    if (showerStalls == null) {
                        viewHolder.showersText.setText(naText);
                    } else {
                        viewHolder.showersText.setText(showerStalls == 0 ? noText :
                                String.format(Locale.getDefault(),
                                        realFragment.getString(R.string.number_of_showers),
                                        showerStalls));
                    }
                    // -----------------------------------------------------------------------------
                    Boolean hasScales = amenities.hasTruckScales;
                    if (hasScales == null) {
                        viewHolder.scalesText.setText(naText);
                    } else {
                        viewHolder.scalesText.setText(hasScales ? yesText : noText);
                    }
                    // -----------------------------------------------------------------------------
                    Boolean hasRepairs = amenities.hasTruckRepairs;
                    if (hasRepairs == null) {
                        viewHolder.repairsText.setText(naText);
                    } else {
                        viewHolder.repairsText.setText(hasRepairs ? yesText : noText);
                    }
                    // -----------------------------------------------------------------------------
                    Boolean hasTruckWash = amenities.hasTruckWash;
                    if (hasTruckWash == null) {
                        viewHolder.truckWashText.setText(naText);
                    } else {
                        viewHolder.truckWashText.setText(hasTruckWash ? yesText : noText);
                    }
                    //------------------------------------------------------------------------------
                    boolean hasCapacity = false;
                    // hasCapacity decides whether an availability line follows. A null capacity
                    // shows naText, and a capacity of 0 or less shows noText; neither appends more
                    // lines.
                    Integer capacity = amenities.parkingSpaces;
                    if (capacity == null) {
                        viewHolder.parkingText.setText(naText);
                    } else {
                        hasCapacity = capacity > 0;
                        if (hasCapacity) {
                            String capacityStr = String.format(Locale.getDefault(),
                                    realFragment.getString(R.string.number_of_showers),
                                    capacity);
                            // The formatted count is inserted into the parking_capacity resource
                            // string. The availability lines below are appended to this text.
                            viewHolder.parkingText.setText(
                                    realFragment.getString(R.string.parking_capacity, capacityStr));
                        } else {
                            viewHolder.parkingText.setText(noText);
                        }
                    }
                    if (hasCapacity) {
                        // availableSpaces is read as a level, not a count: 0, 1 and 2 append the
                        // no, few and plenty lines. Null or any other value appends the unknown
                        // line.
                        Integer availableSpaces = amenities.parkingSpacesAvailable;
                        if (availableSpaces == null) {
                            viewHolder.parkingText.append("\n" + realFragment.getString(R.string.parking_spaces_unknown));
                        } else {
                            boolean knownAvailability = true;
                            switch (availableSpaces) {
                                case 1:
                                    viewHolder.parkingText.append("\n" + realFragment.getString(R.string.parking_spaces_few));
                                    break;
                                case 0:
                                    viewHolder.parkingText.append("\n" + realFragment.getString(R.string.parking_spaces_no));
                                    break;
                                case 2:
                                    viewHolder.parkingText.append("\n" + realFragment.getString(R.string.parking_spaces_plenty));
                                    break;
                                default:
                                    viewHolder.parkingText.append("\n" + realFragment.getString(R.string.parking_spaces_unknown));
                                    // Unknown levels skip the report time, so a time is shown only
                                    // next to a known level.
                                    knownAvailability = false;
                                    break;
                            }
                            if (knownAvailability) {
                                Long capacityTimestamp = amenities.parkingSpacesTimestamp;
                                // The time is shown relative to now with minute resolution. For
                                // example, a timestamp 120000 ms before now gives "Last reported:
                                // 2 minutes ago".
                                if (capacityTimestamp != null) {
                                    viewHolder.parkingText.append("\nLast reported: "
                                            + DateUtils.getRelativeTimeSpanString(
                                            capacityTimestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
                                }
                            }
                        }
                    }
                    //------------------------------------------------------------------------------
                    String rest = amenities.restaurants;
                    // Null shows naText and an empty string shows noText. Any other text is shown
                    // as stored.
                    if (rest == null) {
                        viewHolder.restaurantsText.setText(naText);
                    } else {
                        viewHolder.restaurantsText.setText(rest.isEmpty() ? noText : rest);
                    }
                    //------------------------------------------------------------------------------
                    String[] gasPrices = {
                            null, null, null, null // order should match regular, midgrade, premium, diesel
                    };
                    // priceIndex walks slots 0 to 3 in the order unleaded, midgrade, premium,
                    // diesel. The diesel write doesn't increment it because slot 3 is the last.
                    int priceIndex = 0;
                    Double fuelPrice = amenities.gasPriceUnleaded;
                    // Null shows naText and exactly 0 shows noText. Other values get three
                    // decimals in the default locale; for example, 3.4567 becomes "3.457", or
                    // "3,457" where a comma is the decimal mark.
                    if (fuelPrice == null) {
                        gasPrices[priceIndex++] = naText;
                    } else {
                        gasPrices[priceIndex++] = fuelPrice == 0 ? noText :
                                String.format(Locale.getDefault(), "%.3f", fuelPrice);
                    }
                    fuelPrice = amenities.gasPriceMidgrade;
                    if (fuelPrice == null) {
                        gasPrices[priceIndex++] = naText;
                    } else {
                        gasPrices[priceIndex++] = fuelPrice == 0 ? noText :
                                String.format(Locale.getDefault(), "%.3f", fuelPrice);
                    }
                    fuelPrice = amenities.gasPricePremium;
                    if (fuelPrice == null) {
                        gasPrices[priceIndex++] = naText;
                    } else {
                        gasPrices[priceIndex++] = fuelPrice == 0 ? noText :
                                String.format(Locale.getDefault(), "%.3f", fuelPrice);
                    }
                    fuelPrice = amenities.gasPriceDiesel;
                    if (fuelPrice == null) {
                        gasPrices[priceIndex] = naText;
                    } else {
                        gasPrices[priceIndex] = fuelPrice == 0 ? noText :
                                String.format(Locale.getDefault(), "%.3f", fuelPrice);
                    }
                    // The cast to Object[] hands the four strings to getString as its format
                    // arguments, rather than as a single array argument.
                    String priceText = realFragment.getString(R.string.price_format, (Object[]) gasPrices);
                    RelativeSizeSpan priceSpan = new RelativeSizeSpan(1.1f);
                    // MapUtils.applySpansToAll gets the finished text, the same four strings that
                    // were inserted into it, and a span that scales text by 1.1.
                    viewHolder.fuelPricesText.setText(MapUtils.applySpansToAll(priceText, gasPrices, priceSpan));
                    // The header, table and fuel row are made visible only after every field in
                    // them has been filled.
                    viewHolder.amenitiesHeader.setVisibility(View.VISIBLE);
                    viewHolder.amenitiesTable.setVisibility(View.VISIBLE);
                    viewHolder.fuelPricesRow.setVisibility(View.VISIBLE);
                } else {
                    // Reached when amenities are null or categoryId is 9710. Every amenity field
                    // is cleared below, even though the sections are hidden.
                    viewHolder.amenitiesHeader.setVisibility(View.GONE);
                    viewHolder.amenitiesTable.setVisibility(View.GONE);
                    viewHolder.fuelPricesRow.setVisibility(View.GONE);
                    // We need to reset non-null data views which may not be used
                    viewHolder.wifiText.setText(null);
                    viewHolder.tseText.setText(null);
                    viewHolder.showersText.setText(null);
                    viewHolder.scalesText.setText(null);
                    viewHolder.repairsText.setText(null);
                    viewHolder.truckWashText.setText(null);
                    viewHolder.parkingText.setText(null);
                    viewHolder.fuelPricesText.setText(null);
                    // The status line applies only to category 9710 rows that have amenities.
                    // Every other row in this branch hides statusText.
                    if (realFragment.categoryId == 9710 && amenities != null) {
                        Long timestamp = amenities.surveyTimestamp;
                        Integer surveyState = amenities.surveyIsOpen;
                        // When both fields are null the line is hidden. When only one is present,
                        // the switch gets -1 and shows the unknown text.
                        if (surveyState == null && timestamp == null) {
                            viewHolder.statusText.setVisibility(View.GONE);
                        } else {
                            String status;
                            // Mapping to -1 when either value is null means DateUtils never
                            // receives a null timestamp to unbox. State 0 reads closed, 1 reads
                            // open, and any other value reads unknown. For example, state 1 with a
                            // timestamp ten minutes old gives "Reported Open (10 minutes ago)".
                            switch (surveyState == null || timestamp == null ? -1 : surveyState) {
                                case 0:
                                    status = "Reported Closed ("
                                            + DateUtils.getRelativeTimeSpanString(
                                            timestamp, System.currentTimeMillis(),
                                            DateUtils.MINUTE_IN_MILLIS) + ")";
                                    break;
                                case 1:
                                    status = "Reported Open ("
                                            + DateUtils.getRelativeTimeSpanString(
                                            timestamp, System.currentTimeMillis(),
                                            DateUtils.MINUTE_IN_MILLIS) + ")";
                                    break;
                                default:
                                    status = "Open/Closed Status: Unknown";
                                    break;
                            }
                            viewHolder.statusText.setText(status);
                            viewHolder.statusText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.statusText.setVisibility(View.GONE);
                    }
                }

                // The query starts at the end of the bind, after the row already shows its cached
                // or loading data. A row still flagged starts it again every time it is bound, for
                // example when scrolled back into view.
                if (queryServer) {
                    String id = place.poiId;
                    // place.poiId is parsed as a decimal long before the call. A null id skips the
                    // query, and the row keeps its cached or loading text.
                    if (id != null) {
                        PoiJobIntentService.startQueryPoiOnServer(context, Long.parseLong(id), false);
                    }
                }
                break;
            }

            // Along-the-route mode. It mirrors the nearby branch step for step but reads
            // POIsAlongTheRouteFragment fields: location as the distance origin, enabled in the
            // unit-choice slot, and category for the icon and section choice.
            default: {
                PoiViewHolder viewHolder = (PoiViewHolder) baseViewHolder;
                final POIsAlongTheRouteFragment realFragment = (POIsAlongTheRouteFragment) fragment;
                // readGeoPlace takes the place of getPlace here. A null result blanks the row and
                // ends the bind before any server query.
                final GeoPlace place = POIsAlongTheRouteFragment.readGeoPlace(realFragment, position);
                if (place == null) {
                    viewHolder.nameText.setText(null);
                    viewHolder.iconView.setImageDrawable(null);
                    viewHolder.amenitiesHeader.setVisibility(View.GONE);
                    viewHolder.amenitiesTable.setVisibility(View.GONE);
                    viewHolder.fuelPricesRow.setVisibility(View.GONE);
                    break;
                }

                // The same _data25 cache-time column as the nearby branch. Null picks the loading
                // name and schedules a fetch.
                String updateTime = realFragment.getCursorString(position, "_data25");
                boolean queryServer = updateTime == null;

                // POI name
                if (TextUtils.isEmpty(place.getName(true))) {
                    // As above, the loading text appears only for rows with no stored time. A
                    // stale row without a name shows the unknown text.
                    viewHolder.nameText.setText(queryServer
                            ? R.string.poi_name_loading
                            : R.string.poi_name_unknown);
                } else {
                    viewHolder.nameText.setText(MapUtils.applyStyleToText(
                            place.getName(true), place.getDescription(), realFragment.boldSpan));
                }

                // query the server if there is too much cache time
                try {
                    // The same rule as the nearby branch: the row is refetched once its age passes
                    // AppConfig.POI_MAX_AGE, and a future time gives a negative age.
                    if (updateTime != null) {
                        long millisSincePoiQueryTime = System.currentTimeMillis()
                                - Long.parseLong(updateTime);
                        if (millisSincePoiQueryTime > AppConfig.POI_MAX_AGE) {
                            queryServer = true;
                        }
                    }
                } catch (NumberFormatException ignored) {
                    // An unparsable cache time forces a refetch.
                    queryServer = true;
                }

                // distance and bearing from the reference point
                if (realFragment.getCursorString(position, "_data26") == null) {
                    // _data26 only decides whether the distance line is shown. The distance is
                    // measured from realFragment.location.
                    viewHolder.distanceText.setVisibility(View.GONE);
                } else {
                    Location.distanceBetween(
                            realFragment.location.latitude, realFragment.location.longitude,
                            place.latLon.lat, place.latLon.lon, distanceAndBearing);
                    // realFragment.enabled goes where the nearby branch passes useMetric.
                    viewHolder.distanceText.setText(MapUtils.formatDistance(
                            context, distanceAndBearing[0],
                            realFragment.enabled, true, false, boldSpan));
                    // A non-breaking space joins the distance and the direction label.
                    viewHolder.distanceText.append("\u00A0");
                    viewHolder.distanceText.append(MapUtils.getWindDirection(
                            context, GeoMath.normalizeBearing(distanceAndBearing[1])));
                    viewHolder.distanceText.setVisibility(View.VISIBLE);
                }

                // rating
                String entityCode = realFragment.getCursorString(position, "_data23");
                boolean isCategoryWithRating = false;
                // The same three codes enable the rating row in this list.
                if (!TextUtils.isEmpty(entityCode)) {
                    try {
                        int entity = Integer.parseInt(entityCode);
                        if (entity == 9522
                                || entity == 9720
                                || entity == 10000026) {
                            isCategoryWithRating = true;

                            // get rating
                            String averageRatingStr = realFragment.getCursorString(position, "_data33");
                            String userRatingCountStr = realFragment.getCursorString(position, "_data34");
                            float averageRating = 0f;
                            int userRatingCount = 0;
                            // For example, a rating of "3" with an empty count leaves 0 stars and
                            // a zero count, because both columns must be non-empty.
                            if (!TextUtils.isEmpty(averageRatingStr) && !TextUtils.isEmpty(userRatingCountStr)) {
                                try {
                                    averageRating = Float.parseFloat(averageRatingStr);
                                    userRatingCount = Integer.parseInt(userRatingCountStr);
                                } catch (NumberFormatException ignored) {
                                    averageRating = 0f;
                                    userRatingCount = 0;
                                }
                            }

                            viewHolder.ratingBar.setRating(averageRating);

                            String reviewText = "("
                                    + realFragment.getResources().getQuantityString(
                                    R.plurals.reviewer_count, userRatingCount, userRatingCount)
                                    + ")";
                            viewHolder.reviewCountText.setText(reviewText);
                            viewHolder.ratingRow.setVisibility(View.VISIBLE);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Resets the rating views so a recycled holder shows no leftover stars.
                if (!isCategoryWithRating) {
                    viewHolder.ratingRow.setVisibility(View.GONE);
                    viewHolder.ratingBar.setRating(0f);
                    viewHolder.reviewCountText.setText(null);
                }

                // POI image
                String poiIconStr = realFragment.getCursorString(position, "_data22");
                int poiIconId = -1;
                if (poiIconStr != null) {
                    try {
                        poiIconId = Integer.parseInt(poiIconStr);
                    } catch (NumberFormatException ignored) {
                    }
                }
                // The icon lookup passes category instead of categoryId, and -1 again falls back
                // to the fixed resource.
                int drawableId = MapUtils.getSignIconResId(poiIconId, realFragment.category, false);
                if (drawableId == -1)
                    drawableId = 2131231431; // fallback icon
                viewHolder.iconView.setImageDrawable(MapUtils.getTintedDrawable(
                        context, drawableId, null, PorterDuff.Mode.SRC_IN));
                viewHolder.iconView.setBackground(null);

                // phone number
                String phoneStr = place.phone;
                // Hiding also removes the movement method, so the empty view stops taking link
                // taps.
                if (TextUtils.isEmpty(phoneStr)) {
                    viewHolder.phoneText.setVisibility(View.GONE);
                    viewHolder.phoneText.setText(null);
                    viewHolder.phoneText.setMovementMethod(null);
                } else {
                    SpannableString formatted = new SpannableString(
                            phoneStr != null && !phoneStr.isEmpty()
                                    ? PhoneNumberUtils.formatNumber(phoneStr, "US")
                                    : phoneStr);
                    // This branch passes 3 where the nearby branch passes 2. The span again keeps
                    // the raw number, not the formatted one.
                    formatted.setSpan(
                            new ActionSpan(this, phoneStr, 3),
                            0, formatted.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.phoneText.setText(formatted);
                    viewHolder.phoneText.setMovementMethod(LinkMovementMethod.getInstance());
                    viewHolder.phoneText.setVisibility(View.VISIBLE);
                }

                // amenities
                PoiAmenities amenities = POIsAlongTheRouteFragment.readAmenities(realFragment, position);

                // Category 9710 again swaps the amenity table for the status line.
                if (amenities != null && realFragment.category != 9710) {
                    viewHolder.statusText.setVisibility(View.GONE);

                    // ... create additional amenity details, else clear
                    final String yesText = this.yesText;
                    final String noText = this.noText;
                    final String naText = this.naText;
                    Boolean hasWifi = amenities.hasWifi;
                    if (hasWifi == null) {
                        // Null maps to naText, and TRUE or FALSE map to yesText or noText, as in
                        // the nearby list.
                        viewHolder.wifiText.setText(naText);
                    } else {
                        viewHolder.wifiText.setText(hasWifi ? yesText : noText);
                    }
                    Boolean hasTse = amenities.hasTSE;
                    if (hasTse == null) {
                        viewHolder.tseText.setText(naText);
                    } else {
                        viewHolder.tseText.setText(hasTse ? yesText : noText);
                    }
                    Integer showerStalls = amenities.showerStalls;
                    if (showerStalls == null) {
                        // Zero stalls shows noText, and other counts fill the number_of_showers
                        // pattern.
                        viewHolder.showersText.setText(naText);
                    } else {
                        viewHolder.showersText.setText(showerStalls == 0 ? noText :
                                String.format(Locale.getDefault(),
                                        realFragment.getString(R.string.number_of_showers),
                                        showerStalls));
                    }
                    // -----------------------------------------------------------------------------
                    Boolean hasScales = amenities.hasTruckScales;
                    if (hasScales == null) {
                        viewHolder.scalesText.setText(naText);
                    } else {
                        viewHolder.scalesText.setText(hasScales ? yesText : noText);
                    }
                    // -----------------------------------------------------------------------------
                    Boolean hasRepairs = amenities.hasTruckRepairs;
                    if (hasRepairs == null) {
                        viewHolder.repairsText.setText(naText);
                    } else {
                        viewHolder.repairsText.setText(hasRepairs ? yesText : noText);
                    }
                    // -----------------------------------------------------------------------------
                    Boolean hasTruckWash = amenities.hasTruckWash;
                    if (hasTruckWash == null) {
                        viewHolder.truckWashText.setText(naText);
                    } else {
                        viewHolder.truckWashText.setText(hasTruckWash ? yesText : noText);
                    }
                    //------------------------------------------------------------------------------
                    boolean hasCapacity = false;
                    Integer capacity = amenities.parkingSpaces;
                    if (capacity == null) {
                        // A null capacity shows naText and adds no availability line.
                        viewHolder.parkingText.setText(naText);
                    } else {
                        hasCapacity = capacity > 0;
                        if (hasCapacity) {
                            String capacityStr = String.format(Locale.getDefault(),
                                    realFragment.getString(R.string.number_of_showers),
                                    capacity);
                            viewHolder.parkingText.setText(
                                    realFragment.getString(R.string.parking_capacity, capacityStr));
                        } else {
                            viewHolder.parkingText.setText(noText);
                        }
                    }
                    if (hasCapacity) {
                        Integer availableSpaces = amenities.parkingSpacesAvailable;
                        // A null level appends the unknown line without a report time.
                        if (availableSpaces == null) {
                            viewHolder.parkingText.append("\n" + realFragment.getString(R.string.parking_spaces_unknown));
                        } else {
                            boolean knownAvailability = true;
                            switch (availableSpaces) {
                                case 1:
                                    viewHolder.parkingText.append("\n" + realFragment.getString(R.string.parking_spaces_few));
                                    break;
                                case 0:
                                    viewHolder.parkingText.append("\n" + realFragment.getString(R.string.parking_spaces_no));
                                    break;
                                case 2:
                                    viewHolder.parkingText.append("\n" + realFragment.getString(R.string.parking_spaces_plenty));
                                    break;
                                default:
                                    // Any level other than 0, 1 or 2 counts as unknown and
                                    // suppresses the timestamp.
                                    viewHolder.parkingText.append("\n" + realFragment.getString(R.string.parking_spaces_unknown));
                                    knownAvailability = false;
                                    break;
                            }
                            if (knownAvailability) {
                                Long capacityTimestamp = amenities.parkingSpacesTimestamp;
                                if (capacityTimestamp != null) {
                                    viewHolder.parkingText.append("\nLast reported: "
                                            + DateUtils.getRelativeTimeSpanString(
                                            capacityTimestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
                                }
                            }
                        }
                    }
                    //------------------------------------------------------------------------------
                    String rest = amenities.restaurants;
                    if (rest == null) {
                        // An empty restaurants string reads as a reported absence (noText), while
                        // null reads as unknown.
                        viewHolder.restaurantsText.setText(naText);
                    } else {
                        viewHolder.restaurantsText.setText(rest.isEmpty() ? noText : rest);
                    }
                    //------------------------------------------------------------------------------
                    String[] gasPrices = {
                            null, null, null, null // order should match regular, midgrade, premium, diesel
                    };
                    // Fills slots 0 to 3 in the order price_format expects.
                    int priceIndex = 0;
                    Double fuelPrice = amenities.gasPriceUnleaded;
                    if (fuelPrice == null) {
                        gasPrices[priceIndex++] = naText;
                    } else {
                        gasPrices[priceIndex++] = fuelPrice == 0 ? noText :
                                String.format(Locale.getDefault(), "%.3f", fuelPrice);
                    }
                    fuelPrice = amenities.gasPriceMidgrade;
                    if (fuelPrice == null) {
                        gasPrices[priceIndex++] = naText;
                    } else {
                        gasPrices[priceIndex++] = fuelPrice == 0 ? noText :
                                String.format(Locale.getDefault(), "%.3f", fuelPrice);
                    }
                    fuelPrice = amenities.gasPricePremium;
                    if (fuelPrice == null) {
                        gasPrices[priceIndex++] = naText;
                    } else {
                        gasPrices[priceIndex++] = fuelPrice == 0 ? noText :
                                String.format(Locale.getDefault(), "%.3f", fuelPrice);
                    }
                    fuelPrice = amenities.gasPriceDiesel;
                    if (fuelPrice == null) {
                        gasPrices[priceIndex] = naText;
                    } else {
                        gasPrices[priceIndex] = fuelPrice == 0 ? noText :
                                String.format(Locale.getDefault(), "%.3f", fuelPrice);
                    }
                    // Each of the four slot strings becomes one format argument of price_format.
                    String priceText = realFragment.getString(R.string.price_format, (Object[]) gasPrices);
                    RelativeSizeSpan priceSpan = new RelativeSizeSpan(1.1f);
                    // The same four strings are passed again so each can be enlarged inside the
                    // finished text.
                    viewHolder.fuelPricesText.setText(MapUtils.applySpansToAll(priceText, gasPrices, priceSpan));
                    viewHolder.amenitiesHeader.setVisibility(View.VISIBLE);
                    viewHolder.amenitiesTable.setVisibility(View.VISIBLE);
                    viewHolder.fuelPricesRow.setVisibility(View.VISIBLE);
                } else {
                    // Hides and clears the amenity sections for rows without amenities or in
                    // category 9710.
                    viewHolder.amenitiesHeader.setVisibility(View.GONE);
                    viewHolder.amenitiesTable.setVisibility(View.GONE);
                    viewHolder.fuelPricesRow.setVisibility(View.GONE);
                    // We need to reset non-null data views which may not be used
                    viewHolder.wifiText.setText(null);
                    viewHolder.tseText.setText(null);
                    viewHolder.showersText.setText(null);
                    viewHolder.scalesText.setText(null);
                    viewHolder.repairsText.setText(null);
                    viewHolder.truckWashText.setText(null);
                    viewHolder.parkingText.setText(null);
                    viewHolder.fuelPricesText.setText(null);
                    // Only category 9710 rows with amenities reach the status logic.
                    if (realFragment.category == 9710 && amenities != null) {
                        Long timestamp = amenities.surveyTimestamp;
                        Integer surveyState = amenities.surveyIsOpen;
                        if (surveyState == null && timestamp == null) {
                            viewHolder.statusText.setVisibility(View.GONE);
                        } else {
                            String status;
                            // Either value being null gives -1 and the unknown text, which avoids
                            // unboxing a null timestamp.
                            switch (surveyState == null || timestamp == null ? -1 : surveyState) {
                                case 0:
                                    status = "Reported Closed ("
                                            + DateUtils.getRelativeTimeSpanString(
                                            timestamp, System.currentTimeMillis(),
                                            DateUtils.MINUTE_IN_MILLIS) + ")";
                                    break;
                                case 1:
                                    status = "Reported Open ("
                                            + DateUtils.getRelativeTimeSpanString(
                                            timestamp, System.currentTimeMillis(),
                                            DateUtils.MINUTE_IN_MILLIS) + ")";
                                    break;
                                default:
                                    status = "Open/Closed Status: Unknown";
                                    break;
                            }
                            viewHolder.statusText.setText(status);
                            viewHolder.statusText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.statusText.setVisibility(View.GONE);
                    }
                }

                // Flagged rows start a background fetch for their id at the end of each bind.
                if (queryServer) {
                    String id = place.poiId;
                    if (id != null) {
                        PoiJobIntentService.startQueryPoiOnServer(context, Long.parseLong(id), false);
                    }
                }
                // Ends the route branch. The switch has no work after either case.
                break;
            }
        }
    }
}
