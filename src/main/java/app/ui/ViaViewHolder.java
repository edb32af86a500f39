/*
 * Holds the views of one via list row, looked up once by id when the holder is built: a frame, an
 * icon, title and subtitle texts, and four radio buttons. Binding code reads these fields instead
 * of searching the row again.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class ViaViewHolder extends RecyclerView.ViewHolder {
    public final FrameLayout rowView;
    public final ImageView iconImage;
    public final TextView titleText;
    public final TextView descriptionText;
    public final RadioButton entranceRadio;
    public final RadioButton radio10000012;
    public final RadioButton radio10000011;
    public final RadioButton radio10000014;

    public ViaViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null for an id the row layout lacks, and each cast expects the view
        // with that id to be of the declared widget type.
        rowView = (FrameLayout) itemView.findViewById(R.id.frame_layout);
        iconImage = (ImageView) itemView.findViewById(R.id.image_view_icon);
        titleText = (TextView) itemView.findViewById(R.id.text_view_title);
        descriptionText = (TextView) itemView.findViewById(R.id.text_view_subtitle);
        // The first radio button is kept as entranceRadio, and the next three go to the remaining
        // fields in the order second, third, fourth.
        entranceRadio = (RadioButton) itemView.findViewById(R.id.radio_button_first);
        radio10000012 = (RadioButton) itemView.findViewById(R.id.radio_button_second);
        radio10000011 = (RadioButton) itemView.findViewById(R.id.radio_button_third);
        radio10000014 = (RadioButton) itemView.findViewById(R.id.radio_button_fourth);
    }
}
