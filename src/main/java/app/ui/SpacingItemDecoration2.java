package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds spacing to the right of every item except the last one.
 */
public final class SpacingItemDecoration2 extends RecyclerView.ItemDecoration {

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
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Without an adapter, outRect is left untouched.
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter != null) {
            // Example: with 3 items, only adapter position 2 counts as last and gets right = 0.
            boolean isLastItem = (adapter.getItemCount() - 1) == parent.getChildAdapterPosition(view);
            outRect.left = 0;
            outRect.top = 0;
            outRect.right = isLastItem ? 0 : spacing;
            outRect.bottom = 0;
        }
    }
}
