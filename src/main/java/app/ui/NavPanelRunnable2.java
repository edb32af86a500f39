/*
 * A Runnable posted on the activity's handler6 that waits for the screen size and then adjusts the
 * map screen for navigation. With flag 0 it hides the action bar and refreshes the layout. With
 * any other flag it sets the map padding from the nav panel's visible cards and header. While
 * screenSize is still null it reposts itself with a delay 1.5 times longer each time. It stops
 * when MapUtils.isActivityGone reports true or when handler6 is null.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import app.chatbot.MapUtils;
import app.route.RouteManager;

import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NavPanelFragment;
import androidx.appcompat.app.ActionBar;

public final class NavPanelRunnable2 implements Runnable {
    public final MainActivity mainActivity;
    /**
     * The delay in milliseconds for the next repost. It is kept in the instance, so each repost of
     * the same object grows it further: 1000, 1500, 2250, 3375 and so on.
     */
    public long period;
    public final int flag;

    public NavPanelRunnable2(MainActivity activity, int grp) {
        this.flag = grp;
        this.mainActivity = activity;
        this.period = 1000L;
    }

    @Override
    public final void run() {
        switch (this.flag) {
            case 0:
                MainActivity activity = this.mainActivity;
                if (!MapUtils.isActivityGone(activity)) {
                    // Retry with a growing delay until the screen size is known
                    if (activity.screenSize == null) {
                        // Math.round on a double returns a long, so the product is rounded to
                        // whole milliseconds; for example, 2250 × 1.5 = 3375.
                        this.period = (long) Math.round(((double) this.period) * 1.5);
                        Handler h = activity.handler6;
                        if (h != null) {
                            h.postDelayed(this, this.period);
                        }
                    }
                    else if (com.albetia.smarttruckroute4.Application.isNavigating()) {
                        // Reached only with a known screen size while navigating. In overview the
                        // run ends and nothing is reposted.
                        ActionBar ab = activity.getSupportActionBar();
                        if (ab != null) {
                            ab.hide();
                        }
                        activity.refreshLayout();
                    }
                }
                break;
            default:
                MainActivity cs = this.mainActivity;
                if (!MapUtils.isActivityGone(cs)) {
                    // Navigation is checked before screenSize here, so in overview no retry is
                    // scheduled.
                    if (com.albetia.smarttruckroute4.Application.isNavigating()) {
                        if (cs.screenSize == null) {
                            this.period = (long) Math.round(((double) this.period) * 1.5);
                            Handler aj = cs.handler6;
                            if (aj != null) {
                                aj.postDelayed(this, this.period);
                            }
                        } else {
                            // Side padding is the left card's pendingWarnDistance plus the right
                            // card's lastRouteIndex. The left value counts only on a route with a
                            // via point and a visible left card, and the right value only when the
                            // right card is visible. With no route, both stay 0.
                            int top = 0;
                            Route route = RouteManager.getInstance2().getRoute();
                            if (route != null) {
                                int sumDist = 0;
                                if (route.hasVia()) {
                                    NavPanelFragment navPanelFragment = cs.navPanelFragment;
                                    View leftCard = navPanelFragment.leftPanelCard;
                                    if (leftCard != null && leftCard.getVisibility() == 0) {
                                        sumDist = navPanelFragment.pendingWarnDistance;
                                    }
                                }
                                NavPanelFragment np = cs.navPanelFragment;
                                View rightCard = np.rightPanelCard;
                                if (rightCard != null && rightCard.getVisibility() == 0) {
                                    top = np.lastRouteIndex;
                                }
                                sumDist += top;
                                top = sumDist;
                            }
                            int left = top;
                            int right = top;
                            // The bottom value is one and a third screen heights. For a screen
                            // height of 1920 px, below is 640 and bottom is 2560.
                            int below = cs.screenSize.y / 3;
                            int bottom = cs.screenSize.y + below;
                            NavPanelFragment pf = cs.navPanelFragment;
                            View header = pf.headerBar;
                            // Arguments go to setMapPadding in the order left, bottom, right. The
                            // last argument is the header's lastStateFlag when the header is
                            // visible (visibility 0 is View.VISIBLE), otherwise 0.
                            cs.setMapPadding(left, bottom, right,
                                    header.getVisibility() == 0 ? pf.lastStateFlag : 0);
                        }
                    }
                }
                break;
        }
    }
}
