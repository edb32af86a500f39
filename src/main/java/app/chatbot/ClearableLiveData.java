/*
 * LiveData that resets its value to null whenever it loses all active observers.
 */
package app.chatbot;

import androidx.lifecycle.MutableLiveData;

public final class ClearableLiveData extends MutableLiveData {

    @Override
    public final void onInactive() {
        setValue(null);
    }
}
