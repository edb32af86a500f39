// Stand-in for the app's servers (routing, places, traffic, orders and licence, messaging
// registration, reports, chat token) and the outside web APIs it calls (weather.gov, Street View,
// speech), which can't be reached here: one small HTTP server on loopback. start() runs it and
// sets the app's setting "server.address" (read by HttpFetcher.toServer), so the code's server
// URLs reach it with their paths, and the chat's web socket too (HttpFetcher.toServer(URI)). Each
// area answers in its own class (RoutingServer, PlacesServer, AccountServer, WeatherServer,
// ChatServer); the licence and activation endpoints always refuse.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class LocalServer {

    private static LocalServer running;

    private final HttpServer server;
    private final ServerSocket door;

    private LocalServer(final HttpServer server, final ServerSocket door) {
        this.server = server;
        this.door = door;
    }

    /** Starts the server once, on a free loopback port, and points the app's servers at it. */
    public static synchronized LocalServer start() throws IOException {
        if (running == null) {
            final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            RoutingServer.register(server);
            PlacesServer.register(server);
            AccountServer.register(server);
            WeatherServer.register(server);
            server.start();
            final int chatPort;
            try {
                chatPort = new ChatServer().startAndWait();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            running = new LocalServer(server, door(server.getAddress().getPort(), chatPort));
        }
        System.setProperty("server.address", "http://127.0.0.1:" + running.door.getLocalPort());
        return running;
    }

    /**
     * The one address of the server: each connection goes on to the HTTP server, or to the chat's
     * web socket server (ChatServer) when its first request asks for a web socket upgrade.
     */
    private static ServerSocket door(final int httpPort, final int chatPort) throws IOException {
        final ServerSocket door = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Thread accept = new Thread(() -> {
            while (true) {
                try {
                    final Socket client = door.accept();
                    final Thread pass = new Thread(() -> pass(client, httpPort, chatPort));
                    pass.setDaemon(true);
                    pass.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return door;
    }

    private static void pass(final Socket client, final int httpPort, final int chatPort) {
        try {
            final InputStream in = client.getInputStream();
            // The request head, up to its blank line.
            final ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) != -1; ) head.write(b);
            final boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT).contains("\nupgrade: websocket");
            final Socket server = new Socket(InetAddress.getLoopbackAddress(), upgrade ? chatPort : httpPort);
            server.getOutputStream().write(head.toByteArray());
            final Thread back = new Thread(() -> copy(server, client));
            back.setDaemon(true);
            back.start();
            copy(client, server);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void copy(final Socket from, final Socket to) {
        try {
            final InputStream in = from.getInputStream();
            final OutputStream out = to.getOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side has gone
        }
        close(from);
        close(to);
    }

    private static void close(final Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The request's parameters: the query's, then a form-encoded body's. */
    public static Map<String, String> params(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        final String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(exchange.getRequestMethod()) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            decode(body(exchange), params);
        }
        return params;
    }

    /** The request's body as UTF-8 text. */
    public static String body(final HttpExchange exchange) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void decode(final String query, final Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (final String pair : query.split("&")) {
            final int eq = pair.indexOf('=');
            final String name = eq < 0 ? pair : pair.substring(0, eq);
            final String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static void answer(final HttpExchange exchange, final int code, final String contentType, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JSON answer with HTTP 200: the app reads success or refusal from the JSON itself. */
    public static void json(final HttpExchange exchange, final Object json) throws IOException {
        answer(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void answer(final HttpExchange exchange, final int code, final String text) throws IOException {
        answer(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
