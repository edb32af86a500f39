/*
 * Binds saved places from the fragment's cursor into rows of R.layout.item_place. The count and
 * each title are read through the fragment at bind time, so the adapter keeps no copy of the data.
 * Each bind also gives the row's delete icon a new ConfirmClickListener for that holder.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;
import app.chatbot.MapUtils;

/**
 * Lists the history rows of the ItinerariesFragment cursor. The cursor holds the data, and the
 * adapter only binds it.
 */
public final class GeoPlaceAdapter extends RecyclerView.Adapter {
    public final ItinerariesFragment history;
    public final Context context;

    public GeoPlaceAdapter(ItinerariesFragment history, Context context) {
        super();
        this.history = history;
        this.context = context;
    }

    @Override
    public final int getItemCount() {
        Cursor cursor = this.history.cursor;
        // A null cursor counts as an empty list instead of throwing.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaceViewHolder place = (PlaceViewHolder) holder;
        ItinerariesFragment history = this.history;
        String name = ItinerariesFragment.getDataAt(history, position);
        // A null name clears the title, so a recycled row doesn't keep another place's text.
        if (name == null) {
            place.titleText.setText(null);
        } else {
            String[] args = history.searchArgs;
            String arg = args[0];
            StyleSpan span = history.boldSpan;
            // With no first search argument the span covers the whole name. Otherwise all search
            // arguments and the name's length go to applyStyleSpans.
            if (arg == null) {
                place.titleText.setText(MapUtils.applyStyleToText(name, name, span));
            } else {
                place.titleText.setText(MapUtils.applyStyleSpans(name, args, name.length(), span));
            }
        }

        // Set again on every bind. The listener reads the holder's position when tapped, not the
        // position passed here.
        place.iconView.setOnClickListener(new ConfirmClickListener(this, place));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_place, parent, false);
        return new PlaceViewHolder(this.history, root);
    }
}
