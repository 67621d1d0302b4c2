package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own server, which can't be had here: one HTTPS server on this machine for
 * every ".example" host the app calls (stubs/server/hosts maps the names to 127.0.0.1 for the
 * JVM that runs the app, -Djdk.net.hosts.file). Its self-signed certificate (target/stub-server,
 * made by the Maven build with keytool) names those hosts; the app's JVM trusts it through
 * -Djavax.net.ssl.trustStore. Requests are dispatched on the path alone; each service registers
 * its endpoints with {@link #register}. State lives in memory while the server runs.
 *
 * Start: java -cp target/test-classes stubserver.StubServer [port]   (port 443 unless given)
 */
public class StubServer {
    /** An endpoint: gets the form (POST) or query (GET) parameters, returns the reply body (text, or byte[]). */
    public interface Endpoint {
        Object handle(Map<String, String> params) throws Exception;
    }

    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<>();
    private static HttpsServer running;
    private static final String OWNER = StubServer.class.getName() + ".owner";

    public static void register(String path, Endpoint endpoint) {
        ENDPOINTS.put(path, endpoint);
    }

    /**
     * Starts the server once per JVM (tests call it before each use) and returns its port. A test
     * JVM may load this class once per Robolectric sandbox: the one server (kept in the system
     * properties) then serves the endpoints of the copy that called this last.
     */
    public static synchronized int start(int port) throws Exception {
        if (running != null) {
            if (System.getProperties().get(OWNER) != StubServer.class) serveHere(running);
            return running.getAddress().getPort();
        }
        Accounts.register();
        TripService.register();
        PointUpload.register();
        Updates.register();
        ManualPages.register();
        HttpsServer server = (HttpsServer) System.getProperties().get(StubServer.class.getName());
        if (server == null) {
            File keys = new File(System.getProperty("stub.keystore", "target/stub-server/server.p12"));
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                store.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            initTls(ssl);
            server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.getProperties().put(StubServer.class.getName(), server);
        }
        serveHere(server);
        running = server;
        return server.getAddress().getPort();
    }

    /** Points the server at this copy's endpoints (another sandbox's copy may have it). */
    private static void serveHere(HttpsServer server) {
        if (System.getProperties().get(OWNER) != null) server.removeContext("/");
        server.createContext("/", StubServer::serve);
        System.getProperties().put(OWNER, StubServer.class);
    }

    /**
     * Sets up the JDK's TLS classes once without Robolectric's Conscrypt provider: over it their
     * static set-up fails (Conscrypt has no binary-field EC curves) and every handshake after.
     */
    private static void initTls(SSLContext ssl) {
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (provider.getClass().getName().startsWith("org.conscrypt")) Security.removeProvider(provider.getName());
        }
        try {
            ssl.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (Security.getProvider(providers[i].getName()) == null) Security.insertProviderAt(providers[i], i + 1);
            }
        }
    }

    public static int start() throws Exception {
        return start(Integer.parseInt(System.getProperty("stub.port", "443")));
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        params.put("_host", String.valueOf(exchange.getRequestHeaders().getFirst("Host")));
        Endpoint endpoint = ENDPOINTS.get(path);
        int status = 200;
        byte[] body;
        try {
            if (endpoint == null) {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            } else {
                Object reply = endpoint.handle(params);
                body = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[stub] " + exchange.getRequestMethod() + " " + path + " " + params + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(System.getProperty("stub.port", "443")));
        System.out.println("[stub] listening on " + System.getProperty("stub.ip", "127.0.0.1") + ":" + port);
    }
}
