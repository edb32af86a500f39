/*
 * Draws an image span centred on the text's vertical middle rather than sitting on the baseline.
 * getSize widens the line metrics to the drawable's height around that middle, and draw offsets
 * the drawable so its own centre lands there.
 */
package app.chatbot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public final class CenteredImageSpan extends ImageSpan {
    @Override
    public final void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x, final int top, final int y, final int bottom, final Paint paint) {
        final Drawable drawable = getDrawable();
        // save and restore keep the translate from leaking into later drawing on the shared
        // canvas.
        canvas.save();
        final Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        final int descent = fontMetricsInt.descent;
        // Example with ascent -20, descent 6 and a drawable 10 pixels tall: y + 6 - 13 puts the
        // text middle at y - 7, and subtracting 5 draws the top at y - 12.
        final int translateY = y + descent - (descent - fontMetricsInt.ascent) / 2 - (drawable.getBounds().bottom - drawable.getBounds().top) / 2;
        canvas.translate(x, translateY);
        drawable.draw(canvas);
        canvas.restore();
    }
    @Override
    public final int getSize(final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fmi) {
        final Rect bounds = getDrawable().getBounds();
        // fmi is null when only the width is asked for; the metrics change only when one is
        // passed.
        if (fmi != null) {
            final Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            final int descent = fontMetricsInt.descent;
            final int ascent = fontMetricsInt.ascent;
            final int height = bounds.bottom - bounds.top;
            // With the same numbers mean is 13 - 20 = -7 and half is 5, so ascent and top become
            // -12 and descent and bottom -2, matching draw.
            final int mean = (descent - ascent) / 2 + ascent;
            final int half = height / 2;
            fmi.top = fmi.ascent = mean - half;
            fmi.descent = fmi.bottom = mean + half;
        }
        // This equals the drawable's width only when its bounds start at x 0.
        return bounds.right;
    }
    public CenteredImageSpan(final Drawable drawable) {
        super(drawable);
    }
}
