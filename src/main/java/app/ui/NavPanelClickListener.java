/*
 * Handles clicks on controls of a NavPanelFragment, with the type code choosing the control. Type
 * 0 hides the list card. Type 1 shows the current grade warning in compact form. Any other code
 * toggles the route list, starting or stopping the ripple animation and managing the auto-hide
 * task posted to the fragment's main handler.
 */
package app.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.chatbot.MapUtils;

import com.albetia.smarttruckroute4.NavPanelFragment;

public final class NavPanelClickListener implements View.OnClickListener {
    public final NavPanelFragment fragment;
    public final int type;

    public NavPanelClickListener(@NonNull NavPanelFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        NavPanelFragment fragment = this.fragment;
        switch (type) {
            case 0: {
                final View viewDim = fragment.listCard;
                final View view2 = null;
                final int visibility = 8;
                final long timeArg = 500L;
                // The list card is passed both as the panel and as the card, with no second view;
                // 8 is View.GONE, so the card stops taking layout space.
                NavPanelFragment.hidePanel(viewDim, view2, viewDim, visibility, timeArg);
                break;
            }

            case 1: {
                // Nothing happens until grade info exists, and the activity must still be usable.
                if (fragment.currentGradeInfo != null) {
                    FragmentActivity activityRef = fragment.getActivity();
                    if (!MapUtils.isActivityGone(activityRef)) {
                        final boolean compact = true;
                        fragment.showGradeWarning(activityRef, fragment.currentGradeInfo, compact);
                    }
                }
                break;
            }

            default: {
                // Any pending auto-hide is removed first, so at most one hide task is queued and a
                // manual toggle restarts the timer.
                fragment.mainHandler.removeCallbacks(fragment.hideListTask);
                if (fragment.routeList.getVisibility() == View.VISIBLE) {
                    final View panel = fragment.routeList;
                    final View collapseButton = fragment.collapseButton;
                    final View card = fragment.listContainer;
                    // 4 is View.INVISIBLE, so the route list keeps its layout space while hidden,
                    // unlike the GONE used for the list card.
                    final int visibility2 = 4;
                    final long timeArg2 = 500L;
                    NavPanelFragment.hidePanel(panel, collapseButton, card, visibility2, timeArg2);
                    // After the list is hidden, the ripple runs only if there are routes to show
                    // again.
                    if (fragment.routeAdapter.getItemCount() > 0) fragment.rippleBackground.startRippleAnimation();
                    else fragment.rippleBackground.stopRippleAnimation();
                } else if (fragment.routeAdapter.getItemCount() > 0) {
                    // Opening the list stops the ripple, and hideListTask hides the list after
                    // 30000 ms (30 s) unless it is toggled first. A hidden list with no routes is
                    // left as it is.
                    fragment.rippleBackground.stopRippleAnimation();
                    NavPanelFragment.revealPanel(fragment.routeList, fragment.listContainer);
                    fragment.mainHandler.postDelayed(fragment.hideListTask, 30000L);
                }
                break;
            }
        }
    }
}
