// Stand-in for the pack-hosting server: takes the uploads PackServerClient sends and serves the zips.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// POST /upload?sha1=<hex> (body: the zip; "Authorization: Bearer <key>" when a key is set) stores <sha1>.zip and
// answers its path /packs/<sha1>.zip; GET /packs/<sha1>.zip serves it. Listens on 127.0.0.1.
public final class PackHost {
    private static final Pattern SHA1_PARAM = Pattern.compile("(?:^|&)sha1=([0-9a-f]{40})(?:&|$)");
    private static final Pattern PACK_PATH = Pattern.compile("/packs/([0-9a-f]{40})\\.zip");

    private final HttpServer server;
    private final Path storeDir;
    private final String apiKey;

    private PackHost(HttpServer server, Path storeDir, String apiKey) {
        this.server = server;
        this.storeDir = storeDir;
        this.apiKey = apiKey;
    }

    /** Port 0 picks a free one; a null or blank key accepts any upload. */
    public static PackHost start(int port, File storeDir, String apiKey) throws IOException {
        Files.createDirectories(storeDir.toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        PackHost host = new PackHost(server, storeDir.toPath(), apiKey == null || apiKey.isBlank() ? null : apiKey);
        server.createContext("/upload", host::handleUpload);
        server.createContext("/packs/", host::handleDownload);
        server.start();
        return host;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (apiKey != null && !("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "bad or missing API key".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String query = exchange.getRequestURI().getQuery();
            Matcher sha1 = SHA1_PARAM.matcher(query == null ? "" : query);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String bodySha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body));
            if (!sha1.find() || !sha1.group(1).equals(bodySha1)) {
                reply(exchange, 400, "sha1 missing or not the body's".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Files.write(storeDir.resolve(sha1.group(1) + ".zip"), body);
            reply(exchange, 200, ("/packs/" + sha1.group(1) + ".zip").getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher m = PACK_PATH.matcher(exchange.getRequestURI().getPath());
            Path file = m.matches() ? storeDir.resolve(m.group(1) + ".zip") : null;
            if (file == null || !Files.isRegularFile(file)) {
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, Files.readAllBytes(file));
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** {@code <port> <storeDir> [apiKey]}; the server's thread keeps the process running. */
    public static void main(String[] args) throws IOException {
        PackHost host = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("PackHost listening on http://127.0.0.1:" + host.getPort() + "/ (store: " + host.storeDir + ")");
    }
}
