package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import app.chatbot.ChatBotMessage;
import app.route.RouteManager;
import app.ui.ChatBotFragment;

import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat connects with its token to the chat server stand-in, and its answer shows in the list. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /** Lets the main thread run the socket's answers until the condition holds (10 s at most). */
    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long end = SystemClock.uptimeMillis() + 10_000;
        while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ChatBotFragment openChat() throws Exception {
        LocalServer.start();
        RouteManager.instance = new RouteManager(RuntimeEnvironment.getApplication());
        final ChatBotActivity activity = Robolectric.buildActivity(ChatBotActivity.class).setup().get();
        return (ChatBotFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_view);
    }

    @Test
    public void aMessageReachesTheChatServerAndItsAnswerShows() throws Exception {
        final ChatBotFragment chat = openChat();
        final List<?> shown = (List<?>) chat.getMessageAdapter().items;
        // The greeting is posted once the socket is open.
        waitFor(() -> shown.size() == 1);
        assertEquals(1, shown.size());

        chat.inputField.setText("Where can I park tonight?");
        chat.sendButton.performClick();
        waitFor(() -> shown.size() == 3);
        assertEquals(3, shown.size());
        assertEquals("Received: Where can I park tonight?", ((ChatBotMessage) shown.get(2)).message);
    }

    @Test
    public void theChatShownAgainListsEachMessageOnce() throws Exception {
        final ChatBotFragment chat = openChat();
        final List<?> shown = (List<?>) chat.getMessageAdapter().items;
        waitFor(() -> shown.size() == 1);
        // The chat's view is dropped and made again, as on a return from the back stack.
        chat.getParentFragmentManager().beginTransaction().detach(chat).commitNow();
        chat.getParentFragmentManager().beginTransaction().attach(chat).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown.size());
    }
}
