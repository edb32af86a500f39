/*
 * Caches the views of one review row, found once by id when the holder is built, so each later
 * bind of a recycled row reuses them without new lookups.
 */
package app.ui;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ReviewViewHolder extends RecyclerView.ViewHolder {
    public final View container;
    public final TextView authorText;
    public final TextView timeText;
    public final TextView commentText;
    public final RatingBar ratingBar;

    public ReviewViewHolder(View view) {
        super(view);
        container = view.findViewById(2131361940);
        authorText = (TextView) view.findViewById(2131361941);
        timeText = (TextView) view.findViewById(2131361944);
        commentText = (TextView) view.findViewById(2131361942);
        ratingBar = (RatingBar) view.findViewById(2131361943);
    }
}
