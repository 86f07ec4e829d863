/*
 * Applies a list of enable/disable choices to the game folders by copying each enabled item's
 * sources into its targets, deleting or restoring what a disabled item had placed, and then moving
 * preset conflict paths into or out of a "disabled" folder. `apply` is the only entry point. For
 * the length of one call it puts an `ApplyContext` in a thread-local, so deep file helpers can add
 * error messages and flag work handed to the helper process without passing it around. Each item's
 * applied paths are stored in `DlcConfig` as game-relative strings and read back on a later
 * disable. `DlcConfig.save()` runs once, after all items and preset paths are processed. Any file
 * operation that fails directly is scheduled with `DlcFileOpsHelperClient`, and any such
 * scheduling forces a restart.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stateless holder of static methods; all per-call state lives in the thread-local context or in
 * `DlcConfig`.
 */
public class DlcApplier {
    /**
     * Messages from `removeItem`, which `apply` appends to its own list after the "Disabled" line.
     */
    private record RemovalResult(List<String> messages) {
    }

    /**
     * `messages` is the same list that `apply` returns, so `recordApplyFailure` writes straight
     * into the result. `helperScheduled` is set by `markHelperScheduled` whenever a copy, move or
     * delete had to be scheduled with the helper process.
     */
    private static final class ApplyContext {
        private final List<String> messages;
        private boolean helperScheduled;

        private ApplyContext(List<String> messages) {
            this.messages = messages;
        }
    }

    /**
     * `requiresRestart` is also forced true whenever `helperScheduled` is true, because scheduled
     * operations only finish later.
     */
    public record ApplyResult(List<String> messages, boolean requiresRestart, boolean hotReloaded, boolean helperScheduled) {
    }

    /**
     * Content written into a marker file when a config target did not exist before enabling;
     * `isMissingMarker` accepts either this content or a ".missing" file name.
     */
    private static final String CONFIG_MISSING_MARKER = "__dlc_config_missing__";
    /**
     * Set only inside `apply` and removed in its finally block, so outside a call
     * `recordApplyFailure` and `markHelperScheduled` find null and do nothing.
     */
    private static final ThreadLocal<ApplyContext> CURRENT_APPLY_CONTEXT = new ThreadLocal<>();

