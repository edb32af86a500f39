/*
 * Kotlin continuation used as a plain callback. It reports the empty coroutine context, and on any
 * resume, success or failure, it passes its stored Context to StartupActions.afterResume.
 */
package app.chatbot;

import android.content.Context;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class StartupContinuation implements Continuation {
    public final Context context;

    public StartupContinuation(Context context) {
        this.context = context;
    }

    @Override
    public final CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public final void resumeWith(Object o) {
        // The result is ignored; resuming only triggers the follow-up work
        StartupActions.afterResume(this.context);
    }
}
