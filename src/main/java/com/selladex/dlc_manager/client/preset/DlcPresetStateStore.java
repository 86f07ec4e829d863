/*
 * Reads and writes the map of preset id to DlcPresetStatus as one JSON object; load tolerates a
 * missing or damaged file by returning what it could read, and save rewrites the whole file.
 */
package com.selladex.dlc_manager.client.preset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.core.DlcPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The saved preset statuses, config/dlc_manager/presets.json: preset id to ON, PART or OFF.
 */
public final class DlcPresetStateStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private DlcPresetStateStore() {
    }

    private static Path stateFile() {
        return DlcPaths.configFile("presets.json");
    }

    /**
     * Unknown status names are left out, so their presets start OFF.
     */
    public static Map<String, DlcPresetStatus> loadPresetStatus() {
        // LinkedHashMap keeps the file's key order.
        Map<String, DlcPresetStatus> statuses = new LinkedHashMap<>();
        try {
            JsonElement root = JsonParser.parseString(Files.readString(stateFile()));
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                try {
                    // Values are trimmed and uppercased, so " part " reads as PART; a non-string
                    // value is skipped like an unknown name.
                    statuses.put(entry.getKey(), DlcPresetStatus.valueOf(entry.getValue().getAsString().trim().toUpperCase(Locale.ROOT)));
                } catch (RuntimeException ignored) {
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // A missing or unreadable file counts as no saved status.
        }
        return statuses;
    }

    public static void savePresetStatus(Map<String, DlcPresetStatus> statuses) {
        JsonObject root = new JsonObject();
        // Each status is written by its enum name, the form loadPresetStatus reads back.
        statuses.forEach((id, status) -> root.addProperty(id, status.name()));
        try {
            Files.createDirectories(stateFile().getParent());
            // The whole file is replaced; a failed write is dropped without telling the caller.
            Files.writeString(stateFile(), GSON.toJson(root));
        } catch (IOException ignored) {
        }
    }
}
