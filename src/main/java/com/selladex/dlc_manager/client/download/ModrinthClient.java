/*
 * Looks up one version of a Modrinth project and returns the URL, name, size and hashes of its
 * chosen file. fetchVersionByIdOrVersion either fetches a version directly by its id, or lists the
 * project's versions filtered by loader and game version and takes the one whose version number
 * equals the text. Both paths use get for a single blocking request with the configured timeouts,
 * and toVersion to pick the file and map it. Nothing is kept between calls.
 */
package com.selladex.dlc_manager.client.download;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.JsonCaseUtil;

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
 * Finds a version of a Modrinth project through the Modrinth API (v2) at the base URL from the
 * settings.
 */
public final class ModrinthClient {
    /**
     * Modrinth version ids are 8 base62 characters; a version number such as 1.2.0 is not.
     */
    private static final Pattern VERSION_ID = Pattern.compile("[0-9A-Za-z]{8}");

    private ModrinthClient() {
    }

    /**
     * The primary file of a version (else its first file).
     */
    public static final class ModrinthVersion {
        public String url, fileName, sha1, sha512;
        public long size;
    }

    /**
     * A version id is fetched as that version. Other text is a version number, looked up among the
     * project's versions for the game version and loader; null when none has it. A failed request
     * (an unknown id too) is an IOException.
     */
    public static ModrinthVersion fetchVersionByIdOrVersion(String projectId, String versionIdOrNumber, String mcVersion, String loaderName) throws IOException, InterruptedException {
        String base = DlcPathConfig.getModrinthApiBaseUrl() + "/v2/";
        // Any text of exactly 8 letters or digits counts as an id, so a version number like
        // "12345678" is fetched as an id; "1.2.0" fails the pattern because of its dots.
        if (VERSION_ID.matcher(versionIdOrNumber).matches()) {
            return toVersion(get(base + "version/" + versionIdOrNumber).getAsJsonObject());
        }
        // The project id is checked only here, since fetching by version id needs none.
        if (projectId == null || projectId.isBlank()) {
            throw new IOException("no Modrinth project id");
        }
        // Both filters are JSON arrays in the query: loader "Fabric" becomes ["fabric"], and the
        // game version is wrapped the same way but keeps its case, before URL encoding.
        String query = "?loaders=" + encode("[\"" + loaderName.toLowerCase(Locale.ROOT) + "\"]")
                + "&game_versions=" + encode("[\"" + mcVersion + "\"]");
        for (JsonElement element : get(base + "project/" + encode(projectId) + "/version" + query).getAsJsonArray()) {
            JsonObject version = element.getAsJsonObject();
            // Exact, case-sensitive equality with version_number, unlike the substring test of the
            // CurseForge lookup; the first match in the API's order wins.
            if (versionIdOrNumber.equals(JsonCaseUtil.getStringIgnoreCase(version, "version_number", null))) {
                return toVersion(version);
            }
        }
        return null;
    }

    /**
     * Null when the version has no file.
     */
    private static ModrinthVersion toVersion(JsonObject obj) {
        JsonArray files = JsonCaseUtil.getIgnoreCase(obj, "files").getAsJsonArray();
        if (files.isEmpty()) {
            return null;
        }
        // The first file is the default; the first file flagged primary replaces it, and files
        // marked not primary or without the flag are passed over.
        JsonObject chosen = files.get(0).getAsJsonObject();
        for (JsonElement element : files) {
            JsonElement primary = JsonCaseUtil.getIgnoreCase(element.getAsJsonObject(), "primary");
            if (primary != null && primary.getAsBoolean()) {
                chosen = element.getAsJsonObject();
                break;
            }
        }
        ModrinthVersion version = new ModrinthVersion();
        version.url = JsonCaseUtil.getStringIgnoreCase(chosen, "url", null);
        version.fileName = JsonCaseUtil.getStringIgnoreCase(chosen, "filename", null);
        version.size = JsonCaseUtil.getIgnoreCase(chosen, "size").getAsLong();
        JsonElement hashes = JsonCaseUtil.getIgnoreCase(chosen, "hashes");
        if (hashes != null && hashes.isJsonObject()) {
            version.sha1 = JsonCaseUtil.getStringIgnoreCase(hashes.getAsJsonObject(), "sha1", null);
            version.sha512 = JsonCaseUtil.getStringIgnoreCase(hashes.getAsJsonObject(), "sha512", null);
        }
        return version;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Returns a bare element because a by-id request answers with an object and a project listing
     * with an array; unlike the CurseForge client, no API key header is sent, and any status other
     * than 200 is an IOException.
     */
    private static JsonElement get(String url) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(DlcPathConfig.getConnectTimeoutMs())).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(DlcPathConfig.getTaskTimeoutMs()))
                .header("Accept", "application/json")
                .header("User-Agent", "DLC-Manager")
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Modrinth API: http " + response.statusCode() + " for " + url);
        }
        return JsonParser.parseString(response.body());
    }
}
