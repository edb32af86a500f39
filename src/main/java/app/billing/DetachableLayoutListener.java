/*
 * Global layout listener that registers itself on construction. detach unregisters it once and
 * clears view, so later calls do nothing. It also tolerates an observer that is no longer alive,
 * which throws IllegalStateException.
 */
package app.billing;

import android.view.View;
import android.view.ViewTreeObserver;

public abstract class DetachableLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public View view;

    public DetachableLayoutListener(View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.view = view;
    }

    public final void detach() {
        View view = this.view;
        if (view != null) {
            try {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } catch (IllegalStateException ignored) {
            }
            this.view = null;
        }
    }
}
