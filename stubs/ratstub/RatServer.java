/*
 * Stand-in for the RAT servers, which can't be reached from here: a small working replacement of
 * the data host (recommendations) and the tracking host (tags, impressions, clicks, installs),
 * served on loopback with the JDK's HTTPS server, under a certificate for the two hosts that keytool
 * makes once a run. The library's URLs name fixed hosts; start() points the JVM's HTTPS proxy at a
 * small CONNECT tunnel to this server and has HTTPS trust its certificate, so those requests land here.
 */
package ratstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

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
    private final HttpsServer server;
    private final ServerSocket proxy;
    private final List<Socket> tunnels = new CopyOnWriteArrayList<>();
    private final SSLSocketFactory systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static SSLContext tls;

    /** Serves the given catalog of products to requests that carry the given RAT key. */
    public static RatServer start(String ratKey, JSONArray catalog) throws Exception {
        RatServer rat = new RatServer(ratKey, catalog);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(rat.proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        rat.server.start();
        Thread accept = new Thread(rat::tunnel);
        accept.setDaemon(true);
        accept.start();
        return rat;
    }

    private RatServer(String ratKey, JSONArray catalog) throws Exception {
        this.ratKey = ratKey;
        this.catalog = catalog;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server.createContext("/data/recommend/products", this::recommend);
        server.createContext("/rat/", exchange -> {
            record(exchange);
            answer(exchange, 200, "");
        });
    }

    /** A key and certificate for both hosts, trusted by this run's HTTPS and made once with keytool. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("ratstub", ".p12");
            store.delete();
            store.deleteOnExit();
            char[] password = "ratstub".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", new String(password), "-alias", "rat",
                    "-keyalg", "EC", "-dname", "CN=rat-service.example",
                    "-ext", "SAN=dns:data.rat-service.example,dns:trk.rat-service.example").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("rat", keys.getCertificate("rat"));
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    /** The HTTPS proxy: answers each CONNECT, then carries its bytes to and from the server. */
    private void tunnel() {
        try {
            while (true) {
                Socket client = proxy.accept();
                Socket host = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                tunnels.add(client);
                tunnels.add(host);
                InputStream in = client.getInputStream();
                for (int b, newlines = 0; newlines < 2 && (b = in.read()) >= 0; ) {
                    newlines = b == '\n' ? newlines + 1 : b == '\r' ? newlines : 0;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(client, host);
                pipe(host, client);
            }
        } catch (IOException closed) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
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
        try {
            proxy.close();
            for (Socket socket : tunnels) socket.close();
        } catch (IOException ignored) {
        }
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
    }
}
