/*
 * Watches a RecyclerView adapter and reacts in one of two ways chosen by kind. With kind 0 the
 * target is an ItineraryFragment. A full data change then sets its menu item's enabled state and
 * swaps between the colored and plain icon to match. With any other kind the target is a
 * RecyclerView, and a full change requests a layout. Kind 1 also requests one for each non-empty
 * range change, insert or removal, for each move between different positions, and for a
 * restoration policy change to ALLOW.
 */
package app.ui;

import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

    public final class RecyclerDataObserver extends RecyclerView.AdapterDataObserver {
        /**
         * Its type depends on kind, as cast in each callback.
         */
        public final Object target;
        public final int kind;

        public RecyclerDataObserver(Object target, int kind) {
            this.kind = kind;
            this.target = target;
        }

    @Override
    public final void onChanged() {
        switch (kind) {
            case 0:
                ItineraryFragment fragment = (ItineraryFragment)target;
                if (fragment.menuItem != null) {
                    // Enabled needs all three: an adapter, at least one item, and hasChanges(). An
                    // empty list always leaves it disabled.
                    fragment.menuItem.setEnabled(fragment.adapter != null && fragment.adapter.getItemCount() > 0 && fragment.hasChanges());
                    if (fragment.coloredIcon != null && fragment.plainIcon != null) {
                        final MenuItem menuItem = fragment.menuItem;
                        // The icon follows the enabled state just set, and changes only when both
                        // icons exist.
                        menuItem.setIcon(menuItem.isEnabled() ? fragment.coloredIcon : fragment.plainIcon);
                    }
                }
                break;
            default:
                RecyclerView recyclerView = (RecyclerView)target;
                // For every kind other than 0, target is cast to RecyclerView here.
                recyclerView.requestLayout();
                break;
        }
    }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            switch (kind) {
                // Only kind 1 handles range events; every other kind ignores them.
                case 1:
                    RecyclerView recyclerView = (RecyclerView) target;
                    // Ranges with a count below 1 are dropped. Each kept event asks for an update.
                    if (itemCount >= 1) {
                        triggerUpdate();
                    }
                    break;
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            switch (kind) {
                case 1:
                    RecyclerView recyclerView = (RecyclerView) target;
                    if (itemCount >= 1) {
                        triggerUpdate();
                    }
                    break;
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            switch (kind) {
                case 1:
                    RecyclerView recyclerView = (RecyclerView) target;
                    // A move to the same position changes nothing, so it is skipped.
                    if (fromPosition != toPosition) {
                        triggerUpdate();
                    }
                    break;
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            switch (kind) {
                case 1:
                    RecyclerView recyclerView = (RecyclerView) target;
                    if (itemCount >= 1) {
                        triggerUpdate();
                    }
                    break;
            }
        }


        @Override
        public void onStateRestorationPolicyChanged() {
            switch (kind) {
                case 1:
                    RecyclerView recyclerView = (RecyclerView) target;
                    // requestLayout runs only when the adapter is set and its policy lets state be
                    // restored now.
                    if (recyclerView.getAdapter() != null) {
                        RecyclerView.Adapter d0 = recyclerView.getAdapter();
                        if (d0.getStateRestorationPolicy() == RecyclerView.Adapter.StateRestorationPolicy.ALLOW) {
                            recyclerView.requestLayout();
                            return;
                        }
                    }
                    break;
            }
        }

        /**
         * Shared by the range callbacks; the cast expects a RecyclerView target.
         */
        public void triggerUpdate() {
            // RecyclerView keeps its pending-update list to itself, so a layout is requested.
            ((RecyclerView) target).requestLayout();
        }
    }
