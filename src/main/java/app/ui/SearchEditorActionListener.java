/*
 * Turns the soft keyboard's action button, or a key press reported with action id 0, in the chat
 * bot's input into a click on its send button.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final ChatBotFragment owner;

    public SearchEditorActionListener(ChatBotFragment chatbot) {
        this.owner = chatbot;
    }

    @Override  // android.widget.TextView$OnEditorActionListener
    public final boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
        Pattern pattern = ChatBotFragment.IMAGE_PATTERN;
        ChatBotFragment chatbot = this.owner;
        chatbot.getClass();
        // Without a key event, only IME_ACTION_DONE (6) and IME_ACTION_NEXT (5) send.
        if (keyEvent == null) {
            if (i != 6 && i != 5) {
                return false;
            }
        }
        else {
            // With a key event, the action id must be IME_NULL (0). Only ACTION_DOWN (0) sends,
            // and the key-up is consumed without sending, so one press sends once.
            if (i != 0) {
                return false;
            }
            if (keyEvent.getAction() != 0) {
                return true;
            }
        }
        View sendButton = chatbot.sendButton;
        // The click happens only when the button exists and is enabled, but the event is consumed
        // either way.
        if (sendButton != null && sendButton.isEnabled()) {
            chatbot.sendButton.performClick();
        }
        return true;
    }

}
