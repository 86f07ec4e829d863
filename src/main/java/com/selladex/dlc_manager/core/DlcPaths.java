/*
 * Turns setting and dlc.json strings into absolute paths under the game folder that
 * CrossPlatformRuntime holds. It also names the folders the manager uses. Every method reads the
 * game folder at call time, so CrossPlatformRuntime.init must come first.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;

public final class DlcPaths {
    private DlcPaths() {
    }

    public static Path gameDir() {
        return CrossPlatformRuntime.gameDir();
    }

    /**
     * The first configured DLC root, which also holds the presets and the working folder.
     */
    public static Path dlcRoot() {
        // Null when no root is configured or none could be parsed. DlcTmpPaths.resolve passes that
        // null on.
        List<Path> roots = DlcPathConfig.getDlcRoots();
        return roots.isEmpty() ? null : roots.get(0);
    }

    /**
     * The manager's own files in the game's config folder: config/dlc_manager/name.
     */
    public static Path configFile(String name) {
        return gameDir().resolve("config").resolve("dlc_manager").resolve(name);
    }

    public static Path modsDir() {
        return gameDir().resolve("mods");
    }

    public static Path taczDir() {
        return gameDir().resolve("tacz");
    }

    /**
     * Reads backslashes as '/', so "config\\x.toml" and "config/x.toml" are one path. Null when
     * the text is blank or no path.
     */
    public static Path parsePathLenient(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Surrounding blanks are trimmed first, so " config\\a.toml " parses as config/a.toml.
            return Path.of(raw.trim().replace('\\', '/'));
        } catch (InvalidPathException ignored) {
            return null;
        }
    }

    public static Path resolveAgainstGameDir(String raw) {
        Path path = parsePathLenient(raw);
        if (path == null) {
            return null;
        }
        // Normalizing collapses "..", so "../shared" points beside the game folder rather than
        // inside it.
        Path resolved = path.isAbsolute() ? path : gameDir().resolve(path);
        return resolved.toAbsolutePath().normalize();
    }

    public static Path resolveAppliedTarget(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return resolveAgainstGameDir(raw);
    }

    /**
     * A target written with a trailing separator is a directory; so is an existing directory,
     * unless the first source is a directory itself and so replaces it.
     */
    public static boolean isAppliedTargetDirectory(String raw, Path target, Path firstSource) {
        String value = raw == null ? "" : raw.trim();
        if (value.endsWith("/") || value.endsWith("\\")) {
            return true;
        }
        // Example: raw "config/x" where config/x is an existing directory. With a file as first
        // source this is true; with a directory as first source it is false.
        return target != null && Files.isDirectory(target) && (firstSource == null || !Files.isDirectory(firstSource));
    }
}
