package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonObject;

import java.util.List;

// SKELETON: to be replaced by the real class.
public class DlcRemoteEntry {
    public DlcRemoteEntry(JsonObject obj) { }
    public String getCurseforgeProjectId() { throw new UnsupportedOperationException(); }
    public String getCurseforgeFileId() { throw new UnsupportedOperationException(); }
    public String getModrinthProjectId() { throw new UnsupportedOperationException(); }
    public String getModrinthVersionId() { throw new UnsupportedOperationException(); }
    public List<String> getDirectUrls() { throw new UnsupportedOperationException(); }
    public List<String> getDownloadPriorityList() { throw new UnsupportedOperationException(); }
}
