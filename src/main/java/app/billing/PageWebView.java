package app.billing;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import app.chatbot.AppUtils;
import app.ui.AccountFragment;

public final class PageWebView extends WebView {
    public PageLoadListener oneTimeListener;

    public PageWebView( final Context context ) {
        super( context );
    }

    @Override
    public final void invalidate() {
        super.invalidate();
        // Acts once, after the page reaches full progress with non-zero content height. The
        // listener is cleared even when no scroll is scheduled.
        if ( oneTimeListener != null && getProgress() == 100 && getContentHeight() > 0 ) {
            // The listener must be a PageLoadTracker and its host an AccountFragment.
            final PageContentHost host = ( (PageLoadTracker) oneTimeListener ).contentHost;
            if ( host != null ) {
                final AccountFragment fragment = (AccountFragment) host;
                final FragmentActivity activity = fragment.getActivity();
                if ( ! AppUtils.isActivityGone( activity ) && activity instanceof ScrollHostActivity ) {
                    final ScrollView scrollView = fragment.scrollView;
                    if ( scrollView != null ) {
                        final ScrollHostActivity scrollHost = (ScrollHostActivity) activity;
                        // Skipped while an earlier scroll is still queued, so scrolls do not
                        // stack.
                        if ( ! scrollHost.hasPendingScroll() ) {
                            final ScrollRunnable scroller = new ScrollRunnable( scrollHost, scrollView );
                            if ( scrollView.isLaidOut() && ! scrollView.isInLayout() ) {
                                final long delay = scroller.delayMillis;
                                final Handler handler = scrollHost.handler;
                                // A zero delay posts directly.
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
                                        new ScrollLayoutListener( scrollHost, scroller ) );
                            }
                        }
                    }
                }
            }
            oneTimeListener = null;
        }
    }

    public void setOneTimeListener( final PageLoadListener listener ) {
        oneTimeListener = listener;
    }
}
