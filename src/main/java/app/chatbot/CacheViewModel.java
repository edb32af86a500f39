/*
 * Holds a raw map cache for the lifetime of a ViewModel and empties it when the ViewModel is
 * cleared.
 */
package app.chatbot;

import androidx.lifecycle.ViewModel;

import java.util.HashMap;

public final class CacheViewModel extends ViewModel {
    public final HashMap cache = new HashMap();

    @Override
    public final void onCleared() {
        this.cache.clear();
    }
}
