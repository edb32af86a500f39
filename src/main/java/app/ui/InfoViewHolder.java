/*
 * Holds a row's title, subtitle, detail and icon views, looked up once when the holder is built so
 * a RecyclerView adapter can bind rows without repeated findViewById calls.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

public final class InfoViewHolder extends RecyclerView.ViewHolder {
    public final TextView detailView;
    public final ImageView iconView;
    public final TextView subtitleView;
    public final TextView titleView;

    public InfoViewHolder(View view) {
        super(view);
        this.titleView = (TextView) view.findViewById(2131362629);
        this.subtitleView = (TextView) view.findViewById(2131362626);
        this.detailView = (TextView) view.findViewById(2131362628);
        this.iconView = (ImageView) view.findViewById(2131362627);
    }
}
