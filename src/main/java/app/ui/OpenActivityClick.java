/*
 * Click listener that, from a RouteDetailsActivity, starts either the POIs-along-the-route screen
 * (request code 0) or the elevations screen (any other code) through that activity's
 * activityLauncher. The route segment in navInfo is passed as an extra when present. The
 * EldViewHolder tag is only handed to TaggedClickListener and is not read here.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.route.RouteSegment;

import com.albetia.smarttruckroute4.ElevationsActivity;
import com.albetia.smarttruckroute4.POIsAlongTheRouteActivity;
import com.albetia.smarttruckroute4.RouteDetailsActivity;

public final class OpenActivityClick extends TaggedClickListener {
    public final int requestCode;
    /**
     * Stored as a plain Activity; clicks do nothing unless it is a RouteDetailsActivity.
     */
    public final Activity activity;

    public OpenActivityClick(EldViewHolder tag, FragmentActivity activity, int requestCode) {
        super(tag);
        this.requestCode = requestCode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 0 opens the POIs along the route, anything else the elevations
        switch (requestCode) {
            case 0:
                // The instanceof check turns a click from any other host activity into a no-op
                // instead of a failed cast.
                if (this.activity instanceof RouteDetailsActivity) {
                    RouteDetailsActivity detailsActivity = (RouteDetailsActivity) this.activity;
                    Intent intent = new Intent(detailsActivity, POIsAlongTheRouteActivity.class);
                    RouteSegment navInfo = detailsActivity.navInfo;
                    // Without navInfo the intent is still launched, just without the extra, so the
                    // started screen receives no segment.
                    if (navInfo != null) {
                        intent.putExtra("com.albetia.smarttruckroute4.RouteDetailsActivity.extra_nav_info", navInfo);
                    }
                    detailsActivity.activityLauncher.launch(intent);
                }
                break;
            default:
                if (this.activity instanceof RouteDetailsActivity) {
                    RouteDetailsActivity detailsActivity = (RouteDetailsActivity) this.activity;
                    Intent intent = new Intent(detailsActivity, ElevationsActivity.class);
                    RouteSegment navInfo = detailsActivity.navInfo;
                    if (navInfo != null) {
                        intent.putExtra("com.albetia.smarttruckroute4.RouteDetailsActivity.extra_nav_info", navInfo);
                    }
                    detailsActivity.activityLauncher.launch(intent);
                }
                break;
        }
    }
}
