/*
 * Receives values in b and forwards each one, together with the WorkSpec fixed at construction, to
 * the DialogButtonClickListener's b, then returns Unit.
 */
package constraints;

import app.core.WorkSpec;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ConstraintsCollector implements v3.g_2 {
    public final DialogButtonClickListener tracker;
    public final WorkSpec callback;

    public ConstraintsCollector(DialogButtonClickListener dialogButtonClickListener, WorkSpec workSpec) {
        this.tracker = dialogButtonClickListener;
        this.callback = workSpec;
    }

    @Override
    public final Object b(Object obj, Continuation continuation) {
        // Any value that is not a ConstraintsState throws ClassCastException here.
        this.tracker.b(this.callback, (ConstraintsState) obj);
        return Unit.INSTANCE;
    }
}
