/*
 * Stand-in for the management server (licences and queued messages), which can't be had here.
 * As a licence server's stand-in it refuses every licence: GET /licenses/{key}/active answers
 * 404 for any key, GET /messages/ answers the paged list with no results (no licence is active),
 * and anything else is refused with 403. It keeps and prints each request it gets.
 * Run: java stubs/ManagementServerStub.java [port]   (default 8081)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManagementServerStub {

    private final HttpServer server;

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public ManagementServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that the app's management.url setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each request so far, as "METHOD path?query". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String request = method + " " + exchange.getRequestURI();
        requests.add(request);
        System.out.println("management stub: " + request);
        if (method.equals("GET") && path.matches("/licenses/[^/]+/active")) {
            answer(exchange, 404, "{\"detail\": \"licence not active\"}");
        } else if (method.equals("GET") && path.equals("/messages/")) {
            answer(exchange, 200, "{\"count\": 0, \"next\": null, \"previous\": null, \"results\": []}");
        } else {
            answer(exchange, 403, "{\"detail\": \"refused\"}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ManagementServerStub stub = new ManagementServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("management stub listening at " + stub.url());
    }
}
