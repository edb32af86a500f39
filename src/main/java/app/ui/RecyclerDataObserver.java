package app.ui;

import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.b;
import androidx.recyclerview.widget.f0_2;

import java.util.ArrayList;

    /**
     * With kind 0 the target must be an ItineraryFragment; with any other kind it must be a
     * RecyclerView. The casts throw otherwise.
     */
    public final class RecyclerDataObserver extends f0_2 {
        public final Object target;
        public final int kind;

        public RecyclerDataObserver(Object target, int kind) {
            this.kind = kind;
            this.target = target;
        }

    @Override
    public final void a() {
        switch (kind) {
            case 0:
                ItineraryFragment fragment = (ItineraryFragment)target;
                if (fragment.menuItem != null) {
                    // The menu item is enabled only when the adapter exists, has at least one
                    // item, and hasChanges() is true.
                    fragment.menuItem.setEnabled(fragment.adapter != null && fragment.adapter.getItemCount() > 0 && fragment.hasChanges());
                    // The icon is swapped to match the enabled state only when both icons are set.
                    if (fragment.coloredIcon != null && fragment.plainIcon != null) {
                        final MenuItem menuItem = fragment.menuItem;
                        menuItem.setIcon(menuItem.isEnabled() ? fragment.coloredIcon : fragment.plainIcon);
                    }
                }
                break;
            default:
                RecyclerView recyclerView = (RecyclerView)target;
                recyclerView.k(null);
                recyclerView.m0.f = true;
                recyclerView.Z(true);
                if (!recyclerView.j.j()) {
                    recyclerView.requestLayout();
                }
                break;
        }
    }

        @Override
        public void b(int positionStart, int itemCount, Object payload) {
            // Only kind 1 reacts; other kinds ignore this event.
            switch (kind) {
                case 1:
                    RecyclerView recyclerView = (RecyclerView) target;
                    recyclerView.k(null);
                    b helper = recyclerView.j;
                    // Ranges with a count below 1 are dropped. Each kept event is appended to
                    // helper.c, and its own bit is ORed into helper.a.
                    if (itemCount >= 1) {
                        ((ArrayList) helper.c).add(helper.l(payload, 4, positionStart, itemCount));
                        helper.a |= 4;
                        // The update is triggered only when this is the first pending entry. For
                        // example, three changes in a row give sizes 1, 2 and 3 but trigger once.
                        if (((ArrayList) helper.c).size() == 1) {
                            triggerUpdate();
                        }
                    }
                    break;
            }
        }

        @Override
        public void c(int positionStart, int itemCount) {
            switch (kind) {
                case 1:
                    RecyclerView recyclerView = (RecyclerView) target;
                    recyclerView.k(null);
                    b helper = recyclerView.j;
                    if (itemCount >= 1) {
                        ((ArrayList) helper.c).add(helper.l(null, 1, positionStart, itemCount));
                        helper.a |= 1;
                        if (((ArrayList) helper.c).size() == 1) {
                            triggerUpdate();
                        }
                    }
                    break;
            }
        }

        @Override
        public void d(int fromPosition, int toPosition) {
            switch (kind) {
                case 1:
                    RecyclerView recyclerView = (RecyclerView) target;
                    recyclerView.k(null);
                    b helper = recyclerView.j;
                    // A move onto the same position is dropped.
                    if (fromPosition != toPosition) {
                        ((ArrayList) helper.c).add(helper.l(null, 8, fromPosition, toPosition));
                        helper.a |= 8;
                        if (((ArrayList) helper.c).size() == 1) {
                            triggerUpdate();
                        }
                    }
                    break;
            }
        }

        @Override
        public void e(int positionStart, int itemCount) {
            switch (kind) {
                case 1:
                    RecyclerView recyclerView = (RecyclerView) target;
                    recyclerView.k(null);
                    b helper = recyclerView.j;
                    if (itemCount >= 1) {
                        ((ArrayList) helper.c).add(helper.l(null, 2, positionStart, itemCount));
                        helper.a |= 2;
                        if (((ArrayList) helper.c).size() == 1) {
                            triggerUpdate();
                        }
                    }
                    break;
            }
        }


        @Override
        public void f() {
            switch (kind) {
                case 1:
                    RecyclerView recyclerView = (RecyclerView) target;
                    // Both paths end the method; requestLayout runs only when recyclerView.i and
                    // recyclerView.r_2 are non-null and canRestoreState() is true.
                    if (recyclerView.i != null) {
                        RecyclerView.Adapter d0 = recyclerView.r_2;
                        if (d0 != null && d0.canRestoreState()) {
                            recyclerView.requestLayout();
                            return;
                        }
                    }
                    break;
            }
        }

        public void triggerUpdate() {
            // Posts recyclerView.n on the next animation frame only when RecyclerView.K0, y and x
            // are all true. Otherwise it sets F and requests a layout.
            if (RecyclerView.K0 && ((RecyclerView) target).y && ((RecyclerView) target).x) {
                ((RecyclerView) target).postOnAnimation(((RecyclerView) target).n);
                return;
            }
            ((RecyclerView) target).F = true;
            ((RecyclerView) target).requestLayout();
        }
    }
