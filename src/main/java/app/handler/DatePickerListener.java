package app.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler behind MainActivity's messenger (kind 2), handed to the text-to-speech service,
 * which replies on it: what 0 once its engine is ready, what -1 with the engine status in arg1
 * when it failed. Nothing in the tree shows the main screen acting on these replies, so they are
 * left to the base Handler.
 */
public final class DatePickerListener extends Handler {
    public final Object owner;
    public final int kind;

    public DatePickerListener(Object owner, Looper looper, int kind) {
        super(looper);
        this.owner = owner;
        this.kind = kind;
    }
}
