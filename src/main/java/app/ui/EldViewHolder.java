/*
 * Holds the views of one ELD list row, each looked up once in the constructor so binding code can
 * set them without further findViewById calls. The fields cover a header (title, subtitle, icon,
 * banner), a time block (start, end, date, hours, total), six dot icons, a warning icon, a note
 * bar, an action row with its icon, and a details layout. Everything is final and set only here.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class EldViewHolder extends RecyclerView.ViewHolder {
    public final View actionRow;
    public final ImageView actionIcon;
    public final View bannerView;
    public final TextView titleText;
    /**
     * Exactly six slots, filled in order from eldview_item_icon1 to eldview_item_icon6, so index i
     * holds icon i+1.
     */
    public final ImageView[] dotIcons;
    public final ImageView iconView;
    public final TextView subtitleText;
    public final TextView startTimeText;
    public final TextView endTimeText;
    public final TextView dateText;
    public final View dividerView;
    public final TextView hoursText;
    public final TextView totalText;
    public final View contentView;
    public final ImageView warningIcon;
    public final LinearLayout detailsLayout;
    public final View noteBar;

    public EldViewHolder(View view) {
        super(view);
        // Each lookup searches only this row's view tree. An id absent from the layout leaves its
        // field null, and a view of another type makes the cast throw ClassCastException.
        this.contentView = view.findViewById(R.id.eldview_content);
        this.dividerView = view.findViewById(R.id.dot_divider);
        this.iconView = (ImageView) view.findViewById(R.id.eldview_item_icon);
        this.bannerView = view.findViewById(R.id.eldview_item_banner);
        // The array length is fixed at six, matching the six lookups below. Adding a dot to the
        // layout needs a larger array and another assignment.
        this.dotIcons = new ImageView[6];
        this.dotIcons[0] = (ImageView) view.findViewById(R.id.eldview_item_icon1);
        this.dotIcons[1] = (ImageView) view.findViewById(R.id.eldview_item_icon2);
        this.dotIcons[2] = (ImageView) view.findViewById(R.id.eldview_item_icon3);
        this.dotIcons[3] = (ImageView) view.findViewById(R.id.eldview_item_icon4);
        this.dotIcons[4] = (ImageView) view.findViewById(R.id.eldview_item_icon5);
        this.dotIcons[5] = (ImageView) view.findViewById(R.id.eldview_item_icon6);
        this.titleText = (TextView) view.findViewById(R.id.eldview_item_title);
        this.subtitleText = (TextView) view.findViewById(R.id.eldview_item_subtitle);
        this.startTimeText = (TextView) view.findViewById(R.id.eldview_item_starttime);
        this.endTimeText = (TextView) view.findViewById(R.id.eldview_item_endtime);
        this.dateText = (TextView) view.findViewById(R.id.eldview_item_date);
        this.hoursText = (TextView) view.findViewById(R.id.eldview_item_hours);
        this.totalText = (TextView) view.findViewById(R.id.eldview_item_total);
        this.noteBar = view.findViewById(R.id.eldview_item_notebar);
        this.warningIcon = (ImageView) view.findViewById(R.id.eldview_item_warning);
        this.actionRow = view.findViewById(R.id.eldview_item_action);
        this.actionIcon = (ImageView) view.findViewById(R.id.eldview_item_actionicon);
        this.detailsLayout = (LinearLayout) view.findViewById(R.id.eldview_details);
    }
}
