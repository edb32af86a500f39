/*
 * Abstract click-listener base that carries one value of type T for subclasses.
 */
package app.ui;

import android.view.View;

public abstract class TaggedClickListener<T>
implements View.OnClickListener {
    public final T tag;

    public TaggedClickListener(T object) {
        this.tag = object;
    }
}
