/*
 * Keeps, in static maps, the items found by the last reload along with their saved enabled flags.
 * reload fills both maps from the DLC roots and DlcConfig's saved states. The override methods
 * change an item's flag in place, and clearOverride copies the baseline back. Lookups walk the
 * items in scan order.
 */
package com.selladex.dlc_manager.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The DLC items of this run. Each starts from its saved state, the baseline; overrides change the
 * item until it is applied and saved.
 */
public final class DlcRuntimeState {
    /**
     * A LinkedHashMap keeps scan order: roots as configured, then folders by name. getItems and
     * the identifier lookups depend on that order.
     */
    private static final Map<String, DlcItem> ITEMS_BY_ID = new LinkedHashMap<>();
    private static final Map<String, Boolean> BASELINE_ENABLED = new LinkedHashMap<>();

    private DlcRuntimeState() {
    }

    /**
     * Scans every DLC root in order, folders by name; a folder with dlc.json is an item. An id
     * already found in an earlier root keeps that first item.
     */
    public static void reload() {
        // Both maps are cleared, so items removed from disk vanish and every override made before
        // this reload is lost.
        ITEMS_BY_ID.clear();
        BASELINE_ENABLED.clear();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> folders = Files.list(root)) {
                // Paths sort by their text, so "Beta" comes before "alpha".
                for (Path folder : folders.sorted().toList()) {
                    String id = folder.getFileName().toString();
                    // Folders without dlc.json are skipped before any state lookup.
                    if (ITEMS_BY_ID.containsKey(id) || !Files.isRegularFile(folder.resolve(DlcItem.INFO_FILE))) {
                        continue;
                    }
                    DlcConfig.DlcState state = DlcConfig.getState(id);
                    // An item with no saved state starts disabled.
                    boolean enabled = state != null && state.enabled;
                    DlcItem item = DlcItem.load(folder, enabled);
                    // When dlc.json cannot be read, nothing is stored, so the id stays free and a
                    // same-named folder in a later root can still supply the item.
                    if (item != null) {
                        ITEMS_BY_ID.put(id, item);
                        BASELINE_ENABLED.put(id, enabled);
                    }
                }
            } catch (IOException ignored) {
            }
        }
    }

    public static List<DlcItem> getItems() {
        // A copy, so callers cannot change the map. The DlcItem objects themselves are shared.
        return new ArrayList<>(ITEMS_BY_ID.values());
    }

    private static DlcItem getItem(String id) {
        return id == null ? null : ITEMS_BY_ID.get(id);
    }

    public static DlcItem getItemByIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (DlcItem item : ITEMS_BY_ID.values()) {
            // If two items share an identifier, the first in scan order wins.
            if (identifier.equals(item.getIdentifier())) {
                return item;
            }
        }
        return null;
    }

    public static Boolean getBaselineEnabled(String id) {
        return id == null ? null : BASELINE_ENABLED.get(id);
    }

    /**
     * Ids that are unknown or null are ignored. The baseline is never touched here.
     */
    public static void setOverride(String id, boolean enabled) {
        DlcItem item = getItem(id);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Sets the flag back to the value saved at the last reload, and does nothing for an unknown
     * id.
     */
    public static void clearOverride(String id) {
        Boolean baseline = getBaselineEnabled(id);
        if (baseline != null) {
            setOverride(id, baseline);
        }
    }

    /**
     * The items whose dependencies name the identifier.
     */
    public static List<DlcItem> getDependents(String identifier) {
        List<DlcItem> dependents = new ArrayList<>();
        for (DlcItem item : ITEMS_BY_ID.values()) {
            // The match is exact and case-sensitive on the dependency strings as trimmed from
            // dlc.json. A null identifier gives an empty list.
            if (identifier != null && item.getDependencies().contains(identifier)) {
                dependents.add(item);
            }
        }
        return dependents;
    }
}
