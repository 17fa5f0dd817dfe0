/*
 * STAND-IN for the LBX server (a server that can't be had here). A small working server on
 * localhost speaking the protocol LbxConnection documents: it checks the key in "X-Lbx-Key"
 * (401 otherwise), stores every track body it receives, and serves its configuration file.
 *
 * Start it alone with:  java stubs/lbx/LbxServer.java <port> <key> <config.json>
 * and point the app's LBX address setting at localhost:<port>.
 */
package lbx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class LbxServer {
    private final String key;
    private final String config;
    private final List<String> received = new ArrayList<>();
    private HttpServer server;

    public LbxServer(String key, String config) {
        this.key = key;
        this.config = config;
    }

    /** Listens on the loopback address; port 0 takes a free one. */
    public LbxServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/track", exchange -> {
            if (authorised(exchange) && "POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (received) {
                    received.add(body);
                }
                answer(exchange, 200, "{\"time\":" + System.currentTimeMillis() + "}");
            }
        });
        server.createContext("/config", exchange -> {
            if (authorised(exchange)) {
                answer(exchange, 200, config);
            }
        });
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The track bodies received so far, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private boolean authorised(HttpExchange exchange) throws IOException {
        if (key.equals(exchange.getRequestHeaders().getFirst("X-Lbx-Key"))) {
            return true;
        }
        answer(exchange, 401, "{}");
        return false;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LbxServer server = new LbxServer(args[1], Files.readString(Path.of(args[2]))).start(Integer.parseInt(args[0]));
        System.out.println("LBX stand-in on localhost:" + server.port());
    }
}
