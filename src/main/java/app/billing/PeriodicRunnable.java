/*
 * Runnable with two jobs, picked by the constructor. Mode 0 auto-scrolls a ScrollView held only
 * weakly, so the task does not keep the view alive. Mode 1 shows the time since startTime, in
 * minutes, in a service's text view, then schedules the service's hideOverlayTask. In mode 0,
 * ScrollOnLayoutListener uses interval as the first delay, and startTime is the delay before each
 * later round.
 */
package app.billing;

import android.content.ContextWrapper;
import android.text.style.RelativeSizeSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import app.chatbot.MapUtils;
import app.tasks.DelayedAction;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public final class PeriodicRunnable implements Runnable {

    public final ContextWrapper context;
    /**
     * Mode 0 reads it as the repeat delay in ms; mode 1 reads it as the start instant for elapsed
     * time.
     */
    public long startTime;
    public final long interval;
    public final Object ref;
    public final int mode;

    public PeriodicRunnable(BaseActivity activity, ScrollView scrollView) {
        this.mode = 0;
        this.context = activity;
        this.ref = new WeakReference<>(scrollView);
        this.interval = 500L;
        this.startTime = 1000L;
    }

    public PeriodicRunnable(LocationUpdateService service) {
        this.mode = 1;
        this.context = service;
        // 60000 ms; elapsed time is divided by it to give minutes.
        this.interval = TimeUnit.MINUTES.toMillis(1L);
        this.startTime = 0L;
        // The same 1.33 size span is passed to every format call.
        this.ref = new RelativeSizeSpan(1.33f);
    }

    @Override
    public final void run() {
        Object ref = this.ref;
        ContextWrapper context = this.context;
        switch (mode) {
            case 0: {
                BaseActivity activity = (BaseActivity) context;
                if (!activity.isActivityGone()) {
                    ScrollView scrollView = (ScrollView) ((WeakReference<?>) ref).get();
                    if (scrollView != null) {
                        int contentHeight = scrollView.getChildAt(0).getMeasuredHeight();
                        // Only content taller than the viewport scrolls: it jumps to the top,
                        // glides to the bottom and queues another round 1000 ms later; otherwise
                        // it settles at the top and stops.
                        if (contentHeight > scrollView.getMeasuredHeight()) {
                            scrollView.scrollTo(0, 0);
                            scrollView.smoothScrollTo(0, contentHeight);
                            activity.handler.postDelayed(new DelayedAction(this, 3), startTime);
                        } else {
                            scrollView.smoothScrollTo(0, 0);
                        }
                    }
                }
                return;
            }
            default: {
                LocationUpdateService locationService = (LocationUpdateService) context;
                TextView textView = locationService.textViews[4];
                long updateInterval = interval;
                if (textView != null) {
                    // E.g. 150000 ms elapsed divided by 60000 gives 2.5 minutes.
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    locationService.textViews[4].setText(MapUtils.formatDurationMinutes(
                            locationService,
                            (double) elapsedTime / updateInterval,
                            true,
                            (RelativeSizeSpan) ref));
                }
                // Posted one interval later whether or not the text view exists.
                locationService.handler.postDelayed(locationService.hideOverlayTask, updateInterval);
                return;
            }
        }
    }
}
