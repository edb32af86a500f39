package com.albetia.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that scrolls sideways only: the page is laid out to the view's height, so vertical
 * drags and flings move nothing.
 */
public class NoVerticalScrollWebView extends WebView {

    public NoVerticalScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, 0, scrollX, 0, scrollRangeX, 0, maxOverScrollX, 0, isTouchEvent);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, 0);
    }
}
