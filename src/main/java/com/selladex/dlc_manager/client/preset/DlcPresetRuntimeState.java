/*
 * Holds the client's preset state in static maps: loaded presets, the set of enabled preset ids,
 * which DLC items and presets are blocked, and the relative file paths that presets disable. A
 * preset's enable and conflict lists may reference other presets, either by bare name or with the
 * "preset:" prefix, and these are expanded recursively with per-pass caches and a cycle stack.
 * After the enabled set changes, entry statuses are refreshed, then rebuildBlocks recomputes the
 * blockers, then applyOverrides pushes enable and disable overrides into DlcRuntimeState.
 * LAST_APPLIED_IDENTIFIERS records what was overridden, so later passes and clearAll can restore
 * baseline values. Conflict tokens that are not DLC identifiers are treated as paths inside the
 * game directory, and the baseline, applied and desired path maps are compared to report pending
 * file changes.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcRuntimeState;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DlcPresetRuntimeState {
    /**
     * Matched case-insensitively at the start of a token to force a preset lookup, so "PRESET:foo"
     * also counts.
     */
    private static final String PRESET_REF_PREFIX = "preset:";

    /**
     * Presets keyed by id in loader order; iteration order decides which preset wins the
     * case-insensitive fallback in findPresetId.
     */
    private static final Map<String, DlcPresetEntry> PRESETS_BY_ID = new LinkedHashMap<>();
    /**
     * Membership here is the single test for "enabled" used by every status, block and override
     * computation; its insertion order is the order presets are applied.
     */
    private static final Set<String> ENABLED_PRESETS = new LinkedHashSet<>();
    /**
     * Identifiers that got an override, enable or disable, in the latest applyOverrides pass; the
     * next pass and clearAll use it to restore baseline values for identifiers no longer wanted.
     */
    private static final Set<String> LAST_APPLIED_IDENTIFIERS = new LinkedHashSet<>();
    /**
     * Per-preset disabled paths captured once, on the first reload after startup or clearAll, from
     * the presets enabled at that time.
     */
    private static final Map<String, Set<String>> BASELINE_DISABLED_RELATIVE_PATHS = new LinkedHashMap<>();
    /**
     * Per-preset paths recorded as actually applied; entries for presets that are no longer loaded
     * are removed by filterAppliedDisabledRelativePaths.
     */
    private static final Map<String, Set<String>> APPLIED_DISABLED_RELATIVE_PATHS = new LinkedHashMap<>();
    /**
     * DLC identifier to the ids of enabled presets blocking it; rebuildBlocks replaces the whole
     * map instead of mutating it.
     */
    private static Map<String, Set<String>> blockedDlc = new LinkedHashMap<>();
    /**
     * Disabled preset id to the enabled preset ids that block it; replaced together with
     * blockedDlc.
     */
    private static Map<String, Set<String>> blockedPreset = new LinkedHashMap<>();
    /**
     * Set by setPresetEnabled when toggles are not yet persisted; while set, reload keeps the
     * in-memory enabled set instead of reading the saved statuses.
     */
    private static boolean presetDirty;
    private static boolean baselineDisabledRelativePathsInitialized;

    private DlcPresetRuntimeState() {
    }

    public static void reload() {
        // The snapshot must be taken before ENABLED_PRESETS is cleared below, and it is only
        // needed when unsaved toggles exist.
        Set<String> previousEnabled = presetDirty ? new LinkedHashSet<>(ENABLED_PRESETS) : null;
        List<DlcPresetEntry> entries = DlcPresetLoader.loadAll();
        PRESETS_BY_ID.clear();
        for (DlcPresetEntry entry : entries) {
            // Entries with a null or blank id are dropped; a later entry with a duplicate id
            // replaces the earlier one but keeps the earlier map position.
            if (entry == null || entry.getId() == null || entry.getId().isBlank()) {
                continue;
            }
            PRESETS_BY_ID.put(entry.getId(), entry);
        }

        ENABLED_PRESETS.clear();
        // previousEnabled is non-null whenever presetDirty is true; ids of presets that vanished
        // from disk are silently dropped. ON set here is provisional and is corrected to PART by
        // updateEntryStatusesFromRuntime below when needed.
        if (presetDirty && previousEnabled != null) {
            for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
                if (entry == null) {
                    continue;
                }
                if (previousEnabled.contains(entry.getId())) {
                    ENABLED_PRESETS.add(entry.getId());
                    entry.setStatus(DlcPresetStatus.ON);
                } else {
                    entry.setStatus(DlcPresetStatus.OFF);
                }
            }
        } else {
            // Presets missing from the saved map default to OFF; any status whose isEnabled() is
            // true puts the preset into the enabled set.
            Map<String, DlcPresetStatus> saved = DlcPresetStateStore.loadPresetStatus();
            for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
                if (entry == null) {
                    continue;
                }
                DlcPresetStatus status = saved.getOrDefault(entry.getId(), DlcPresetStatus.OFF);
                entry.setStatus(status);
                if (status.isEnabled()) {
                    ENABLED_PRESETS.add(entry.getId());
                }
            }
            presetDirty = false;
        }
        // The baseline is taken from the desired paths of the presets just enabled, and the
        // applied map starts equal to it, so hasAppliedFileConflictChangesFromBaseline is false
        // until applied paths are set.
        if (!baselineDisabledRelativePathsInitialized) {
            Map<String, Set<String>> baseline = normalizeRelativePathMap(getDesiredDisabledRelativePathsByPreset());
            BASELINE_DISABLED_RELATIVE_PATHS.clear();
            BASELINE_DISABLED_RELATIVE_PATHS.putAll(baseline);
            APPLIED_DISABLED_RELATIVE_PATHS.clear();
            APPLIED_DISABLED_RELATIVE_PATHS.putAll(copyRelativePathMap(baseline));
            baselineDisabledRelativePathsInitialized = true;
        }
        // Order matters: statuses must be recomputed before rebuildBlocks and applyOverrides,
        // because both read PART from each entry to decide which enable identifiers count.
        filterAppliedDisabledRelativePaths();
        updateEntryStatusesFromRuntime();
        rebuildBlocks();
        applyOverrides();
    }

    public static List<DlcPresetEntry> getPresets() {
        // The list is a fresh copy, but the entries are the same objects whose status this class
        // mutates.
        return new ArrayList<>(PRESETS_BY_ID.values());
    }

    public static boolean isPresetEnabled(String id) {
        return id != null && ENABLED_PRESETS.contains(id);
    }

    /**
     * Computed live from DLC state instead of read from the entry, so an enabled preset reports ON
     * or PART.
     */
    public static DlcPresetStatus getPresetStatus(String id) {
        if (id == null || id.isBlank()) {
            return DlcPresetStatus.OFF;
        }
        DlcPresetEntry entry = PRESETS_BY_ID.get(id);
        if (entry == null) {
            return DlcPresetStatus.OFF;
        }
        if (!ENABLED_PRESETS.contains(id)) {
            return DlcPresetStatus.OFF;
        }
        return computeStatus(entry);
    }

    public static Set<String> getEnabledPresetIds() {
        return new LinkedHashSet<>(ENABLED_PRESETS);
    }

    /**
     * Ids that are not loaded are ignored. Clearing presetDirty means the next reload reads the
     * persisted statuses rather than this restored set.
     */
    public static void restoreEnabledPresets(Set<String> presetIds) {
        ENABLED_PRESETS.clear();
        if (presetIds != null) {
            for (String id : presetIds) {
                if (id == null) {
                    continue;
                }
                if (PRESETS_BY_ID.containsKey(id)) {
                    ENABLED_PRESETS.add(id);
                }
            }
        }
        updateEntryStatusesFromRuntime();
        rebuildBlocks();
        applyOverrides();
        presetDirty = false;
    }

    /**
     * Returns false only for a blank id or an enable request on a blocked preset; a request that
     * changes nothing returns true without rebuilding.
     */
    public static boolean setPresetEnabled(String id, boolean enabled) {
        if (id == null || id.isBlank()) {
            return false;
        }
        if (enabled) {
            if (isPresetBlocked(id)) {
                return false;
            }
            if (!ENABLED_PRESETS.add(id)) {
                return true;
            }
        } else {
            if (!ENABLED_PRESETS.remove(id)) {
                return true;
            }
        }
        // A newly enabled preset is marked ON rather than computed, so applyOverrides treats it as
        // full and enables every identifier it lists. For example, enabling P with enable [a, b]
        // while b is off makes both a and b desired enables.
        updateEntryStatus(id, enabled ? DlcPresetStatus.ON : DlcPresetStatus.OFF);
        rebuildBlocks();
        applyOverrides();
        presetDirty = true;
        return true;
    }

    /**
     * An enabled preset never reports blocked, even if blockers were recorded for it.
     */
    public static boolean isPresetBlocked(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return false;
        }
        if (ENABLED_PRESETS.contains(presetId)) {
            return false;
        }
        Set<String> blockers = blockedPreset.get(presetId);
        return blockers != null && !blockers.isEmpty();
    }

    public static List<String> getPresetBlockerNames(String presetId, String lang) {
        // Blocker ids whose preset is no longer loaded are skipped, so the name list can be
        // shorter than the blocker set.
        Set<String> blockers = blockedPreset.get(presetId);
        if (blockers == null || blockers.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String id : blockers) {
            DlcPresetEntry entry = PRESETS_BY_ID.get(id);
            if (entry != null) {
                names.add(entry.resolveDisplayName(lang));
            }
        }
        return names;
    }

    /**
     * Reads the map built by the last rebuildBlocks, so it is stale until the next enable change,
     * reload or apply.
     */
    public static boolean isDlcBlocked(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return false;
        }
        Set<String> blockers = blockedDlc.get(identifier);
        return blockers != null && !blockers.isEmpty();
    }

    public static List<String> getDlcBlockerNames(String identifier, String lang) {
        Set<String> blockers = blockedDlc.get(identifier);
        if (blockers == null || blockers.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String id : blockers) {
            DlcPresetEntry entry = PRESETS_BY_ID.get(id);
            if (entry != null) {
                names.add(entry.resolveDisplayName(lang));
            }
        }
        return names;
    }

    /**
     * The rollback must run first because it iterates LAST_APPLIED_IDENTIFIERS, which is cleared
     * right after. Resetting the baseline flag makes the next reload capture a new path baseline.
     */
    public static void clearAll() {
        rollbackLastAppliedToBaseline();
        PRESETS_BY_ID.clear();
        ENABLED_PRESETS.clear();
        LAST_APPLIED_IDENTIFIERS.clear();
        BASELINE_DISABLED_RELATIVE_PATHS.clear();
        APPLIED_DISABLED_RELATIVE_PATHS.clear();
        blockedDlc = new LinkedHashMap<>();
        blockedPreset = new LinkedHashMap<>();
        presetDirty = false;
        baselineDisabledRelativePathsInitialized = false;
    }

    /**
     * Recomputes each status from DLC state, writes it onto the entry and persists the full map.
     * It does not rebuild blocks or overrides.
     */
    public static void syncStatusFromRuntime() {
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        Map<String, DlcPresetStatus> statusMap = new LinkedHashMap<>();
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status = ENABLED_PRESETS.contains(entry.getId())
                    ? computeStatus(entry)
                    : DlcPresetStatus.OFF;
            if (status != entry.getStatus()) {
                entry.setStatus(status);
            }
            statusMap.put(entry.getId(), status);
        }
        DlcPresetStateStore.savePresetStatus(statusMap);
        presetDirty = false;
    }

    /**
     * Replaces the enabled set with the given statuses; presets absent from the map become OFF.
     * Blocks are rebuilt, but no overrides are pushed to the runtime.
     */
    public static void syncStatusFromExternal(Map<String, DlcPresetStatus> statuses) {
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        if (statuses == null) {
            statuses = Map.of();
        }
        Map<String, DlcPresetStatus> normalized = new LinkedHashMap<>();
        ENABLED_PRESETS.clear();
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status = statuses.getOrDefault(entry.getId(), DlcPresetStatus.OFF);
            entry.setStatus(status);
            normalized.put(entry.getId(), status);
            if (status.isEnabled()) {
                ENABLED_PRESETS.add(entry.getId());
            }
        }
        DlcPresetStateStore.savePresetStatus(normalized);
        presetDirty = false;
        rebuildBlocks();
    }

    /**
     * Does nothing while no presets are loaded, so it cannot wipe overrides before the first
     * reload.
     */
    public static void applyOverridesToRuntime() {
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        rebuildBlocks();
        applyOverrides();
    }

    /**
     * The caches are shared across presets within one call, while each preset starts with fresh
     * cycle stacks. Example: conflicts ["config/a.cfg", "someDlc"], where someDlc is a known DLC
     * identifier, yields only "config/a.cfg" when it lies inside the game directory. Presets
     * without any path are left out of the result.
     */
    public static Map<String, Set<String>> getDesiredDisabledRelativePathsByPreset() {
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        Map<String, Set<String>> conflictCache = new LinkedHashMap<>();
        Map<String, Set<String>> result = new LinkedHashMap<>();

        for (String presetId : ENABLED_PRESETS) {
            Set<String> paths = new LinkedHashSet<>();
            for (String token : resolveConflictTokensForPreset(
                    presetId,
                    enableCache,
                    conflictCache,
                    new LinkedHashSet<>(),
                    new LinkedHashSet<>()
            )) {
                String relativePath = normalizeRelativeConflictPath(token);
                if (relativePath != null && !relativePath.isBlank()) {
                    paths.add(relativePath);
                }
            }
            if (!paths.isEmpty()) {
                result.put(presetId, Set.copyOf(paths));
            }
        }
        return result;
    }

    public static boolean hasPendingFileConflictChanges() {
        // Both sides are normalized, so maps that differ only in slash direction, blank values or
        // empty entries compare equal.
        return !normalizeRelativePathMap(APPLIED_DISABLED_RELATIVE_PATHS)
                .equals(normalizeRelativePathMap(getDesiredDisabledRelativePathsByPreset()));
    }

    public static boolean hasAppliedFileConflictChangesFromBaseline() {
        return !normalizeRelativePathMap(BASELINE_DISABLED_RELATIVE_PATHS)
                .equals(normalizeRelativePathMap(APPLIED_DISABLED_RELATIVE_PATHS));
    }

    public static Map<String, Set<String>> getAppliedDisabledRelativePathsByPreset() {
        // Returns a normalized copy with immutable sets, so callers cannot change the internal
        // state through it.
        return copyRelativePathMap(APPLIED_DISABLED_RELATIVE_PATHS);
    }

    public static void setAppliedDisabledRelativePathsByPreset(Map<String, Set<String>> applied) {
        APPLIED_DISABLED_RELATIVE_PATHS.clear();
        // Input is normalized, then entries for presets that are not loaded are dropped.
        APPLIED_DISABLED_RELATIVE_PATHS.putAll(normalizeRelativePathMap(applied));
        filterAppliedDisabledRelativePaths();
    }

    /**
     * Three passes over fresh maps. First, enabled presets contribute their enable identifiers as
     * owners (a PART preset only for items currently enabled) and their conflict identifiers as
     * blocked DLCs. Second, conflicts declared by owned items are blocked too. Third, disabled
     * presets that would enable a blocked DLC inherit its blockers. Example: enabled A enables x,
     * item x conflicts with y, disabled B enables y, giving blockedDlc y={A} and blockedPreset
     * B={A}.
     */
    private static void rebuildBlocks() {
        Map<String, Set<String>> dlcBlockers = new LinkedHashMap<>();
        Map<String, Set<String>> presetBlockers = new LinkedHashMap<>();
        Map<String, Set<String>> activeEnabledOwners = new LinkedHashMap<>();
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        Map<String, Set<String>> conflictCache = new LinkedHashMap<>();

        for (String presetId : ENABLED_PRESETS) {
            DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
            if (preset == null) {
                continue;
            }
            boolean partial = preset.getStatus() == DlcPresetStatus.PART;
            for (String enable : resolveEnableIdentifiersForPreset(preset.getId(), enableCache, new LinkedHashSet<>())) {
                if (enable == null || enable.isBlank()) {
                    continue;
                }
                if (partial) {
                    DlcItem item = DlcRuntimeState.getItemByIdentifier(enable);
                    if (item == null || !item.isEnabled()) {
                        continue;
                    }
                }
                activeEnabledOwners.computeIfAbsent(enable, key -> new LinkedHashSet<>()).add(presetId);
            }
            for (String conflict : resolveConflictIdentifiersForPreset(
                    preset.getId(),
                    enableCache,
                    conflictCache,
                    new LinkedHashSet<>(),
                    new LinkedHashSet<>())) {
                if (conflict == null || conflict.isBlank()) {
                    continue;
                }
                dlcBlockers.computeIfAbsent(conflict, key -> new LinkedHashSet<>()).add(presetId);
            }
        }

        // Conflicts declared by the DLC items themselves are also blocked by the owning presets.
        if (!activeEnabledOwners.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : activeEnabledOwners.entrySet()) {
                String identifier = entry.getKey();
                DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
                if (item == null || item.getConflicts() == null || item.getConflicts().isEmpty()) {
                    continue;
                }
                Set<String> owners = entry.getValue();
                for (String conflict : item.getConflicts()) {
                    if (conflict == null || conflict.isBlank()) {
                        continue;
                    }
                    // An item conflict is not blocked when some active preset itself enables that
                    // identifier, so two enabled presets never block each other's items this way.
                    if (activeEnabledOwners.containsKey(conflict)) {
                        continue;
                    }
                    dlcBlockers.computeIfAbsent(conflict, key -> new LinkedHashSet<>()).addAll(owners);
                }
            }
        }

        // A disabled preset is blocked when it would enable a DLC that an active preset blocks.
        if (!dlcBlockers.isEmpty()) {
            for (DlcPresetEntry preset : PRESETS_BY_ID.values()) {
                if (preset == null || ENABLED_PRESETS.contains(preset.getId())) {
                    continue;
                }
                for (String enable : resolveEnableIdentifiersForPreset(preset.getId(), enableCache, new LinkedHashSet<>())) {
                    if (enable == null || enable.isBlank()) {
                        continue;
                    }
                    Set<String> blockers = dlcBlockers.get(enable);
                    if (blockers == null || blockers.isEmpty()) {
                        continue;
                    }
                    presetBlockers.computeIfAbsent(preset.getId(), key -> new LinkedHashSet<>()).addAll(blockers);
                }
            }
        }

        // Both maps are swapped in at the end, so readers never see a half-built result.
        blockedDlc = dlcBlockers;
        blockedPreset = presetBlockers;
    }

    /**
     * Fresh caches on each call. An enabled preset whose enable list is empty or all blank yields
     * ON. An identifier with no runtime item counts as not enabled, and the first such identifier
     * short-circuits to PART.
     */
    private static DlcPresetStatus computeStatus(DlcPresetEntry entry) {
        if (entry == null) {
            return DlcPresetStatus.OFF;
        }
        if (!ENABLED_PRESETS.contains(entry.getId())) {
            return DlcPresetStatus.OFF;
        }
        boolean allEnabled = true;
        for (String identifier : resolveEnableIdentifiersForPreset(entry.getId(), new LinkedHashMap<>(), new LinkedHashSet<>())) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null || !item.isEnabled()) {
                allEnabled = false;
                break;
            }
        }
        return allEnabled ? DlcPresetStatus.ON : DlcPresetStatus.PART;
    }

    private static void updateEntryStatusesFromRuntime() {
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status = ENABLED_PRESETS.contains(entry.getId())
                    ? computeStatus(entry)
                    : DlcPresetStatus.OFF;
            if (status != entry.getStatus()) {
                entry.setStatus(status);
            }
        }
    }

    /**
     * Unknown or null ids are ignored, and the status is only written when it differs.
     */
    private static void updateEntryStatus(String id, DlcPresetStatus status) {
        if (id == null) {
            return;
        }
        DlcPresetEntry entry = PRESETS_BY_ID.get(id);
        if (entry == null) {
            return;
        }
        if (status != entry.getStatus()) {
            entry.setStatus(status);
        }
    }

    /**
     * Builds the desired enables and disables from the enabled presets, pushes them as overrides,
     * then restores baseline for identifiers overridden last time but absent now. A PART preset
     * only keeps its currently enabled items, so it never forces on its missing parts.
     */
    private static void applyOverrides() {
        Set<String> desiredEnable = new LinkedHashSet<>();
        Set<String> desiredDisableIdentifiers = new LinkedHashSet<>();
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        Map<String, Set<String>> conflictCache = new LinkedHashMap<>();

        for (String presetId : ENABLED_PRESETS) {
            DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
            if (preset == null) {
                continue;
            }
            boolean partial = preset.getStatus() == DlcPresetStatus.PART;
            for (String enable : resolveEnableIdentifiersForPreset(preset.getId(), enableCache, new LinkedHashSet<>())) {
                if (enable == null || enable.isBlank()) {
                    continue;
                }
                if (partial) {
                    DlcItem item = DlcRuntimeState.getItemByIdentifier(enable);
                    if (item != null && item.isEnabled()) {
                        desiredEnable.add(enable);
                    }
                } else {
                    desiredEnable.add(enable);
                }
            }
            for (String conflict : resolveConflictIdentifiersForPreset(
                    preset.getId(),
                    enableCache,
                    conflictCache,
                    new LinkedHashSet<>(),
                    new LinkedHashSet<>())) {
                if (conflict == null || conflict.isBlank()) {
                    continue;
                }
                desiredDisableIdentifiers.add(conflict);
            }
        }

        // Item-level conflicts are added before the dependent expansion, so their dependents are
        // disabled as well.
        desiredDisableIdentifiers.addAll(collectInfoConflicts(desiredEnable));
        desiredDisableIdentifiers = expandDisabledByDependents(desiredDisableIdentifiers);
        // A disable wins over an enable. After this step the enable set, the disable set and
        // toDisable are disjoint, so the three loops below never override the same identifier
        // twice.
        desiredEnable.removeAll(desiredDisableIdentifiers);

        // Identifiers touched last time but no longer wanted are restored to their baseline.
        Set<String> toDisable = new LinkedHashSet<>(LAST_APPLIED_IDENTIFIERS);
        Set<String> desiredAll = new LinkedHashSet<>(desiredEnable);
        desiredAll.addAll(desiredDisableIdentifiers);
        toDisable.removeAll(desiredAll);

        for (String identifier : desiredEnable) {
            // Lookups are by identifier, while overrides are keyed by the item's id; identifiers
            // with no runtime item are skipped but still recorded as applied.
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item != null) {
                DlcRuntimeState.setOverride(item.getId(), true);
            }
        }
        for (String identifier : desiredDisableIdentifiers) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item != null) {
                DlcRuntimeState.setOverride(item.getId(), false);
            }
        }
        for (String identifier : toDisable) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item != null) {
                Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
                // With a recorded baseline the override is pinned to it; otherwise the override is
                // removed so the item falls back to its default.
                if (baseline != null) {
                    DlcRuntimeState.setOverride(item.getId(), baseline);
                } else {
                    DlcRuntimeState.clearOverride(item.getId());
                }
            }
        }

        LAST_APPLIED_IDENTIFIERS.clear();
        LAST_APPLIED_IDENTIFIERS.addAll(desiredAll);
    }

    /**
     * Public wrapper using throwaway caches, so each call reflects the current presets.
     */
    public static Set<String> resolveEffectiveEnableIdentifiers(String presetId) {
        return resolveEnableIdentifiersForPreset(presetId, new LinkedHashMap<>(), new LinkedHashSet<>());
    }

    public static Set<String> resolveEffectiveConflictIdentifiers(String presetId) {
        return resolveConflictIdentifiersForPreset(
                presetId,
                new LinkedHashMap<>(),
                new LinkedHashMap<>(),
                new LinkedHashSet<>(),
                new LinkedHashSet<>()
        );
    }

    /**
     * Memoized per cache; the stack holds presets on the current path, and a preset seen again
     * returns empty. For A enabling "preset:B" and B enabling [x], A resolves to [x]. Plain tokens
     * are kept trimmed and verbatim, even if no DLC item matches them.
     */
    private static Set<String> resolveEnableIdentifiersForPreset(
            String presetId,
            Map<String, Set<String>> cache,
            Set<String> stack) {
        if (presetId == null || presetId.isBlank()) {
            return Set.of();
        }
        Set<String> cached = cache.get(presetId);
        if (cached != null) {
            return cached;
        }
        // Guards against cyclic preset references.
        if (!stack.add(presetId)) {
            return Set.of();
        }

        DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
        if (preset == null) {
            // The preset is popped from the stack before the early return, so sibling references
            // to it are not mistaken for cycles.
            stack.remove(presetId);
            return Set.of();
        }

        Set<String> result = new LinkedHashSet<>();
        for (String token : preset.getEnable()) {
            String value = normalizeToken(token);
            if (value.isBlank()) {
                continue;
            }
            String refPresetId = resolvePresetReference(value);
            if (refPresetId != null) {
                result.addAll(resolveEnableIdentifiersForPreset(refPresetId, cache, stack));
                continue;
            }
            result.add(value);
        }
        stack.remove(presetId);
        // The result is stored as an unmodifiable copy, because cached sets are handed out to
        // several callers.
        Set<String> unmodifiable = Collections.unmodifiableSet(new LinkedHashSet<>(result));
        cache.put(presetId, unmodifiable);
        return unmodifiable;
    }

    /**
     * Returns raw conflict tokens, both identifiers and path strings. A referenced preset
     * contributes its enable set, not its own conflicts, and enableStack is shared across that
     * expansion.
     */
    private static Set<String> resolveConflictTokensForPreset(
            String presetId,
            Map<String, Set<String>> enableCache,
            Map<String, Set<String>> conflictCache,
            Set<String> stack,
            Set<String> enableStack) {
        if (presetId == null || presetId.isBlank()) {
            return Set.of();
        }
        Set<String> cached = conflictCache.get(presetId);
        if (cached != null) {
            return cached;
        }
        if (!stack.add(presetId)) {
            return Set.of();
        }

        DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
        if (preset == null) {
            stack.remove(presetId);
            return Set.of();
        }

        Set<String> result = new LinkedHashSet<>();
        for (String token : preset.getConflicts()) {
            String value = normalizeToken(token);
            if (value.isBlank()) {
                continue;
            }
            // A referenced preset conflicts with everything it would enable.
            String refPresetId = resolvePresetReference(value);
            if (refPresetId != null) {
                result.addAll(resolveEnableIdentifiersForPreset(refPresetId, enableCache, enableStack));
                continue;
            }
            result.add(value);
        }
        stack.remove(presetId);
        Set<String> unmodifiable = Collections.unmodifiableSet(new LinkedHashSet<>(result));
        conflictCache.put(presetId, unmodifiable);
        return unmodifiable;
    }

    /**
     * Keeps only tokens that name a known DLC item, dropping path tokens; an empty token set is
     * returned as is.
     */
    private static Set<String> resolveConflictIdentifiersForPreset(
            String presetId,
            Map<String, Set<String>> enableCache,
            Map<String, Set<String>> conflictCache,
            Set<String> stack,
            Set<String> enableStack) {
        Set<String> tokens = resolveConflictTokensForPreset(
                presetId,
                enableCache,
                conflictCache,
                stack,
                enableStack
        );
        if (tokens.isEmpty()) {
            return tokens;
        }
        Set<String> identifiers = new LinkedHashSet<>();
        for (String token : tokens) {
            if (isIdentifierConflictToken(token)) {
                identifiers.add(token);
            }
        }
        return Collections.unmodifiableSet(identifiers);
    }

    /**
     * Example: "preset:Foo" resolves Foo as a preset even if a DLC item Foo exists; a bare "Foo"
     * matching both returns null and stays a DLC identifier. A prefix with nothing after it
     * returns null, so callers keep that token literally.
     */
    private static String resolvePresetReference(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        // The prefix forces a preset lookup; without it a matching DLC identifier wins.
        boolean forcedPreset = false;
        String value = token.trim();
        if (value.regionMatches(true, 0, PRESET_REF_PREFIX, 0, PRESET_REF_PREFIX.length())) {
            forcedPreset = true;
            value = value.substring(PRESET_REF_PREFIX.length()).trim();
            if (value.isBlank()) {
                return null;
            }
        }
        String resolved = findPresetId(value);
        if (resolved == null) {
            return null;
        }
        if (forcedPreset) {
            return resolved;
        }
        if (DlcRuntimeState.getItemByIdentifier(value) != null) {
            return null;
        }
        return resolved;
    }

    /**
     * An exact id match is tried first; after that, the first preset in map order whose id or file
     * name matches ignoring case wins.
     */
    private static String findPresetId(String value) {
        DlcPresetEntry exact = PRESETS_BY_ID.get(value);
        if (exact != null && exact.getId() != null && !exact.getId().isBlank()) {
            return exact.getId();
        }
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null || entry.getId() == null || entry.getId().isBlank()) {
                continue;
            }
            if (entry.getId().equalsIgnoreCase(value)) {
                return entry.getId();
            }
            if (entry.getFileName() != null
                    && !entry.getFileName().isBlank()
                    && entry.getFileName().equalsIgnoreCase(value)) {
                return entry.getId();
            }
        }
        return null;
    }

    /**
     * Null becomes the empty string so callers only need a blank check.
     */
    private static String normalizeToken(String token) {
        if (token == null) {
            return "";
        }
        return token.trim();
    }

    /**
     * Decided by runtime lookup, so the same token can change class when the set of DLC items
     * changes.
     */
    private static boolean isIdentifierConflictToken(String token) {
        String value = normalizeToken(token);
        if (value.isBlank()) {
            return false;
        }
        return DlcRuntimeState.getItemByIdentifier(value) != null;
    }

    /**
     * Rejects DLC identifiers, unparseable or absolute paths, and anything resolving outside the
     * game directory, which also covers "../" escapes. Path.startsWith compares whole name
     * elements, so a sibling directory whose name merely begins with the game directory's name is
     * not accepted. The result always uses forward slashes.
     */
    private static String normalizeRelativeConflictPath(String token) {
        String value = normalizeToken(token);
        if (value.isBlank()) {
            return null;
        }
        if (DlcRuntimeState.getItemByIdentifier(value) != null) {
            return null;
        }
        Path rawPath = DlcPaths.parsePathLenient(value);
        if (rawPath == null || rawPath.isAbsolute()) {
            return null;
        }
        Path gameDir = DlcPaths.gameDir();
        if (gameDir == null) {
            return null;
        }
        Path resolved = DlcPaths.resolveAgainstGameDir(value);
        if (resolved == null) {
            return null;
        }
        // Only paths inside the game directory are accepted.
        Path normalizedGameDir = gameDir.toAbsolutePath().normalize();
        if (!resolved.startsWith(normalizedGameDir)) {
            return null;
        }
        return normalizedGameDir.relativize(resolved).toString().replace('\\', '/');
    }

    /**
     * Collects conflicts declared by the enabled items themselves, skipping any that are also in
     * the enabled set and any identifier with no runtime item.
     */
    private static Set<String> collectInfoConflicts(Set<String> enabledIdentifiers) {
        Set<String> result = new LinkedHashSet<>();
        if (enabledIdentifiers == null || enabledIdentifiers.isEmpty()) {
            return result;
        }
        for (String identifier : enabledIdentifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null) {
                continue;
            }
            List<String> conflicts = item.getConflicts();
            if (conflicts == null || conflicts.isEmpty()) {
                continue;
            }
            for (String conflict : conflicts) {
                if (conflict == null || conflict.isBlank()) {
                    continue;
                }
                if (!enabledIdentifiers.contains(conflict)) {
                    result.add(conflict);
                }
            }
        }
        return result;
    }

    // Disabling a DLC also disables everything that depends on it, transitively.
    private static Set<String> expandDisabledByDependents(Set<String> disabledIdentifiers) {
        // Breadth-first over runtime dependents. Identifiers without an item are still kept but
        // not expanded. expanded.add decides whether an item is queued, so dependency cycles end.
        // Example: disabling c, where d depends on c and e depends on d, yields {c, d, e}.
        Set<String> expanded = new LinkedHashSet<>();
        if (disabledIdentifiers == null || disabledIdentifiers.isEmpty()) {
            return expanded;
        }
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        for (String identifier : disabledIdentifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            expanded.add(identifier);
            DlcItem root = DlcRuntimeState.getItemByIdentifier(identifier);
            if (root != null) {
                queue.add(root);
            }
        }
        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            if (current == null || current.getIdentifier() == null || current.getIdentifier().isBlank()) {
                continue;
            }
            for (DlcItem dependent : DlcRuntimeState.getDependents(current.getIdentifier())) {
                if (dependent == null || dependent.getIdentifier() == null || dependent.getIdentifier().isBlank()) {
                    continue;
                }
                if (expanded.add(dependent.getIdentifier())) {
                    queue.add(dependent);
                }
            }
        }
        return expanded;
    }

    /**
     * Uses the same baseline-or-clear rule as applyOverrides; the caller must clear
     * LAST_APPLIED_IDENTIFIERS afterward.
     */
    private static void rollbackLastAppliedToBaseline() {
        if (LAST_APPLIED_IDENTIFIERS.isEmpty()) {
            return;
        }
        for (String identifier : LAST_APPLIED_IDENTIFIERS) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null) {
                continue;
            }
            Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
            if (baseline != null) {
                DlcRuntimeState.setOverride(item.getId(), baseline);
            } else {
                DlcRuntimeState.clearOverride(item.getId());
            }
        }
    }

    /**
     * Keeps applied paths only for presets still loaded; a null key is removed too.
     */
    private static void filterAppliedDisabledRelativePaths() {
        APPLIED_DISABLED_RELATIVE_PATHS.entrySet()
                .removeIf(entry -> entry.getKey() == null || !PRESETS_BY_ID.containsKey(entry.getKey()));
    }

    private static Map<String, Set<String>> copyRelativePathMap(Map<String, Set<String>> source) {
        return normalizeRelativePathMap(source);
    }

    /**
     * Drops blank keys, blank values and presets left without any values, and converts backslashes
     * to forward slashes; the values are stored as immutable sets.
     */
    private static Map<String, Set<String>> normalizeRelativePathMap(Map<String, Set<String>> source) {
        Map<String, Set<String>> normalized = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) {
            return normalized;
        }
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
            String presetId = entry.getKey();
            if (presetId == null || presetId.isBlank()) {
                continue;
            }
            Set<String> values = new LinkedHashSet<>();
            if (entry.getValue() != null) {
                for (String value : entry.getValue()) {
                    if (value == null || value.isBlank()) {
                        continue;
                    }
                    values.add(value.replace('\\', '/'));
                }
            }
            if (!values.isEmpty()) {
                normalized.put(presetId, Set.copyOf(values));
            }
        }
        return normalized;
    }
}
