/*
 * Turns a DLC entry's source settings into download candidates from CurseForge, Modrinth and
 * direct URLs. A Resolver walks a priority list of source keys, and each call to next returns the
 * batch from the next source that yields anything. It remembers the last IOException so callers
 * can report why nothing was found. The resolve overloads drain a Resolver into one flat list. The
 * JSON helpers flatten a priority value into a comma-joined string.
 */
package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one downloadable file: its URL, whether it came from a plain URL, the file name and hash
 * reported by the source, and its expected size.
 */
public final class DlcDownloadCandidate {
    public final String url;
    /**
     * True only for candidates built by direct.
     */
    public final boolean direct;
    public final String fileNameOverride;
    public final String hashType;
    public final String hashValue;
    /**
     * Direct candidates use -1 because a plain URL carries no size.
     */
    public final long expectedSize;

    private DlcDownloadCandidate(String url, boolean direct, String fileNameOverride, String hashType, String hashValue, long expectedSize) {
        this.url = url; this.direct = direct; this.fileNameOverride = fileNameOverride;
        this.hashType = hashType; this.hashValue = hashValue; this.expectedSize = expectedSize;
    }

    /**
     * Leaves the file name override and hash null, so the caller must name the file and skip hash
     * checks.
     */
    public static DlcDownloadCandidate direct(String url) { return new DlcDownloadCandidate(url, true, null, null, null, -1L); }
    public static DlcDownloadCandidate curseForge(CurseForgeClient.CurseForgeFile file) {
        String hashType = null, hashValue = null;
        if (file != null) {
            // SHA-1 wins over MD5 when both are present and non-blank, and blank hashes count as
            // absent.
            if (file.sha1 != null && !file.sha1.isBlank()) { hashType = "sha1"; hashValue = file.sha1; }
            else if (file.md5 != null && !file.md5.isBlank()) { hashType = "md5"; hashValue = file.md5; }
        }
        return new DlcDownloadCandidate(file.url, false, file.fileName, hashType, hashValue, file.size);
    }
    public static DlcDownloadCandidate modrinth(ModrinthClient.ModrinthVersion version) {
        String hashType = null, hashValue = null;
        if (version != null) {
            // SHA-1 wins over SHA-512, and the hash stays null if both are blank.
            if (version.sha1 != null && !version.sha1.isBlank()) { hashType = "sha1"; hashValue = version.sha1; }
            else if (version.sha512 != null && !version.sha512.isBlank()) { hashType = "sha512"; hashValue = version.sha512; }
        }
        return new DlcDownloadCandidate(version.url, false, version.fileName, hashType, hashValue, version.size);
    }

    public static List<DlcDownloadCandidate> resolve(DlcRemoteEntry entry) throws IOException, InterruptedException {
        return collect(resolver(entry));
    }

    public static Resolver resolver(DlcRemoteEntry entry) {
        // A null entry gives a resolver whose next returns only an empty list, because no direct
        // URLs exist for the fallback.
        if (entry == null) return Resolver.empty();
        return new Resolver(entry.getDownloadPriorityList(), entry.getCurseforgeProjectId(), entry.getCurseforgeFileId(), entry.getModrinthProjectId(), entry.getModrinthVersionId(), entry.getDirectUrls());
    }

    public static List<DlcDownloadCandidate> resolve(DlcRequiredEntry entry) throws IOException, InterruptedException {
        return collect(resolver(entry));
    }

    public static Resolver resolver(DlcRequiredEntry entry) {
        if (entry == null) return Resolver.empty();
        return new Resolver(entry.getDownloadPriorityList(), entry.getCurseforgeProjectId(), entry.getCurseforgeFileId(), entry.getModrinthProjectId(), entry.getModrinthVersionId(), entry.getDirectUrls());
    }

    public static List<DlcDownloadCandidate> resolve(List<String> order, String curseProjectId, String curseFileId, String modrinthProjectId, String modrinthVersionId, List<String> directUrls) throws IOException, InterruptedException {
        return collect(new Resolver(order, curseProjectId, curseFileId, modrinthProjectId, modrinthVersionId, directUrls));
    }

    /**
     * Calls next until it returns an empty list, so the result keeps priority order: all
     * candidates from the first productive source, then the next. An IOException from one source
     * is swallowed inside next, but InterruptedException and a fallback failure still end the
     * loop.
     */
    private static List<DlcDownloadCandidate> collect(Resolver resolver) throws IOException, InterruptedException {
        List<DlcDownloadCandidate> candidates = new ArrayList<>();
        List<DlcDownloadCandidate> batch;
        while (!(batch = resolver.next()).isEmpty()) candidates.addAll(batch);
        return candidates;
    }

