/*
 * Lists odometer rows read from the fragment's cursor, which the adapter borrows but does not own.
 * The item count comes from that cursor, or 0 when it is null. The last row is the total, and
 * every other row shows its date, its reading and its share of the total. The total is cached in
 * fragment.lastSpeed, set when the last row binds or looked up once by jumping to the last row.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;
import com.albetia.smarttruckroute4.R;

public final class TripListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final TripStatsFragment fragment;
    public final Context context;

    public TripListAdapter(TripStatsFragment fragment,  Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final int getItemCount() {
        Cursor cursor1 = fragment.cursor;
        return cursor1 != null ? cursor1.getCount() : 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        InfoViewHolder viewHolder2 = (InfoViewHolder) viewHolder;
        TripStatsFragment fragment = this.fragment;
        // Stops on a missing cursor, an out-of-range position or a failed move, leaving the
        // holder's earlier content as it was.
        if(fragment.cursor == null || position < 0 || position >= fragment.cursor.getCount() || !fragment.cursor.moveToPosition(position)) {
            return;
        }

        // Column _data7 holds each row's odometer reading as a double.
        double odometerData = fragment.cursor.getDouble(fragment.cursor.getColumnIndexOrThrow("_data7"));

        // the last row shows the total
        if (position == fragment.cursor.getCount() - 1) {
            // The total is cached on the fragment so that other rows can compute their percentage
            // without moving the cursor.
            fragment.lastSpeed = odometerData;
            // A total of zero or less hides every view in the total row.
            if(odometerData > 0) {
                String odometerCount = fragment.getString(R.string.odometer_total);
                CharSequence formattedReading = MapUtils.applyStyleToText(odometerCount, odometerCount, fragment.boldSpan);
                viewHolder2.titleView.setText(formattedReading);
                CharSequence odometerFormatted = MapUtils.formatDistance(this.context, odometerData, fragment.metricUnits, true, true, new CharacterStyle[]{fragment.boldSpan, fragment.largeSizeSpan});
                viewHolder2.subtitleView.setText(odometerFormatted);
                CharSequence distanceRatioFormatted = MapUtils.applyStyleToText("100%", "100%", fragment.boldSpan);
                viewHolder2.detailView.setText(distanceRatioFormatted);
                viewHolder2.titleView.setVisibility(View.VISIBLE);
                viewHolder2.subtitleView.setVisibility(View.VISIBLE);
                viewHolder2.detailView.setVisibility(View.VISIBLE);
                viewHolder2.iconView.setVisibility(View.VISIBLE);
            } else {
                viewHolder2.titleView.setVisibility(View.GONE);
                viewHolder2.subtitleView.setVisibility(View.GONE);
                viewHolder2.detailView.setVisibility(View.GONE);
                viewHolder2.iconView.setVisibility(View.GONE);
            }
        } else {
            String odometerDate = fragment.cursor.getString(fragment.cursor.getColumnIndexOrThrow("_data10"));
            // A null or empty date falls back to the undefined-date string.
            if (TextUtils.isEmpty(odometerDate)) {
                String odometerDate2 = fragment.getString(R.string.odometer_undefined_date);
                CharSequence formattedDate = MapUtils.applyStyleToText(odometerDate2, odometerDate2, fragment.italicSpan);
                viewHolder2.titleView.setText(formattedDate);
            } else {
                CharSequence formattedDate = MapUtils.applyStyleToText(odometerDate, odometerDate, fragment.italicSpan);
                viewHolder2.titleView.setText(formattedDate);
            }

            CharSequence formattedReading = MapUtils.formatDistance(this.context, odometerData, fragment.metricUnits, true, true, new CharacterStyle[]{fragment.largeSizeSpan});
            viewHolder2.subtitleView.setText(formattedReading);

            // Runs only while no total is cached; moveToLast shifts the shared cursor, but each
            // bind starts by calling moveToPosition, so later binds still read the right row.
            if (fragment.lastSpeed == null && fragment.cursor.moveToLast()) {
                fragment.lastSpeed = fragment.cursor.getDouble(fragment.cursor.getColumnIndexOrThrow("_data7"));
            }

            Double lastSpeed = fragment.lastSpeed;
            if (lastSpeed != null && lastSpeed > 0) {
                // Share of the total in percent, for example a reading of 250 with a total of 1000
                // gives 250 / 1000 * 100 = 25.0.
                double odometer2 = odometerData / lastSpeed * 100.0;
                String distanceDifferentialString = fragment.getString(R.string.odometer_ratio, odometer2);
                CharSequence differentialFormatted = MapUtils.applyStyleToText(distanceDifferentialString, distanceDifferentialString, fragment.italicSpan);
                viewHolder2.detailView.setText(differentialFormatted);
            } else {
                // A missing or non-positive total clears the ratio text, so a recycled holder does
                // not keep an old percentage.
                viewHolder2.detailView.setText(null);
            }
            viewHolder2.titleView.setVisibility(View.VISIBLE);
            viewHolder2.subtitleView.setVisibility(View.VISIBLE);
            viewHolder2.detailView.setVisibility(View.VISIBLE);
            // The icon is shown only on the total row.
            viewHolder2.iconView.setVisibility(View.GONE);
        }

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        // attachToRoot is false because RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_odometer_trip, viewGroup, false);
        return new InfoViewHolder(itemView);
    }

}
