/*
 * Binds one row of the nearby-POI list and turns a tap on it into a result for the hosting
 * activity. The constructor looks up every row view once, registers the holder as click listener
 * on one child, and attaches tinted icons to the text fields. On click, the holder uses its
 * adapter position to read the place, amenities and string columns through the fragment. It then
 * derives a type code and an optional sign icon and passes them to
 * NearbyPoisActivity.returnResult.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;
import app.route.RouteManager;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.NearbyPoisActivity;

public final class NearbyPoiViewHolder
extends RecyclerView.ViewHolder
implements View.OnClickListener {
    public final TextView phoneText;
    public final View amenitiesTable;
    /**
     * The fragment that owns the row data; click handling reads everything through it by adapter
     * position.
     */
    public final NearbyPoisFragment adapter;
    public final TextView distanceText;
    public final TextView showersText;
    public final TextView wifiText;
    public final TextView nameText;
    public final View amenitiesHeader;
    public final TextView scalesText;
    public final TextView fuelPricesText;
    public final TextView truckWashText;
    public final ImageView iconView;
    public final RatingBar ratingBar;
    public final View ratingRow;
    public final TextView repairsText;
    public final TextView reviewCountText;
    public final TextView parkingText;
    public final TextView restaurantsText;
    public final TextView tseText;
    public final TextView statusText;
    public final View fuelPricesRow;

    public NearbyPoiViewHolder(NearbyPoisFragment nearbyPoisFragment, Context context, View view) {
        super(view);
        Drawable drawable;
        this.adapter = nearbyPoisFragment;
        // Only this child view receives clicks, not the whole item view.
        view.findViewById(2131362696).setOnClickListener(this);
        this.iconView = view.findViewById(2131362712);
        this.nameText = view.findViewById(2131362697);
        this.phoneText = view.findViewById(2131362714);
        this.distanceText = view.findViewById(2131362715);
        this.amenitiesHeader = view.findViewById(2131362698);
        this.amenitiesTable = view.findViewById(2131362699);
        this.fuelPricesRow = view.findViewById(2131362700);
        this.fuelPricesText = view.findViewById(2131362701);
        this.wifiText = view.findViewById(2131362711);
        this.truckWashText = view.findViewById(2131362710);
        this.tseText = view.findViewById(2131362709);
        this.scalesText = view.findViewById(2131362706);
        this.showersText = view.findViewById(2131362708);
        this.repairsText = view.findViewById(2131362707);
        // The two icon views are kept as locals because only the constructor works with them
        // through these references.
        ImageView reviewCountIcon = view.findViewById(2131362702);
        this.parkingText = view.findViewById(2131362703);
        ImageView reviewIcon = view.findViewById(2131362704);
        this.restaurantsText = view.findViewById(2131362705);
        this.statusText = view.findViewById(2131362713);
        this.ratingRow = view.findViewById(2131362716);
        this.ratingBar = view.findViewById(2131362717);
        this.reviewCountText = view.findViewById(2131362718);
        // The phone icon uses the second colour, and every other icon shares the first. Each
        // icon is attached only when its tinted drawable is non-null.
        int color = ContextCompat.getColor(context, 2131099695);
        Integer accentColor = ContextCompat.getColor(context, 2131099759);
        Float cachedZoom = MapUtils.cachedZoom;
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        drawable = MapUtils.getTintedDrawable(context, 2131231348, accentColor, mode);
        if (drawable != null) {
            this.phoneText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        if ((drawable = MapUtils.getTintedDrawable(context, 2131231429, color, mode)) != null) {
            this.distanceText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        if ((drawable = MapUtils.getTintedDrawable(context, 2131231360, color, mode)) != null) {
            this.wifiText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        if ((drawable = MapUtils.getTintedDrawable(context, 2131231359, color, mode)) != null) {
            this.truckWashText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        if ((drawable = MapUtils.getTintedDrawable(context, 2131231356, color, mode)) != null) {
            this.scalesText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        if ((drawable = MapUtils.getTintedDrawable(context, 2131231357, color, mode)) != null) {
            this.showersText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        if ((drawable = MapUtils.getTintedDrawable(context, 2131231354, color, mode)) != null) {
            this.repairsText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        if ((drawable = MapUtils.getTintedDrawable(context, 2131231358, color, mode)) != null) {
            this.tseText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        if ((drawable = MapUtils.getTintedDrawable(context, 2131231353, color, mode)) != null) {
            reviewCountIcon.setImageDrawable(drawable);
        }
        if ((drawable = MapUtils.getTintedDrawable(context, 2131231355, color, mode)) != null) {
            reviewIcon.setImageDrawable(drawable);
        }
        if ((drawable = MapUtils.getTintedDrawable(context, 2131231352, color, mode)) != null) {
            this.fuelPricesText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    @Override
    public final void onClick(View view) {
        // getAdapterPosition returns -1 (NO_POSITION) while the item is not bound to a valid
        // position, so such a click is dropped.
        int position = this.getAdapterPosition();
        int brandCode = -1;
        if (position == -1) {
            return;
        }
        NearbyPoisFragment nearbyPoisFragment = this.adapter;
        GeoPlace geoPlace = NearbyPoisFragment.getPlace(nearbyPoisFragment, position);
        PoiAmenities poiAmenities = NearbyPoisFragment.getAmenities(nearbyPoisFragment, position);
        String typeValue = nearbyPoisFragment.getCursorString(position, "_data23");
        // An empty type column also drops the click, because the result needs a type code.
        if (TextUtils.isEmpty(typeValue)) {
            return;
        }
        // Parsing the type sits in the outer try, so a non-numeric type ignores the click, while
        // failures in the inner tries only lose the sign icon.
        try {
            int typeCode = Integer.parseInt(typeValue);
            int signIconResId = 0;
            try {
                // A sign icon is looked up only when _data27 parses to exactly 100 or a route
                // exists. Because the parse runs first, an unparsable _data27 skips the icon even
                // when a route exists, leaving signIconResId at 0.
                if (100.0 == Double.parseDouble(nearbyPoisFragment.getCursorString(position, "_data27")) || RouteManager.getInstance2().hasRoute()) {
                    try {
                        // The brand code stays -1 when _data22 is missing or not an integer, and
                        // the icon lookup still runs with that value.
                        brandCode = Integer.parseInt(nearbyPoisFragment.getCursorString(position, "_data22"));
                    }
                    catch (NumberFormatException | NullPointerException runtimeException) {
                        // missing or unparsable value keeps -1
                    }
                    signIconResId = MapUtils.getSignIconResId(brandCode, typeCode, true);
                }
            }
            catch (NumberFormatException | NullPointerException runtimeException) {
                // no sign icon when the value is missing or unparsable
            }
            ((NearbyPoisActivity) nearbyPoisFragment.getActivity()).returnResult(geoPlace, poiAmenities, typeCode, signIconResId);
        }
        catch (NumberFormatException numberFormatException) {
            // an unparsable type ignores the click
        }
    }
}
