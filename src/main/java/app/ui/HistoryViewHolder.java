/*
 * Caches the views of one search-history row so binding code can fill them without repeated
 * lookups; it handles no clicks itself.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class HistoryViewHolder extends RecyclerView.ViewHolder {
    public final View container;
    public final ImageView startIcon;
    public final ImageView endIcon;
    public final TextView primaryText;
    public final TextView secondaryText;
    public final ImageView badgeIcon;
    public final ImageView statusIcon;
    public final ImageView actionIcon;
    public final TextView detailText;

    public HistoryViewHolder(View itemView) {
        super(itemView);

        container = itemView.findViewById(R.id.searchHistoryContainer);
        startIcon = itemView.findViewById(R.id.searchHistoryStartIcon);
        endIcon = itemView.findViewById(R.id.searchHistoryEndIcon);
        primaryText = itemView.findViewById(R.id.searchHistoryPrimary);
        secondaryText = itemView.findViewById(R.id.searchHistorySecondary);
        // The field named badgeIcon is bound to the moreHistoryAction view.
        badgeIcon = itemView.findViewById(R.id.moreHistoryAction);

        // Every row starts with the start icon visible and the separator line gone, whatever the
        // layout declares; the line is only hidden, so it is not stored.
        startIcon.setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.searchHistoryLine).setVisibility(View.GONE);
        statusIcon = itemView.findViewById(R.id.searchHistoryStatus);
        actionIcon = itemView.findViewById(R.id.searchHistoryAction);
        detailText = itemView.findViewById(R.id.searchHistoryDetail);
    }
}
