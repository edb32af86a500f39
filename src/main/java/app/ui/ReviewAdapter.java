/*
 * Lists the reviews held by a ReviewsFragment. The item count and each bound row are read directly
 * from the fragment's reviews list, with no copy kept here. Each row shows the author, a relative
 * time, the comment and a rating. The author's own review gets a marked name and a distinct
 * background.
 */
package app.ui;

import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;
import androidx.core.content.ContextCompat;
import app.location.Review;

public final class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ReviewsFragment fragment;

    public ReviewAdapter(final ReviewsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final int getItemCount() {
        return this.fragment.reviews.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int n) {
        final ReviewViewHolder viewHolder = (ReviewViewHolder) holder;
        final ReviewsFragment fragment = this.fragment;
        final FragmentActivity activity = fragment.getActivity();
        // Binding stops before touching the holder when the activity is gone, since the colour
        // lookup below needs it as a Context.
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        try {
            final Review review = (Review) fragment.reviews.get(n);
            final String fromUser = review.fromUser;
            // The author's own review gets "(My review)" appended, with only that suffix given the
            // style, colour and smaller size spans. Both branches set a background, so a recycled
            // row never keeps the other one.
            if (review.isOwner) {
                final StyleSpan styleSpan = new StyleSpan(2);
                final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
                final ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(activity, 2131099695));
                viewHolder.authorText.setText(MapUtils.applyStyleToText(fromUser + " (My review)", "(My review)", styleSpan, colorSpan, sizeSpan));
                viewHolder.container.setBackgroundResource(2131231201);
            }
            else {
                viewHolder.authorText.setText(fromUser);
                viewHolder.container.setBackgroundResource(2131231200);
            }
            // The timestamp is in seconds, so multiplying by 1000 gives milliseconds. It is shown
            // relative to now with a resolution of one minute.
            viewHolder.timeText.setText(DateUtils.getRelativeTimeSpanString(review.timestamp * 1000L, System.currentTimeMillis(), 60000L));
            viewHolder.commentText.setText(review.comment);
            viewHolder.ratingBar.setRating(review.rating);
        }
        catch (IndexOutOfBoundsException ex) {
            return;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
        // All rows use one layout, so the view type argument is ignored.
        return new ReviewViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558449, viewGroup, false));
    }
}
