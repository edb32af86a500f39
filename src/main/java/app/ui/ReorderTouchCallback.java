/*
 * Drives drag-to-reorder and swipe-to-delete for the itinerary list and the via list, with each
 * callback split into two branches by the kind value. getMovementFlags allows no movement while a
 * list holds fewer than two entries. onMove shifts entries by adjacent swaps in the adapter's
 * backing list and reports the move, and onSwiped has the adapter remove the swiped entry.
 * onSelectedChanged highlights a dragged row, and clearView restores its colours and refreshes the
 * whole adapter; both first check that the host's activity is still present.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.ViaFragment;

import androidx.core.content.ContextCompat;
import app.settings.SettingsPrefs;
import app.chatbot.MapUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Kind 0 expects an ItineraryAdapter, an ItineraryFragment host and HistoryViewHolder rows. Any
 * other kind expects a ViaAdapter, a ViaFragment host and ViaViewHolder2 rows.
 */
public final class ReorderTouchCallback extends ItemTouchHelper.SimpleCallback {
    // 0: itinerary list, otherwise via list
    public final int kind;
    /**
     * Cast to ItineraryAdapter or ViaAdapter, chosen by kind, in every callback.
     */
    public final RecyclerView.Adapter adapter;
    /**
     * Used only to reach the activity for colour lookups and liveness checks.
     */
    public final Fragment host;

    public ReorderTouchCallback(Fragment host, RecyclerView.Adapter adapter, int kind) {
        // Up and down are the drag directions, and start and end are the swipe directions.
        // getDragDirs and getSwipeDirs return these, and the flag methods below read them.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        this.kind = kind;
        this.host = host;
        this.adapter = adapter;
    }

    /**
     * Returns the swipe directions only while the list holds at least two entries. A single entry has nowhere to
     * move, so it gets no flags.
     */
    public final int getDragFlags() {
        // Kind 0 counts rows through getItemCount, while other kinds count the size of the
        // adapter's items list.
        switch (this.kind) {
            case 0:
                if (((ItineraryAdapter) this.adapter).getItemCount() > 1) {
                    return getSwipeDirs(null, null);
                } else {
                    return 0;
                }
            default:
                if (((ViaAdapter) this.adapter).items.size() > 1) {
                    return getSwipeDirs(null, null);
                } else {
                    return 0;
                }
        }
    }

