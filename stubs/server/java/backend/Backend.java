/*
 * STAND-IN for the app's backend. The real HTTPS JSON API (cellar.example, app-host.example,
 * api.example, app.example, bottles.example, wid.example, winery.example, vineyard-app.example,
 * service.example, and the Google geocode path) is outside code that can't be had, so this small
 * JDK-only HTTPS server replaces it, written from the app's own requests and the JSON it parses.
 * It routes by path whatever the host, keeps its state in memory (loaded from
 * stubs/server/data.json) and does the real work in Store.
 *
 * Use: Backend.start() (idempotent; 127.0.0.1:443), Backend.reset() to reload data.json, and the
 * accessors below to look at stored state. The app's JVM runs with
 * -Djdk.net.hosts.file=<hosts> -Djavax.net.ssl.trustStore=<truststore> made by setup.sh.
 * System properties: backend.keystore (PKCS12 made by setup.sh, password "changeit"; default
 * target/backend/keystore.p12), backend.data (default stubs/server/data.json), backend.deviceKey
 * (default device_key.pem next to the data file), backend.host (127.0.0.1), backend.port (443),
 * backend.log (true prints one line per request).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    public static final String PASSWORD = "changeit";
    private static final String OWNER = "backend-owner";
    private static final Object LOCK = new Object();
    private static HttpsServer server;
    private static ExecutorService executor;
    private static Thread owner;
    private static Store store;
    private static volatile int failWith;

    private Backend() {}

    /** Starts the server once; a server started by a Backend of another class loader is stopped first. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals(OWNER)) { t.interrupt(); t.join(5000); }
            }
            reset();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend/keystore.p12"))) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            InetSocketAddress at = new InetSocketAddress(InetAddress.getByName(System.getProperty("backend.host", "127.0.0.1")),
                    Integer.getInteger("backend.port", 443));
            HttpsServer s = HttpsServer.create(at, 64);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", Backend::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-worker");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
            owner = new Thread(() -> {
                try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { stop(); }
            }, OWNER);
            owner.setDaemon(true);
            owner.start();
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (owner != null && owner != Thread.currentThread()) owner.interrupt();
        owner = null;
    }

    /** Test switch: every request is answered with this status and {"success":false,...} until reset() (0: normal answers). */
    public static void failWith(int status) { failWith = status; }

    /** Reloads the state from data.json (registered devices, tokens, scans and reports made since are dropped). */
    public static void reset() {
        Path data = Paths.get(System.getProperty("backend.data", "stubs/server/data.json")).toAbsolutePath();
        Path key = Paths.get(System.getProperty("backend.deviceKey", data.resolveSibling("device_key.pem").toString()));
        try {
            Store fresh = new Store(data, key);
            synchronized (LOCK) { store = fresh; }
            failWith = 0;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + data, e);
        }
    }

    /** Registered devices: {id, brand, model, app_version, os_version, hash, info (decrypted hash JSON or null), token, createdAt}. */
    public static JSONArray devices() { return copy(() -> store.devices); }

    /** Recorded scans: {uid, lat, lng, city, country, tag (customer|producer|retailer), by, createdAt}. */
    public static JSONArray scans() { return copy(() -> store.scans); }

    /** Non-authentic reports: {id, device, comment, image, city, country, date, productType, spiritAppellation, boughtAt, boughtAtOther, receivedAt}. */
    public static JSONArray reports() { return copy(() -> store.reports); }

    /** A stored bottle {uid, profileId, volume, newLabelling, bottleStatus, refs{...}, history[...], createdAt}, or null. */
    public static JSONObject bottle(String uid) {
        synchronized (LOCK) {
            JSONObject b = store.bottles.get(Store.up(uid));
            try { return b == null ? null : new JSONObject(b.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
        }
    }

    private interface Source { JSONArray get(); }

    private static JSONArray copy(Source s) {
        synchronized (LOCK) {
            try { return new JSONArray(s.get().toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Store.Reply reply;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            InputStream in = ex.getRequestBody();
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
            if (failWith != 0) reply = Store.json(failWith, Store.fail("Server error (Backend.failWith)")); else
            synchronized (LOCK) { reply = store.route(ex.getRequestURI().getPath(), params); }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Store.json(500, Store.fail(String.valueOf(e)));
        }
        if (Boolean.getBoolean("backend.log"))
            System.err.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
    }

    /** application/x-www-form-urlencoded (or a raw query) into params; a bare key gets a null value. */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? null : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (IllegalArgumentException | UnsupportedEncodingException e) { return s; }
    }

    /** Manual run: java -Dbackend.keystore=... -cp <classes>:<org.json> backend.Backend */
    public static void main(String[] args) throws InterruptedException {
        if (System.getProperty("backend.log") == null) System.setProperty("backend.log", "true");
        start();
        System.err.println("[backend] listening on " + server.getAddress());
        Thread.currentThread().join();
    }
}
