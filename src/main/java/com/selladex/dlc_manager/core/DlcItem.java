/*
 * Describes one DLC folder, read once from its dlc.json when the item is built. Every field but
 * enabled is fixed at that point. DlcRuntimeState flips enabled through the package-private setter
 * for overrides. The payload list is read from disk again on each call.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * One DLC: a folder in a DLC root holding dlc.json and the payload that is applied.
 */
public class DlcItem {
    public static final String INFO_FILE = "dlc.json";

    private final String id;
    private final Path folder;
    private final String identifier;
    private final String name;
    private final DlcType type;
    private final String appliedTargetRaw;
    private final List<String> conflicts;
    private final List<String> dependencies;
    private boolean enabled;

    /**
     * id is always the folder name. identifier and name fall back to it when dlc.json leaves them
     * out or blank, and type becomes UNKNOWN when "type" is missing. Keys match ignoring case.
     */
    public DlcItem(Path folder, JsonObject info, boolean enabled) {
        this.folder = folder;
        this.id = folder.getFileName().toString();
        this.identifier = JsonCaseUtil.getStringIgnoreCase(info, "identifier", id);
        this.name = JsonCaseUtil.getStringIgnoreCase(info, "name", id);
        this.type = DlcType.fromString(JsonCaseUtil.getStringIgnoreCase(info, "type", null));
        this.appliedTargetRaw = JsonCaseUtil.getStringIgnoreCase(info, "target", null);
        this.conflicts = JsonCaseUtil.getStringListIgnoreCase(info, "conflicts");
        this.dependencies = JsonCaseUtil.getStringListIgnoreCase(info, "dependencies");
        this.enabled = enabled;
    }

    /**
     * Null when the folder holds no readable dlc.json object.
     */
    public static DlcItem load(Path folder, boolean enabled) {
        try {
            // A missing file gives an IOException and malformed JSON a runtime parse exception,
            // and both end in null. A JSON array or plain value also gives null.
            JsonElement info = JsonParser.parseString(Files.readString(folder.resolve(INFO_FILE)));
            return info.isJsonObject() ? new DlcItem(folder, info.getAsJsonObject(), enabled) : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public DlcType getType() {
        return type;
    }

    public String getAppliedTargetRaw() {
        return appliedTargetRaw;
    }

    public List<String> getConflicts() {
        return conflicts;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    /**
     * The folder's entries but dlc.json, sorted by name. The order pairs each target with its
     * config backup, so it must stay stable.
     */
    public List<Path> getSourcePaths() {
        // Files.list returns only direct entries and does not recurse. If the folder cannot be
        // listed, the item reports no payload rather than failing.
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.filter(path -> !path.getFileName().toString().equals(INFO_FILE))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        } catch (IOException ignored) {
            return List.of();
        }
    }

    /**
     * This is the entry that sorts first by name, or null for a folder holding only dlc.json.
     */
    public Path getSourcePath() {
        List<Path> sources = getSourcePaths();
        return sources.isEmpty() ? null : sources.get(0);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Package-private so that only this package, through DlcRuntimeState's overrides, changes the
     * flag.
     */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
