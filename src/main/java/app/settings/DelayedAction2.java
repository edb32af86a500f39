/*
 * Runnable posted with a delay to act on a ShortcutAssignFragment, where the int given at
 * construction picks the action. With 0 it scrolls the fragment's list to its shortcutIndex. Any
 * other value pops the parent back stack. Each branch first checks that the activity is not gone,
 * so a run that arrives after the screen is closed does nothing.
 */
package app.settings;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;

public final class DelayedAction2 implements Runnable {
    public final int switching_field;
    public final ShortcutAssignFragment this$0;

    public DelayedAction2(ShortcutAssignFragment shortcutAssignFragment, int i) {
        this.switching_field = i;
        this.this$0 = shortcutAssignFragment;
    }

    @Override
    public final void run() {
        switch (this.switching_field) {
            case 0:
                if (!MapUtils.isActivityGone(this.this$0.getActivity())) {
                    RecyclerView listView = this.this$0.getListView();
                    if (listView != null) {
                        listView.smoothScrollToPosition(this.this$0.shortcutIndex);
                        return;
                    }
                    return;
                }
                return;
            // Every value other than 0 lands here. isAdded is checked as well because
            // getParentFragmentManager throws IllegalStateException on a fragment that is not
            // attached.
            default:
                Fragment preferenceHostFragment = this.this$0;
                if (!MapUtils.isActivityGone(preferenceHostFragment.getActivity()) && preferenceHostFragment.isAdded()) {
                    preferenceHostFragment.getParentFragmentManager().popBackStack();
                    return;
                }
                return;
        }
    }
}
