package app.ui;

import android.view.View;

/**
 * Base click listener carrying one object for subclasses to use.
 */
public abstract class TaggedClickListener
implements View.OnClickListener {
    public final Object tag;

    public TaggedClickListener(Object object) {
        this.tag = object;
    }
}
