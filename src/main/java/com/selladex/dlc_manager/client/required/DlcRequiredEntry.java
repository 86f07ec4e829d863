package com.selladex.dlc_manager.client.required;

import com.google.gson.JsonObject;

import java.util.List;

// SKELETON: to be replaced by the real class.
public class DlcRequiredEntry {
    public DlcRequiredEntry(JsonObject obj) { }
    public String getCurseforgeProjectId() { throw new UnsupportedOperationException(); }
    public String getCurseforgeFileId() { throw new UnsupportedOperationException(); }
    public String getModrinthProjectId() { throw new UnsupportedOperationException(); }
    public String getModrinthVersionId() { throw new UnsupportedOperationException(); }
    public List<String> getDirectUrls() { throw new UnsupportedOperationException(); }
    public List<String> getDownloadPriorityList() { throw new UnsupportedOperationException(); }
}