    /**
     * Packs the flags into one int: the low byte is swipe|drag, the next byte is swipe and the
     * third byte is drag. For example, swipe 0x30 and drag 0x3 give 0x33 | 0x3000 | 0x30000 =
     * 0x33033. With fewer than two entries the result is 0.
     */
    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder f0) {
        switch (this.kind) {
            case 0:
                int i;
                // Here i is the swipe value from getDragFlags, packed with the drag directions as
                // described above.
                if (((ItineraryAdapter) this.adapter).getItemCount() > 1) {
                    i = getDragFlags();
                    return (i | getDragDirs(recyclerView, f0)) | (i << 8) | (getDragDirs(recyclerView, f0) << 16);
                } else {
                    i = 0;
                    return i;
                }
            default:
                if (((ViaAdapter) this.adapter).items.size() > 1) {
                    i = getDragFlags();
                    return (i | getDragDirs(recyclerView, f0)) | (i << 8) | (getDragDirs(recyclerView, f0) << 16);
                } else {
                    i = 0;
                    return i;
                }
        }
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder f0, RecyclerView.ViewHolder f02) {
        switch (this.kind) {
            case 0:
                // A position of -1 means the holder is no longer bound to the adapter, and the
                // move then ends with no change.
                int adapterPosition = f0.getAdapterPosition();
                int adapterPosition2 = f02.getAdapterPosition();
                ItineraryAdapter itineraryAdapter = (ItineraryAdapter) this.adapter;
                FragmentActivity activity = itineraryAdapter.fragment.getActivity();
                if (MapUtils.isActivityGone(activity) || adapterPosition == -1 || adapterPosition2 == -1) {
                    return false;
                }
                // The first slot is only a drop target when the start entry is shown
                if (adapterPosition2 == 0 && !SettingsPrefs.isRouteShowStart(activity)) {
                    adapterPosition2 = 1;
                }
                // Adjacent swaps shift every entry between the two positions by one. For example,
                // moving 1 to 3 swaps (1,2) and then (2,3), so the dragged entry lands at 3 and
                // the former entries at 2 and 3 move up to 1 and 2.
                ArrayList list = itineraryAdapter.places;
                int i;
                if (adapterPosition < adapterPosition2) {
                    for (i = adapterPosition; i < adapterPosition2; i++) {
                        Collections.swap(list, i, i + 1);
                    }
                } else {
                    for (i = adapterPosition; i > adapterPosition2; i--) {
                        Collections.swap(list, i, i - 1);
                    }
                }
                // The adapter is notified with the adjusted target, which matches the list order
                // after the swaps. Returning true reports that the move happened.
                itineraryAdapter.notifyItemMoved(adapterPosition, adapterPosition2);
                return true;
            default:
                adapterPosition = f0.getAdapterPosition();
                adapterPosition2 = f02.getAdapterPosition();
                ViaAdapter viaAdapter = (ViaAdapter) this.adapter;
                FragmentActivity activity2 = viaAdapter.fragment.getActivity();
                if (MapUtils.isActivityGone(activity2) || adapterPosition == -1 || adapterPosition2 == -1) {
                    return false;
                }
                // Same redirect as in the itinerary branch: when the route start is hidden, a drop
                // on slot 0 lands at 1.
                if (adapterPosition2 == 0 && !SettingsPrefs.isRouteShowStart(activity2)) {
                    adapterPosition2 = 1;
                }
                // Same adjacent-swap shift as in the itinerary branch, applied to the via items.
                ArrayList arrayList = viaAdapter.items;
                int i2;
                if (adapterPosition < adapterPosition2) {
                    for (i2 = adapterPosition; i2 < adapterPosition2; i2++) {
                        Collections.swap(arrayList, i2, i2 + 1);
                    }
                } else {
                    for (i2 = adapterPosition; i2 > adapterPosition2; i2--) {
                        Collections.swap(arrayList, i2, i2 - 1);
                    }
                }
                viaAdapter.notifyItemMoved(adapterPosition, adapterPosition2);
                return true;
        }
    }

    /**
     * Applies the highlight colours when the state is 2. Other states change nothing here; the
     * colours are restored in clearView().
     */
    @Override
    public final void onSelectedChanged(RecyclerView.ViewHolder f0, int i) {
        switch (this.kind) {
            case 0:
                HistoryViewHolder historyViewHolder;
                // A null holder has no row to colour, so the call ends here.
                if (f0 == null) {
                    return;
                }
                historyViewHolder = (HistoryViewHolder) f0;
                // Highlight the item while it is being dragged
                if (i == 2) {
                    FragmentActivity activity = ((ItineraryFragment) this.host).getActivity();
                    // Colours are read only while the activity is present, because ContextCompat
                    // needs it as the Context.
                    if (!MapUtils.isActivityGone(activity)) {
                        i = ContextCompat.getColor(activity, R.color.global_pop_bg);
                        historyViewHolder.container.setBackgroundColor(i);
                        i = ContextCompat.getColor(activity, R.color.global_item_pop_text);
                        historyViewHolder.primaryText.setTextColor(i);
                        i = ContextCompat.getColor(activity, R.color.global_item_pop_text);
                        historyViewHolder.secondaryText.setTextColor(i);
                    }
                }
                return;
            default:
                ViaViewHolder2 viaViewHolder2;
                if (f0 == null) {
                    return;
                }
                viaViewHolder2 = (ViaViewHolder2) f0;
                if (i == 2) {
                    FragmentActivity activity2 = ((ViaFragment) this.host).getActivity();
                    if (!MapUtils.isActivityGone(activity2)) {
                        i = ContextCompat.getColor(activity2, R.color.global_pop_bg);
                        viaViewHolder2.container.setBackgroundColor(i);
                        i = ContextCompat.getColor(activity2, R.color.global_item_pop_text);
                        viaViewHolder2.titleView.setTextColor(i);
                        i = ContextCompat.getColor(activity2, R.color.global_item_pop_text);
                        viaViewHolder2.notesView.setTextColor(i);
                    }
                }
                return;
        }
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder f0, int direction) {
        switch (this.kind) {
            case 0:
                ((ItineraryAdapter) this.adapter).removePlace(f0.getAdapterPosition());
                return;
            default:
                ((ViaAdapter) this.adapter).removeItem(f0.getAdapterPosition());
                return;
        }
    }

    /**
     * Undoes the highlight from onSelectedChanged() by clearing the background to transparent (0) and restoring
     * the normal text colour. If the activity is gone it returns before super.clearView runs, so neither
     * the base handling nor the colour reset happens.
     */
    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder f0) {
        switch (this.kind) {
            case 0:
                HistoryViewHolder historyViewHolder = (HistoryViewHolder) f0;
                FragmentActivity activity = ((ItineraryFragment) this.host).getActivity();
                if (MapUtils.isActivityGone(activity)) {
                    return;
                }
                super.clearView(recyclerView, f0);
                // After the base handling, the row becomes transparent and both texts return to
                // the normal item colour.
                historyViewHolder.container.setBackgroundColor(0);
                int color = ContextCompat.getColor(activity, R.color.global_item_text);
                historyViewHolder.primaryText.setTextColor(color);
                color = ContextCompat.getColor(activity, R.color.global_item_text);
                historyViewHolder.secondaryText.setTextColor(color);
                // A full refresh follows the end of each drag or swipe. If RecyclerView refuses it
                // during layout or scrolling, the IllegalStateException is swallowed and the rows
                // stay as drawn.
                try {
                    ((ItineraryAdapter) this.adapter).notifyDataSetChanged();
                } catch (IllegalStateException unused) {
                }
                return;
            default:
                ViaViewHolder2 viaViewHolder2 = (ViaViewHolder2) f0;
                FragmentActivity activity2 = ((ViaFragment) this.host).getActivity();
                if (MapUtils.isActivityGone(activity2)) {
                    return;
                }
                super.clearView(recyclerView, f0);
                viaViewHolder2.container.setBackgroundColor(0);
                int color2 = ContextCompat.getColor(activity2, R.color.global_item_text);
                viaViewHolder2.titleView.setTextColor(color2);
                color2 = ContextCompat.getColor(activity2, R.color.global_item_text);
                viaViewHolder2.notesView.setTextColor(color2);
                // Same full refresh and swallowed IllegalStateException as in the itinerary
                // branch.
                try {
                    ((ViaAdapter) this.adapter).notifyDataSetChanged();
                } catch (IllegalStateException unused2) {
                }
                return;
        }
    }
}
