/*
 * Click handler for a route-details row. Mode 0 asks the adapter's fragment to show its confirm
 * dialog; any other mode returns the tapped row's type index as the RouteDetailsActivity result
 * and finishes that activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.albetia.smarttruckroute4.RouteDetailsActivity;

public final class RouteItemClickListener extends TaggedClickListener {
    public final int mode;

    public final RouteDetailsAdapter adapter;

    public RouteItemClickListener(RouteDetailsAdapter adapter, EldViewHolder holder, int mode) {
        super(holder);

        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.adapter.fragment.showConfirmDialog();
                return;
            default:
                if (this.adapter.fragment.itemClickListener != null) {
                    // The holder comes from the tag kept by the superclass. -1 is
                    // RecyclerView.NO_POSITION, which marks a row no longer bound to a position,
                    // and such clicks are ignored.
                    int adapterPosition = ((EldViewHolder) this.tag).getAdapterPosition();
                    if (adapterPosition != -1) {
                        int index = ((RouteEntry) this.adapter.items.get(adapterPosition)).type.index;
                        // itemClickListener must be a RouteDetailsActivity for this cast to hold.
                        // Result code -1 is Activity.RESULT_OK.
                        Activity activity = (RouteDetailsActivity) this.adapter.fragment.itemClickListener;
                        activity.setResult(-1,
                                new Intent()
                                .putExtra("com.albetia.smarttruckroute4.RouteDetailsActivity.extra_route_details_result",
                                index));
                        activity.finish();
                    }
                }
        }
    }
}
