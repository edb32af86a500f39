/*
 * Holds the views of one row in the POI-along-the-route list and returns that row's place to the
 * caller when its tap target is clicked. The constructor finds each child view once and tints the
 * icons. onClick reads the row's GeoPlace, its amenities and its raw cursor columns from the
 * owning fragment by adapter position. It then queues a history update through a background
 * service and finishes POIsAlongTheRouteActivity with an OK result. The result carries the place,
 * the amenities and a sign icon resource id.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;
import androidx.core.content.ContextCompat;
import app.route.RouteManager;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.POIsAlongTheRouteActivity;
import com.albetia.smarttruckroute4.POIsAlongTheRouteFragment;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView statusText;
    public final TextView nameText;
    public final TextView phoneText;
    public final TextView distanceText;
    public final TextView wifiText;
    public final TextView truckWashText;
    public final TextView scalesText;
    public final TextView showersText;
    public final TextView repairsText;
    public final TextView tseText;
    public final TextView parkingText;
    public final TextView restaurantsText;
    public final ImageView iconView;
    public final View amenitiesTable;
    public final View fuelPricesRow;
    public final View amenitiesHeader;
    public final TextView fuelPricesText;
    public final View ratingRow;
    public final RatingBar ratingBar;
    public final TextView reviewCountText;

    /**
     * The fragment supplies row data by position and, through its listener, the activity that
     * receives the result.
     */
    public final POIsAlongTheRouteFragment fragment;

    public PoiViewHolder(POIsAlongTheRouteFragment poiFragment, Context context, View view) {
        super(view);

        this.fragment = poiFragment;
        // Only this child takes clicks. The holder is the listener, so one onClick serves whatever
        // row the holder is bound to at the time.
        view.findViewById(2131362696).setOnClickListener(this);

        iconView = view.findViewById(2131362712);

        nameText = view.findViewById(2131362697);

        phoneText = view.findViewById(2131362714);

        distanceText = view.findViewById(2131362715);

        amenitiesHeader = view.findViewById(2131362698);

        amenitiesTable = view.findViewById(2131362699);

        fuelPricesRow = view.findViewById(2131362700);

        wifiText = view.findViewById(2131362711);

        truckWashText = view.findViewById(2131362710);

        scalesText = view.findViewById(2131362706);

        showersText = view.findViewById(2131362708);

        repairsText = view.findViewById(2131362707);

        tseText = view.findViewById(2131362709);

        // The parking and restaurants icons are only tinted here, so they stay local.
        ImageView tagIconView = view.findViewById(2131362702);

        parkingText = view.findViewById(2131362703);

        ImageView statusIconView = view.findViewById(2131362704);

        restaurantsText = view.findViewById(2131362705);

        fuelPricesText = view.findViewById(2131362701);

        statusText = view.findViewById(2131362713);

        ratingRow = view.findViewById(2131362716);

        ratingBar = view.findViewById(2131362717);

        reviewCountText = view.findViewById(2131362718);

        // The phone icon uses iconTint. Every other icon uses textColor.
        int textColor = ContextCompat.getColor(context, 2131099695);
        int iconTint = ContextCompat.getColor(context, 2131099759);
        Float someZoom = MapUtils.cachedZoom;
        // SRC_IN keeps each icon's shape and replaces its colour with the tint.
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        // getTintedDrawable can return null, and then that view keeps whatever drawable its layout
        // gave it. Text views take the icon in the left slot.
        Drawable drawable = MapUtils.getTintedDrawable(context, 2131231348, iconTint, mode);
        if (drawable != null) {
            phoneText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        drawable = MapUtils.getTintedDrawable(context, 2131231429, textColor, mode);
        if (drawable != null) {
            distanceText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        drawable = MapUtils.getTintedDrawable(context, 2131231360, textColor, mode);
        if (drawable != null) {
            wifiText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        drawable = MapUtils.getTintedDrawable(context, 2131231359, textColor, mode);
        if (drawable != null) {
            truckWashText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        drawable = MapUtils.getTintedDrawable(context, 2131231356, textColor, mode);
        if (drawable != null) {
            scalesText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        drawable = MapUtils.getTintedDrawable(context, 2131231357, textColor, mode);
        if (drawable != null) {
            showersText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        drawable = MapUtils.getTintedDrawable(context, 2131231354, textColor, mode);
        if (drawable != null) {
            repairsText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        drawable = MapUtils.getTintedDrawable(context, 2131231358, textColor, mode);
        if (drawable != null) {
            tseText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        drawable = MapUtils.getTintedDrawable(context, 2131231353, textColor, mode);
        if (drawable != null) {
            tagIconView.setImageDrawable(drawable);
        }
        drawable = MapUtils.getTintedDrawable(context, 2131231355, textColor, mode);
        if (drawable != null) {
            statusIconView.setImageDrawable(drawable);
        }
        drawable = MapUtils.getTintedDrawable(context, 2131231352, textColor, mode);
        if (drawable != null) {
            fuelPricesText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The adapter position can be -1 (NO_POSITION) while a row is being removed or rebound,
        // and that value is passed to the readers unchanged.
        int position = this.getAdapterPosition();
        POIsAlongTheRouteFragment poiFragment = this.fragment;
        GeoPlace geoPlace = POIsAlongTheRouteFragment.readGeoPlace(poiFragment, position);
        // When no sign icon applies, the result carries 0.
        int resId = 0;
        PoiAmenities amenities = POIsAlongTheRouteFragment.readAmenities(poiFragment, position);
        try {
            // The icon is looked up only when _data27 parses to exactly 100.0 or a route exists.
            // Because the parse comes first, a null or non-numeric _data27 throws before hasRoute
            // is reached, and resId stays 0.
            if (100.0 == Double.parseDouble(poiFragment.getCursorString(position, "_data27")) || RouteManager.getInstance2().hasRoute()) {
                int category;
                try {
                    // An unparseable category becomes -1 and the lookup still runs. A bad _data23
                    // instead jumps to the outer catch and leaves resId at 0.
                    category = Integer.parseInt(poiFragment.getCursorString(position, "_data22"));
                } catch (NumberFormatException | NullPointerException e) {
                    category = -1;
                }
                resId = MapUtils.getSignIconResId(category, Integer.parseInt(poiFragment.getCursorString(position, "_data23")), true);
            }
        } catch (NumberFormatException | NullPointerException e) {
            // ignored
        }
        POIsAlongTheRouteActivity poiActivity = (POIsAlongTheRouteActivity) poiFragment.listener;
        // The history update is queued as background work, and the result below is sent without
        // waiting for it.
        GeoPlacesJobIntentService.enqueueUpdateHistory(poiActivity, geoPlace, null);
        Intent intent = new Intent();
        // The two keys pair in order with the two values: the first with geoPlace, the second with
        // amenities.
        intent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                MapUtils.createBundle(new String[]{
                        "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                        "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT"
                }, geoPlace, amenities));
        intent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", resId);
        // -1 is Activity.RESULT_OK. setResult has to come before finish() for the caller to
        // receive it.
        poiActivity.setResult(-1, intent);
        poiActivity.finish();
    }

}
