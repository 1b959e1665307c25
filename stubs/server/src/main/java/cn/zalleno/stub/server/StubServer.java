/*
 * Each request goes through handle, which picks the OpenAPI, collections or track-upload branch
 * from the path. An OpenAPI call must first match the town's datasetId. It then needs a bearer
 * token from the in-memory token map, which the tokens path fills and which is lost when the
 * server stops. Next come the key's per-minute limit, its capability and the dataset version, and
 * only then is the answer computed from Town and RoadGraph. A RuntimeException thrown while
 * handling becomes a 400 reply. revoke and limit change the loaded key objects in place while the
 * server runs.
 */
package cn.zalleno.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the SDK's map service, which cannot be had here: a small HTTPS server on localhost
 * with a certificate made locally for localhost (by the JDK's keytool). It answers the SDK's
 * OpenAPI paths, the collection backend and track uploads from the synthetic town in town.json,
 * computing every answer from that data. Its token exchange is a sign-in stand-in: it issues a
 * token only for a key, package and certificate listed in the data and refuses anything else.
 */
public final class StubServer implements AutoCloseable {
    private static final String PASSWORD = "stub-server";
    private final Town town;
    private final RoadGraph graph;
    private final Collections collections;
    private final HttpsServer server;
    private final KeyStore keyStore;
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();

    private StubServer(int port, File keyStoreFile) throws Exception {
        town = Town.load();
        graph = new RoadGraph(town);
        collections = new Collections(town);
        if (!keyStoreFile.exists()) makeCertificate(keyStoreFile);
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStoreFile)) {
            keyStore.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, new SecureRandom());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port (0 picks a free one), with its key and certificate kept in keyStoreFile. */
    public static StubServer start(int port, File keyStoreFile) throws Exception {
        return new StubServer(port, keyStoreFile);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File store = new File(args.length > 1 ? args[1] : "target/stub-server.p12");
        StubServer server = start(port, store);
        System.out.println("Stub map service on " + server.url() + " (certificate in " + store + ")");
        Thread.currentThread().join();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** A client TLS context that trusts this server's certificate. */
    public SSLContext clientContext() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, trust.getTrustManagers(), new SecureRandom());
        return context;
    }

    /** What an operator does while the service runs: takes a capability away from an API key. */
    public void revoke(String key, String capability) {
        apiKey(key).getAsJsonArray("capabilities").remove(new JsonPrimitive(capability));
    }

    /** What an operator does to a busy key: at most perMinute requests in each clock minute. */
    public void limit(String key, int perMinute) {
        apiKey(key).addProperty("perMinute", perMinute);
    }

    /** Counts the key's request; past its limit, 429 with the seconds left in this minute. */
    private static Reply limited(JsonObject key) {
        if (!key.has("perMinute")) return null;
        long now = System.currentTimeMillis();
        synchronized (key) {
            if (!key.has("minute") || key.get("minute").getAsLong() != now / 60_000) {
                key.addProperty("minute", now / 60_000);
                key.addProperty("used", 0);
            }
            key.addProperty("used", key.get("used").getAsInt() + 1);
            if (key.get("used").getAsInt() <= key.get("perMinute").getAsInt()) return null;
        }
        Reply reply = Reply.error(429, "RATE_LIMITED", "Too many requests");
        reply.retryAfter = String.valueOf(60 - now / 1000 % 60);
        return reply;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static void makeCertificate(File file) throws Exception {
        file.getAbsoluteFile().getParentFile().mkdirs();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed");
    }

    static String sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An answer: status, JSON body and extra headers. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        String retryAfter;

        Reply(int status, JsonElement body) {
            this(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply error(int status, String code, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            body.addProperty("message", message);
            return new Reply(status, body);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString();
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonObject body = raw.length == 0 ? null : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            int api = path.indexOf("/openapi/v1/");
            if (api >= 0) {
                reply = openApi(path.substring(api + "/openapi/v1/".length()), query, body, exchange);
            } else if (path.contains("/api/collections")) {
                reply = collections.handle(path.substring(path.indexOf("/api/collections") + "/api/collections".length()),
                        query, body, raw, exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestMethod());
            } else if (path.endsWith("/api/navigation-tracks/upload")) {
                reply = collections.track(body);
            } else {
                reply = Reply.error(404, "NOT_FOUND", "No such path");
            }
        } catch (RuntimeException malformed) {
            reply = Reply.error(400, "INVALID_ARGUMENT", String.valueOf(malformed.getMessage()));
        }
        byte[] bytes = reply.body;
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("X-Request-Id", requestId);
        if (reply.retryAfter != null) exchange.getResponseHeaders().set("Retry-After", reply.retryAfter);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private JsonObject apiKey(String key) {
        for (JsonObject item : town.list("apiKeys")) if (item.get("key").getAsString().equals(key)) return item;
        return null;
    }

    private Reply openApi(String path, Map<String, String> query, JsonObject body, HttpExchange exchange) {
        if (!town.datasetId.equals(query.get("datasetId"))) return Reply.error(404, "DATASET_NOT_FOUND", "Unknown dataset");
        if (path.equals("tokens")) return token(exchange);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject token = authorization == null || !authorization.startsWith("Bearer ") ? null
                : tokens.get(authorization.substring(7));
        if (token == null || token.get("expiresAt").getAsLong() <= System.currentTimeMillis()) {
            return Reply.error(401, "INVALID_TOKEN", "Token rejected");
        }
        JsonObject key = apiKey(token.get("key").getAsString());
        Reply limited = limited(key);
        if (limited != null) return limited;
        String needed = path.startsWith("maps/") ? "map" : path.startsWith("navigation/") ? "navigation"
                : path.startsWith("geocode/") || path.startsWith("places/") || path.startsWith("routes/") ? "map" : null;
        if (needed != null && !key.getAsJsonArray("capabilities").toString().contains("\"" + needed + "\"")) {
            return Reply.error(403, "CAPABILITY_DENIED", "Key lacks " + needed);
        }
        String version = body != null && body.has("version") ? body.get("version").getAsString() : query.get("version");
        if (version != null && !version.equals(town.version)) {
            return Reply.error(409, "DATASET_VERSION_NOT_FOUND", "Unknown publication " + version);
        }
        String language = query.getOrDefault("language", "zh-CN");
        switch (path) {
            case "bootstrap": {
                JsonObject out = new JsonObject();
                out.addProperty("datasetVersion", town.version);
                out.add("capabilities", key.get("capabilities"));
                out.addProperty("coordinateSystem", "WGS84");
                out.addProperty("language", language);
                out.addProperty("voiceLanguage", "zh-CN");
                JsonArray languages = new JsonArray();
                for (String tag : new String[] {"zh-CN", "en-US", "my-MM"}) languages.add(tag);
                out.add("supportedLanguages", languages);
                out.add("availableVoiceLanguages", languages);
                return new Reply(200, out);
            }
            case "authorization": {
                JsonObject out = new JsonObject();
                out.add("capabilities", key.get("capabilities"));
                out.add("expiresAt", token.get("expiresAt"));
                out.addProperty("datasetVersion", town.version);
                return new Reply(200, out);
            }
            case "maps/region": {
                JsonObject out = town.region(bbox(query.get("bbox")), query.getOrDefault("layer", "roads"), language);
                if (out.get("contentHash").getAsString().equals(query.get("cachedHash"))) {
                    JsonObject same = new JsonObject();
                    same.addProperty("notModified", true);
                    same.add("contentHash", out.get("contentHash"));
                    same.add("datasetVersion", out.get("datasetVersion"));
                    same.add("generatedAt", out.get("generatedAt"));
                    return new Reply(200, same);
                }
                return new Reply(200, out);
            }
            case "maps/features":
                return new Reply(200, town.features(bbox(query.get("bbox")), query.getOrDefault("layer", "all"), language));
            case "geocode/geo": {
                JsonObject out = new JsonObject();
                out.addProperty("coordinateSystem", "WGS84");
                out.add("geocodes", town.geocode(query.get("address")));
                return new Reply(200, out);
            }
            case "geocode/regeo":
                return new Reply(200, town.regeo(Double.parseDouble(query.get("latitude")),
                        Double.parseDouble(query.get("longitude")), Double.parseDouble(query.getOrDefault("radius", "1000")),
                        "all".equals(query.get("extensions")), language));
            case "places/suggest": {
                JsonObject out = new JsonObject();
                out.add("pois", town.suggest(query.get("keywords"), Integer.parseInt(query.getOrDefault("pageSize", "10")), language));
                return new Reply(200, out);
            }
            case "navigation/driving":
            case "routes/driving":
            case "routes/walking":
                return route(path, body, language);
            case "navigation/traffic": {
                List<double[]> points = new ArrayList<>();
                for (JsonElement p : body.getAsJsonArray("path")) {
                    points.add(new double[] {p.getAsJsonObject().get("latitude").getAsDouble(),
                            p.getAsJsonObject().get("longitude").getAsDouble()});
                }
                JsonObject out = new JsonObject();
                out.add("events", graph.traffic(points));
                return new Reply(200, out);
            }
            case "navigation/offline-graph": {
                String revision = query.get("routingRevision");
                if (revision != null && !revision.isEmpty() && !revision.equals(graph.revision)) {
                    return Reply.error(409, "DATASET_VERSION_NOT_FOUND", "Unknown routing revision");
                }
                String payload = graph.offlineCell(Integer.parseInt(query.get("x")), Integer.parseInt(query.get("y"))).toString();
                JsonObject out = new JsonObject();
                out.addProperty("payload", payload);
                out.addProperty("sha256", sha256(payload));
                return new Reply(200, out);
            }
            default:
                return Reply.error(404, "NOT_FOUND", "Unknown path " + path);
        }
    }

    private Reply token(HttpExchange exchange) {
        JsonObject key = apiKey(String.valueOf(exchange.getRequestHeaders().getFirst("X-Zalleno-Key")));
        if (key == null
                || !key.getAsJsonArray("packages").toString().contains("\"" + exchange.getRequestHeaders().getFirst("X-Zalleno-Package") + "\"")
                || !key.getAsJsonArray("certSha1").toString().contains("\"" + exchange.getRequestHeaders().getFirst("X-Zalleno-Cert-SHA1") + "\"")) {
            return Reply.error(401, "KEY_DENIED", "Unknown key, package or certificate");
        }
        String value = "zxt_" + UUID.randomUUID().toString().replace("-", "");
        JsonObject token = new JsonObject();
        token.addProperty("key", key.get("key").getAsString());
        token.addProperty("expiresAt", System.currentTimeMillis() + 3_600_000L);
        tokens.put(value, token);
        JsonObject out = new JsonObject();
        out.addProperty("accessToken", value);
        out.add("expiresAt", token.get("expiresAt"));
        return new Reply(200, out);
    }

    private static double[] bbox(String value) {
        String[] parts = value.split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                Double.parseDouble(parts[2]), Double.parseDouble(parts[3])};
    }

    private static double[] point(JsonObject value) {
        return new double[] {value.get("latitude").getAsDouble(), value.get("longitude").getAsDouble()};
    }

    /** navigation/driving, routes/driving and routes/walking over the town's road graph. */
    private Reply route(String path, JsonObject body, String language) {
        boolean walking = path.equals("routes/walking");
        boolean distance = "DISTANCE".equals(body.has("policy") ? body.get("policy").getAsString() : "TIME");
        List<double[]> stops = new ArrayList<>();
        stops.add(point(body.getAsJsonObject("origin")));
        if (body.has("via")) stops.add(point(body.getAsJsonObject("via")));
        if (body.has("waypoints")) for (JsonElement p : body.getAsJsonArray("waypoints")) stops.add(point(p.getAsJsonObject()));
        stops.add(point(body.getAsJsonObject("destination")));
        String avoidRoad = body.has("avoidRoad") ? body.get("avoidRoad").getAsString() : "";
        List<double[][]> avoid = new ArrayList<>();
        if (body.has("avoidPolygons")) {
            for (JsonElement ring : body.getAsJsonArray("avoidPolygons")) {
                List<double[]> points = new ArrayList<>();
                for (JsonElement p : ring.getAsJsonArray()) {
                    points.add(new double[] {p.getAsJsonObject().get("longitude").getAsDouble(),
                            p.getAsJsonObject().get("latitude").getAsDouble()});
                }
                avoid.add(points.toArray(new double[0][]));
            }
        }
        Predicate<RoadGraph.Segment> avoided = s -> (!avoidRoad.isEmpty()
                && s.road.getAsJsonObject("names").toString().contains("\"" + avoidRoad + "\""))
                || avoid.stream().anyMatch(r -> Geo.inside(s.pa[0], s.pa[1], r) || Geo.inside(s.pb[0], s.pb[1], r));
        Predicate<RoadGraph.Segment> excluded = avoided.or(s -> s.closed && !walking);
        Long entrance = body.has("entranceRoadId") ? body.get("entranceRoadId").getAsLong() : null;
        List<RoadGraph.Hop> hops = new ArrayList<>();
        for (int i = 1; i < stops.size(); i++) {
            RoadGraph.Snap from = graph.snap(stops.get(i - 1)[0], stops.get(i - 1)[1], walking, null, excluded);
            RoadGraph.Snap to = graph.snap(stops.get(i)[0], stops.get(i)[1], walking,
                    i == stops.size() - 1 ? entrance : null, excluded);
            List<RoadGraph.Hop> leg = from == null || to == null ? null : graph.search(from, to, walking, distance, excluded);
            if (leg == null) {
                boolean closed = from != null && to != null
                        && graph.search(from, to, walking, distance, avoided) != null;
                return Reply.error(422, closed ? "ROAD_CLOSED" : "NO_ROUTE", "No route between the points");
            }
            hops.addAll(leg);
        }
        if (hops.isEmpty()) return Reply.error(422, "NO_ROUTE", "Origin and destination coincide");
        RoadGraph.Route route = graph.new Route(hops, walking);
        return new Reply(200, path.equals("navigation/driving") ? graph.driving(route) : graph.steps(route, language));
    }
}
