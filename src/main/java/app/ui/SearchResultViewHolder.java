/*
 * Row view for search results that reports presses back to SearchActivity through each listener's
 * activity field. A tap on a pair whose two ends both have valid positions records both places in
 * history and returns them together as a from/to bundle. Otherwise, a tap on a valid single place
 * returns that place. A long press writes a "from ... to ..." query into the search box.
 */
package app.ui;

import util.Pair2;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import app.chatbot.MapUtils;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final SearchResultListener clickListener;
    public final SearchResultListener longClickListener;
    /**
     * On each bound row, SearchResultAdapter shows one of these three icons and hides the other
     * two.
     */
    public final ImageView defaultIcon;
    public final ImageView invalidIcon;
    public final ImageView favoriteIcon;
    public final TextView titleText;

    public SearchResultViewHolder(View view, SearchResultListener searchResultListener, SearchResultListener searchResultListener2) {
        super(view);
        this.clickListener = searchResultListener;
        this.longClickListener = searchResultListener2;
        // Click and long-click are registered on the inner container view rather than on the row
        // root.
        View container = view.findViewById(R.id.search_result_container);
        container.setOnClickListener(this);
        container.setOnLongClickListener(this);
        this.defaultIcon = (ImageView) view.findViewById(R.id.search_result_icon);
        this.invalidIcon = (ImageView) view.findViewById(R.id.search_result_icon_invalid);
        this.favoriteIcon = (ImageView) view.findViewById(R.id.favorite_icon);
        this.titleText = (TextView) view.findViewById(R.id.search_result_text);
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (this.clickListener != null) {
            // Can be -1 while the row is unbound. The pair lookup range-checks it and getPlace
            // returns null for it, so such a tap is ignored.
            int adapterPosition = getAdapterPosition();
            SearchActivity searchActivity = this.clickListener.activity;
            SearchResultAdapter resultsAdapter = searchActivity.resultsAdapter;
            Pair2 fromToPlaces = (resultsAdapter.pairs != null && adapterPosition >= 0 && adapterPosition < resultsAdapter.pairs.size()) ? (Pair2) resultsAdapter.pairs.get(adapterPosition) : null;
            if (fromToPlaces != null && fromToPlaces.first != null && ((GeoPlace) fromToPlaces.first).latLon.valid && fromToPlaces.second != null && ((GeoPlace) fromToPlaces.second).latLon.valid) {
                MapUtils.hideKeyboard(searchActivity, searchActivity.searchEditText);
                GeoPlacesJobIntentService.enqueueUpdateHistory(searchActivity, (GeoPlace) fromToPlaces.first, null);
                GeoPlacesJobIntentService.enqueueUpdateHistory(searchActivity, (GeoPlace) fromToPlaces.second, null);
                Intent intent = new Intent();
                // The outer extra holds a bundle with the two places under the from and to keys,
                // in pair order; -1 below is Activity.RESULT_OK.
                intent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_FROM_TO_RESULT", MapUtils.createBundle(new String[]{"com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_FROM_RESULT", "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_TO_RESULT"}, (GeoPlace) fromToPlaces.first, (GeoPlace) fromToPlaces.second));
                searchActivity.setResult(-1, intent);
                searchActivity.finish();
                return;
            }
            // Reached when no valid pair exists, including single-list mode, where pairs is null.
            GeoPlace place = searchActivity.resultsAdapter.getPlace(adapterPosition);
            if (place != null && place.latLon.valid) {
                searchActivity.selectedPlace = place;
                MapUtils.hideKeyboard(searchActivity, searchActivity.searchEditText);
                // returnPlaceResult gets the selected place with a null second argument, and then
                // the activity finishes.
                searchActivity.returnPlaceResult(searchActivity.selectedPlace, null);
                searchActivity.finish();
            }
        }
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Returns true only when text was written, so an ignored long press is not consumed.
        boolean z = false;
        if (this.longClickListener != null) {
            int adapterPosition = getAdapterPosition();
            SearchActivity searchActivity = this.longClickListener.activity;
            SearchResultAdapter resultsAdapter = searchActivity.resultsAdapter;
            Pair2 fromToPlaces = (resultsAdapter.pairs != null && adapterPosition >= 0 && adapterPosition < resultsAdapter.pairs.size()) ? (Pair2) resultsAdapter.pairs.get(adapterPosition) : null;
            if (fromToPlaces == null || fromToPlaces.first == null || !((GeoPlace) fromToPlaces.first).latLon.valid || fromToPlaces.second == null || !((GeoPlace) fromToPlaces.second).latLon.valid) {
                GeoPlace place = searchActivity.resultsAdapter.getPlace(adapterPosition);
                if (place == null || !place.latLon.valid) {
                    return z;
                }
                // A single place gives an unfinished query such as "from Dallas to ", so the user
                // can type the destination.
                StringBuilder append = new StringBuilder("from ").append(place.getName(true));
                String inputText = append.append(" to ").toString();
                // setText(null) clears the box, and append then writes the new query.
                searchActivity.searchEditText.setText(null);
                searchActivity.searchEditText.append(inputText);
            } else {
                // The ends follow the pair order: a follows "from" and b follows "to".
                StringBuilder append2 = new StringBuilder("from ").append(((GeoPlace) fromToPlaces.first).getName(true)).append(" to ").append(((GeoPlace) fromToPlaces.second).getName(true));
                String inputText2 = append2.toString();
                searchActivity.searchEditText.setText(null);
                searchActivity.searchEditText.append(inputText2);
            }
            z = true;
        }
        return z;
    }
}
