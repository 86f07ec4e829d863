package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stands in for the CurseForge API (v1) and the Modrinth API (v2), which can't be reached here. It
 * answers the requests that CurseForgeClient and ModrinthClient make, from a folder of files laid
 * out as (one file in each innermost folder):
 * <pre>
 *   curseforge/&lt;modId&gt;/&lt;fileId&gt;/&lt;gameVersion&gt;/&lt;loader&gt;/&lt;file&gt;
 *   modrinth/&lt;projectId&gt;/&lt;versionId&gt;/&lt;versionNumber&gt;/&lt;gameVersion&gt;/&lt;loader&gt;/&lt;file&gt;
 * </pre>
 * Requests: GET /v1/mods/{modId}/files/{fileId}, GET /v1/mods/{modId}/files?gameVersion=&amp;modLoaderType=,
 * GET /v2/version/{id}, GET /v2/project/{id}/version?loaders=[..]&amp;game_versions=[..]. The query
 * filters are applied; lists are in folder-name order; an unknown id gives 404. A CurseForge file's
 * displayName is its file name. Sizes and hashes (sha1, md5, sha512) are computed from the file, and
 * the download URL is this server's file host: http://127.0.0.1:&lt;port&gt;/files/&lt;path under the root&gt;.
 */
final class StubApi {
    private static final Map<String, String> LOADERS_BY_TYPE = Map.of("1", "forge", "4", "fabric", "5", "quilt", "6", "neoforge");

    private StubApi() {
    }

    static void register(HttpServer server, Path root) {
        // Requests are answered without looking at any header, whereas the CurseForge API asks for
        // an x-api-key header on each request.
        server.createContext("/v1/mods/", exchange -> answer(exchange, curseForge(exchange, root)));
        server.createContext("/v2/", exchange -> answer(exchange, modrinth(exchange, root)));
    }

