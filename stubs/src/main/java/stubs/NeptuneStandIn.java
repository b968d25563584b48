/*
 * STAND-IN, not part of the product: the SSO sign-in provider and the CMS server, in one small
 * program on the JDK's HttpServer, at 127.0.0.1 and the port given as the argument (default 9090).
 *
 * Sign-in provider: /provider/login approves at once (user "admin", or the "user" parameter) and
 * redirects to redirect_uri with a new code and the state; /provider/oauth/token turns a known code,
 * sent with the client_id that its login had, into an access token; /provider/oauth/validate
 * answers {"valid", "username", "expires_in"} for access_token; /provider/logout answers a page.
 * CMS server: licensing routes always refuse (403); /cms/services/users/self answers the user of the
 * bearer token; any other path stores the JSON body of a PUT and returns it on GET (404 when none).
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NeptuneStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int EXPIRES_IN = 3600;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> store = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new NeptuneStandIn()::handle);
        server.start();
        System.out.println("SSO provider and CMS stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/provider/")) {
            params.putAll(parse(body));
        }
        if (path.equals("/provider/login")) {
            String code = UUID.randomUUID().toString();
            codes.put(code + "|" + params.get("client_id"), params.getOrDefault("user", "admin"));
            String redirectUri = params.get("redirect_uri");
            exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?")
                    + "code=" + code + "&state=" + URLEncoder.encode(params.getOrDefault("state", ""), StandardCharsets.UTF_8));
            send(exchange, 302, "");
        } else if (path.equals("/provider/oauth/token")) {
            String user = params.get("code") == null ? null : codes.remove(params.get("code") + "|" + params.get("client_id"));
            if (user == null) {
                send(exchange, 400, json(Map.of("error", "invalid_grant")));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            send(exchange, 200, json(Map.of("access_token", token, "token_type", "bearer", "expires_in", EXPIRES_IN)));
        } else if (path.equals("/provider/oauth/validate")) {
            String user = tokens.get(params.getOrDefault("access_token", ""));
            send(exchange, 200, json(user == null ? Map.of("valid", false)
                    : Map.of("valid", true, "username", user, "expires_in", EXPIRES_IN)));
        } else if (path.equals("/provider/logout")) {
            send(exchange, 200, "<html><body><h1>Signed out</h1></body></html>");
        } else if (path.startsWith("/cms/services/licensing/")) {
            send(exchange, 403, json(Map.of("error", "no licence")));
        } else if (path.equals("/cms/services/users/self")) {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String user = tokens.get(authorization.replaceFirst("^Bearer ", ""));
            send(exchange, user == null ? 401 : 200, json(user == null ? Map.of("error", "unknown token") : Map.of("username", user)));
        } else {
            String key = exchange.getRequestURI().toString();
            if ("PUT".equals(exchange.getRequestMethod())) {
                store.put(key, body);
                send(exchange, 200, "");
            } else {
                String stored = store.get(key);
                send(exchange, stored == null ? 404 : 200, stored == null ? "" : stored);
            }
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String json(Map<String, ?> value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
