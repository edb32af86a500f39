/*
 * Layout listener that waits until its view has a real width. It then moves the view one full
 * width to the right, makes it transparent, hides it (GONE) and detaches.
 */
package app.ui;

import android.view.View;

import app.billing.DetachableLayoutListener;

public final class HideOnLayoutListener extends DetachableLayoutListener {
    @Override
    public void onGlobalLayout() {
        View view = this.view;
        if (view != null) {
            int width = view.getWidth();
            // A width of 0 means the view is not measured yet, so nothing is changed and the
            // listener stays attached for the next layout pass. A width of 320 shifts the view by
            // 320.
            if (width != 0) {
                view.setTranslationX((float) width);
                view.setAlpha(0.0f);
                view.setVisibility(8);
                detach();
            }
        }
    }

    public HideOnLayoutListener(View view) {
        super(view);
    }
}