    /**
     * /v1/mods/{modId}/files[/{fileId}]; null when not found.
     */
    private static JsonElement curseForge(HttpExchange exchange, Path root) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length < 5 || !parts[4].equals("files")) {
            return null;
        }
        Path mod = root.resolve("curseforge").resolve(parts[3]);
        int port = exchange.getLocalAddress().getPort();
        JsonObject result = new JsonObject();
        if (parts.length == 6) {
            Path dir = mod.resolve(parts[5]);
            if (!Files.isDirectory(dir)) {
                return null;
            }
            result.add("data", curseForgeFile(root, dir, port));
            return result;
        }
        if (!Files.isDirectory(mod)) {
            return null;
        }
        Map<String, String> query = query(exchange);
        String loader = LOADERS_BY_TYPE.get(query.get("modLoaderType"));
        JsonArray data = new JsonArray();
        for (Path dir : list(mod)) {
            List<String> names = names(dir);
            if ((query.get("gameVersion") == null || query.get("gameVersion").equals(names.get(0)))
                    && (loader == null || loader.equals(names.get(1)))) {
                data.add(curseForgeFile(root, dir, port));
            }
        }
        // The whole list goes under data; index and pageSize are ignored and no pagination object
        // is sent. The CurseForge API, by contrast, pages its file lists.
        result.add("data", data);
        return result;
    }

    private static JsonObject curseForgeFile(Path root, Path dir, int port) throws IOException {
        List<String> names = names(dir);
        Path file = leaf(dir);
        // A file object holds only these fields; the CurseForge one also has the mod id, release
        // type, file date and dependencies, among others.
        JsonObject obj = new JsonObject();
        obj.addProperty("id", Long.parseLong(dir.getFileName().toString()));
        obj.addProperty("displayName", names.get(2));
        obj.addProperty("fileName", names.get(2));
        obj.addProperty("fileLength", Files.size(file));
        obj.addProperty("downloadUrl", fileUrl(root, file, port));
        JsonArray hashes = new JsonArray();
        hashes.add(curseForgeHash(hash(file, "SHA-1"), 1));
        hashes.add(curseForgeHash(hash(file, "MD5"), 2));
        obj.add("hashes", hashes);
        obj.add("gameVersions", array(names.get(0), names.get(1)));
        return obj;
    }

    private static JsonObject curseForgeHash(String value, int algo) {
        JsonObject hash = new JsonObject();
        hash.addProperty("value", value);
        hash.addProperty("algo", algo);
        return hash;
    }

    /**
     * /v2/version/{id} or /v2/project/{id}/version; null when not found.
     */
    private static JsonElement modrinth(HttpExchange exchange, Path root) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Path projects = root.resolve("modrinth");
        int port = exchange.getLocalAddress().getPort();
        if (parts.length == 4 && parts[2].equals("version")) {
            for (Path project : list(projects)) {
                Path dir = project.resolve(parts[3]);
                if (Files.isDirectory(dir)) {
                    return modrinthVersion(root, dir, port);
                }
            }
            return null;
        }
        if (parts.length != 5 || !parts[2].equals("project") || !parts[4].equals("version")) {
            return null;
        }
        // Only the folder name matches a project, whereas Modrinth also accepts the project's
        // slug.
        Path project = projects.resolve(parts[3]);
        if (!Files.isDirectory(project)) {
            return null;
        }
        Map<String, String> query = query(exchange);
        JsonArray versions = new JsonArray();
        for (Path dir : list(project)) {
            List<String> names = names(dir);
            if (allows(query.get("game_versions"), names.get(1)) && allows(query.get("loaders"), names.get(2))) {
                versions.add(modrinthVersion(root, dir, port));
            }
        }
        return versions;
    }

    /**
     * Whether a filter, a JSON array of strings, lets the value through; no filter lets all through.
     */
    private static boolean allows(String filter, String value) {
        return filter == null || JsonParser.parseString(filter).getAsJsonArray().contains(new JsonPrimitive(value));
    }

    private static JsonObject modrinthVersion(Path root, Path dir, int port) throws IOException {
        List<String> names = names(dir);
        Path file = leaf(dir);
        JsonObject fileObj = new JsonObject();
        fileObj.addProperty("url", fileUrl(root, file, port));
        fileObj.addProperty("filename", names.get(3));
        fileObj.addProperty("primary", true);
        fileObj.addProperty("size", Files.size(file));
        JsonObject hashes = new JsonObject();
        hashes.addProperty("sha1", hash(file, "SHA-1"));
        hashes.addProperty("sha512", hash(file, "SHA-512"));
        fileObj.add("hashes", hashes);
        // Only the fields below are given; a Modrinth version also has a name, a version type, a
        // publish date and dependencies, among others.
        JsonObject obj = new JsonObject();
        obj.addProperty("id", dir.getFileName().toString());
        obj.addProperty("project_id", dir.getParent().getFileName().toString());
        obj.addProperty("version_number", names.get(0));
        obj.add("game_versions", array(names.get(1)));
        obj.add("loaders", array(names.get(2)));
        JsonArray files = new JsonArray();
        files.add(fileObj);
        obj.add("files", files);
        return obj;
    }

    private static void answer(HttpExchange exchange, JsonElement body) throws IOException {
        byte[] bytes = (body == null ? "{\"error\":\"not_found\"}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.filter(Files::isDirectory).sorted().toList();
        }
    }

    private static Path leaf(Path dir) throws IOException {
        try (Stream<Path> entries = Files.walk(dir)) {
            return entries.filter(Files::isRegularFile).findFirst().orElseThrow(() -> new IOException("no file in " + dir));
        }
    }

    /**
     * The folder names below an id folder down to its file, then the file's name.
     */
    private static List<String> names(Path dir) throws IOException {
        List<String> names = new ArrayList<>();
        for (Path name : dir.relativize(leaf(dir))) {
            names.add(name.toString());
        }
        return names;
    }

    private static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private static String hash(Path file, String algorithm) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String fileUrl(Path root, Path file, int port) {
        String path = "/files/" + root.relativize(file).toString().replace('\\', '/');
        try {
            return new URI("http", null, "127.0.0.1", port, path, null, null).toASCIIString();
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
