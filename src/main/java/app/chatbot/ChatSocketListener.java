package app.chatbot;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the chat socket's events for its session: an open connection is marked connected and
 * sends what was queued, each message from the server goes to the session's scheduler as a "bot"
 * message, and a closed connection marks the session idle so that the next send connects again.
 */
public final class ChatSocketListener {
    public final ChatSession session;

    public ChatSocketListener(ChatSession session) {
        this.session = session;
    }

    public final void onOpen() {
        session.connecting = false;
        session.connected = true;
        session.listener.onConnected();
        session.flushPendingMessages();
    }

    /**
     * The server sends JSON objects whose "message" is the reply text; anything else is dropped.
     */
    public final void onMessage(String text) {
        try {
            final JSONObject object = new JSONObject(text);
            final String message = object.optString("message", null);
            if (message != null) {
                session.listener.post(new ChatBotMessage(object.optString("id", null), message, "bot", System.currentTimeMillis()));
            }
        } catch (JSONException exception) {
            // not a chat message
        }
    }

    public final void onClose() {
        session.connecting = false;
        session.connected = false;
    }
}
