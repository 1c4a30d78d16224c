/*
 * Stand-in for the RAT servers, which can't be reached from here: a small working replacement of
 * the data host (recommendations) and the tracking host (tags, impressions, clicks, installs),
 * served on loopback with the JDK's HTTP server. The library's URLs name fixed hosts; start()
 * points the JVM's HTTP proxy at this server, so those requests land here.
 */
package ratstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RatServer implements AutoCloseable {
    /** One request the server got: its path and its decoded query parameters. */
    public static final class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final String ratKey;
    private final JSONArray catalog;
    private final HttpServer server;

    /** Serves the given catalog of products to requests that carry the given RAT key. */
    public static RatServer start(String ratKey, JSONArray catalog) throws IOException {
        RatServer rat = new RatServer(ratKey, catalog);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(rat.server.getAddress().getPort()));
        rat.server.start();
        return rat;
    }

    private RatServer(String ratKey, JSONArray catalog) throws IOException {
        this.ratKey = ratKey;
        this.catalog = catalog;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/recommend/products", this::recommend);
        server.createContext("/rat/", exchange -> {
            record(exchange);
            answer(exchange, 200, "");
        });
    }

    private void recommend(HttpExchange exchange) throws IOException {
        Map<String, String> params = record(exchange);
        if (!ratKey.equals(params.get("id"))) {
            answer(exchange, 403, "unknown RAT key");
            return;
        }
        int count;
        try {
            count = Integer.parseInt(params.get("count"));
        } catch (NumberFormatException e) {
            answer(exchange, 400, "bad count");
            return;
        }
        JSONArray products = new JSONArray();
        for (int i = 0; i < catalog.length() && products.length() < count; i++) {
            JSONObject product = catalog.optJSONObject(i);
            if (!product.optString("p_no").equals(params.get("item"))) products.put(product);
        }
        try {
            answer(exchange, 200, new JSONObject().put("data", new JSONObject().put("products", products)).toString());
        } catch (org.json.JSONException e) {
            answer(exchange, 500, e.getMessage());
        }
    }

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> record(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        requests.add(new Request(exchange.getRequestURI().getPath(), params));
        return params;
    }

    /** The first request to the path, waiting up to five seconds for it; null if none came. */
    public Request await(String path) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Request request : requests) {
                if (request.path.equals(path)) return request;
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
