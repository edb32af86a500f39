/*
 * Recycler adapter that shows search results either as a list of GeoPlaces or, when pairs is set,
 * as from/to place pairs. updateResults switches to the single list and stores the query words,
 * which onBindViewHolder highlights in each name through MapUtils.applyStyleSpans. A place whose
 * position is invalid is highlighted against the fixed title instead. Taps go to the holder's
 * listeners. pairs takes priority over places for both binding and counting.
 */
package app.ui;

import util.Pair2;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import app.chatbot.MapUtils;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SearchResultAdapter extends RecyclerView.Adapter {
    public final SearchResultListener clickListener;
    public final SearchResultListener longClickListener;
    /**
     * While non-null, pair mode is active and places is ignored. In this file only updateResults
     * resets it to null.
     */
    public List pairs;
    public List places;
    /**
     * Query words split on whitespace, used to emphasize matches in single-mode names and in the
     * "from" name of a pair.
     */
    public String[] fromWords = null;
    public String[] toWords = null;
    /**
     * One-element word list that holds the constructor's title; it is used as the highlight words
     * for places with an invalid position.
     */
    public final String[] titles = new String[1];
    /**
     * These span objects are created once and reused on every bind.
     */
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD_ITALIC);
    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    public final RelativeSizeSpan smallSpan = new RelativeSizeSpan(0.9f);

    public SearchResultAdapter(String str, SearchResultListener searchResultListener, SearchResultListener searchResultListener2) {
        this.titles[0] = str;
        this.clickListener = searchResultListener;
        this.longClickListener = searchResultListener2;
    }

    /**
     * Bounds-checked lookup that returns null for a null list or any position outside 0..size-1,
     * such as -1 from an unbound holder.
     */
    public final GeoPlace getPlace(int i) {
        if (this.places == null || i < 0 || i >= this.places.size()) {
            return null;
        }
        return (GeoPlace) this.places.get(i);
    }

    public final void updateResults(String str, List list) {
        this.places = list;
        this.pairs = null;
        if (str != null) {
            // For example, "  truck  stop " trims to "truck  stop" and splits on runs of
            // whitespace into ["truck", "stop"].
            this.fromWords = str.trim().split("\\s+");
        } else {
            this.fromWords = null;
        }
        this.toWords = null;
        // Rebinds every row, because both the data and the highlight words may have changed.
        notifyDataSetChanged();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false), this.clickListener, this.longClickListener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SearchResultViewHolder holder = (SearchResultViewHolder) viewHolder;
        List pairs = this.pairs;
        StyleSpan boldSpan = this.boldSpan;
        if (pairs != null) {
            Pair2 pair = (Pair2) pairs.get(position);
            GeoPlace fromPlace = (GeoPlace) pair.first;
            GeoPlace toPlace = (GeoPlace) pair.second;
            // A pair with a null end is skipped, and the row's views are not touched.
            if (fromPlace != null && toPlace != null) {
                String fromName = fromPlace.getName(true);
                String toName = toPlace.getName(true);
                // 0 is View.VISIBLE and 8 is View.GONE; pairs always show the default icon.
                holder.defaultIcon.setVisibility(0);
                holder.invalidIcon.setVisibility(8);
                holder.favoriteIcon.setVisibility(8);
                CharSequence fromText = MapUtils.applyStyleSpans(fromName, this.fromWords, fromName.length(), boldSpan);
                CharSequence toText = MapUtils.applyStyleSpans(toName, this.toWords, toName.length(), boldSpan);
                String[] labels = {"from: ", "to: "};
                String fromLabel = labels[0];
                // The label is passed as its own word list, so all of "from: " is italic at 0.9
                // size.
                CharSequence fromLabelText = MapUtils.applyStyleSpans(fromLabel, new String[]{fromLabel}, fromLabel.length(), this.italicSpan, this.smallSpan);
                String toLabel = labels[1];
                // The title reads, for example, "from: A" then a newline then "to: B", with
                // matched words in each name emphasized.
                CharSequence title = TextUtils.concat(fromLabelText, fromText, "\n",
                        MapUtils.applyStyleSpans(toLabel, new String[]{toLabel}, toLabel.length(), this.italicSpan, this.smallSpan),
                        toText);
                holder.titleText.setText(title);
            }
        } else {
            List places = this.places;
            if (places != null) {
                GeoPlace place = (GeoPlace) places.get(position);
                if (place != null) {
                    String name = place.getName(true);
                    // A place with a valid position gets its icon from the extras JSON and its
                    // name highlighted with the query words.
                    if (place.latLon.valid) {
                        String extraData = place.extras;
                        if (!TextUtils.isEmpty(extraData)) {
                            try {
                                // A favoriteId other than "-1" marks a saved favorite.
                                if (!"-1".equals(new JSONObject(extraData).optString("favoriteId", "-1"))) {
                                    holder.defaultIcon.setVisibility(8);
                                    holder.invalidIcon.setVisibility(8);
                                    holder.favoriteIcon.setVisibility(0);
                                } else {
                                    holder.defaultIcon.setVisibility(0);
                                    holder.invalidIcon.setVisibility(8);
                                    holder.favoriteIcon.setVisibility(8);
                                }
                            } catch (JSONException e) {
                                // Malformed extras JSON falls back to the default icon instead of
                                // failing the bind.
                                holder.defaultIcon.setVisibility(0);
                                holder.invalidIcon.setVisibility(8);
                                holder.favoriteIcon.setVisibility(8);
                            }
                        } else {
                            holder.defaultIcon.setVisibility(0);
                            holder.invalidIcon.setVisibility(8);
                            holder.favoriteIcon.setVisibility(8);
                        }
                        holder.titleText.setText(MapUtils.applyStyleSpans(name, this.fromWords, name.length(), boldSpan));
                    } else {
                        // A place with an invalid position shows only the invalid icon.
                        holder.invalidIcon.setVisibility(0);
                        holder.defaultIcon.setVisibility(8);
                        holder.favoriteIcon.setVisibility(8);
                        CharacterStyle[] styles = {boldSpan};
                        holder.titleText.setText(MapUtils.applyStyleSpans(name, this.titles, name.length(), styles));
                    }
                }
            }
        }
    }

    @Override
    public final int getItemCount() {
        // The pair count wins over the place count; the result is 0 when both lists are null.
        return this.pairs != null ? this.pairs.size() : this.places != null ? this.places.size() : 0;
    }
}
