// Stand-in for the app maker's payment backend (BYN/RUB rate, checkout tracking ids, purchases by email), for runs and tests.
package paymentsbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSON over HTTP on 127.0.0.1, under any base path (the app's base address plus the last path segment):
 * <ul>
 * <li>{@code GET rate} → {@code {"rate": 26.0}} (RUB for one BYN);</li>
 * <li>{@code POST checkout} {@code {"app","email","product_id"}} → {@code {"tracking_id": n}}, or 422 when that email
 * already owns the product;</li>
 * <li>{@code GET purchases?app=..&email=..} → {@code {"purchases": [..]}}, empty unless {@link #addPurchase} added one.</li>
 * </ul>
 * Program: {@code java stubs/payments-backend/PaymentsBackend.java [port]} (8088); in-process:
 * {@code int port = new PaymentsBackend().start()} (ephemeral port) ... {@code stop()}.
 * A checkout only issues a tracking id: nothing is bought until a payment is confirmed, which this stand-in never sees.
 */
public class PaymentsBackend {

    private static final Pattern FIELD = Pattern.compile("\"([a-z_]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, Set<String>> purchases = new HashMap<>();
    private static final double RATE = 26.0;
    private long nextTrackingId = 1000;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        PaymentsBackend backend = new PaymentsBackend();
        int port = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Payments backend on http://127.0.0.1:" + port + "/");
    }

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public int start() throws IOException {
        return start(0);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized void addPurchase(String app, String email, String productId) {
        purchases.computeIfAbsent(key(app, email), k -> new LinkedHashSet<>()).add(productId);
    }

    private static String key(String app, String email) {
        return app + "|" + email.toLowerCase();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String method = exchange.getRequestMethod();
        int code = 200;
        String reply;
        synchronized (this) {
            if (endpoint.equals("rate") && method.equals("GET")) {
                reply = "{\"rate\": " + RATE + "}";
            } else if (endpoint.equals("checkout") && method.equals("POST")) {
                Map<String, String> body = fields(readAll(exchange.getRequestBody()));
                String app = body.get("app"), email = body.get("email"), product = body.get("product_id");
                if (app == null || email == null || product == null || product.isEmpty()) {
                    code = 400;
                    reply = "{\"error\": \"app, email and product_id are required\"}";
                } else if (purchases.getOrDefault(key(app, email), Set.of()).contains(product)) {
                    code = 422;
                    reply = "{\"error\": \"already purchased\"}";
                } else {
                    reply = "{\"tracking_id\": " + nextTrackingId++ + "}";
                }
            } else if (endpoint.equals("purchases") && method.equals("GET")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String app = query.get("app"), email = query.get("email");
                if (app == null || email == null) {
                    code = 400;
                    reply = "{\"error\": \"app and email are required\"}";
                } else {
                    List<String> items = new ArrayList<>();
                    for (String product : purchases.getOrDefault(key(app, email), Set.of())) {
                        items.add("\"" + product.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
                    }
                    reply = "{\"purchases\": [" + String.join(", ", items) + "]}";
                }
            } else {
                code = 404;
                reply = "{\"error\": \"not found\"}";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The string fields of a flat JSON object. */
    private static Map<String, String> fields(String json) {
        Map<String, String> map = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            map.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
        }
        return map;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
