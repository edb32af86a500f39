package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Click listener of a list row; it reads the row's current position from the holder it was made
 * for.
 */
public abstract class HolderClickListener implements View.OnClickListener {
    public final RecyclerView.ViewHolder holder;

    public HolderClickListener(RecyclerView.ViewHolder holder) {
        this.holder = holder;
    }
}
