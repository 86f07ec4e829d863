/*
 * Looks up one downloadable file of a CurseForge project and returns its URL, name, size and
 * hashes. fetchFileByIdOrVersion builds the files URL from the configured API base. It then either
 * asks for one file by id, or lists the project's files filtered by game version and loader and
 * picks the first whose name contains the given text. Both paths go through get, which makes a
 * single blocking request with the configured timeouts and optional API key, and through toFile,
 * which maps the JSON object to a CurseForgeFile. The class holds no state between calls.
 */
package com.selladex.dlc_manager.client.download;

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
import java.util.Map;

/**
 * Finds a file of a CurseForge project through the CurseForge API (v1) at the base URL from the
 * settings.
 */
public final class CurseForgeClient {
    /**
     * CurseForge's modLoaderType by loader name.
     */
    private static final Map<String, Integer> MOD_LOADER_TYPES = Map.of("forge", 1, "fabric", 4, "quilt", 5, "neoforge", 6);
    /**
     * Codes of a hash entry's algo field that toFile keeps; any other code is skipped.
     */
    private static final int HASH_SHA1 = 1;
    private static final int HASH_MD5 = 2;

    private CurseForgeClient() {
    }

    /**
     * Filled only by toFile; sha1 and md5 stay null when the API lists no hash of that kind.
     */
    public static final class CurseForgeFile {
        public String url, fileName, sha1, md5;
        public long size;
    }

    /**
     * A numeric text is a file id, fetched as that file. Other text is a version: the first of the
     * project's files for the game version and loader whose displayName or fileName contains it,
     * null when none does. A failed request (an unknown id too) is an IOException.
     */
    public static CurseForgeFile fetchFileByIdOrVersion(String projectId, String fileIdOrVersion, String mcVersion, String loaderName) throws IOException, InterruptedException {
        if (projectId == null || projectId.isBlank()) {
            throw new IOException("no CurseForge project id");
        }
        String filesUrl = DlcPathConfig.getCurseforgeApiBaseUrl() + "/v1/mods/" + encode(projectId) + "/files";
        // The whole text must be digits: "4567890" is fetched as a file id, while "1.2.0" or "v2"
        // goes to the listing below.
        if (fileIdOrVersion.matches("\\d+")) {
            return toFile(get(filesUrl + "/" + fileIdOrVersion).getAsJsonObject("data"));
        }
        String query = "?gameVersion=" + encode(mcVersion);
        // A loader missing from the table, such as "rift", only drops the modLoaderType filter, so
        // files of every loader for the game version are searched.
        Integer loaderType = MOD_LOADER_TYPES.get(loaderName.toLowerCase(Locale.ROOT));
        if (loaderType != null) {
            query += "&modLoaderType=" + loaderType;
        }
        for (JsonElement element : get(filesUrl + query).getAsJsonArray("data")) {
            JsonObject file = element.getAsJsonObject();
            // The match is a case-sensitive substring test, so "1.2" also matches a file named
            // "mod-1.2.10.jar"; the first hit in the API's order wins.
            if (contains(file, "displayName", fileIdOrVersion) || contains(file, "fileName", fileIdOrVersion)) {
                return toFile(file);
            }
        }
        return null;
    }

    private static CurseForgeFile toFile(JsonObject obj) {
        CurseForgeFile file = new CurseForgeFile();
        // The API gives a null downloadUrl when the author forbids third-party downloads.
        file.url = JsonCaseUtil.getStringIgnoreCase(obj, "downloadUrl", null);
        file.fileName = JsonCaseUtil.getStringIgnoreCase(obj, "fileName", null);
        file.size = JsonCaseUtil.getIgnoreCase(obj, "fileLength").getAsLong();
        JsonElement hashes = JsonCaseUtil.getIgnoreCase(obj, "hashes");
        if (hashes != null && hashes.isJsonArray()) {
            for (JsonElement element : hashes.getAsJsonArray()) {
                JsonObject hash = element.getAsJsonObject();
                int algo = JsonCaseUtil.getIgnoreCase(hash, "algo").getAsInt();
                if (algo == HASH_SHA1) {
                    file.sha1 = JsonCaseUtil.getStringIgnoreCase(hash, "value", null);
                } else if (algo == HASH_MD5) {
                    file.md5 = JsonCaseUtil.getStringIgnoreCase(hash, "value", null);
                }
            }
        }
        return file;
    }

    private static boolean contains(JsonObject obj, String key, String part) {
        String value = JsonCaseUtil.getStringIgnoreCase(obj, key, null);
        return value != null && value.contains(part);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * The x-api-key header is sent only when the settings hold a key.
     */
    private static JsonObject get(String url) throws IOException, InterruptedException {
        // The timeouts are read on every call, so a changed setting applies to the next request;
        // the connect timeout covers opening the connection, the request timeout covers waiting
        // for the response.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(DlcPathConfig.getConnectTimeoutMs())).build();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(DlcPathConfig.getTaskTimeoutMs()))
                .header("Accept", "application/json")
                .header("User-Agent", "DLC-Manager");
        String key = DlcPathConfig.getCurseforgeApiKey();
        if (!key.isEmpty()) {
            request.header("x-api-key", key);
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200, including 404 for an unknown file id, becomes an IOException
        // naming the URL.
        if (response.statusCode() != 200) {
            throw new IOException("CurseForge API: http " + response.statusCode() + " for " + url);
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
