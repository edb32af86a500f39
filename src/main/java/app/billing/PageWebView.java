/*
 * Extends WebView so that, once a page reports full progress and nonzero content height on a
 * redraw, a one-time tracker triggers scrolling of the hosting account screen. The scroll work is
 * posted on the host activity's handler, waiting for layout when the scroll view isn't ready.
 */
package app.billing;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import app.chatbot.MapUtils;
import app.ui.AccountFragment;

public final class PageWebView extends WebView {
    public PageLoadTracker oneTimeListener;

    public PageWebView( final Context context ) {
        super( context );
    }

    @Override
    public final void invalidate() {
        super.invalidate();
        // Invalidation repeats during loading, so this condition catches the first redraw of a
        // finished page.
        if ( oneTimeListener != null && getProgress() == 100 && getContentHeight() > 0 ) {
            // The listener's host must be an AccountFragment.
            final PurchaseUpdateListener host = oneTimeListener.contentHost;
            if ( host != null ) {
                // Throws ClassCastException if the host is another PurchaseUpdateListener type.
                final AccountFragment fragment = (AccountFragment) host;
                final FragmentActivity activity = fragment.getActivity();
                if ( ! MapUtils.isActivityGone( activity ) && activity instanceof BaseActivity ) {
                    final ScrollView scrollView = fragment.scrollView;
                    if ( scrollView != null ) {
                        final BaseActivity scrollHost = (BaseActivity) activity;
                        if ( ! scrollHost.isActivityGone() ) {
                            final PeriodicRunnable scroller = new PeriodicRunnable( scrollHost, scrollView );
                            if ( scrollView.isLaidOut() && ! scrollView.isInLayout() ) {
                                final long delay = scroller.interval;
                                final Handler handler = scrollHost.handler;
                                // A zero interval posts immediately instead of with a delay.
                                if ( delay == 0L ) {
                                    handler.post( scroller );
                                }
                                else {
                                    handler.postDelayed( scroller, delay );
                                }
                            }
                            else {
                                // wait for the scroll view to be laid out first
                                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                                        new ScrollOnLayoutListener( scrollHost, scroller ) );
                            }
                        }
                    }
                }
            }
            // Cleared even when host, activity or scroll view were missing, so the tracker fires
            // at most once per page load.
            oneTimeListener = null;
        }
    }

    public void setOneTimeListener( final PageLoadTracker listener ) {
        oneTimeListener = listener;
    }
}
