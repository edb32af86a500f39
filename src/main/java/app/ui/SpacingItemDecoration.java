package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing is in pixels. Left and right are always 0.
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final int kind;
    public final int topSpacing;
    public final int bottomSpacing;

    public SpacingItemDecoration(int topSpacing, int bottomSpacing, int kind) {
        super();
        this.kind = kind;
        this.topSpacing = topSpacing;
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        switch (kind) {
            case 0:
                outRect.left = 0;
                // add a border at the top of the first element only
                outRect.top = parent.getChildAdapterPosition(view) == 0 ? topSpacing : 0;
                outRect.right = 0;
                outRect.bottom = bottomSpacing;
                break;

            case 1:
                outRect.left = 0;
                // add a border at the top of the first element only
                outRect.top = parent.getChildAdapterPosition(view) == 0 ? topSpacing : 0;
                outRect.right = 0;
                outRect.bottom = bottomSpacing;
                break;

            case 2:
                outRect.left = 0;
                // add a border at the top of the first element only
                outRect.top = parent.getChildAdapterPosition(view) == 0 ? topSpacing : 0;
                outRect.right = 0;
                outRect.bottom = bottomSpacing;
                break;

            case 3:
                outRect.left = 0;
                // add a border at the top of the first element only
                outRect.top = parent.getChildAdapterPosition(view) == 0 ? topSpacing : 0;
                outRect.right = 0;
                outRect.bottom = bottomSpacing;
                break;

            default:
                outRect.left = 0;
                // add a border at the top of the first element only
                outRect.top = parent.getChildAdapterPosition(view) == 0 ? topSpacing : 0;
                outRect.right = 0;
                outRect.bottom = bottomSpacing;
                break;
        }
    }
}
