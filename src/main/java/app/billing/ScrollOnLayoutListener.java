/*
 * Starts a mode-0 PeriodicRunnable once the ScrollView has been laid out, so its measured heights
 * are ready. task must come from the ScrollView constructor, because its ref is read as a
 * WeakReference.
 */
package app.billing;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

public final class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final BaseActivity activity;
    public final PeriodicRunnable task;

    public ScrollOnLayoutListener(BaseActivity activity, PeriodicRunnable task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public final void onGlobalLayout() {
        PeriodicRunnable task = this.task;
        View view = (ScrollView) ((WeakReference<?>) task.ref).get();
        if (view != null) {
            // Removing itself makes this a one-shot start.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        BaseActivity activity = this.activity;
        if (!activity.isActivityGone()) {
            long initialDelay = task.interval;
            // An interval of 0 posts immediately; the ScrollView constructor sets 500 ms.
            if (initialDelay == 0L) {
                activity.handler.post(task);
            } else {
                activity.handler.postDelayed(task, initialDelay);
            }
        }
    }
}
