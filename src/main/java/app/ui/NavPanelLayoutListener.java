/*
 * Global layout listener that measures one view of the navigation panel, stores the size on the
 * fragment and asks the main activity to recompute map padding. Kinds 0 and 1 store a width that
 * includes horizontal margins, and refresh padding only once lastStateFlag is non-zero. Any other
 * kind stores the view's height in lastStateFlag and always refreshes. The listener never detaches
 * here, so the sizes are refreshed on every layout pass.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import app.billing.DetachableLayoutListener;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NavPanelFragment;

public final class NavPanelLayoutListener extends DetachableLayoutListener {
    public final int kind;
    public final NavPanelFragment fragment;

    public NavPanelLayoutListener(NavPanelFragment navPanelFragment, View view, int kind) {
        super(view);
        this.kind = kind;
        this.fragment = navPanelFragment;
    }

    @Override
    public final void onGlobalLayout() {
        switch (this.kind) {
            case 0:
                View view2 = this.view;
                if (view2 != null) {
                    // The cast requires the view's layout params to be margin params. A width of
                    // 300 with left and right margins of 16 stores 332.
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view2.getLayoutParams();
                    int width = view2.getWidth() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                    NavPanelFragment navPanelFragment = this.fragment;
                    navPanelFragment.pendingWarnDistance = width;
                    // A zero lastStateFlag means the height kind has not stored a height yet, so
                    // padding is not recomputed from widths alone.
                    if (navPanelFragment.lastStateFlag != 0) {
                        ((MainActivity) navPanelFragment.navListener).updateMapPadding();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                View view3 = this.view;
                if (view3 != null) {
                    ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) view3.getLayoutParams();
                    int width2 = view3.getWidth() + marginLayoutParams2.leftMargin + marginLayoutParams2.rightMargin;
                    NavPanelFragment navPanelFragment2 = this.fragment;
                    // Kind 1 takes the same measurement but stores it in lastRouteIndex.
                    navPanelFragment2.lastRouteIndex = width2;
                    if (navPanelFragment2.lastStateFlag != 0) {
                        ((MainActivity) navPanelFragment2.navListener).updateMapPadding();
                        return;
                    }
                    return;
                }
                return;
            default:
                View view4 = this.view;
                if (view4 != null) {
                    // Only the height is stored, without margins. navListener is cast to
                    // MainActivity, so it must be that activity or the cast fails.
                    int height = view4.getHeight();
                    NavPanelFragment navPanelFragment3 = this.fragment;
                    navPanelFragment3.lastStateFlag = height;
                    ((MainActivity) navPanelFragment3.navListener).updateMapPadding();
                    return;
                }
                return;
        }
    }
}
