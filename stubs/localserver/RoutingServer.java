// Part of the local server stand-in (see LocalServer).
package localserver;

import com.sun.net.httpserver.HttpServer;

final class RoutingServer {

    static void register(final HttpServer server) {
    }
}