    /**
     * Items are processed in list order, then preset conflict paths, then the config is saved. An
     * exception escaping the loop skips the save but still clears the thread-local.
     */
    public static ApplyResult apply(List<DlcItem> items, ApplyMode mode) {
        List<String> messages = new ArrayList<>();
        boolean requiresRestart = false;
        boolean attemptedHotReload = false;
        ApplyContext context = new ApplyContext(messages);
        CURRENT_APPLY_CONTEXT.set(context);

        try {
            for (DlcItem item : items) {
                DlcConfig.DlcState previous = DlcConfig.getState(item.getId());
                // With no stored state the item counts as previously disabled, so its first enable
                // adds the "Enabled" message and backs up existing targets.
                boolean wasEnabled = previous != null && previous.enabled;

                // For mods, gun packs and config items the comparison is against the baseline from
                // `DlcRuntimeState` when one exists, not against the stored state. Example:
                // baseline enabled, stored disabled, now enabled again gives baseline == enabled,
                // so no restart is needed even though the state changed.
                if (requiresRestartOnToggle(item)) {
                    Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
                    if (baseline != null) {
                        if (baseline != item.isEnabled()) {
                            requiresRestart = true;
                        }
                    } else if (item.isEnabled() != wasEnabled) {
                        requiresRestart = true;
                    }
                }

                // An item that is already enabled is still re-copied, which refreshes its files;
                // only the message and the backup of pre-existing targets depend on `wasEnabled`.
                if (item.isEnabled()) {
                    if (!wasEnabled) {
                        messages.add("Enabled " + item.getName());
                    }
                    List<Path> statePaths = applyItem(item, wasEnabled);
                    // If nothing was written (for example the first copy failed), the previous
                    // state is left untouched rather than recorded as enabled with no targets.
                    if (!statePaths.isEmpty()) {
                        DlcConfig.DlcState state = new DlcConfig.DlcState();
                        state.enabled = true;
                        // Paths are stored game-relative where possible so `resolveStoredPath` can
                        // rebuild them against the game directory later.
                        state.appliedTargets = statePaths.stream()
                                .map(DlcApplier::toGameRelativePath)
                                .toList();
                        DlcConfig.setState(item.getId(), state);
                    }
                } else if (wasEnabled) {
                    messages.add("Disabled " + item.getName());
                    // Removal works only from the paths recorded in the previous state. The state
                    // is reset to disabled even if some deletions failed; those failures appear
                    // only as messages.
                    RemovalResult removal = removeItem(item, previous);
                    messages.addAll(removal.messages());

                    DlcConfig.DlcState state = new DlcConfig.DlcState();
                    state.enabled = false;
                    state.appliedTargets = List.of();
                    DlcConfig.setState(item.getId(), state);
                } else {
                    // An item that stays disabled still gets an explicit disabled entry with no
                    // targets.
                    DlcConfig.DlcState state = new DlcConfig.DlcState();
                    state.enabled = false;
                    state.appliedTargets = List.of();
                    DlcConfig.setState(item.getId(), state);
                }
            }

            PresetConflictPathResult presetPathResult = applyPresetConflictPaths();
            if (!presetPathResult.messages().isEmpty()) {
                messages.addAll(presetPathResult.messages());
            }
            // A change counts toward a restart only when the runtime state reports that the
            // applied conflict set differs from its baseline.
            if (presetPathResult.changed() && DlcPresetRuntimeState.hasAppliedFileConflictChangesFromBaseline()) {
                requiresRestart = true;
            }
        } finally {
            CURRENT_APPLY_CONTEXT.remove();
        }

        // Read after the finally block, because the context object itself stays valid after the
        // thread-local is cleared.
        requiresRestart = requiresRestart || context.helperScheduled;
        DlcConfig.save();
        return new ApplyResult(messages, requiresRestart, attemptedHotReload, context.helperScheduled);
    }

    private record PresetConflictPathResult(List<String> messages, boolean changed) {
    }

    /**
     * When the preset feature is off, the desired map is empty, so every currently disabled path
     * is restored. Paths are compared as unions across presets. Example: current {a,b} and desired
     * {b,c} restore a, disable c and leave b alone.
     */
    private static PresetConflictPathResult applyPresetConflictPaths() {
        Map<String, Set<String>> desiredByPreset = DlcPathConfig.isPresetFuncOn()
                ? DlcPresetRuntimeState.getDesiredDisabledRelativePathsByPreset()
                : Map.of();
        Map<String, Set<String>> currentByPreset = DlcPresetRuntimeState.getAppliedDisabledRelativePathsByPreset();
        // Identical maps mean nothing to move, and the recorded state is not rewritten.
        if (currentByPreset.equals(desiredByPreset)) {
            return new PresetConflictPathResult(List.of(), false);
        }

        List<String> messages = new ArrayList<>();
        boolean changed = false;
        Set<String> current = unionRelativePaths(currentByPreset);
        Set<String> desired = unionRelativePaths(desiredByPreset);
        Set<String> restored = new LinkedHashSet<>();
        Set<String> disabled = new LinkedHashSet<>();

        Set<String> toRestore = new LinkedHashSet<>(current);
        toRestore.removeAll(desired);
        for (String relative : toRestore) {
            if (restorePresetConflictPath(relative, messages)) {
                restored.add(relative);
                changed = true;
            }
        }

        Set<String> toDisable = new LinkedHashSet<>(desired);
        toDisable.removeAll(current);
        for (String relative : toDisable) {
            if (disablePresetConflictPath(relative, messages)) {
                disabled.add(relative);
                changed = true;
            }
        }

        // The recorded map is rebuilt from what actually succeeded, so a failed move keeps its old
        // status and is tried again on the next apply.
        DlcPresetRuntimeState.setAppliedDisabledRelativePathsByPreset(updateAppliedRelativePathsByPreset(
                currentByPreset,
                desiredByPreset,
                restored,
                disabled
        ));
        return new PresetConflictPathResult(messages, changed);
    }

