/*
 * Read-only view of one preset JSON object, apart from its changeable status: the constructor
 * reads the id, name and the two token lists once, and resolveDisplayName picks a label from the
 * name field at call time.
 */
package com.selladex.dlc_manager.client.preset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One preset file: the items it turns on ("enable") and the items, presets or game-relative paths
 * it turns off ("conflicts").
 */
public final class DlcPresetEntry {
    private static final String FALLBACK_LANG = "en_us";

    private final String id;
    private final String fileName;
    private final JsonElement name;
    private final List<String> enable;
    private final List<String> conflicts;
    /**
     * Starts OFF for every new entry and changes only through setStatus.
     */
    private DlcPresetStatus status = DlcPresetStatus.OFF;

    public DlcPresetEntry(String fileName, JsonObject obj) {
        this.fileName = fileName;
        // Without an id key, the id is the file name the loader passes in.
        this.id = JsonCaseUtil.getStringIgnoreCase(obj, "id", fileName);
        this.name = JsonCaseUtil.getIgnoreCase(obj, "name");
        this.enable = readTokens(JsonCaseUtil.getIgnoreCase(obj, "enable"));
        this.conflicts = readTokens(JsonCaseUtil.getIgnoreCase(obj, "conflicts"));
    }

    private static List<String> readTokens(JsonElement element) {
        List<String> tokens = new ArrayList<>();
        // A missing or non-array field gives an empty list; objects, arrays and nulls inside are
        // skipped and numbers become text, so [5, {}] gives ["5"].
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item.isJsonPrimitive()) {
                    tokens.add(item.getAsString());
                }
            }
        }
        // Copied into an unmodifiable list, so callers of the getters cannot change it.
        return List.copyOf(tokens);
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * A plain name, or the name for the language, then for en_us; the id when neither is there.
     */
    public String resolveDisplayName(String lang) {
        if (name != null && name.isJsonPrimitive() && !name.getAsString().isBlank()) {
            return name.getAsString();
        }
        if (name != null && name.isJsonObject()) {
            // With name {"de_de":"X","en_us":"Y"} and lang "fr_fr", the lang key is absent and "Y"
            // is returned; a blank value is skipped like a missing one.
            for (String key : new String[]{lang, FALLBACK_LANG}) {
                JsonElement value = JsonCaseUtil.getIgnoreCase(name.getAsJsonObject(), key);
                if (value != null && value.isJsonPrimitive() && !value.getAsString().isBlank()) {
                    return value.getAsString();
                }
            }
        }
        return id;
    }

    public List<String> getEnable() {
        return enable;
    }

    public List<String> getConflicts() {
        return conflicts;
    }

    public DlcPresetStatus getStatus() {
        return status;
    }

    public void setStatus(DlcPresetStatus status) {
        this.status = status;
    }
}
