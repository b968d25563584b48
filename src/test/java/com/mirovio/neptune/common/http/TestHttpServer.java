package com.mirovio.neptune.common.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server for tests: records each request and answers with the set status and body.
 */
public class TestHttpServer implements AutoCloseable {
    /**
     * Handler threads add to this list while the test thread reads it, so a copy-on-write list is
     * used.
     */
    public final List<Recorded> requests = new CopyOnWriteArrayList<>();
    /**
     * The test thread writes status and body while the server thread reads them; volatile makes
     * each new value visible to the next request.
     */
    public volatile int status = 200;
    public volatile String body = "";
    private final HttpServer server;

    public TestHttpServer() throws IOException {
        // Port 0 binds a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before the answer is sent, so it is recorded even
            // when the reply is empty.
            requests.add(new Recorded(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // With the HttpServer API, a length of -1 means no response body, which is what an
            // empty body string gives.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public Recorded last() {
        // Throws IndexOutOfBoundsException if no request has been recorded yet.
        return requests.get(requests.size() - 1);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges that are still open.
        server.stop(0);
    }

    public static class Recorded {
        public final String method;
        public final String uri;
        public final Headers headers;
        public final String body;

        Recorded(String method, String uri, Headers headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }
}