    /**
     * Moves a game path into the disabled folder. It returns true when the path ends up there,
     * including when it was already moved (target gone, backup present). It returns false when
     * neither side can be resolved or the move fails.
     */
    private static boolean disablePresetConflictPath(String relative, List<String> messages) {
        Path target = resolvePresetConflictTarget(relative);
        Path backup = resolvePresetConflictBackup(relative);
        if (target == null || backup == null) {
            return false;
        }
        if (!Files.exists(target)) {
            if (Files.exists(backup)) {
                return true;
            }
            // A target that is absent because the helper still has a move pending counts as
            // disabled only if cancelling that move succeeds and the backup already exists.
            if (DlcFileOpsHelperClient.cancelPendingOperation(target, "move") && Files.exists(backup)) {
                return true;
            }
            return false;
        }
        try {
            // Any stale backup is deleted first, so the replacing move does not run into an
            // existing non-empty directory.
            deleteRecursiveIfExists(backup);
            if (backup.getParent() != null) {
                Files.createDirectories(backup.getParent());
            }
            moveWithHelperFallback(target, backup, true);
            // Empty folders left behind are pruned up to, but not including, the game directory
            // and the disabled root.
            cleanupEmptyParents(target.getParent(), DlcPaths.gameDir());
            cleanupEmptyParents(backup.getParent(), DlcTmpPaths.resolve(DlcPaths.dlcRoot(), "disabled"));
            return true;
        } catch (IOException exception) {
            String message = exception.getMessage();
            // Uses the exception text when present; otherwise falls back to a generic line naming
            // the relative path.
            if (message != null && !message.isBlank()) {
                messages.add(message);
            } else {
                messages.add("Failed to disable preset conflict path: " + relative);
            }
            recordApplyFailure(exception);
            return false;
        }
    }

    /**
     * Mirror of `disablePresetConflictPath`, moving the backup back over the game path. Only the
     * backup side's empty parents are pruned, because the target side has just been filled.
     */
    private static boolean restorePresetConflictPath(String relative, List<String> messages) {
        Path target = resolvePresetConflictTarget(relative);
        Path backup = resolvePresetConflictBackup(relative);
        if (target == null || backup == null) {
            return false;
        }
        if (!Files.exists(backup)) {
            if (Files.exists(target)) {
                return true;
            }
            // Same pending-move check as on disable, applied to the backup path.
            if (DlcFileOpsHelperClient.cancelPendingOperation(backup, "move") && Files.exists(target)) {
                return true;
            }
            return false;
        }
        try {
            // Anything now sitting at the game path is deleted so the restored copy replaces it
            // fully.
            deleteRecursiveIfExists(target);
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            moveWithHelperFallback(backup, target, true);
            cleanupEmptyParents(backup.getParent(), DlcTmpPaths.resolve(DlcPaths.dlcRoot(), "disabled"));
            return true;
        } catch (IOException exception) {
            String message = exception.getMessage();
            if (message != null && !message.isBlank()) {
                messages.add(message);
            } else {
                messages.add("Failed to restore preset conflict path: " + relative);
            }
            recordApplyFailure(exception);
            return false;
        }
    }

    /**
     * Returns null for blank input, a missing game directory, an unresolvable path, or a result
     * outside the normalized game directory, and callers then skip the path.
     */
    private static Path resolvePresetConflictTarget(String relative) {
        if (relative == null || relative.isBlank()) {
            return null;
        }
        Path gameDir = DlcPaths.gameDir();
        if (gameDir == null) {
            return null;
        }
        Path resolved = DlcPaths.resolveAgainstGameDir(relative);
        if (resolved == null) {
            return null;
        }
        // Only paths inside the game directory may be moved.
        Path normalizedGameDir = gameDir.toAbsolutePath().normalize();
        return resolved.startsWith(normalizedGameDir) ? resolved : null;
    }

    /**
     * The backup mirrors the relative path under the disabled root; null here also makes both move
     * directions skip the path.
     */
    private static Path resolvePresetConflictBackup(String relative) {
        if (relative == null || relative.isBlank()) {
            return null;
        }
        Path dlcRoot = DlcPaths.dlcRoot();
        if (dlcRoot == null) {
            return null;
        }
        Path disabledRoot = DlcTmpPaths.resolve(dlcRoot, "disabled");
        if (disabledRoot == null) {
            return null;
        }
        return disabledRoot.resolve(relative).normalize();
    }

