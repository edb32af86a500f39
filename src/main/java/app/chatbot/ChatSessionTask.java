/*
 * Runnable with two roles chosen by mode. Mode 0 runs on a worker thread: it POSTs for a chat
 * token, stores the token and its start time under ChatSession.LOCK and opens the socket. If any
 * step fails, it posts a second task to the main looper with another mode. That task clears the
 * session's connecting and connected flags so a later connect() can try again.
 */
package app.chatbot;

import app.billing.HttpFetcher;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatSessionTask implements Runnable {
    public final int mode;
    public final ChatSession session;

    public ChatSessionTask(ChatSession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final ChatSession session1 = this.session;
                final String name = session1.sender;
                final String user_id = session1.userId;
                final HttpFetcher fetcher = new HttpFetcher();

                // Both hosts are registered with the fetcher, each with the same name and user_id
                // query.
                fetcher.addUrl("https://primary.chat-host.example/chatbotwebws/token?name=" + name + "&user_id=" + user_id);
                fetcher.addUrl("https://backup.chat-host.example/chatbotwebws/token?name=" + name + "&user_id=" + user_id);
                fetcher.usePost = true;
                fetcher.connectTimeout = 5000;
                fetcher.readTimeout = 60000;
                fetcher.doInput = true;

                request:
                if (fetcher.execute()) {
                    try {
                        final JSONObject object = new JSONObject(fetcher.getResponseBody());

                        synchronized (ChatSession.LOCK) {
                            session1.token = object.getString("token");
                            // The server start time is in seconds and is scaled to milliseconds to
                            // compare with System.currentTimeMillis(); for example 1,000 becomes
                            // 1,000,000.
                            session1.tokenTimestamp = Long.parseLong(object.getString("session_start_ts")) * 1000;
                        }
                    } catch (JSONException exception) {
                        // Bad JSON leaves the labelled block and falls through to the reset post
                        // below.
                        break request;
                    }

                    // A token that is already an hour old is treated like a failed fetch.
                    if (session1.isTokenValid()) {
                        session1.openSocket();
                        break;
                    }
                }

                // The flag reset runs on the main thread through its looper.
                new Handler(Looper.getMainLooper()).post(new ChatSessionTask(session1, 1));
                break;
            }
            default: {
                final ChatSession session1 = this.session;
                session1.connecting = false;
                session1.connected = false;
                break;
            }
        }
    }
}
