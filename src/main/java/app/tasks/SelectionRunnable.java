package app.tasks;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted with a delay by a settings list of choices to bring the row of the current choice into
 * view. kind tells which screen posted it (4 font size, 5 route type, 6 voice); all of them scroll
 * the same way.
 */
public final class SelectionRunnable implements Runnable {
    public final int position;
    public final int kind;
    public final Object target;

    public SelectionRunnable(int position, int kind, Object target) {
        this.position = position;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4:
            case 5:
            case 6:
                PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) target;
                // The screen may be gone by the time the delay ends.
                if (fragment.isAdded()) {
                    RecyclerView listView = fragment.getListView();
                    if (listView != null) {
                        listView.smoothScrollToPosition(position);
                    }
                }
                break;
        }
    }
}
