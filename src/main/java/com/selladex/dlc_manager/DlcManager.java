/*
 * Static start-up point of the manager, never instantiated; the platform layer calls init once
 * with the game directory, game version and loader name, and every later component reads its
 * settings from what that call loads.
 */
package com.selladex.dlc_manager;

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Path;

public final class DlcManager {
    private DlcManager() {
    }

    /**
     * The one call the mod loader makes: settings first, then the saved states, the items and the
     * presets, each reading what the one before it loaded.
     */
    public static void init(Path gameDir, String mcVersion, String loaderName) {
        CrossPlatformRuntime.init(gameDir, mcVersion, loaderName);
        DlcPathConfig.load();
        DlcConfig.load();
        DlcRuntimeState.reload();
        DlcPresetRuntimeState.reload();
    }
}
