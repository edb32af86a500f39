package app.chatbot;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands chat messages to the view model on the main thread, from any thread: each one is kept in
 * messages and set on liveMessages, which the chat screen observes.
 */
public final class ChatMessageScheduler {
    public final ChatViewModel model;

    public ChatMessageScheduler(ChatViewModel model) {
        this.model = model;
    }

    public final void post(ChatBotMessage message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            model.messages.add(message);
            if (model.liveMessages != null) {
                model.liveMessages.setValue(message);
            }
        });
    }

    /**
     * The first connection greets the driver with the screen's pendingText as the bot's first
     * message; the chat input opens once the list holds a message.
     */
    public final void onConnected() {
        new Handler(Looper.getMainLooper()).post(() -> {
            final String text = model.pendingText;
            if (text != null && model.messages.isEmpty()) {
                model.pendingText = null;
                post(new ChatBotMessage(null, text, "bot", System.currentTimeMillis()));
            }
        });
    }
}
