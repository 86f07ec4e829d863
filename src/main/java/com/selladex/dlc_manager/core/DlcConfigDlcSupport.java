/*
 * Decides whether a DLC item is a config item and works out where that item's config backups go.
 * isConfigType resolves the item's raw target against the game folder and accepts it only when it
 * lies under the game's config folder. The backup methods build paths under the first DLC root's
 * working folder, in config_backup. There, each item's backups sit in items/<id>, while the older
 * shared layout keys a backup by its game-relative path. missingMarkerPath names a sibling of a
 * backup path, and every backup path needs a configured DLC root.
 */
package com.selladex.dlc_manager.core;

import java.nio.file.Path;

/**
 * Config items: UNKNOWN items whose target lies in the game's config folder. Their backups live in
 * the working folder of the first DLC root, one folder per item.
 */
public final class DlcConfigDlcSupport {
    private static final String BACKUP_DIR = "config_backup";
    private static final String ITEMS_DIR = "items";
    private static final String MISSING_SUFFIX = ".missing";

    private DlcConfigDlcSupport() {
    }

    public static boolean isConfigType(DlcItem item) {
        if (item == null || item.getType() != DlcType.UNKNOWN) {
            return false;
        }
        Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
        // Path.startsWith compares whole name elements, so "configs/x.toml" is not inside
        // "config". Both sides are absolute and normalized, so "./config/x.toml" still counts.
        return target != null && target.startsWith(DlcPaths.gameDir().resolve("config").toAbsolutePath().normalize());
    }

    public static Path backupRootForItem(String itemId) {
        return backupRoot().resolve(ITEMS_DIR).resolve(itemId);
    }

    /**
     * Directly inside the item's root, named by the target's file name: the targets of one item
     * are one file, or the differently named entries of one directory.
     */
    public static Path backupPathForItemTarget(String itemId, Path target) {
        return backupRootForItem(itemId).resolve(target.getFileName().toString());
    }

    /**
     * The older location, shared by all items, keyed by the target's game-relative path.
     */
    public static Path backupPathForTarget(Path target) {
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path normalized = target.toAbsolutePath().normalize();
        // A target outside the game folder keeps only its file name, so both /tmp/a/x.toml and
        // /tmp/b/x.toml map to config_backup/x.toml.
        Path relative = normalized.startsWith(gameDir) ? gameDir.relativize(normalized) : normalized.getFileName();
        return backupRoot().resolve(relative.toString());
    }

    public static Path missingMarkerPath(Path backup) {
        // Example: ".../config_backup/x.toml" gives ".../config_backup/x.toml.missing".
        return backup.resolveSibling(backup.getFileName().toString() + MISSING_SUFFIX);
    }

    private static Path backupRoot() {
        return DlcTmpPaths.resolve(DlcPaths.dlcRoot(), BACKUP_DIR);
    }
}
