/*
 * Image span that draws a fixed icon, tinted with the given colour and resting on the text
 * baseline.
 */
package app.billing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import app.chatbot.MapUtils;

public final class IconSpan extends DynamicDrawableSpan {

    public final Context context;
    public final int iconResId;
    public final Integer tint;

    public IconSpan(Context context, Integer tint) {
        // 1 is DynamicDrawableSpan.ALIGN_BASELINE, which selects the custom drawing path in draw.
        super(1);
        this.context = context;
        this.iconResId = 2131231466;
        this.tint = tint;
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (mVerticalAlignment != 1) {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            return;
        }

        // Baseline alignment: draw the icon resting on the text baseline
        Drawable drawable = getDrawable();
        canvas.save();
        // Bounds start at 0, so shifting up by bounds.bottom puts the icon's bottom edge on
        // baseline y; e.g. a 24 px icon at baseline 100 is drawn from 76 to 100.
        canvas.translate(x, y - drawable.getBounds().bottom);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public final Drawable getDrawable() {
        // A new tinted drawable is built on every call; SRC_IN keeps the icon's shape and replaces
        // its colours with tint.
        Drawable drawable = MapUtils.getTintedDrawable(
                context, iconResId, tint, PorterDuff.Mode.SRC_IN);
        // draw relies on these bounds, so bounds.bottom equals the intrinsic height.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
