/*
 * View holder that finds an hour row's label and two progress bars once, so DayHoursAdapter can
 * bind them without repeated lookups; the item layout must contain all three ids.
 */
package app.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class HourViewHolder extends RecyclerView.ViewHolder {
    public final TextView hourLabel;
    public final ProgressBar primaryBar;
    public final ProgressBar secondaryBar;

    public HourViewHolder(View itemView) {
        super(itemView);
        primaryBar = itemView.findViewById(R.id.primary_bar);
        secondaryBar = itemView.findViewById(R.id.secondary_bar);
        hourLabel = itemView.findViewById(R.id.label);
    }
}