    /**
     * Null maps, empty maps and null sets all give an empty result; insertion order is kept so
     * moves happen in a stable order.
     */
    private static Set<String> unionRelativePaths(Map<String, Set<String>> byPreset) {
        Set<String> result = new LinkedHashSet<>();
        if (byPreset == null || byPreset.isEmpty()) {
            return result;
        }
        for (Set<String> paths : byPreset.values()) {
            if (paths != null) {
                result.addAll(paths);
            }
        }
        return result;
    }

    /**
     * Decides per path which presets own it after this apply. A path in both sets takes its
     * desired owners. A path only desired is recorded only if it was actually disabled. A path
     * only current stays with its current owners unless it was restored. Example: restoring a
     * fails, so a stays recorded under its old presets.
     */
    private static Map<String, Set<String>> updateAppliedRelativePathsByPreset(Map<String, Set<String>> currentByPreset,
                                                                               Map<String, Set<String>> desiredByPreset,
                                                                               Set<String> restored,
                                                                               Set<String> disabled) {
        Map<String, Set<String>> next = new LinkedHashMap<>();
        Set<String> current = unionRelativePaths(currentByPreset);
        Set<String> desired = unionRelativePaths(desiredByPreset);
        Set<String> all = new LinkedHashSet<>(current);
        all.addAll(desired);
        for (String relative : all) {
            boolean currentHas = current.contains(relative);
            boolean desiredHas = desired.contains(relative);
            if (currentHas && desiredHas) {
                assignRelativePathOwners(next, desiredByPreset, relative);
            } else if (!currentHas && desiredHas) {
                if (disabled.contains(relative)) {
                    assignRelativePathOwners(next, desiredByPreset, relative);
                }
            } else if (currentHas && !desiredHas && !restored.contains(relative)) {
                assignRelativePathOwners(next, currentByPreset, relative);
            }
        }
        return next;
    }

