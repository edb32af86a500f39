package app.widget;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * Divider between the rows of a settings list, drawn with the theme's list divider. Each settings
 * screen adds one to its list when its view is created.
 */
public final class ContextHolder extends DividerItemDecoration {

    public ContextHolder(Context context) {
        super(context, VERTICAL);
    }
}
