/*
 * Stores the start-up values in static fields that the rest of the code reads through these
 * getters. All of them stay null until init runs.
 */
package com.selladex.dlc_manager.platform;

import java.nio.file.Path;

/**
 * Holds what the game's mod loader tells the mod at start: the game folder, the game version and
 * the loader's name.
 */
public final class CrossPlatformRuntime {
    private static Path gameDir;
    private static String mcVersion;
    private static String loaderName;

    private CrossPlatformRuntime() {
    }

    public static void init(Path gameDir, String mcVersion, String loaderName) {
        // The game folder is made absolute and normalized once here, so DlcPaths can compare and
        // resolve against it directly.
        CrossPlatformRuntime.gameDir = gameDir == null ? null : gameDir.toAbsolutePath().normalize();
        CrossPlatformRuntime.mcVersion = mcVersion;
        CrossPlatformRuntime.loaderName = loaderName;
    }

    public static Path gameDir() {
        return gameDir;
    }

    public static String mcVersion() {
        return mcVersion;
    }

    public static String loaderName() {
        return loaderName;
    }
}
