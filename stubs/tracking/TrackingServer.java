/*
 * Stand-in for the push tracking server (a game server, not rebuilt): listens on this machine
 * and records the body of every event posted to it.
 */
package tracking;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class TrackingServer {
    private static final Logger LOG = Logger.getLogger("TrackingServer");

    private final HttpServer mServer;
    private final List<String> mEvents = new CopyOnWriteArrayList<String>();

    public TrackingServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                LOG.info(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                mEvents.add(body);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mServer.start();
    }

    public List<String> events() {
        return mEvents;
    }

    public void stop() {
        mServer.stop(0);
    }
}
