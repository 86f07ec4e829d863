package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of a downloadable DLC: where it can be fetched (a CurseForge file, a Modrinth version,
 * direct URLs) and in which order the sources are tried.
 */
public class DlcRemoteEntry {
    private final String curseforgeProjectId;
    private final String curseforgeFileId;
    private final String modrinthProjectId;
    private final String modrinthVersionId;
    private final List<String> directUrls;
    private final List<String> downloadPriorityList;

    public DlcRemoteEntry(JsonObject obj) {
        this.curseforgeProjectId = readString(obj, "curseforgeProjectId");
        this.curseforgeFileId = readString(obj, "curseforgeFileId");
        this.modrinthProjectId = readString(obj, "modrinthProjectId");
        this.modrinthVersionId = readString(obj, "modrinthVersionId");
        this.directUrls = readList(obj, "directUrls");
        this.downloadPriorityList = List.of(DlcDownloadCandidate.readPriority(obj).split(","));
    }

    /**
     * Ids may be written as strings or numbers; null when absent or blank.
     */
    private static String readString(JsonObject obj, String key) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive() || element.getAsString().isBlank()) {
            return null;
        }
        return element.getAsString().trim();
    }

    private static List<String> readList(JsonObject obj, String key) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        List<String> values = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item.isJsonPrimitive()) {
                    values.add(item.getAsString().trim());
                }
            }
        }
        return List.copyOf(values);
    }

    public String getCurseforgeProjectId() {
        return curseforgeProjectId;
    }

    public String getCurseforgeFileId() {
        return curseforgeFileId;
    }

    public String getModrinthProjectId() {
        return modrinthProjectId;
    }

    public String getModrinthVersionId() {
        return modrinthVersionId;
    }

    public List<String> getDirectUrls() {
        return directUrls;
    }

    /**
     * The priority text split on commas, as written: the keys are neither trimmed nor lowercased.
     */
    public List<String> getDownloadPriorityList() {
        return downloadPriorityList;
    }
}
