package net.zenvanor.vortexpacks.pack.server;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Uploads pack zips to the pack host. Thread-safe: it holds only immutable settings and uses one
 * shared {@link HttpClient}, which is safe to use from several threads.
 * <p>
 * Protocol:
 * <pre>
 * POST &lt;serverUrl&gt;/upload?sha1=&lt;40 lower-case hex&gt;&amp;version=&lt;version&gt;
 * Authorization: Bearer &lt;apiKey&gt;      (left out when no key is set)
 * Content-Type: application/zip
 * body: the zip bytes
 *
 * 200 (any 2xx), text/plain body: the path the host serves the zip at, e.g. /packs/&lt;sha1&gt;.zip
 * 400 bad sha1 / body does not hash to it, 401 wrong key, other: failure
 * </pre>
 * The URL players download from is {@code clientUrl} (or {@code serverUrl} when it is blank)
 * followed by that path. It contains the hash, so it changes with the content.
 */
public class PackServerClient {

    private static final Pattern SHA1 = Pattern.compile("[0-9a-f]{40}");

    /** Shared by every instance: PackManager makes a new client per upload round. */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private final String serverUrl;
    private final String clientUrl;
    private final String apiKey;

    public PackServerClient(String serverUrl, String clientUrl, String apiKey) {
        this.serverUrl = trimSlash(serverUrl);
        this.clientUrl = clientUrl == null || clientUrl.isBlank() ? this.serverUrl : trimSlash(clientUrl);
        this.apiKey = apiKey == null ? "" : apiKey.trim();
    }

    /**
     * @return the URL players download the pack from, or null when the host did not accept it
     */
    public String uploadPack(File packFile, String sha1Hex, String version) throws Exception {
        if (serverUrl.isEmpty()) {
            throw new IllegalStateException("Pack server URL is not set");
        }
        if (packFile == null || !packFile.isFile()) {
            throw new IOException("Pack file not found: " + packFile);
        }
        String sha1 = sha1Hex == null ? "" : sha1Hex.trim().toLowerCase(Locale.ROOT);
        if (!SHA1.matcher(sha1).matches()) {
            throw new IllegalArgumentException("Not a SHA-1 hex string: " + sha1Hex);
        }
        URI uri = URI.create(serverUrl + "/upload?sha1=" + sha1 + "&version="
                + URLEncoder.encode(version == null ? "" : version, StandardCharsets.UTF_8));
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMinutes(5))
                .header("Content-Type", "application/zip")
                .POST(HttpRequest.BodyPublishers.ofFile(packFile.toPath()));
        if (!apiKey.isEmpty()) {
            request.header("Authorization", "Bearer " + apiKey);
        }
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            System.err.println("[VortexPacks] Pack host answered " + response.statusCode() + " for " + packFile.getName()
                    + ": " + response.body().trim());
            return null;
        }
        String path = response.body().trim();
        if (path.isEmpty()) {
            return null;
        }
        return clientUrl + (path.startsWith("/") ? path : "/" + path);
    }

    private static String trimSlash(String url) {
        String u = url == null ? "" : url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }
}
