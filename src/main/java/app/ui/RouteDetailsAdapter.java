/*
 * Shows a route's placemarks as a RecyclerView list, followed by three action rows: alternate
 * routes, clear instructions and edit route. The constructor builds a list of RouteEntry rows from
 * RouteManager's places and fixes the row count. onBindViewHolder then fills each row from its
 * placemark, the fragment's navigation state and the settings. Binding queues Street View,
 * favorite and weather lookups through job services. When those lookups finish, setItemImage and
 * setWeatherResult store the results on the matching entry and either patch the visible holder
 * directly or ask for a rebind. Localized format strings are built once with marker tokens, and at
 * bind time the tokens are swapped for styled text.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import com.squareup.picasso.Picasso;
import app.location.NamedLatLng;
import app.route.Placemark;
import app.route.RouteManager;
import app.route.RouteSegment;
import app.settings.SettingsPrefs;
import app.billing.IconSpan;
import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.RouteDetailsFragment;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each adapter position maps directly to the same index in items, so a placemark's index in that
 * list is also its adapter position.
 */
public final class RouteDetailsAdapter extends RecyclerView.Adapter {
    /**
     * This span is created in onCreateViewHolder, not in the constructor, and the layover and
     * footer lines in onBindViewHolder style their text with it. RecyclerView always creates a
     * holder before binding it, so it is set by the time a bind reads it.
     */
    public ForegroundColorSpan accentSpan;
    public final RouteDetailsFragment fragment;
    /**
     * Each of these strings is the localized resource formatted with marker tokens in place of its
     * arguments. At bind time TextUtils.replace swaps the tokens for spanned CharSequences, so the
     * bold distances and times keep their styling inside the translated sentence.
     */
    public final String stopTimeFormat;
    public final String distanceFormat;
    public final String remainingFormat;
    public final String arrivalFormat;
    public final String totalFormat;
    public final String footerFormat;
    public final String layoverFormat;
    /**
     * The token arrays must match, in order, the tokens passed to getString in the constructor.
     * The two-token array serves every two-argument format, and the three-token array serves
     * arrivalFormat.
     */
    public final String[] placeholders;
    public final String[] timePlaceholders;
    /**
     * These are scratch argument arrays shared across every bind and reused for one format after
     * another. Each replace call reads them right after they are filled, so a new format must
     * refill every slot it uses before calling replace.
     */
    public final CharSequence[] spanArgs;
    public final CharSequence[] timeArgs;
    public final int textColorPrimary;
    public final int textColorSecondary;
    public final int iconTint;
    public final int currentColor;
    public final int tripTint;
    public final int stopTint;
    public final IconSpan noteSpan;
    /**
     * Holds RouteEntry rows: placemark rows with id 0, then one action row each with ids 1, 2 and
     * 3. Nothing adds or removes items after the constructor, and that is what keeps itemCount
     * correct.
     */
    public final ArrayList items;
    /**
     * The row count is cached once and returned by getItemCount. Resizing items anywhere else
     * would leave it stale.
     */
    public final int itemCount;
    public final boolean useMetric;
    public final boolean showTimes;
    /**
     * These totals are the first row's remaining distance and time to the destination. Bind
     * subtracts a placemark's own remaining values from them to show the distance and time already
     * travelled.
     */
    public final double totalDistance;
    public final double totalDuration;

