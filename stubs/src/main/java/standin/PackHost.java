// Stand-in for the pack-hosting server: takes the uploads PackServerClient sends and serves the zips.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1.
 * <ul>
 *     <li>{@code POST /upload?sha1=<hex>&version=<v>} with the zip as body and, when a key is
 *     configured, {@code Authorization: Bearer <key>}: checks that the body hashes to sha1,
 *     stores it as {@code <storeDir>/<sha1>.zip} and answers 200 with {@code /packs/<sha1>.zip}.
 *     400 for a bad sha1 or a body that does not match it, 401 for a wrong key.</li>
 *     <li>{@code GET /packs/<sha1>.zip}: the stored zip (no key needed; players download it).</li>
 * </ul>
 */
public final class PackHost {

    private static final Pattern SHA1 = Pattern.compile("[0-9a-f]{40}");
    private static final Pattern PACK_PATH = Pattern.compile("/packs/([0-9a-f]{40})\\.zip");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path storeDir;
    private final String apiKey;

    private PackHost(HttpServer server, ExecutorService executor, Path storeDir, String apiKey) {
        this.server = server;
        this.executor = executor;
        this.storeDir = storeDir;
        this.apiKey = apiKey;
    }

    /**
     * @param port   the port, 0 for any free one
     * @param apiKey the key uploads must carry; null or blank accepts any upload
     */
    public static PackHost start(int port, File storeDir, String apiKey) throws IOException {
        Files.createDirectories(storeDir.toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "PackHost");
            t.setDaemon(true);
            return t;
        });
        PackHost host = new PackHost(server, executor, storeDir.toPath().toAbsolutePath(),
                apiKey == null || apiKey.isBlank() ? null : apiKey.trim());
        server.createContext("/upload", host::handleUpload);
        server.createContext("/packs/", host::handleDownload);
        server.setExecutor(executor);
        server.start();
        return host;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod()) || !"/upload".equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 405, "POST /upload only");
                return;
            }
            if (apiKey != null && !("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "bad or missing API key");
                return;
            }
            String sha1 = query(exchange.getRequestURI().getRawQuery()).getOrDefault("sha1", "");
            if (!SHA1.matcher(sha1).matches()) {
                reply(exchange, 400, "sha1 must be 40 lower-case hex characters");
                return;
            }
            Path tmp = Files.createTempFile(storeDir, "upload", ".tmp");
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                try (InputStream in = new DigestInputStream(exchange.getRequestBody(), digest)) {
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                }
                if (!HexFormat.of().formatHex(digest.digest()).equals(sha1)) {
                    reply(exchange, 400, "body does not match sha1");
                    return;
                }
                Files.move(tmp, storeDir.resolve(sha1 + ".zip"), StandardCopyOption.REPLACE_EXISTING);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            } finally {
                Files.deleteIfExists(tmp);
            }
            reply(exchange, 200, "/packs/" + sha1 + ".zip");
        }
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                reply(exchange, 405, "GET only");
                return;
            }
            var m = PACK_PATH.matcher(exchange.getRequestURI().getPath());
            Path file = m.matches() ? storeDir.resolve(m.group(1) + ".zip") : null;
            if (file == null || !Files.isRegularFile(file)) {
                reply(exchange, 404, "not found");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(Files.size(file)));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
            params.putIfAbsent(key, value);
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {@code <port> <storeDir> [apiKey]}; runs until the process ends. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PackHost <port> <storeDir> [apiKey]");
            System.exit(2);
        }
        PackHost host = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("PackHost listening on http://127.0.0.1:" + host.getPort() + "/ (store: " + host.storeDir + ")");
        new CountDownLatch(1).await();
    }
}
