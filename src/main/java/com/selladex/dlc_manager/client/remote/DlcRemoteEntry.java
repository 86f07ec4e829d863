/*
 * Holds the download sources of one DLC as read from its JSON object; all fields are fixed at
 * construction, and the getters hand them out unchanged.
 */
package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate;
import com.selladex.dlc_manager.core.JsonCaseUtil;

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
        // Each id key is optional and stays null when absent.
        this.curseforgeProjectId = JsonCaseUtil.getStringIgnoreCase(obj, "curseforgeProjectId", null);
        this.curseforgeFileId = JsonCaseUtil.getStringIgnoreCase(obj, "curseforgeFileId", null);
        this.modrinthProjectId = JsonCaseUtil.getStringIgnoreCase(obj, "modrinthProjectId", null);
        this.modrinthVersionId = JsonCaseUtil.getStringIgnoreCase(obj, "modrinthVersionId", null);
        this.directUrls = JsonCaseUtil.getStringListIgnoreCase(obj, "directUrls");
        // Split keeps the text as written and drops trailing empty parts: "modrinth, curseforge,"
        // gives ["modrinth", " curseforge"], while an empty text gives [""].
        this.downloadPriorityList = List.of(DlcDownloadCandidate.readPriority(obj).split(","));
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
