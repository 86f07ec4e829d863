/*
 * Keeps the saved item states in a static, insertion-ordered map that load refills from the state
 * file and save writes back whole; getState and setState read and replace entries in between.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved item states, config/dlc_manager/state.json: item id to its state.
 */
public final class DlcConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Shared by all callers and not synchronized.
     */
    private static final Map<String, DlcState> STATES = new LinkedHashMap<>();

    public static final class DlcState {
        public boolean enabled;
        public List<String> appliedTargets = List.of();
    }

    private DlcConfig() {
    }

    public static Path stateFile() {
        return DlcPaths.configFile("state.json");
    }

    public static void load() {
        // Cleared first, so a missing or unreadable file leaves no states from an earlier load.
        STATES.clear();
        Path file = stateFile();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            // An entry lacking appliedTargets keeps the empty default, since Gson builds DlcState
            // through its no-argument constructor.
            Map<String, DlcState> saved = GSON.fromJson(Files.readString(file), new TypeToken<Map<String, DlcState>>() {
            }.getType());
            if (saved != null) {
                STATES.putAll(saved);
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable file counts as no saved states.
        }
    }

    public static void save() {
        try {
            Path file = stateFile();
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(STATES));
        } catch (IOException ignored) {
        }
    }

    public static DlcState getState(String id) {
        // Returns the stored object itself, or null for an id never saved, so changing it changes
        // what save writes.
        return STATES.get(id);
    }

    public static void setState(String id, DlcState state) {
        STATES.put(id, state);
    }
}
