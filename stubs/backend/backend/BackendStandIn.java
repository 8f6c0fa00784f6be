// Plain stand-in for the app's own web backend (the site at app_url / fallback_app_url), JDK only
// (com.sun.net.httpserver), for runs and tests on this machine. It is not the real backend: it serves
// the files of a folder and accepts the app's /api/ calls.
//
//   GET/HEAD /                     -> index.html of the folder
//   GET/HEAD /a/b (no extension)   -> a/b.html, else a/b/index.html, else index.html (the web app's routes)
//   GET/HEAD /a/b.css, /_next/...  -> that file (404 when missing), Content-Type by extension,
//                                     Cache-Control "public, max-age=31536000, immutable" under
//                                     /_next/static/ and "no-cache" elsewhere
//   every file has a strong ETag (hash of its bytes); a matching If-None-Match answers 304
//   GET /version.json              -> the folder's version.json, or what setVersion(...) set
//   POST /api/...                  -> kept in getRequests() (path and body), answers 200 {"success":true}
//   other /api/ methods            -> 405
//   failWith(status)               -> every request answers that status (failWith(0) ends it)
//   getRequestCount(path)          -> how many requests reached that path (any method, query ignored)
//
// Run alone: java -cp <classes> backend.BackendStandIn [port (0 = a free one)] [folder]
// prints the base URL and serves until stopped.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStandIn {

    /** One POST to /api/... as the server received it. */
    public record Request(String path, String body) {}

    private static final Map<String, String> CONTENT_TYPES = Map.ofEntries(
            Map.entry("html", "text/html; charset=utf-8"),
            Map.entry("js", "application/javascript; charset=utf-8"),
            Map.entry("mjs", "application/javascript; charset=utf-8"),
            Map.entry("css", "text/css; charset=utf-8"),
            Map.entry("json", "application/json; charset=utf-8"),
            Map.entry("txt", "text/plain; charset=utf-8"),
            Map.entry("map", "application/json; charset=utf-8"),
            Map.entry("svg", "image/svg+xml"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"),
            Map.entry("webp", "image/webp"),
            Map.entry("ico", "image/x-icon"),
            Map.entry("woff", "font/woff"),
            Map.entry("woff2", "font/woff2"),
            Map.entry("ttf", "font/ttf"),
            Map.entry("mp3", "audio/mpeg"),
            Map.entry("wav", "audio/wav"),
            Map.entry("ogg", "audio/ogg"));

    private final Path root;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private volatile String versionJson;
    private volatile int failStatus;
    private HttpServer server;
    private ExecutorService executor;

    /** Serves stubs/backend/www (relative to the working directory, the project folder in Maven runs). */
    public BackendStandIn() {
        this(Paths.get("stubs", "backend", "www"));
    }

    public BackendStandIn(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    /** Starts on 127.0.0.1 at the given port, 0 for a free one. */
    public synchronized BackendStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, no trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** From now on /version.json answers {"versionCode":versionCode,"versionName":"versionName"}. */
    public void setVersion(int versionCode, String versionName) {
        versionJson = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /** Every request answers this HTTP status from now on; 0 serves normally again. */
    public void failWith(int status) {
        failStatus = status;
    }

    /** The POSTs to /api/... received so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** How many requests (any method, any answer) reached this path, query ignored. */
    public int getRequestCount(String path) {
        return counts.getOrDefault(path, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            // Read before counting: once a request is counted, setVersion(...) no longer changes its answer.
            String version = versionJson;
            counts.merge(path, 1, Integer::sum);
            byte[] body = readAll(exchange.getRequestBody());

            int fail = failStatus;
            if (fail != 0) {
                send(exchange, fail, "text/plain; charset=utf-8", ("Stand-in failure " + fail).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/api/")) {
                if (!method.equals("POST")) {
                    send(exchange, 405, "text/plain; charset=utf-8", "Method not allowed".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                synchronized (requests) {
                    requests.add(new Request(path, new String(body, StandardCharsets.UTF_8)));
                }
                send(exchange, 200, CONTENT_TYPES.get("json"), "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(exchange, 405, "text/plain; charset=utf-8", "Method not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/version.json") && version != null) {
                exchange.getResponseHeaders().set("Cache-Control", "no-cache");
                send(exchange, 200, CONTENT_TYPES.get("json"), version.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = resolve(path);
            if (file == null) {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] content = Files.readAllBytes(file);
            String etag = "\"" + HexFormat.of().formatHex(sha256(content), 0, 8) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Cache-Control",
                    path.startsWith("/_next/static/") ? "public, max-age=31536000, immutable" : "no-cache");
            if (matches(exchange.getRequestHeaders().getFirst("If-None-Match"), etag)) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            String name = file.getFileName().toString();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            send(exchange, 200, CONTENT_TYPES.getOrDefault(ext, "application/octet-stream"), content);
        }
    }

    /** The file for a GET path, or null (404). */
    private Path resolve(String path) {
        Path direct = inRoot(path.endsWith("/") ? path + "index.html" : path);
        if (direct != null && Files.isRegularFile(direct)) return direct;
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (last.contains(".")) return null;
        String route = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        for (String candidate : new String[] {route + ".html", route + "/index.html", "/index.html"}) {
            Path file = inRoot(candidate);
            if (file != null && Files.isRegularFile(file)) return file;
        }
        return null;
    }

    private Path inRoot(String path) {
        Path file = root.resolve(path.substring(1)).normalize();
        return file.startsWith(root) ? file : null;
    }

    private static boolean matches(String ifNoneMatch, String etag) {
        if (ifNoneMatch == null) return false;
        for (String tag : ifNoneMatch.split(",")) {
            String t = tag.trim();
            if (t.startsWith("W/")) t = t.substring(2);
            if (t.equals("*") || t.equals(etag)) return true;
        }
        return false;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : content.length == 0 ? -1 : content.length);
        if (!head && content.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static byte[] sha256(byte[] content) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendStandIn backend = args.length > 1 ? new BackendStandIn(Paths.get(args[1])) : new BackendStandIn();
        backend.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println(backend.getBaseUrl());
        Thread.currentThread().join();
    }
}
