package net.zenvanor.vortexpacks.pack.server;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Uploads pack zips to the pack host: {@code POST <serverUrl>/upload?sha1=..&version=..} with the zip as body
 * (and {@code Authorization: Bearer <apiKey>} when set); a 2xx answer is the path the zip is served at.
 */
public class PackServerClient {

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

    /** @return the download URL ({@code clientUrl}, else {@code serverUrl}, + path), or null when refused */
    public String uploadPack(File packFile, String sha1Hex, String version) throws Exception {
        URI uri = URI.create(serverUrl + "/upload?sha1=" + sha1Hex + "&version="
                + URLEncoder.encode(version, StandardCharsets.UTF_8));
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
        return clientUrl + (path.startsWith("/") ? path : "/" + path);
    }

    private static String trimSlash(String url) {
        return url.trim().replaceAll("/+$", "");
    }
}
