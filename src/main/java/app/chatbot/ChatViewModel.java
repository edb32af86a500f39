/*
 * Screen-level owner of a chat session, its scheduler and the displayed message list. Clearing it
 * drops queued texts, marks the session disconnected, resets the socket and empties the list.
 */
package app.chatbot;

import app.route.RouteManager;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

public final class ChatViewModel extends ViewModel {
    /**
     * A device hash computed once per process, which ChatSession uses as its user_id.
     */
    public static final String tag = RouteManager.getInstance().getDeviceHash("ttt");
    /**
     * Must be declared before session, because field initialisers run in order and the session
     * takes the scheduler.
     */
    public final ChatMessageScheduler scheduler = new ChatMessageScheduler(this);
    public final ChatSession session = new ChatSession(this.scheduler);
    public final ArrayList messages = new ArrayList();
    public String pendingText;
    public ClearableLiveData liveMessages;

    @Override
    public final void onCleared() {
        this.session.pendingMessages.clear();

        this.session.connecting = false;
        this.session.connected = false;
        this.session.socket.reset();

        this.messages.clear();
    }
}
