/*
 * Starts a drag on a row as soon as a finger goes down on it, for one of two lists chosen by kind.
 * Kind 0 uses an itinerary adapter and any other value a via adapter, so the adapter and holder
 * casts must match kind.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemTouchListener implements View.OnTouchListener {
	public final RecyclerView.Adapter owner;
	public final RecyclerView.ViewHolder holder;
	public final int kind;

	public ItemTouchListener(RecyclerView.Adapter owner, RecyclerView.ViewHolder holder, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.holder = holder;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (kind) {
			case 0:
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					((ItineraryAdapter) owner).fragment.itemTouchHelper.startDrag((HistoryViewHolder) holder);
				}
				// Returning false leaves the event unconsumed, so the view still gets its usual
				// touch handling.
				return false;

			default:
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					((ViaAdapter) owner).fragment.itemTouchHelper.startDrag((ViaViewHolder2) holder);
				}
				return false;
		}
	}
}