    /**
     * When excludeVia is true, only the current segment's start placemark and placemarks of the
     * listed types become rows. Otherwise every place becomes a row. The three action rows are
     * always appended at the end.
     */
    public RouteDetailsAdapter(RouteDetailsFragment fragment, Context context, boolean useMetric, boolean showTimes, boolean excludeVia) {
        this.fragment = fragment;

        // The marker tokens go in as format arguments, so the formatted strings keep them verbatim
        // wherever the translation places each argument.
        stopTimeFormat = fragment.getString(R.string.stopTimeFormat, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
        distanceFormat = fragment.getString(R.string.distanceFormat, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
        remainingFormat = fragment.getString(R.string.details_remaining, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
        arrivalFormat = fragment.getString(R.string.route_arrival_info, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!", "!@PLACEHOLDER3@!");
        totalFormat = fragment.getString(R.string.stopTimeTotal, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
        footerFormat = fragment.getString(R.string.stopTimeFooter, "!@PLACEHOLDER@!");
        layoverFormat = fragment.getString(R.string.layoverTitle, "!@PLACEHOLDER@!");

        placeholders = new String[]{"!@PLACEHOLDER@!", "!@PLACEHOLDER2@!"};
        timePlaceholders = new String[]{"!@PLACEHOLDER@!", "!@PLACEHOLDER2@!", "!@PLACEHOLDER3@!"};
        spanArgs = new CharSequence[2];
        timeArgs = new CharSequence[3];

        textColorPrimary = ContextCompat.getColor(context, R.color.primary_text_light);
        textColorSecondary = ContextCompat.getColor(context, R.color.secondary_text_light);
        iconTint = ContextCompat.getColor(context, R.color.iconTintTheme);
        currentColor = ContextCompat.getColor(context, R.color.yellowTheme);
        tripTint = ContextCompat.getColor(context, R.color.bluePrimary);
        stopTint = ContextCompat.getColor(context, R.color.greenPrimary);
        noteSpan = new IconSpan(context, ContextCompat.getColor(context, R.color.iconTintTheme));

        //Handle route data that we got back
        final List<Placemark> allPlaces = RouteManager.getInstance2().getPlaces();
        // The capacity is only an initial size hint. The list still grows when the three action
        // rows are added.
        items = new ArrayList<>(allPlaces.size() + 1);
        for (Placemark place : allPlaces) {
            if (excludeVia) {
                final RouteSegment navInfo = this.fragment.navInfo;
                // The current segment's start placemark is always kept, whatever its type, so the
                // highlighted row onBindViewHolder looks for stays in the list.
                if (null != navInfo && null != navInfo.startPlacemark && navInfo.startPlacemark.equals(place)) {
                    items.add(new RouteEntry(0, place));
                } else {
                    //only these placemark types are kept
                    switch (place.type) {
                        // This is the same set of type codes that onBindViewHolder uses to keep
                        // the divider and details layout visible. Any code not listed here is
                        // dropped while excludeVia is true.
                        case 9:
                        case 12:
                        case 90000:
                        case 90001:
                        case 90002:
                        case 90003:
                        case 90004:
                        case 90005:
                        case 90006:
                        case 90007:
                        case 90008:
                        case 90009:
                        case 90010:
                        case 130000:
                        case 130001:
                        case 130002:
                        case 130003:
                        case 130004:
                        case 130005:
                        case 130006:
                        case 130007:
                        case 140000:
                        case 140001:
                        case 140002:
                        case 140003:
                        case 140004:
                        case 140005:
                        case 140006:
                        case 140007:
                            items.add(new RouteEntry(0, place));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                items.add(new RouteEntry(0, place));
            }
        }

        //At the end adding action buttons
        items.add(new RouteEntry(1, null));
        items.add(new RouteEntry(2, null));
        items.add(new RouteEntry(3, null));

        // Example: four kept placemarks plus the three action rows give 7.
        itemCount = items.size(); //final count calculated just once

        this.useMetric = useMetric;
        this.showTimes = showTimes;

        // Items is never empty, because the action rows are always added. If no placemark was
        // kept, row 0 is an action row with a null placemark, and both totals fall back to 0.0.
        Placemark first = ((RouteEntry) items.get(0)).type;
        totalDistance = first == null ? 0.0d : first.distToDest;
        totalDuration = first != null ? first.timeToDest : 0.0d;
    }

    /**
     * Runs when an image lookup for a placemark completes. The result is stored on the row whose
     * placemark equals targetPlace, so a later bind can redraw it. If that row is on screen, its
     * note bar and warning icon are updated in place. If it is off screen, the position is marked
     * changed instead. If no row matches, nothing happens.
     */
    public final void setItemImage(final FragmentActivity activity, Placemark targetPlace, GeoPlace place, NamedLatLng details, Bitmap image) {
        try {
            int pos = 0;
            RouteEntry entry = null;
            // The loop's counter tracks the matched row's index, and that index is the adapter
            // position because items and positions line up. The counter stops advancing at the
            // break.
            for (Object item : items) {
                if (targetPlace.equals(((RouteEntry) item).type)) {
                    entry = (RouteEntry) item;
                    break;
                }
                pos++;
            }

            if (null != entry) {
                entry.place = place;
                entry.details = details;
                entry.icon = image;
                // The Boolean favorite acts as a three-state flag. Null means no lookup has
                // answered yet, and bind queues a request in that case. True means details came
                // back, so the data icon is shown. False means no details, so the warning icon is
                // shown.
                entry.favorite = details != null;

                final RecyclerView recyclerView = fragment.recyclerView;
                if (recyclerView != null) {
                    // Null means the row is not currently laid out. notifyItemChanged makes
                    // RecyclerView rebind it later, and that bind reads the fields just stored.
                    EldViewHolder vh = (EldViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
                    if (null == vh) {
                        notifyItemChanged(pos);
                    } else {
                        final ImageView warningIcon = vh.warningIcon;
                        final View warningBar = vh.noteBar;

                        // This hides the loading bar that bind shows while the Street View request
                        // is outstanding.
                        warningBar.setVisibility(View.INVISIBLE);
                        if (entry.favorite) {
                            View.OnClickListener clickListener = new RouteDetailsClick(this, entry, 1);
                            warningIcon.setOnClickListener(clickListener);

                            //Show loaded image or tint data image
                            if (entry.icon == null) {
                                warningIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.popup_markerdata, null, PorterDuff.Mode.SRC_IN));
                            } else {
                                warningIcon.setImageBitmap(entry.icon);
                            }
                        } else {
                            warningIcon.setOnClickListener(null);
                            warningIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.ic_warning_white_24dp, null, PorterDuff.Mode.SRC_IN));
                        }
                        warningIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            //ignored
        }
    }

    /**
     * Runs when a weather lookup for a placemark returns. The result bundle is stored on the
     * matching row, so bind's staleness check can reuse it. If the row is visible, its weather
     * icon is drawn now. Otherwise a rebind is requested.
     */
    public final void setWeatherResult(final FragmentActivity activity, Placemark targetPlace, Bundle extras) {
        final RouteDetailsFragment f = fragment;
        try {
            int pos = 0;
            RouteEntry entry = null;
            for (Object item : items) {
                if (targetPlace.equals(((RouteEntry) item).type)) {
                    entry = (RouteEntry) item;
                    break;
                }
                pos++;
            }

            if (null != entry) {
                entry.extras = extras;

                final RecyclerView recyclerView = f.recyclerView;
                if (recyclerView != null) {
                    EldViewHolder vh = (EldViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
                    if (null == vh) {
                        notifyItemChanged(pos);
                    } else {
                        final View actionRow = vh.actionRow;
                        final ImageView actionIcon = vh.actionIcon;

                        // If weather is turned off, the row and icon are hidden. Otherwise the
                        // bundle's icon name is appended to the weather.gov image path and loaded
                        // with Picasso. An empty name shows the cloud-off icon instead.
                        if (f.weatherEnabled) {
                            final String iconUrl = entry.extras.getString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_icon");
                            if (TextUtils.isEmpty(iconUrl)) {
                                //Show error image
                                actionIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.ic_cloud_off_white_24dp, null, PorterDuff.Mode.SRC_IN));
                            } else {
                                //Show weather image
                                Picasso.get().load("https://forecast.weather.gov/newimages/medium/" + iconUrl).into(actionIcon);
                            }
                            // INVISIBLE, unlike GONE, keeps the progress row's space in the
                            // layout, so the row does not jump when the icon replaces it.
                            actionRow.setVisibility(View.INVISIBLE);
                            actionIcon.setVisibility(View.VISIBLE);
                        } else {
                            actionRow.setVisibility(View.GONE);
                            actionIcon.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            //ignored
        }
    }

    /**
     * Returns the count cached in the constructor, not items.size(). The two agree only while the
     * list keeps its size.
     */
    @Override
    public final int getItemCount() {
        return itemCount;
    }

    /**
     * Rows with id 0 get the full placemark layout: icon, instruction text, lane dots, Street View
     * and weather icons, and the distance and time lines. Action rows reuse the same layout with
     * most views hidden. Every branch sets visibility and text explicitly, because recycled
     * holders keep what an earlier bind left on them.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder _vh, int position) {
        EldViewHolder vh = (EldViewHolder) _vh;

        final FragmentActivity activity = fragment.getActivity();
        // Binding stops early if the host activity is gone, because the icon, resource and service
        // calls below all need a live activity.
        if (MapUtils.isActivityGone(activity))
            return;

        final RouteEntry entry = (RouteEntry) items.get(position);

        final int appIconTint = iconTint;

        // Row 0 may be an action row with a null placemark, but this branch only runs for id 0, so
        // the placemark read here is expected to be non-null.
        if (entry.id == 0) {
            final Placemark placemark = entry.type;

            //slightly grey text unless selected
            final int secondaryColor = textColorSecondary;
            int primaryColor = textColorPrimary;

            final RouteSegment pos = fragment.navInfo;
            // The current segment's start row gets the bold divider and the highlight color on all
            // six text views. This overrides the usual primary and secondary colors.
            if ((null != pos) && (null != pos.startPlacemark) && pos.startPlacemark.equals(placemark)) {
                vh.dividerView.setBackgroundResource(R.drawable.divider_route_details_bold);
                final int currentColor2 = this.currentColor;
                vh.titleText.setTextColor(currentColor2);
                vh.subtitleText.setTextColor(currentColor2);
                vh.startTimeText.setTextColor(currentColor2);
                vh.endTimeText.setTextColor(currentColor2);
                vh.dateText.setTextColor(currentColor2);
                vh.hoursText.setTextColor(currentColor2);
                vh.dividerView.setVisibility(View.VISIBLE);
            } else {
                // Rows with the listed type codes always show their divider. All other rows hide
                // the divider while the fragment shows an alternate route. Apart from that, both
                // branches apply the same colors.
                switch (placemark.type) {
                    case 9:
                    case 12:
                    case 90000:
                    case 90001:
                    case 90002:
                    case 90003:
                    case 90004:
                    case 90005:
                    case 90006:
                    case 90007:
                    case 90008:
                    case 90009:
                    case 90010:
                    case 130000:
                    case 130001:
                    case 130002:
                    case 130003:
                    case 130004:
                    case 130005:
                    case 130006:
                    case 130007:
                    case 140000:
                    case 140001:
                    case 140002:
                    case 140003:
                    case 140004:
                    case 140005:
                    case 140006:
                    case 140007:
                        vh.dividerView.setVisibility(View.VISIBLE);
                        vh.dividerView.setBackgroundResource(0);

                        vh.titleText.setTextColor(primaryColor);
                        vh.subtitleText.setTextColor(primaryColor);
                        vh.startTimeText.setTextColor(primaryColor);
                        vh.endTimeText.setTextColor(secondaryColor);
                        vh.dateText.setTextColor(secondaryColor);
                        vh.hoursText.setTextColor(secondaryColor);
                        break;
                    default:
                        // GONE here, rather than INVISIBLE, lets the collapsed rows pack tightly
                        // in alternate-route mode.
                        vh.dividerView.setVisibility(fragment.showingAlternate ? View.GONE : View.VISIBLE);
                        vh.dividerView.setBackgroundResource(0);

                        vh.titleText.setTextColor(primaryColor);
                        vh.subtitleText.setTextColor(primaryColor);
                        vh.startTimeText.setTextColor(primaryColor);
                        vh.endTimeText.setTextColor(secondaryColor);
                        vh.dateText.setTextColor(secondaryColor);
                        vh.hoursText.setTextColor(secondaryColor);
                }
            }

            final ImageView iconView = vh.iconView;
            // Note that this icon uses the iconTint color resource, not the iconTintTheme color
            // cached in iconTint.
            iconView.setImageDrawable(MapUtils.getInstructionIcon(activity, placemark, ContextCompat.getColor(activity, R.color.iconTint)));

            //default bold style span
            final StyleSpan boldSpan = fragment.boldSpan;

            final boolean localShowingTimes = showTimes;
            final int type = placemark.type;
            final GeoPlace geoPlace = placemark.geoPlace;
            CharSequence routeInfo;
            // Only type 12 rows with a GeoPlace go through the JSON path. It can queue a favorite
            // lookup, replace the instruction text with the place name, and append notes.
            if (type == 12 && geoPlace != null) {
                final String extraJson = geoPlace.extras; //extra json data
                if (!TextUtils.isEmpty(extraJson)) {
                    //if stop was added from favorites
                    try {
                        final JSONObject jsonSavedStop = new JSONObject(extraJson);

                        // favoriteId is stored as a string, so a missing key reads as "-1" and
                        // parses to -1, which skips the lookup. A value that does not parse as a
                        // number is swallowed by the catch, and the row still binds.
                        long favoriteId = Long.parseLong(jsonSavedStop.optString("favoriteId", "-1"));
                        if (favoriteId != -1) {
                            GeoPlacesJobIntentService.enqueueQueryFavoriteAtPosition(activity, geoPlace, position);
                        }
                    } catch (JSONException | NumberFormatException ignored) {
                        //ignore
                    }
                }

                // A named place shows its name in bold instead of the generated instruction.
                // Without a name, it falls back to the same instruction text that other types use.
                String viaName = geoPlace.getName();
                if (viaName == null) {
                    routeInfo = MapUtils.buildInstructionText(activity, placemark, localShowingTimes, SettingsPrefs.isShowBigHighwayShields(activity), boldSpan);
                } else {
                    routeInfo = MapUtils.applyStyleToText(viaName, viaName, boldSpan);
                }

                if (!TextUtils.isEmpty(extraJson)) {
                    //if stop has notes
                    try {
                        final JSONObject jsonSavedStop = new JSONObject(extraJson);

                        final String viaNotes = jsonSavedStop.optString("viaNotes", "");
                        if (!TextUtils.isEmpty(viaNotes)) {
                            final String notesPlaceholder = "!@PLACEHOLDER@!";
                            // Example: the notes "gate 4" give "\n", then the 15-character token,
                            // then " gate 4". The token starts at index 1, so the note icon spans
                            // [1,16), and the size and italic spans cover the space and the notes
                            // text from 16 to the end.
                            final String formatted = "\n" + notesPlaceholder + ' ' + viaNotes;

                            int start = TextUtils.indexOf(formatted, notesPlaceholder);

                            final SpannableString spannableString = new SpannableString(formatted);
                            spannableString.setSpan(fragment.sizeSpan, start + notesPlaceholder.length(), formatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(fragment.italicSpan, start + notesPlaceholder.length(), formatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(noteSpan, start, start + notesPlaceholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            routeInfo = TextUtils.concat(routeInfo, spannableString);
                        }
                    } catch (JSONException ignored) {
                        //ignore
                    }
                }
            } else {
                routeInfo = MapUtils.buildInstructionText(activity, placemark, localShowingTimes, SettingsPrefs.isShowBigHighwayShields(activity), boldSpan);
            }

            // Type 501 rows get the fragment's highlight span over the whole instruction text,
            // including any appended notes.
            if (type == 501) {
                final CharSequence startText = routeInfo;
                routeInfo = MapUtils.applyStyleToText(startText, startText, fragment.highlightSpan);
            }

            final TextView subtitleText = vh.subtitleText;
            subtitleText.setText(routeInfo, TextView.BufferType.SPANNABLE);

            final TextView startTimeText = vh.startTimeText;
            // The start-time line is always hidden for placemark rows.
            startTimeText.setVisibility(View.GONE);

            final View bannerView = vh.bannerView;
            final int laneTotal = placemark.laneInfoTotal;
            // Lane numbers are 1-based, with laneStart through laneEnd being the usable lanes.
            // Example: with 4 lanes, start 1 and end 2, lanesIncluded is 2 and the hint uses the
            // from-left plural.
            if (laneTotal > 0) {
                final int laneStart = placemark.laneInfoStart;
                final int laneEnd = placemark.laneInfoEnd;
                final int lanesIncluded = ((laneEnd - laneStart) + 1);

                String laneHint;
                // laneStart == 1 is checked first, so when every lane is usable the hint still
                // reads from the left.
                if (laneStart == 1) {
                    laneHint = fragment.getResources().getQuantityString(R.plurals.lane_count_from_left, lanesIncluded, lanesIncluded);
                } else if (laneEnd == laneTotal) {
                    laneHint = fragment.getResources().getQuantityString(R.plurals.lane_count_from_right, lanesIncluded, lanesIncluded);
                } else {
                    laneHint = fragment.getResources().getQuantityString(R.plurals.lane_count_from_middle, lanesIncluded, lanesIncluded);
                }

                vh.titleText.setText(laneHint);
                final ImageView[] dotIcons = vh.dotIcons;
                // Lane dots are drawn only when there are enough dot views for every lane. If
                // there are more lanes than dots, the hint text is set but the banner is hidden.
                if (laneTotal <= dotIcons.length) {
                    //make it 0 base
                    final int startLane = laneStart - 1;
                    final int endLane = laneEnd - 1;

                    final int _stopTint = stopTint;
                    final int _tripTint = tripTint;

                    final PorterDuff.Mode multiply = PorterDuff.Mode.MULTIPLY;
                    // When the usable lanes start at the leftmost lane, dots 0 through endLane get
                    // the maneuver-dependent drawable. The remaining lanes up to laneTotal get the
                    // stop drawable. Example: 4 lanes ending at endLane 1 give two trip dots, then
                    // two stop dots.
                    if (startLane == 0) {
                        //paths to the left
                        final Drawable lastStop = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_stop, _stopTint, multiply);

                        Drawable first;
                        switch (type) {
                            case 1:
                            case 24:
                            case 28:
                            case 100:
                            case 105:
                            case 240000:
                                first = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_turn_left, _tripTint, multiply);
                                break;
                            case 2:
                            case 5:
                            case 25:
                            case 29:
                            case 32:
                            case 37:
                                first = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_middle_left, _tripTint, multiply);
                                break;
                            case 10000:
                            case 280000:
                                first = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_turnaround_1, _tripTint, multiply);
                                break;
                            default:
                                first = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_middle, _tripTint, multiply);
                        }

                        int i;
                        // The counter i carries across the three loops, so together they cover
                        // each dot index exactly once: usable lanes, then the other lanes, then
                        // the unused dot views.
                        for (i = 0; i <= endLane; i++) {
                            dotIcons[i].setImageDrawable(first);
                            dotIcons[i].setVisibility(View.VISIBLE);
                        }

                        for (; i < laneTotal; i++) {
                            dotIcons[i].setImageDrawable(lastStop);
                            dotIcons[i].setVisibility(View.VISIBLE);
                        }

                        //make sure the rest are hidden
                        for (; i < dotIcons.length; i++) {
                            dotIcons[i].setVisibility(View.GONE);
                        }
                    } else if (endLane == laneTotal - 1) {
                        //paths to the right
                        final Drawable firstStop = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_stop, _stopTint, multiply);

                        // This is the mirror case: the usable lanes run up to the rightmost lane.
                        // Dots before startLane get the stop drawable, and the rest up to
                        // laneTotal get the maneuver-dependent drawable.
                        Drawable last;
                        switch (type) {
                            case 3:
                            case 26:
                            case 30:
                            case 101:
                            case 104:
                            case 260000:
                                last = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_turn_right, _tripTint, multiply);
                                break;
                            case 4:
                            case 5:
                            case 27:
                            case 31:
                            case 33:
                            case 36:
                                last = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_middle_right, _tripTint, multiply);
                                break;
                            case 30000:
                            case 300000:
                                last = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_turnaround_2, _tripTint, multiply);
                                break;
                            default:
                                last = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_middle, _tripTint, multiply);
                        }

                        int i;
                        for (i = 0; i < startLane; i++) {
                            dotIcons[i].setImageDrawable(firstStop);
                            dotIcons[i].setVisibility(View.VISIBLE);
                        }

                        for (; i < laneTotal; i++) {
                            dotIcons[i].setImageDrawable(last);
                            dotIcons[i].setVisibility(View.VISIBLE);
                        }

                        //make sure the rest are hidden
                        for (; i < dotIcons.length; i++) {
                            dotIcons[i].setVisibility(View.GONE);
                        }
                    } else {
                        //paths through the middle
                        final Drawable left = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_left, _stopTint, multiply);
                        // Usable lanes in the middle are drawn in the trip tint. The lanes on each
                        // side get the edge drawables in the stop tint.
                        final Drawable middle = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_middle, _tripTint, multiply);
                        final Drawable right = MapUtils.getTintedDrawable(activity, R.drawable.ic_dot_column_right, _stopTint, multiply);
                        int i;
                        for (i = 0; i < startLane; i++) {
                            dotIcons[i].setImageDrawable(left);
                            dotIcons[i].setVisibility(View.VISIBLE);
                        }

                        for (; i <= endLane; i++) {
                            dotIcons[i].setImageDrawable(middle);
                            dotIcons[i].setVisibility(View.VISIBLE);
                        }

                        for (; i < laneTotal; i++) {
                            dotIcons[i].setImageDrawable(right);
                            dotIcons[i].setVisibility(View.VISIBLE);
                        }

                        //make sure the rest are hidden
                        for (; i < dotIcons.length; i++) {
                            dotIcons[i].setVisibility(View.GONE);
                        }
                    }
                    bannerView.setVisibility(View.VISIBLE);
                } else {
                    // Either there are more lanes than dot views, or there is no lane info at all.
                    // The banner is hidden in both cases, so a recycled holder never shows stale
                    // dots.
                    bannerView.setVisibility(View.GONE);
                }
            } else {
                bannerView.setVisibility(View.GONE);
            }

            final View warningBar = vh.noteBar;
            final ImageView warningIcon = vh.warningIcon;
            if (SettingsPrefs.isStreetViewEnabled(activity)) {
                // A null favorite means no image result has been stored for this row yet. The
                // loading bar is shown, and a Street View image request is queued. That request is
                // queued again on every bind until setItemImage records a result.
                if (null == entry.favorite) {
                    warningBar.setVisibility(View.VISIBLE);
                    warningIcon.setVisibility(View.INVISIBLE);
                    warningIcon.setOnClickListener(null);
                    StreetViewJobIntentService.enqueueImagePlacemark(activity, placemark, 160, 90, false, fragment.useMetricUnits, 256L);
                } else {
                    warningBar.setVisibility(View.INVISIBLE);
                    // The stored result is drawn the same way as in setItemImage, but here the
                    // icons take the app's icon tint instead of a null tint.
                    if (entry.favorite) {
                        warningIcon.setOnClickListener(new RouteDetailsClick(this, entry, 0));
                        if (entry.icon == null) {
                            warningIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.popup_markerdata, appIconTint, PorterDuff.Mode.SRC_IN));
                        } else {
                            warningIcon.setImageBitmap(entry.icon);
                        }
                    } else {
                        warningIcon.setOnClickListener(null);
                        warningIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.ic_warning_white_24dp, appIconTint, PorterDuff.Mode.SRC_IN));
                    }
                    warningIcon.setVisibility(View.VISIBLE);
                }
            } else {
                warningBar.setVisibility(View.GONE);
                warningIcon.setVisibility(View.GONE);
            }

            final View actionRow = vh.actionRow;
            final ImageView actionIcon = vh.actionIcon;

            // If the stored bundle is stale, the progress row is shown and a new weather query is
            // queued, and setWeatherResult later fills in the icon. Otherwise the cached icon is
            // drawn without a new query.
            if (fragment.weatherEnabled) {
                //Perform weather check query only if something is not cached
                if (WeatherGovJobIntentService.isStale(entry.extras)) {
                    //show progress card on instruction details
                    actionRow.setVisibility(View.VISIBLE);
                    actionIcon.setVisibility(View.GONE);

                    WeatherGovJobIntentService.queryWeatherForRoute(activity, placemark);
                } else {
                    //display cached weather data
                    final String iconUrl = entry.extras.getString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_icon");
                    if (TextUtils.isEmpty(iconUrl)) {
                        //Show error data image
                        actionIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.ic_cloud_off_white_24dp, appIconTint, PorterDuff.Mode.SRC_IN));
                    } else {
                        //Show weather data image
                        Picasso.get().load("https://forecast.weather.gov/newimages/medium/" + iconUrl).into(actionIcon);
                    }
                    // This leaves the same layout as setWeatherResult, so a row looks the same
                    // whether its icon arrived before or after it was bound.
                    actionRow.setVisibility(View.INVISIBLE);
                    actionIcon.setVisibility(View.VISIBLE);
                }
            } else {
                //hide weather data
                actionRow.setVisibility(View.GONE);
                actionIcon.setVisibility(View.GONE);
            }

            final double distToNextVia = placemark.distToNextVia;
            final TextView endTimeText = vh.endTimeText;

            final String[] _placeholders = placeholders;
            final CharSequence[] _spanArgs = spanArgs;

            // The distance to the next via point is shown only when it is positive. Otherwise the
            // text is cleared, so a recycled holder does not keep another row's value.
            if (distToNextVia > 0.0d) {
                _spanArgs[0] = MapUtils.formatDistance(activity, distToNextVia, useMetric, true, false, boldSpan);
                _spanArgs[1] = MapUtils.formatDurationMinutes(activity, placemark.timeToNextVia, false, boldSpan);
                // TextUtils.replace returns a new CharSequence. The distanceFormat template keeps
                // its tokens and can be reused on the next bind.
                endTimeText.setText(TextUtils.replace(distanceFormat, _placeholders, _spanArgs));
                endTimeText.setVisibility(View.VISIBLE);
            } else {
                endTimeText.setVisibility(View.GONE);
                endTimeText.setText(null);
            }

            final RouteSegment navInfo = fragment.navInfo;
            final double distToDest = placemark.distToDest;
            final double timeToDest = placemark.timeToDest;

            final TextView dateText = vh.dateText;
            // Without an active segment, the line shows how far has been travelled since the first
            // row. Example: a total of 100 with this placemark's distToDest at 60 shows 40
            // travelled, and the duration is worked out the same way. The first row itself gives
            // 0, so its line is hidden.
            if (null == navInfo) {
                final double travelDistance = totalDistance - distToDest;
                if (travelDistance > 0.0d) {
                    _spanArgs[0] = MapUtils.formatDistance(activity, travelDistance, useMetric, true, false, boldSpan);
                    _spanArgs[1] = MapUtils.formatDurationMinutes(activity, (totalDuration - timeToDest), false, boldSpan);
                    dateText.setText(TextUtils.replace(remainingFormat, _placeholders, _spanArgs));
                    dateText.setVisibility(View.VISIBLE);
                } else {
                    dateText.setVisibility(View.GONE);
                    dateText.setText(null);
                }
            } else {
                // With an active segment, the totals start from the segment's start placemark.
                // They stay at zero if there is no start placemark, before the segment's own
                // fields are added below.
                double totalDist = 0.0d;
                double totalTime = 0.0d;
                if (navInfo.startPlacemark != null) {
                    totalDist = navInfo.startPlacemark.distToDest;
                    totalTime = navInfo.startPlacemark.timeToDest;
                }

                double totalRouteDist = totalDist + navInfo.duration;
                double totalRouteTime = totalTime + navInfo.length;

                final double travelDistance = totalRouteDist - distToDest;
                final double travelTime = totalRouteTime - timeToDest;

                // Both the distance and the time must be positive. Otherwise the arrival line is
                // hidden and cleared.
                if (travelDistance > 0.0d && travelTime > 0.0d) {
                    timeArgs[0] = MapUtils.formatDistance(activity, travelDistance, useMetric, true, false, boldSpan);
                    timeArgs[1] = MapUtils.formatDurationMinutes(activity, travelTime, false, boldSpan);

                    // The travel time is rounded to whole minutes and added to the current clock.
                    // Example: 92.6 minutes becomes 93, so the estimated arrival is 93 minutes
                    // from now. The result is written into the fragment's shared viewCreatedDate,
                    // which is then formatted below.
                    final int travelTimeMin = Long.valueOf(Math.round(travelTime)).intValue();
                    fragment.viewCreatedDate.setTime(TimeUnit.MINUTES.toMillis(travelTimeMin) + System.currentTimeMillis());
                    DateFormat df = MapUtils.getTimeFormat(activity, fragment.useClockFormat);

                    //Create a 2nd date format with only hours/minutes displayed
                    DateFormat _df = MapUtils.getTimeOnlyFormat(activity);
                    // The placemark's own time zone is applied only when traffic is shown. An ID
                    // that TimeZone does not list is logged and ignored, so the default zone of
                    // the returned formats stays in place.
                    if (fragment.showTraffic) {
                        String tzId = placemark.timeZoneId;
                        if (!TextUtils.isEmpty(tzId)) {
                            if (Arrays.asList(TimeZone.getAvailableIDs()).contains(tzId)) {
                                TimeZone tz = TimeZone.getTimeZone(tzId);
                                df.setTimeZone(tz);
                                _df.setTimeZone(tz);
                            } else {
                                Log.w("STR", "Invalid Time Zone Id: " + tzId);
                            }
                        }
                    }

                    // The full formatted time is the displayed text, and the hour-and-minute
                    // portion is what gets the bold style. The result fills the third argument of
                    // the arrival sentence.
                    timeArgs[2] = MapUtils.applyStyleToText(df.format(fragment.viewCreatedDate), _df.format(fragment.viewCreatedDate), boldSpan);

                    final String[] _timePlaceholders = timePlaceholders;
                    dateText.setText(TextUtils.replace(arrivalFormat, _timePlaceholders, timeArgs));
                    dateText.setVisibility(View.VISIBLE);
                } else {
                    dateText.setVisibility(View.GONE);
                    dateText.setText(null);
                }
            }

            final double distToDestAgain = placemark.distToDest;
            final TextView hoursText = vh.hoursText;
            // The remaining distance and time to the destination are shown only while the
            // remaining distance is positive. The last placemark, at zero, hides the line.
            if (distToDestAgain > 0.0d) {
                _spanArgs[0] = MapUtils.formatDistance(activity, distToDestAgain, useMetric, true, false, boldSpan);
                _spanArgs[1] = MapUtils.formatDurationMinutes(activity, timeToDest, false, boldSpan);
                hoursText.setText(TextUtils.replace(totalFormat, _placeholders, _spanArgs));

                if (type == 12 && null != geoPlace) {
                    final String extraJson = geoPlace.extras;
                    if (!TextUtils.isEmpty(extraJson)) {
                        //if a favorite extract layover minutes
                        int layoverMin = 0;
                        try {
                            // The layover minutes come from the saved stop's JSON, and a missing
                            // key counts as 0. If the JSON is invalid, the exception is swallowed
                            // and the layover line is skipped.
                            layoverMin = new JSONObject(extraJson).optInt("layoverMins", 0);
                        } catch (JSONException ignored) {
                            //ignore
                        }
                        if (layoverMin > 0) {
                            _spanArgs[0] = MapUtils.formatDurationMinutes(activity, layoverMin, true, boldSpan);
                            // Each extra line is appended after setText, so it builds on the total
                            // line just set instead of replacing it.
                            hoursText.append("\n");
                            CharSequence layoverTitle = TextUtils.replace(layoverFormat, _placeholders, _spanArgs);
                            hoursText.append(MapUtils.applyStyleToText(layoverTitle, layoverTitle, accentSpan));
                        }
                    }
                }
                final int layoverTime = placemark.layoverTime;
                if (layoverTime > 0) {
                    // The footer duration adds this placemark's layover minutes to its remaining
                    // time. Example: a 30-minute layover with 120 minutes remaining shows 150.
                    _spanArgs[0] = MapUtils.formatDurationMinutes(activity, (layoverTime + timeToDest), false, boldSpan);
                    hoursText.append("\n");
                    CharSequence footerTitle = TextUtils.replace(footerFormat, _placeholders, _spanArgs);
                    hoursText.append(MapUtils.applyStyleToText(footerTitle, footerTitle, accentSpan));
                }
                hoursText.setVisibility(View.VISIBLE);
            } else {
                hoursText.setVisibility(View.GONE);
                hoursText.setText(null);
            }

            final double distToNext = placemark.distToNext;
            final View detailsLayout = vh.detailsLayout;

            final TextView totalText = vh.totalText;
            // The leg distance and time to the next placemark are shown only when the distance is
            // positive. That line is hidden in alternate-route mode.
            if (distToNext > 0.0d) {
                _spanArgs[0] = MapUtils.formatDistance(activity, distToNext, useMetric, true, false, boldSpan);
                _spanArgs[1] = MapUtils.formatDurationMinutes(activity, placemark.timeToNext, false, boldSpan);
                totalText.setText(TextUtils.replace(stopTimeFormat, _placeholders, _spanArgs));
                totalText.setVisibility(fragment.showingAlternate ? View.GONE : View.VISIBLE);

                // The details block stays visible for the listed types and for the segment's start
                // row, matched by placemark index. Every other row collapses it in alternate-route
                // mode. A row with no next leg always shows it.
                switch (type) {
                    case 9:
                    case 12:
                    case 90000:
                    case 90001:
                    case 90002:
                    case 90003:
                    case 90004:
                    case 90005:
                    case 90006:
                    case 90007:
                    case 90008:
                    case 90009:
                    case 90010:
                    case 130000:
                    case 130001:
                    case 130002:
                    case 130003:
                    case 130004:
                    case 130005:
                    case 130006:
                    case 130007:
                    case 140000:
                    case 140001:
                    case 140002:
                    case 140003:
                    case 140004:
                    case 140005:
                    case 140006:
                    case 140007:
                        detailsLayout.setVisibility(View.VISIBLE);
                        break;
                    default: {
                        final RouteSegment sPos = fragment.navInfo;
                        if (null != sPos && null != sPos.startPlacemark && sPos.startPlacemark.index == position) {
                            detailsLayout.setVisibility(View.VISIBLE);
                        } else {
                            detailsLayout.setVisibility(fragment.showingAlternate ? View.GONE : View.VISIBLE);
                        }
                    }
                }
            } else {
                detailsLayout.setVisibility(View.VISIBLE);
                totalText.setVisibility(View.GONE);
                totalText.setText(null);
            }

            // Each bind attaches a new listener bound to this holder, replacing any listener a
            // recycled holder had from an action row.
            View.OnClickListener clicker = new RouteItemClickListener(this, vh, 1);
            vh.contentView.setOnClickListener(clicker);
        } else {
            //additional control buttons here;
            final int i = entry.id; //action button type

            //slightly grey text unless selected
            final int secondaryColor = textColorSecondary;
            // Action rows reset the colors and the divider background, because the holder may last
            // have shown the highlighted current-segment row.
            final int primaryColor = textColorPrimary;

            vh.dividerView.setBackgroundResource(0);

            vh.titleText.setTextColor(primaryColor);
            final TextView subtitleText = vh.subtitleText;
            subtitleText.setTextColor(primaryColor);
            final TextView startTimeText = vh.startTimeText;
            startTimeText.setTextColor(primaryColor);
            vh.endTimeText.setTextColor(secondaryColor);
            vh.dateText.setTextColor(secondaryColor);
            vh.hoursText.setTextColor(secondaryColor);

            final int action;
            final View.OnClickListener clicker;

            // Row 1 toggles alternate routes, and its radio icon reflects the current setting at
            // bind time. Row 2 is clear instructions. Every other id, in practice 3, is edit
            // route.
            if (i == 1) {
                action = R.string.alternateRoutesActionText;
                if (SettingsPrefs.isShowAlternateRoute(activity)) {
                    vh.iconView.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.ic_radio_button_checked_white_24dp, null, PorterDuff.Mode.SRC_IN));
                } else {
                    vh.iconView.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.ic_radio_button_unchecked_white_24dp, null, PorterDuff.Mode.SRC_IN));
                }
                clicker = new RouteItemClickListener(this, vh, 0);
            } else if (i == 2) {
                action = R.string.clearInstructionsButton;
                final Drawable outlineIcon = MapUtils.getTintedDrawable(activity, R.drawable.ic_remove_white_24dp, iconTint, PorterDuff.Mode.SRC_IN);
                vh.iconView.setImageDrawable(outlineIcon);
                clicker = new OpenActivityClick(vh, activity, 0);
            } else {
                action = R.string.editRouteActionText;
                final Drawable outlineIcon = MapUtils.getTintedDrawable(activity, R.drawable.ic_edit_route_white_24dp, iconTint, PorterDuff.Mode.SRC_IN);
                vh.iconView.setImageDrawable(outlineIcon);
                clicker = new OpenActivityClick(vh, activity, 1);
            }

            // All placemark-only views are hidden or cleared here, so a holder recycled from a
            // placemark row shows only the action's icon and label.
            vh.bannerView.setVisibility(View.GONE);

            subtitleText.setText(action);

            startTimeText.setVisibility(View.GONE);
            vh.endTimeText.setVisibility(View.GONE);
            vh.dateText.setVisibility(View.GONE);
            vh.hoursText.setVisibility(View.GONE);

            final View detailsLayout = vh.detailsLayout;
            detailsLayout.setVisibility(View.VISIBLE);

            final TextView totalText = vh.totalText;
            totalText.setVisibility(View.GONE);
            totalText.setText(null);

            vh.noteBar.setVisibility(View.GONE);
            vh.warningIcon.setVisibility(View.GONE);

            vh.actionRow.setVisibility(View.GONE);
            vh.actionIcon.setVisibility(View.GONE);

            // This replaces the placemark-row listener a recycled holder might still carry.
            vh.contentView.setOnClickListener(clicker);
            vh.dividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every row uses the same layout and EldViewHolder, whatever the view type. Creating a holder
     * also refreshes the shared accentSpan from this parent's context.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final Context context = viewGroup.getContext();

        final View v = LayoutInflater.from(context).inflate(R.layout.item_route_detail, viewGroup, false);
        // This reassigns the span on each holder creation. Text bound earlier keeps the span
        // instance it was given.
        accentSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.routeDetailsTextLayover));

        return new EldViewHolder(v);
    }
}
