package app.billing;

import app.chatbot.ChatSocketListener;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The chat session's web socket. client is the open connection, or null; it is replaced and read
 * under LOCK. Events of the current connection go to the listener, on the socket's own thread.
 */
public final class WebSocketConnector {
    public static final Object LOCK = new Object();
    public final ChatSocketListener listener;
    public WebSocketClient client;

    public WebSocketConnector(ChatSocketListener listener) {
        this.listener = listener;
    }

    /**
     * Connects to uri in the background, closing a connection still held.
     */
    public final void open(URI uri) {
        synchronized (LOCK) {
            if (client != null) {
                client.close();
            }
            client = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    if (isCurrent(this)) {
                        listener.onOpen();
                    }
                }

                @Override
                public void onMessage(String message) {
                    if (isCurrent(this)) {
                        listener.onMessage(message);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    if (isCurrent(this)) {
                        listener.onClose();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // onClose follows an error that ends the connection.
                }
            };
            client.connect();
        }
    }

    /**
     * Closes the connection, if any; its events no longer reach the listener.
     */
    public final void reset() {
        synchronized (LOCK) {
            if (client != null) {
                client.close();
                client = null;
            }
        }
    }

    private boolean isCurrent(WebSocketClient socket) {
        synchronized (LOCK) {
            return client == socket;
        }
    }
}