    /**
     * A path listed by several presets is added under each of them; entries with blank names or
     * null sets are skipped.
     */
    private static void assignRelativePathOwners(Map<String, Set<String>> target,
                                                 Map<String, Set<String>> ownersByPreset,
                                                 String relative) {
        if (relative == null || relative.isBlank() || ownersByPreset == null || ownersByPreset.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : ownersByPreset.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) {
                continue;
            }
            if (entry.getValue().contains(relative)) {
                target.computeIfAbsent(entry.getKey(), unused -> new LinkedHashSet<>()).add(relative);
            }
        }
    }

    /**
     * Walks upward from `start`, deleting each directory while it is empty, and stops at
     * `stopExclusive`, at a non-directory, at a non-empty directory or on any I/O error. Example:
     * with stop game and start game/a/b both empty, b and then a are deleted.
     */
    private static void cleanupEmptyParents(Path start, Path stopExclusive) {
        if (start == null) {
            return;
        }
        Path stop = (stopExclusive == null) ? null : stopExclusive.toAbsolutePath().normalize();
        Path current = start.toAbsolutePath().normalize();
        // Both paths are made absolute and normalized so that `equals` can match the stop
        // directory.
        while (current != null && !current.equals(stop)) {
            try {
                if (!Files.isDirectory(current)) {
                    return;
                }
                if (!isDirectoryEmpty(current)) {
                    return;
                }
                Files.deleteIfExists(current);
            } catch (IOException ignored) {
                return;
            }
            current = current.getParent();
        }
    }

    private static boolean isDirectoryEmpty(Path path) throws IOException {
        // The stream is closed by try-with-resources so the directory handle is released before a
        // possible delete.
        try (Stream<Path> stream = Files.list(path)) {
            return stream.findAny().isEmpty();
        }
    }

    /**
     * These kinds only take effect on restart; other kinds are assumed not to need one here.
     */
    private static boolean requiresRestartOnToggle(DlcItem item) {
        return item.getType() == DlcType.MOD
                || item.getType() == DlcType.TACZ_PACK
                || DlcConfigDlcSupport.isConfigType(item);
    }

    /**
     * Returns the paths actually written. An IOException is recorded as a message and the paths
     * copied before it are still returned, except for config items, whose list is lost on failure.
     */
    private static List<Path> applyItem(DlcItem item, boolean wasEnabled) {
        List<Path> statePaths = new ArrayList<>();
        try {
            // UNKNOWN items use their own raw target; every other type goes to fixed roots in the
            // switch below.
            if (item.getType() == DlcType.UNKNOWN) {
                Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
                if (target == null) {
                    return statePaths;
                }
                List<Path> sources = item.getSourcePaths();
                if (sources.isEmpty()) {
                    return statePaths;
                }
                boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), target, sources.get(0));
                // Several sources need a directory target; several sources with a single-file
                // target are skipped and nothing is written.
                if (!dirTarget && sources.size() > 1) {
                    return statePaths;
                }
                if (DlcConfigDlcSupport.isConfigType(item)) {
                    return applyConfigItem(item, sources, target, dirTarget, wasEnabled);
                }
                if (dirTarget) {
                    Files.createDirectories(target);
                    for (Path source : sources) {
                        if (source == null) {
                            continue;
                        }
                        Path resolved = target.resolve(source.getFileName().toString());
                        // The backup is taken only on first enable, so re-applying overwrites the
                        // item's own earlier copy without backing it up again.
                        if (!wasEnabled && Files.exists(resolved)) {
                            backupExisting(resolved);
                        }
                        copyRecursive(source, resolved);
                        statePaths.add(resolved);
                    }
                } else {
                    Path parent = target.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    Path source = sources.get(0);
                    if (!wasEnabled && Files.exists(target)) {
                        backupExisting(target);
                    }
                    copyRecursive(source, target);
                    statePaths.add(target);
                }
                return statePaths;
            }
            // Resource packs and data packs may have several roots; a copy goes into each one and
            // each copy is recorded.
            List<Path> targetDirs = switch (item.getType()) {
                case MOD -> List.of(DlcPaths.modsDir());
                case RESOURCE_PACK -> DlcPathConfig.getResourcepackRoots();
                case DATA_PACK -> DlcPathConfig.getDatapackRoots();
                case TACZ_PACK -> List.of(DlcPaths.taczDir());
                default -> List.of();
            };
            for (Path targetDir : targetDirs) {
                Files.createDirectories(targetDir);
                Path target = targetDir.resolve(item.getSourcePath().getFileName().toString());
                if (!wasEnabled && Files.exists(target)) {
                    backupExisting(target);
                }
                copyRecursive(item.getSourcePath(), target);
                statePaths.add(target);
            }
        } catch (IOException exception) {
            recordApplyFailure(exception);
        }
        return statePaths;
    }

    /**
     * Records the backup or marker path for each target instead of the target itself, in the same
     * order that `resolveConfigTargets` rebuilds the targets, so `restoreConfigItem` can pair them
     * by index.
     */
    private static List<Path> applyConfigItem(DlcItem item, List<Path> sources, Path targetRoot, boolean dirTarget, boolean wasEnabled) throws IOException {
        List<Path> statePaths = new ArrayList<>();
        if (dirTarget) {
            Files.createDirectories(targetRoot);
            for (Path source : sources) {
                if (source == null) {
                    continue;
                }
                Path target = targetRoot.resolve(source.getFileName().toString());
                // The pre-existing content is captured before the copy overwrites it.
                Path statePath = backupConfigTarget(item.getId(), target, !wasEnabled);
                copyRecursive(source, target);
                statePaths.add(statePath);
            }
        } else {
            Path parent = targetRoot.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Path source = sources.get(0);
            Path statePath = backupConfigTarget(item.getId(), targetRoot, !wasEnabled);
            copyRecursive(source, targetRoot);
            statePaths.add(statePath);
        }
        return statePaths;
    }

    /**
     * Backs up the current config target, or writes a marker file when the target did not exist,
     * and returns the path that should be stored in the item state.
     */
    private static Path backupConfigTarget(String itemId, Path target, boolean shouldCreate) throws IOException {
        // `shouldCreate` is true only on first enable. It clears any old backup and marker so only
        // one of them remains, then snapshots the target or writes the marker. On re-apply the
        // existing snapshot is kept, and the marker wins if present.
        Path backupPath = DlcConfigDlcSupport.backupPathForItemTarget(itemId, target);
        Path markerPath = DlcConfigDlcSupport.missingMarkerPath(backupPath);
        if (shouldCreate) {
            deleteRecursiveIfExists(backupPath);
            deleteRecursiveIfExists(markerPath);
            Files.createDirectories(DlcConfigDlcSupport.backupRootForItem(itemId));
            if (Files.exists(target)) {
                copyRecursive(target, backupPath);
                return backupPath;
            }
            Files.writeString(markerPath, CONFIG_MISSING_MARKER);
            return markerPath;
        }
        if (Files.exists(markerPath)) {
            return markerPath;
        }
        return backupPath;
    }

    /**
     * With no recorded targets nothing is deleted. Config items are restored from their backups
     * instead of deleted. Errors whose text starts with "Failed to " are kept as they are, and the
     * other failed paths are joined into one line, e.g. "Failed to remove some files for X:
     * mods/a.jar, mods/b.jar".
     */
    private static RemovalResult removeItem(DlcItem item, DlcConfig.DlcState previous) {
        List<String> messages = new ArrayList<>();
        if (previous == null || previous.appliedTargets == null) {
            return new RemovalResult(messages);
        }
        if (DlcConfigDlcSupport.isConfigType(item)) {
            restoreConfigItem(item, previous, messages);
            return new RemovalResult(messages);
        }
        List<String> failedPaths = new ArrayList<>();
        for (String pathString : previous.appliedTargets) {
            Path resolved = resolveStoredPath(pathString);
            try {
                deleteRecursive(resolved);
            } catch (IOException exception) {
                String message = exception.getMessage();
                if (message != null && message.startsWith("Failed to ")) {
                    messages.add(message);
                } else if (resolved != null) {
                    failedPaths.add(toGameRelativePath(resolved));
                }
            }
        }
        if (!failedPaths.isEmpty()) {
            messages.add("Failed to remove some files for " + item.getName() + ": " + String.join(", ", failedPaths));
        }
        return new RemovalResult(messages);
    }

    /**
     * Targets are recomputed from the item and paired by index with the stored state paths. A
     * missing or blank entry falls back, in order, to the item's marker, then the item's backup,
     * then the marker or backup from `backupPathForTarget`.
     */
    private static void restoreConfigItem(DlcItem item, DlcConfig.DlcState previous, List<String> messages) {
        List<Path> targets = resolveConfigTargets(item);
        List<String> stored = previous.appliedTargets == null ? List.of() : previous.appliedTargets;
        for (int i = 0; i < targets.size(); i++) {
            Path target = targets.get(i);
            Path fallbackBackup = DlcConfigDlcSupport.backupPathForItemTarget(item.getId(), target);
            Path fallbackMarker = DlcConfigDlcSupport.missingMarkerPath(fallbackBackup);
            Path statePath = i < stored.size() ? resolveStoredPath(stored.get(i)) : null;
            if (statePath == null || statePath.toString().isBlank()) {
                if (Files.exists(fallbackMarker)) {
                    statePath = fallbackMarker;
                } else if (Files.exists(fallbackBackup)) {
                    statePath = fallbackBackup;
                } else {
                    Path legacyBackup = DlcConfigDlcSupport.backupPathForTarget(target);
                    Path legacyMarker = DlcConfigDlcSupport.missingMarkerPath(legacyBackup);
                    statePath = Files.exists(legacyMarker) ? legacyMarker : legacyBackup;
                }
            }
            Path backupPath = statePath;
            Path markerPath = statePath;
            // If the state path is not an existing ".missing" file, it is treated as the backup
            // and the marker is derived from it. Otherwise it is the marker, and the backup is the
            // item-scoped one or, if that is absent, the target-only one.
            if (!Files.exists(statePath) || statePath.getFileName() == null || !statePath.getFileName().toString().endsWith(".missing")) {
                if (statePath.equals(fallbackBackup)) {
                    markerPath = fallbackMarker;
                } else {
                    markerPath = DlcConfigDlcSupport.missingMarkerPath(statePath);
                }
            } else {
                backupPath = fallbackBackup;
                if (!Files.exists(backupPath)) {
                    backupPath = DlcConfigDlcSupport.backupPathForTarget(target);
                }
            }
            try {
                // A marker means the target did not exist before enabling, so it is deleted.
                // Otherwise the backup is copied back, or the target is deleted when there is no
                // backup. Both backup and marker are then removed so the next enable takes a fresh
                // snapshot.
                if (isMissingMarker(statePath) || isMissingMarker(markerPath)) {
                    deleteRecursiveIfExists(target);
                } else if (Files.exists(backupPath)) {
                    copyRecursive(backupPath, target);
                } else {
                    deleteRecursiveIfExists(target);
                }
                deleteRecursiveIfExists(backupPath);
                deleteRecursiveIfExists(markerPath);
            } catch (IOException exception) {
                String message = exception.getMessage();
                // Same message rule as `removeItem`: helper-style "Failed to " text is kept,
                // anything else names the game-relative target.
                if (message != null && message.startsWith("Failed to ")) {
                    messages.add(message);
                } else if (target != null) {
                    messages.add("Failed to restore: " + toGameRelativePath(target));
                }
            }
        }
    }

    /**
     * Only regular files qualify. A ".missing" name is enough; otherwise the trimmed content must
     * equal the marker text, and an unreadable file counts as no marker.
     */
    private static boolean isMissingMarker(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        if (name.endsWith(".missing")) {
            return true;
        }
        try {
            return CONFIG_MISSING_MARKER.equals(Files.readString(path).trim());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Repeats `applyItem`'s target computation exactly, including skipping null sources, so the
     * index order matches the stored state paths.
     */
    private static List<Path> resolveConfigTargets(DlcItem item) {
        List<Path> targets = new ArrayList<>();
        if (item == null) {
            return targets;
        }
        Path targetRoot = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
        if (targetRoot == null) {
            return targets;
        }
        List<Path> sources = item.getSourcePaths();
        if (sources.isEmpty()) {
            return targets;
        }
        boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), targetRoot, sources.get(0));
        if (!dirTarget && sources.size() > 1) {
            return targets;
        }
        if (dirTarget) {
            for (Path source : sources) {
                if (source == null) {
                    continue;
                }
                targets.add(targetRoot.resolve(source.getFileName().toString()));
            }
        } else {
            targets.add(targetRoot);
        }
        return targets;
    }

    /**
     * Directories are created in the pre-visit so each file's parent exists before its copy.
     * Existing files are overwritten, and files already in the target that are absent from the
     * source are left in place.
     */
    private static void copyRecursive(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(dir);
                    Files.createDirectories(target.resolve(relative));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(file);
                    copyWithHelperFallback(file, target.resolve(relative));
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            copyWithHelperFallback(source, target);
        }
    }

    /**
     * Backups go to a "backup" folder under the first configured DLC root, or under the game
     * directory when no root is set. The name "<name>.<millis>.bak" keeps repeated backups of the
     * same file apart.
     */
    private static void backupExisting(Path target) throws IOException {
        if (target == null || !Files.exists(target)) {
            return;
        }
        Path backupRoot = null;
        if (!DlcPathConfig.getDlcRoots().isEmpty()) {
            backupRoot = DlcTmpPaths.resolve(DlcPathConfig.getDlcRoots().get(0), "backup");
        }
        if (backupRoot == null) {
            backupRoot = DlcTmpPaths.resolve(DlcPaths.gameDir(), "backup");
        }
        // A failed backup is thrown, so the caller does not copy over the target.
        Files.createDirectories(backupRoot);
        String name = target.getFileName().toString() + "." + System.currentTimeMillis() + ".bak";
        Path backupTarget = backupRoot.resolve(name);
        copyRecursive(target, backupTarget);
    }

    private static void deleteRecursiveIfExists(Path path) throws IOException {
        if (path != null && Files.exists(path)) {
            deleteRecursive(path);
        }
    }

    /**
     * Files are deleted as they are visited and each directory after its contents, so a directory
     * is empty by the time it is deleted unless a file's deletion was handed to the helper.
     */
    private static void deleteRecursive(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                deleteWithHelperFallback(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                deleteWithHelperFallback(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // When a direct copy fails (e.g. the file is locked), the copy is handed to the helper process.
    private static void copyWithHelperFallback(Path source, Path target) throws IOException {
        // If a helper delete was pending for this target, cancelling it leaves the existing file
        // in place and the copy is skipped.
        if (source == null || target == null) {
            return;
        }
        if (DlcFileOpsHelperClient.cancelPendingDelete(target) && Files.exists(target)) {
            return;
        }
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        try {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            // The scheduled copy replaces any existing file. Success marks the helper flag, which
            // forces a restart; failure is rethrown with the helper's message and the original
            // exception as cause.
            DlcFileOpsHelperClient.FileOpResult result = DlcFileOpsHelperClient.scheduleCopy(source, target, true);
            if (result.ok()) {
                markHelperScheduled();
            } else {
                throw new IOException(result.message(), exception);
            }
        }
    }

    /**
     * Same fallback pattern as the copy, passing `replaceExisting` through to both the direct move
     * and the scheduled one.
     */
    private static void moveWithHelperFallback(Path source, Path target, boolean replaceExisting) throws IOException {
        if (source == null || target == null) {
            return;
        }
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        try {
            if (replaceExisting) {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(source, target);
            }
        } catch (IOException exception) {
            DlcFileOpsHelperClient.FileOpResult result = DlcFileOpsHelperClient.scheduleMove(source, target, replaceExisting);
            if (result.ok()) {
                markHelperScheduled();
            } else {
                throw new IOException(result.message(), exception);
            }
        }
    }

    /**
     * A delete that cannot run now is scheduled with the helper; if scheduling fails, the error is
     * rethrown with the helper's message.
     */
    private static void deleteWithHelperFallback(Path path) throws IOException {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            DlcFileOpsHelperClient.FileOpResult result = DlcFileOpsHelperClient.scheduleDelete(path);
            if (result.ok()) {
                markHelperScheduled();
            } else {
                throw new IOException(result.message(), exception);
            }
        }
    }

    /**
     * Adds each non-blank message at most once, even if several paths fail with the same text;
     * outside `apply` it does nothing.
     */
    private static void recordApplyFailure(IOException exception) {
        if (exception == null) {
            return;
        }
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return;
        }
        ApplyContext context = CURRENT_APPLY_CONTEXT.get();
        if (context != null && !context.messages.contains(message)) {
            context.messages.add(message);
        }
    }

    private static void markHelperScheduled() {
        ApplyContext context = CURRENT_APPLY_CONTEXT.get();
        if (context != null) {
            context.helperScheduled = true;
        }
    }

    /**
     * Real paths are tried first so symbolic links are resolved, which fails for paths that do not
     * exist. Then a lexical check is tried, and otherwise the absolute path is returned. Example:
     * game dir /g and path /g/mods/a.jar give "mods/a.jar"; null gives "".
     */
    private static String toGameRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        try {
            Path gameReal = gameDir.toRealPath();
            Path pathReal = normalized.toRealPath();
            if (pathReal.startsWith(gameReal)) {
                return gameReal.relativize(pathReal).toString();
            }
        } catch (Exception ignored) {
        }
        try {
            if (normalized.startsWith(gameDir)) {
                return gameDir.relativize(normalized).toString();
            }
        } catch (Exception ignored) {
        }
        return normalized.toString();
    }

    /**
     * The inverse of `toGameRelativePath`: blank input gives an empty path rather than null,
     * absolute paths are only normalized, and relative ones are resolved under the game directory.
     */
    private static Path resolveStoredPath(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return Path.of("");
        }
        Path path = Path.of(rawPath);
        if (path.isAbsolute()) {
            return path.normalize();
        }
        return DlcPaths.gameDir().resolve(path).normalize();
    }
}
