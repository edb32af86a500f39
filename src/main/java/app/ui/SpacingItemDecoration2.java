package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds spacing to the right of every item except the last one.
 */
public final class SpacingItemDecoration2 extends androidx.recyclerview.widget.m0_2 {

    public final int spacing;

    /**
     * Constructor
     *
     * @param spacing Pixel value
     */
    public SpacingItemDecoration2(int spacing) {
        super();

        this.spacing = spacing;
    }

    @Override
    public void d(Rect outRect, View view, RecyclerView parent) {
        // Without an adapter, outRect is left untouched.
        androidx.recyclerview.widget.d0_2 adapter = parent.getAdapter();
        if (adapter != null) {
            // Example: with 3 items, only a RecyclerView.L result of 2 counts as last and gets
            // right = 0.
            boolean isLastItem = (adapter.getItemCount() - 1) == RecyclerView.L(view);
            outRect.left = 0;
            outRect.top = 0;
            outRect.right = isLastItem ? 0 : spacing;
            outRect.bottom = 0;
        }
    }
}
