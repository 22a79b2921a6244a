package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics collection server, which cannot be had: an HTTP server on the
 * loopback address, on a free port. It keeps and prints each body posted to it, with its path,
 * and answers {"message":"success"} as the sending code expects; while failing is set it answers
 * 500 and keeps nothing.
 */
public final class CollectionServer implements Closeable {
    private final HttpServer server;
    private final List<String[]> received = new ArrayList<>();
    private volatile boolean failing;

    public CollectionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /**
     * The bodies posted to the path so far, in order.
     */
    public synchronized List<String> bodies(String path) {
        List<String> bodies = new ArrayList<>();
        for (String[] request : received) {
            if (request[0].equals(path)) {
                bodies.add(request[1]);
            }
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = "{\"message\":\"success\"}".getBytes(StandardCharsets.UTF_8);
        if (failing) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        synchronized (this) {
            received.add(new String[]{path, body});
        }
        System.out.println("collection server " + path + ": " + body);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
