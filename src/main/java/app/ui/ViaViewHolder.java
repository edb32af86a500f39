package app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

/**
 * Looks up the row's views once per holder. A missing id leaves that field null, and a view of
 * another type makes the cast throw.
 */
public final class ViaViewHolder extends RecyclerView.ViewHolder {
    public final FrameLayout frame;
    public final ImageView icon;
    public final TextView titleView;
    public final TextView subtitleView;
    public final RadioButton radioFirst;
    public final RadioButton radioSecond;
    public final RadioButton radioThird;
    public final RadioButton radioFourth;

    public ViaViewHolder(View itemView) {
        super(itemView);
        frame = (FrameLayout) itemView.findViewById(R.id.frame_layout);
        icon = (ImageView) itemView.findViewById(R.id.image_view_icon);
        titleView = (TextView) itemView.findViewById(R.id.text_view_title);
        subtitleView = (TextView) itemView.findViewById(R.id.text_view_subtitle);
        radioFirst = (RadioButton) itemView.findViewById(R.id.radio_button_first);
        radioSecond = (RadioButton) itemView.findViewById(R.id.radio_button_second);
        radioThird = (RadioButton) itemView.findViewById(R.id.radio_button_third);
        radioFourth = (RadioButton) itemView.findViewById(R.id.radio_button_fourth);
    }
}
