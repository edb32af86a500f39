// Part of the local server stand-in (see LocalServer): the chat's web socket, chatbotwebws/chat,
// whose server can't be reached here. It takes a socket only with a token that chatbotwebws/token
// (AccountServer) handed out for the same user_id, and answers each message {"message": text}
// with a plain acknowledgement {"id": ..., "message": "Received: text"}. It knows nothing and
// answers nothing else.
package localserver;

import android.net.Uri;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatServer extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);

    ChatServer() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts the server and returns its port once it listens. */
    int startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        return getPort();
    }

    /** Refuses the socket unless it is the chat's, with a token handed out to its user_id. */
    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(final WebSocket conn, final Draft draft,
            final ClientHandshake request) throws InvalidDataException {
        final Uri uri = Uri.parse(request.getResourceDescriptor());
        final String token = uri.getQueryParameter("token");
        final String userId = uri.getQueryParameter("user_id");
        if (!"/chatbotwebws/chat".equals(uri.getPath()) || token == null || userId == null
                || !userId.equals(AccountServer.chatTokens.get(token))) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Unknown chat token.");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onOpen(final WebSocket conn, final ClientHandshake handshake) {
    }

    @Override
    public void onMessage(final WebSocket conn, final String text) {
        try {
            final String message = new JSONObject(text).optString("message", null);
            if (message != null) {
                conn.send(new JSONObject().put("id", UUID.randomUUID().toString()).put("message", "Received: " + message).toString());
            }
        } catch (JSONException e) {
            // not a chat message: no answer
        }
    }

    @Override
    public void onClose(final WebSocket conn, final int code, final String reason, final boolean remote) {
    }

    @Override
    public void onError(final WebSocket conn, final Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
