/*
 * Part of the replacement server that stands in for the app's real backend (which can't be had).
 * HTTPS server on the address of attendance.example:443 (the hosts file decides), a small router,
 * Bearer-token auth and the JSON helpers the area classes use.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** System property holding the running instance, so a test in another class loader finds it. */
    private static final String RUNNING = "xs.stub.server";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Store store;
    private final HttpsServer https;
    private final ExecutorService pool;
    private final Router router = new Router();

    private StubServer(Store store) throws Exception {
        this.store = store;
        store.auth.register(router);
        store.absen.register(router);
        store.absenManual.register(router);
        store.cuti.register(router);
        store.izin.register(router);
        store.lembur.register(router);
        store.info.register(router);
        store.notifikasi.register(router);
        store.slipGaji.register(router);
        store.userApi.register(router);
        store.rekap.register(router);
        store.pengajuan.register(router);

        // The hosts file decides the address. The JDK opens server channels with SO_REUSEADDR, so a
        // restart right after stop() binds again.
        InetAddress address = InetAddress.getByName("attendance.example");
        https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(pool);
        https.createContext("/", this::handle);
        https.start();
    }

    /** Stops any earlier instance of this JVM, loads a new Store from the data file and listens. */
    public static synchronized StubServer startFresh() {
        Object previous = System.getProperties().get(RUNNING);
        if (previous != null) {
            try {
                previous.getClass().getMethod("stop").invoke(previous);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not stop the earlier server", e);
            }
        }
        try {
            StubServer server = new StubServer(new Store(Path.of(System.getProperty("xs.stub.data", "stubs/server/data.json"))));
            System.getProperties().put(RUNNING, server);
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("replacement server did not start: " + e, e);
        }
    }

    public Store store() {
        return store;
    }

    public void stop() {
        https.stop(0);
        pool.shutdownNow();
        System.getProperties().remove(RUNNING, this);
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = startFresh();
        System.out.println("Replacement server listening on https://attendance.example ("
                + server.https.getAddress().getAddress().getHostAddress() + ":443), data " + System.getProperty("xs.stub.data", "stubs/server/data.json"));
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("javax.net.ssl.trustStore", "target/stub-keystore.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- dispatch and auth

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = dispatch(exchange);
        } catch (Fail f) {
            response = Response.message(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.message(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath();
        Request q = new Request(method, path, exchange.getRequestHeaders(), readAll(exchange.getRequestBody()),
                parseQuery(exchange.getRequestURI().getRawQuery()));

        String auth = q.header("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            q.user = store.userByToken(auth.substring(7).trim());
        }
        if (needsAuth(method, path) && q.user == null) {
            return Response.message(401, "Unauthenticated.");
        }
        Router.Match match = router.match(method, path);
        if (match == null) {
            return Response.message(404, "Not found");
        }
        q.params.putAll(match.params());
        String role = q.params.get("role");
        if (role != null && (q.user == null || !role.equals(q.user.role()))) {
            return Response.message(403, "Forbidden");
        }
        synchronized (store) {
            return match.handler().handle(q);
        }
    }

    private static boolean needsAuth(String method, String path) {
        if (path.startsWith("/slip-gaji/download/")) {
            return true;
        }
        if (!path.startsWith("/api/")) {
            return false;
        }
        if (method.equals("POST") && path.equals("/api/login")) {
            return false;
        }
        return !(method.equals("GET") && path.matches("/api/info(/[^/]+)?/?"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return query;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- router

    /** A request handler of one area. */
    public interface Handler {
        Response handle(Request q) throws Exception;
    }

    /**
     * Method + path template routes. A segment "{name}" is a path parameter, "{name:a|b}" one that
     * only matches the listed values, and a last segment "**" takes the rest of the path as "path".
     * A path parameter named "role" must equal the caller's role (else 403). Literal segments win
     * over parameters.
     */
    public static final class Router {
        record Route(String method, String[] segments, Handler handler) {
        }

        record Match(Handler handler, Map<String, String> params) {
        }

        private static final Pattern PARAM = Pattern.compile("\\{(\\w+)(?::([^}]*))?}");
        private final List<Route> routes = new ArrayList<>();

        public void get(String template, Handler handler) {
            add("GET", template, handler);
        }

        public void post(String template, Handler handler) {
            add("POST", template, handler);
        }

        public void delete(String template, Handler handler) {
            add("DELETE", template, handler);
        }

        public void add(String method, String template, Handler handler) {
            routes.add(new Route(method, template.substring(1).split("/"), handler));
        }

        Match match(String method, String rawPath) {
            String[] parts = rawPath.substring(1).split("/", -1);
            Match best = null;
            String bestScore = null;
            for (Route route : routes) {
                if (!route.method.equals(method)) {
                    continue;
                }
                Map<String, String> params = new LinkedHashMap<>();
                StringBuilder score = new StringBuilder();
                if (matches(route.segments, parts, params, score)
                        && (bestScore == null || score.toString().compareTo(bestScore) > 0)) {
                    best = new Match(route.handler, params);
                    bestScore = score.toString();
                }
            }
            return best;
        }

        private static boolean matches(String[] segments, String[] parts, Map<String, String> params, StringBuilder score) {
            for (int i = 0; i < segments.length; i++) {
                if (segments[i].equals("**")) {
                    if (i >= parts.length) {
                        return false;
                    }
                    List<String> rest = new ArrayList<>();
                    for (String p : Arrays.copyOfRange(parts, i, parts.length)) {
                        rest.add(decode(p));
                    }
                    params.put("path", String.join("/", rest));
                    score.append('0');
                    return true;
                }
                if (i >= parts.length) {
                    return false;
                }
                String part = decode(parts[i]);
                Matcher m = PARAM.matcher(segments[i]);
                if (m.matches()) {
                    if (part.isEmpty() || (m.group(2) != null && !Arrays.asList(m.group(2).split("\\|")).contains(part))) {
                        return false;
                    }
                    params.put(m.group(1), part);
                    score.append('1');
                } else if (segments[i].equals(part)) {
                    score.append('2');
                } else {
                    return false;
                }
            }
            return segments.length == parts.length;
        }
    }

    // ---------------------------------------------------------------- request and response

    /** One multipart/form-data part. */
    public record Part(String name, String filename, String contentType, byte[] bytes) {
        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final byte[] body;
        /** Path parameters of the route template. */
        public final Map<String, String> params = new LinkedHashMap<>();
        /** URL-decoded query parameters (a name may repeat). */
        public final Map<String, List<String>> query;
        /** The caller (from the Bearer token), or null on a public route without a valid token. */
        public Store.User user;
        private JsonObject json;
        private Map<String, Part> parts;

        Request(String method, String path, Headers headers, byte[] body, Map<String, List<String>> query) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.query = query;
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The first value of a query parameter, or null. */
        public String query(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public List<String> queries(String name) {
            return query.getOrDefault(name, List.of());
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        /** The body as a JSON object (empty if the body is not one). */
        public JsonObject json() {
            if (json == null) {
                json = new JsonObject();
                try {
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    if (e.isJsonObject()) {
                        json = e.getAsJsonObject();
                    }
                } catch (RuntimeException ignored) {
                    // not JSON: stays empty
                }
            }
            return json;
        }

        /** The parts of a multipart/form-data body by name (empty for other bodies). */
        public Map<String, Part> parts() {
            if (parts == null) {
                parts = Multipart.parse(header("Content-Type"), body);
            }
            return parts;
        }

        public Part part(String name) {
            return parts().get(name);
        }

        /** A form field: a multipart text part, else a scalar of the JSON body, else a query parameter. */
        public String field(String name) {
            Part p = part(name);
            if (p != null) {
                return p.text();
            }
            JsonElement e = json().get(name);
            if (e != null && e.isJsonPrimitive()) {
                return e.getAsString();
            }
            return query(name);
        }
    }

    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, JsonElement json) {
            return new Response(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Response ok(JsonElement json) {
            return json(200, json);
        }

        /** {"message": text} with the given status. */
        public static Response message(int status, String text) {
            return json(status, Json.obj("message", text));
        }

        public static Response bytes(byte[] bytes, String contentType) {
            return new Response(200, contentType, bytes);
        }
    }

    /** Thrown by handlers (or helpers they call) to answer status + {"message": ...}. */
    public static final class Fail extends RuntimeException {
        final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Small JSON builders. */
    public static final class Json {
        private Json() {
        }

        /** An object from key, value pairs; values: JsonElement, String, Number, Boolean or null. */
        public static JsonObject obj(Object... keyValues) {
            JsonObject o = new JsonObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                o.add((String) keyValues[i], of(keyValues[i + 1]));
            }
            return o;
        }

        public static JsonElement of(Object v) {
            if (v == null) {
                return JsonNull.INSTANCE;
            } else if (v instanceof JsonElement e) {
                return e;
            } else if (v instanceof Number n) {
                return new JsonPrimitive(n);
            } else if (v instanceof Boolean b) {
                return new JsonPrimitive(b);
            }
            return new JsonPrimitive(v.toString());
        }

        public static JsonArray arr(Iterable<?> values) {
            JsonArray a = new JsonArray();
            for (Object v : values) {
                a.add(of(v));
            }
            return a;
        }
    }

    /** multipart/form-data parsing. */
    private static final class Multipart {
        static Map<String, Part> parse(String contentType, byte[] body) {
            Map<String, Part> parts = new LinkedHashMap<>();
            if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
                return parts;
            }
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!bm.find()) {
                return parts;
            }
            byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF after the delimiter
                int next = indexOf(body, delimiter, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
                String name = headerValue(head, "name");
                if (name != null) {
                    Matcher ct = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(head);
                    parts.put(name, new Part(name, headerValue(head, "filename"), ct.find() ? ct.group(1).trim() : null, content));
                }
                pos = next;
            }
            return parts;
        }

        private static String headerValue(String head, String key) {
            Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
