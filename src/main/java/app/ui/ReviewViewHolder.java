package app.ui;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one review row's views, looked up once here so binding a row does not search the view tree
 * again.
 */
public final class ReviewViewHolder extends RecyclerView.ViewHolder {
    public final View thumbnailView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView detailView;
    public final RatingBar ratingBar;

    public ReviewViewHolder(View view) {
        super(view);
        thumbnailView = view.findViewById(2131361940);
        titleView = (TextView) view.findViewById(2131361941);
        subtitleView = (TextView) view.findViewById(2131361944);
        detailView = (TextView) view.findViewById(2131361942);
        ratingBar = (RatingBar) view.findViewById(2131361943);
    }
}
