/*
 * Returns a context wrapped in an e_2 built from a style id read from the attributes. The given
 * context is returned unchanged when that id is 0 or when the context is already an e_2 whose
 * field a holds the same id. Otherwise a theme style, also taken from the attributes, is applied
 * to the new wrapper before it is returned.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import m.e_2;

public abstract class ThemeContextHelper {
    public static final int[] themeAttrs = {16842752, 2130969777};
    public static final int[] styleAttrs = {2130969375};

    public static Context wrapWithStyle(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, styleAttrs, defStyleAttr, defStyleRes);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        boolean isThemeWrapper = context instanceof e_2;
        boolean alreadyApplied = false;
        if (isThemeWrapper && ((e_2) context).a == resourceId) {
            alreadyApplied = true;
        }
        // An id of 0 means the attribute was not set, so there is nothing to wrap with.
        if (resourceId == 0 || alreadyApplied) {
            return context;
        }
        e_2 themedContext = new e_2(context, resourceId);
        TypedArray obtainStyledAttributes2 = context.obtainStyledAttributes(attributeSet, themeAttrs);
        int resourceId2 = obtainStyledAttributes2.getResourceId(0, 0);
        int resourceId3 = obtainStyledAttributes2.getResourceId(1, 0);
        obtainStyledAttributes2.recycle();
        // The first theme attribute wins. The second is used only when the first is 0, and when
        // both are 0 no extra style is applied.
        if (resourceId2 == 0) {
            resourceId2 = resourceId3;
        }
        if (resourceId2 != 0) {
            themedContext.getTheme().applyStyle(resourceId2, true);
        }
        return themedContext;
    }
}
