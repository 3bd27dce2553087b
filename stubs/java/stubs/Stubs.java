/*
 * Stand-in host for the servers the app calls: one HTTP server on this machine's loopback, at a
 * free port, with the content, licence, update and heartbeat stand-ins beside this file. The
 * code's own https addresses reach it through a URL handler that maps https://HOST/PATH to
 * http://127.0.0.1:PORT/HOST/PATH, so no address in src/main is edited. Every request is kept in
 * a log that GET /_log returns. The port and the "routed" mark live in System properties, since
 * Robolectric loads a copy of these classes per sandbox.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Stubs {
    public interface Handler { void handle(HttpExchange x, Map<String, String> query, String body) throws Exception; }

    private static final List<JSONObject> LOG = Collections.synchronizedList(new ArrayList<>());

    /** Starts the stand-ins and the routing once per JVM, and returns the port. */
    public static synchronized int start() throws IOException {
        if (System.getProperty("stubs.port") == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            ContentServer.register(server);
            LicenseServer.register(server);
            UpdateServer.register(server);
            HeartbeatServer.register(server);
            server.createContext("/_log", x -> send(x, 200, "application/json", new JSONArray(new ArrayList<>(LOG)).toString()));
            server.start();
            System.setProperty("stubs.port", String.valueOf(server.getAddress().getPort()));
        }
        if (System.getProperty("stubs.routed") == null) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("stubs.port") + "/" + u.getHost() + u.getFile()).openConnection();
                }
            });
            System.setProperty("stubs.routed", "true");
        }
        return Integer.parseInt(System.getProperty("stubs.port"));
    }

    /** The requests that reached the stand-ins so far: method, path, query and body each. */
    public static List<JSONObject> log() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + start() + "/_log").openStream()) {
            JSONArray a = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
            return out;
        }
    }

    static void route(HttpServer server, String path, Handler h) {
        server.createContext(path, x -> {
            try {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String raw = x.getRequestURI().getRawQuery();
                Map<String, String> q = new LinkedHashMap<>();
                if (raw != null) for (String p : raw.split("&")) {
                    int i = p.indexOf('=');
                    if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
                }
                LOG.add(new JSONObject().put("method", x.getRequestMethod()).put("path", x.getRequestURI().getPath()).put("query", raw == null ? "" : raw).put("body", body));
                h.handle(x, q, body);
            } catch (Exception e) {
                send(x, 500, "application/json", "{\"success\":false,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
            } finally {
                x.close();
            }
        });
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException { send(x, code, type, body.getBytes(StandardCharsets.UTF_8)); }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
