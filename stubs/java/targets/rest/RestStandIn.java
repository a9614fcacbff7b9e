// Stand-in for the REST services that the connectors call (SaaS targets, not reachable here): one small
// HTTP server (JDK HttpServer) on 127.0.0.1 over an in-memory Store. Each target adds its own routes in
// its own class (a Routes, e.g. targets.rest.servicenow.ServiceNowRoutes).
package targets.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Usage: {@code RestStandIn [--https] [port [RoutesClass ...]]}; port 0 or none takes a free one, which is printed.
 * From a test: {@code RestStandIn s = RestStandIn.start(0, new ServiceNowRoutes()); ... s.stop();}.
 * A call goes to the route of its method whose path prefix is the longest that matches.
 */
public class RestStandIn {

    /** A target's routes: registers its handlers (and seeds the store) on a server. */
    public interface Routes {
        void register(RestStandIn server) throws Exception;
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** One request: method, path, decoded query parameters (first value each), headers, body. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        final HttpExchange exchange;

        Call(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = form(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** Every value of a header sent more than once (e.g. Cookie), in order; empty when there is none. */
        public List<String> headers(String name) {
            List<String> values = exchange.getRequestHeaders().get(name);
            return values == null ? List.of() : values;
        }

        /** The query as sent, not decoded (for parameters given more than once, e.g. role[]). */
        public String rawQuery() {
            return exchange.getRequestURI().getRawQuery();
        }

        /** The body as JSON (maps, lists, strings, numbers, booleans); null when empty. */
        public Object json() {
            return body == null || body.isBlank() ? null : Json.parse(body);
        }

        /** Every value of a query parameter, in order (a repeated parameter such as a=1&amp;a=2). */
        public List<String> queryAll(String name) {
            List<String> values = new ArrayList<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8).equals(name))
                    values.add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return values;
        }

        /** The body as a form (application/x-www-form-urlencoded). */
        public Map<String, String> form() {
            return form(body);
        }

        /** The path after the prefix, split at "/", e.g. "/api/x/a/b" after "/api/x/" gives [a, b]. */
        public List<String> segments(String prefix) {
            List<String> parts = new ArrayList<>();
            for (String s : path.substring(Math.min(prefix.length(), path.length())).split("/"))
                if (!s.isEmpty())
                    parts.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            return parts;
        }

        /** The user and password of a Basic Authorization header, or null. */
        public String[] basic() {
            String auth = header("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
                return null;
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
        }

        /** The token of a Bearer Authorization header, or null. */
        public String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        }

        static Map<String, String> form(String raw) {
            Map<String, String> m = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty())
                return m;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                m.putIfAbsent(k, v);
            }
            return m;
        }
    }

    /** A reply: status, body (JSON unless the content type says otherwise), extra headers. */
    public static class Reply {
        public final int status;
        public final String body;
        public String contentType = "application/json;charset=UTF-8";
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, Json.write(value));
        }

        public static Reply empty(int status) {
            return new Reply(status, null);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static {
        // replies go out at once instead of after the client's delayed acknowledgement (some 40 ms a call)
        if (System.getProperty("sun.net.httpserver.nodelay") == null)
            System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    private final HttpServer server;
    private final Store store = new Store();
    private final Map<String, Map<String, Handler>> routes = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private RestStandIn(HttpServer server) {
        this.server = server;
        server.createContext("/", this::serve);
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) with the routes of the given targets. */
    public static RestStandIn start(int port, Routes... targets) throws Exception {
        return start(new RestStandIn(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)), targets);
    }

    /**
     * The same over HTTPS, for targets whose host names the code fixes:
     * the key is stubs/tls/standin.p12, which a run trusts through stubs/tls/truststore.p12, and
     * stubs/tls/hosts maps the names to 127.0.0.1. Port 443 for such names.
     */
    public static RestStandIn startHttps(int port, Routes... targets) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tls/standin.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return start(new RestStandIn(https), targets);
    }

    private static RestStandIn start(RestStandIn s, Routes... targets) throws Exception {
        for (Routes r : targets)
            r.register(s);
        s.server.start();
        return s;
    }

    /** Adds a handler for a method ("GET", … or "*" for any) and a path prefix. */
    public void route(String method, String pathPrefix, Handler handler) {
        routes.computeIfAbsent(method, k -> new ConcurrentHashMap<>()).put(pathPrefix, handler);
    }

    public Store store() {
        return store;
    }

    /** Serves a path with a handler of its own, for a binary protocol (e.g. Spring's HTTP invoker). */
    public void context(String path, com.sun.net.httpserver.HttpHandler handler) {
        server.createContext(path, handler);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8080 */
    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** A new access token that later calls may carry (checked with {@link #validToken}). */
    public String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    public boolean validToken(String token) {
        return token != null && tokens.contains(token);
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try (InputStream in = ex.getRequestBody()) {
            Call call = new Call(ex, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Handler h = find(call.method, call.path);
            reply = h == null ? Reply.json(404, Map.of("error", Map.of("message", "No route for " + call.method + " " + call.path)))
                    : h.handle(call);
        } catch (Exception e) {
            reply = Reply.json(500, Map.of("error", Map.of("message", String.valueOf(e))));
        }
        for (Map.Entry<String, String> e : reply.headers.entrySet())
            ex.getResponseHeaders().add(e.getKey(), e.getValue());
        if (reply.body == null) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private Handler find(String method, String path) {
        Handler best = null;
        int len = -1;
        for (String m : new String[] { method, "*" })
            for (Map.Entry<String, Handler> e : routes.getOrDefault(m, Map.of()).entrySet())
                if (path.startsWith(e.getKey()) && e.getKey().length() > len) {
                    best = e.getValue();
                    len = e.getKey().length();
                }
        return best;
    }

    /** {@code RestStandIn [--https] [port [RoutesClass ...]]} */
    public static void main(String[] args) throws Exception {
        boolean https = args.length > 0 && args[0].equals("--https");
        if (https)
            args = java.util.Arrays.copyOfRange(args, 1, args.length);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        List<Routes> targets = new ArrayList<>();
        for (int i = 1; i < args.length; i++)
            targets.add((Routes) Class.forName(args[i]).getConstructor().newInstance());
        Routes[] r = targets.toArray(new Routes[0]);
        RestStandIn s = https ? startHttps(port, r) : start(port, r);
        System.out.println("REST stand-in listening on " + s.url());
        Thread.currentThread().join();
    }
}
