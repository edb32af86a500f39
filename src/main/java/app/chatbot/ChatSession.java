/*
 * Keeps one chat WebSocket connection and a queue of outgoing texts. connect() opens the socket at
 * once when the cached token is under an hour old. Otherwise it starts a ChatSessionTask thread
 * that fetches a token and then calls openSocket(). flushPendingMessages() sends queued texts
 * while the session is connected and the token is valid, and restarts the connection when it has
 * to stop early. The static LOCK guards token, tokenTimestamp and useBackupHost between the worker
 * thread and other callers.
 */
package app.chatbot;

import app.billing.HttpFetcher;
import app.billing.WebSocketConnector;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatSession {
    public static final Object LOCK = new Object();
    /**
     * Outgoing texts stay here until sent. Each one is removed only after its send step, so a
     * flush that stops early leaves it for the next flush.
     */
    public final ConcurrentLinkedQueue pendingMessages;
    public final String sender;
    public final WebSocketConnector socket;
    public final String userId;
    public final ChatMessageScheduler listener;
    public String token;
    public long tokenTimestamp;
    public boolean connecting;
    public boolean connected;
    public boolean useBackupHost;

    public ChatSession(ChatMessageScheduler listener) {
        this.connecting = false;
        this.connected = false;
        this.useBackupHost = false;
        this.pendingMessages = new ConcurrentLinkedQueue();
        // user_id is the shared device tag from ChatViewModel.
        final String tag = ChatViewModel.tag;
        this.socket = new WebSocketConnector(new ChatSocketListener(this));
        this.sender = "driver";
        this.userId = tag;
        this.listener = listener;
    }

    public final void connect() {
        // The guard makes repeated calls harmless while an attempt is running or a connection is
        // up. The flags are cleared by ChatSessionTask's non-zero mode or by
        // ChatViewModel.onCleared.
        if (!this.connecting && !this.connected) {
            this.connecting = true;

            if (isTokenValid()) {
                openSocket();
            } else {
                // The token fetch does network I/O, so it runs on a new thread instead of the
                // caller's thread.
                new Thread(new ChatSessionTask(this, 0)).start();
            }
        }
    }

    public final void openSocket() {
        final URI uri;

        try {
            // The URI is built under LOCK so that the token and the host flag are read together
            // with the flip of the flag.
            synchronized (LOCK) {
                final URI backupUri;
                final Uri.Builder URI_BUILDER;

                if (this.useBackupHost) {
                    URI_BUILDER = new Uri.Builder().scheme("wss").authority("backup.chat-host.example");
                    backupUri = new URI(URI_BUILDER.path("chatbotwebws").appendPath("chat").appendQueryParameter("name", this.sender).appendQueryParameter("user_id", this.userId).appendQueryParameter("token", this.token).build().toString());
                } else {
                    URI_BUILDER = new Uri.Builder().scheme("wss").authority("primary.chat-host.example");
                    backupUri = new URI(URI_BUILDER.path("chatbotwebws").appendPath("chat").appendQueryParameter("name", this.sender).appendQueryParameter("user_id", this.userId).appendQueryParameter("token", this.token).build().toString());
                }

                uri = HttpFetcher.toServer(backupUri);
                // Alternate between the two hosts on each attempt
                this.useBackupHost = !this.useBackupHost;
            }
        } catch (URISyntaxException exception) {
            // A malformed URI returns without opening the socket.
            return;
        }

        // The socket is opened outside LOCK, so token readers are not blocked while it connects.
        this.socket.open(uri);
    }

    public final boolean isTokenValid() {
        synchronized (LOCK) {
            // A token is valid when it is non-empty and less than one hour old. For example, a
            // timestamp 59 minutes back gives about 3,540,000 ms, under the 3,600,000 ms limit,
            // while 61 minutes fails.
            return !TextUtils.isEmpty(this.token) && (System.currentTimeMillis() - this.tokenTimestamp) < TimeUnit.HOURS.toMillis(1L);
        }
    }

    public final void flushPendingMessages() {
        for (; ; ) {
            // Uses peek rather than poll, so a text that cannot be sent now stays at the head of
            // the queue.
            final String message = (String) this.pendingMessages.peek();

            if (message == null) {
                // An emptied queue returns here and skips the reconnect step below.
                return;
            }

            final JSONObject object = new JSONObject();

            try {
                // Stops early when the session is disconnected or the token has expired. The
                // reconnect step after the loop then restores both.
                if (this.connected && isTokenValid()) {
                    object.put("message", message);

                    final String payload = object.toString();
                    final WebSocketConnector socket = this.socket;

                    // Sending is serialised on the connector's own lock, and the client is checked
                    // under that lock.
                    synchronized (WebSocketConnector.LOCK) {
                        if (socket.client != null) {
                            socket.client.send(payload);
                        }
                    }
                } else break;
            } catch (JSONException exception) {
                break;
            }

            // The head is removed only once its send step has finished without a JSON error.
            this.pendingMessages.poll();
        }

        // This is reached only after an early stop. Unless an attempt is already under way, the
        // session is marked disconnected, the socket is reset, and connect() starts over, fetching
        // a new token if the old one expired.
        if (!this.connecting) {
            this.connected = false;
            this.socket.reset();
            connect();
        }
    }
}
