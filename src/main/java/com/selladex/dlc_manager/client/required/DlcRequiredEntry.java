/*
 * Adds no fields or behavior; a required DLC reads its sources and priority exactly as
 * DlcRemoteEntry does.
 */
package com.selladex.dlc_manager.client.required;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;

/**
 * A DLC that must be downloaded: the same entry as DlcRemoteEntry under its own name.
 */
public class DlcRequiredEntry extends DlcRemoteEntry {
    public DlcRequiredEntry(JsonObject obj) {
        super(obj);
    }
}