    /**
     * Stateful and not reusable: index and fallbackDirectTried only move forward, so once next has
     * returned an empty list, later calls return empty too.
     */
    public static final class Resolver {
        private final List<String> order; private final String curseProjectId, curseFileId, modrinthProjectId, modrinthVersionId;
        private final List<String> directUrls; private int index; private boolean fallbackDirectTried; private IOException lastError;
        private Resolver(List<String> order, String curseProjectId, String curseFileId, String modrinthProjectId, String modrinthVersionId, List<String> directUrls) {
            this.order = DlcDownloadCandidate.resolveOrder(order);
            this.curseProjectId = curseProjectId; this.curseFileId = curseFileId;
            this.modrinthProjectId = modrinthProjectId; this.modrinthVersionId = modrinthVersionId;
            this.directUrls = directUrls == null ? List.of() : directUrls;
        }
        private static Resolver empty() { return new Resolver(List.of(), null, null, null, null, List.of()); }
        public List<DlcDownloadCandidate> next() throws IOException, InterruptedException {
            while (index < order.size()) {
                // Index is advanced before the lookup, so a source that throws or yields nothing
                // is never retried on a later call.
                String source = order.get(index++); List<DlcDownloadCandidate> candidates = new ArrayList<>();
                try {
                    // Keys are matched exactly and are case-sensitive, and any other key yields an
                    // empty batch that is skipped.
                    if ("directurl".equals(source)) DlcDownloadCandidate.addDirectCandidates(candidates, directUrls);
                    else if ("curseforge".equals(source)) DlcDownloadCandidate.addCurseForgeCandidate(candidates, curseProjectId, curseFileId);
                    else if ("modrinth".equals(source)) DlcDownloadCandidate.addModrinthCandidate(candidates, modrinthProjectId, modrinthVersionId);
                } catch (IOException ex) { lastError = ex; continue; }
                // Returning the first non-empty batch lets a caller stop after one source succeeds
                // without querying the rest.
                if (!candidates.isEmpty()) return candidates;
            }
            // Direct URLs are still tried once at the end when the priority list leaves them out.
            if (!fallbackDirectTried && !order.contains("directurl")) {
                fallbackDirectTried = true; List<DlcDownloadCandidate> candidates = new ArrayList<>();
                DlcDownloadCandidate.addDirectCandidates(candidates, directUrls); if (!candidates.isEmpty()) return candidates;
            }
            return List.of();
        }
        public IOException lastError() { return lastError; }
    }

    public static String readPriority(JsonObject obj) {
        // The key is looked up without regard to case, so a key named Priority is read too.
        return parsePriority(JsonCaseUtil.getIgnoreCase(obj, "priority"));
    }

    public static String parsePriority(JsonElement element) {
        if (element == null || element.isJsonNull()) return "";
        // A number or boolean is returned as its string form, for example 3 becomes "3".
        if (element.isJsonPrimitive()) { try { return element.getAsString(); } catch (Exception ignored) { return ""; } }
        if (!element.isJsonArray()) return "";
        return parsePriorityArray(element.getAsJsonArray());
    }

    /**
     * Skips nested objects, arrays, nulls and blank strings, and trims the rest. For example
     * ["curseforge", " modrinth ", ""] gives "curseforge,modrinth".
     */
    private static String parsePriorityArray(JsonArray array) {
        List<String> values = new ArrayList<>();
        for (JsonElement item : array) {
            if (item == null || !item.isJsonPrimitive()) continue;
            String value; try { value = item.getAsString(); } catch (Exception ignored) { continue; }
            if (value != null && !value.isBlank()) values.add(value.trim());
        }
        return String.join(",", values);
    }

    private static List<String> resolveOrder(List<String> order) {
        List<String> resolved = new ArrayList<>();
        // Drops null and blank keys and exact duplicates, keeping first-seen order, so
        // ["modrinth", "modrinth", " "] becomes ["modrinth"].
        if (order != null) for (String key : order) if (key != null && !key.isBlank() && !resolved.contains(key)) resolved.add(key);
        // An empty or null order falls back to CurseForge, then Modrinth, then direct URLs.
        if (resolved.isEmpty()) { resolved.add("curseforge"); resolved.add("modrinth"); resolved.add("directurl"); }
        return resolved;
    }

    private static void addDirectCandidates(List<DlcDownloadCandidate> candidates, List<String> directUrls) {
        if (directUrls == null) return;
        for (String url : directUrls) if (url != null && !url.isBlank()) candidates.add(direct(url));
    }

    private static void addCurseForgeCandidate(List<DlcDownloadCandidate> candidates, String projectId, String fileId) throws IOException, InterruptedException {
        // Without a file ID the source is skipped and no lookup is made, even when a project ID is
        // set.
        if (fileId == null || fileId.isBlank()) return;
        CurseForgeClient.CurseForgeFile file = CurseForgeClient.fetchFileByIdOrVersion(projectId, fileId, CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
        // A file without a usable URL adds nothing, so the resolver moves on to the next source.
        if (file != null && file.url != null && !file.url.isBlank()) candidates.add(curseForge(file));
    }

    private static void addModrinthCandidate(List<DlcDownloadCandidate> candidates, String projectId, String versionId) throws IOException, InterruptedException {
        // Like the CurseForge step, this needs a version ID, and a result without a URL is
        // dropped.
        if (versionId == null || versionId.isBlank()) return;
        ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersionByIdOrVersion(projectId, versionId, CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
        if (version != null && version.url != null && !version.url.isBlank()) candidates.add(modrinth(version));
    }
}
