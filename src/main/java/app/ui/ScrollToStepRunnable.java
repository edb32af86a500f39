/*
 * Scrolls a RouteDetailsFragment's list so that the row just before the start placemark's step
 * sits at the top. Both mode branches perform the same steps, and each returns early when the
 * activity is reported gone or when the recycler view, navInfo or its startPlacemark is null.
 */
package app.ui;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;

import com.albetia.smarttruckroute4.RouteDetailsFragment;

public final class ScrollToStepRunnable implements Runnable {
    public final int mode;

    public final RouteDetailsFragment fragment;

    public ScrollToStepRunnable(RouteDetailsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                FragmentActivity activity = fragment.getActivity();
                if (!MapUtils.isActivityGone(activity) && this.fragment.recyclerView != null && this.fragment.navInfo != null && this.fragment.navInfo.startPlacemark != null) {
                    // The cast assumes a LinearLayoutManager; a null manager skips the scroll
                    // entirely.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) this.fragment.recyclerView.getLayoutManager();
                    int targetPosition = 0;
                    if (layoutManager != null) {
                        // The target is one row above the step. Index 5 scrolls to position 4 with
                        // zero offset, while index 0 stays at position 0 instead of going to -1.
                        int stepIndex = this.fragment.navInfo.startPlacemark.index;
                        if (stepIndex != 0) {
                            targetPosition = stepIndex - 1;
                        }
                        layoutManager.scrollToPositionWithOffset(targetPosition, 0);
                    }
                }
                return;
            default:
                FragmentActivity activity2 = this.fragment.getActivity();
                if (!MapUtils.isActivityGone(activity2) && this.fragment.recyclerView != null && this.fragment.navInfo != null && this.fragment.navInfo.startPlacemark != null) {
                    LinearLayoutManager layoutManager2 = (LinearLayoutManager) this.fragment.recyclerView.getLayoutManager();
                    // Same computation as mode 0: index 3 targets position 2, and index 0 targets
                    // position 0.
                    int targetPosition2 = 0;
                    if (layoutManager2 != null) {
                        int stepIndex2 = this.fragment.navInfo.startPlacemark.index;
                        if (stepIndex2 != 0) {
                            targetPosition2 = stepIndex2 - 1;
                        }
                        layoutManager2.scrollToPositionWithOffset(targetPosition2, 0);
                    }
                }
                return;
        }
    }
}
