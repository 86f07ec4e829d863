/*
 * Checks that start-up finds DLC items and presets only in the roots named by settings.json. It
 * runs start-up twice on the same temporary game folder: first while it is empty, then after files
 * are written. Presets and items live in static state, so each start clears or reloads them.
 */
package com.selladex.dlc_manager;

import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DlcManagerTest {
    @TempDir
    Path game;

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private List<String> startAndListItems() {
        // Presets persist in static state across starts, so they are cleared before each one.
        DlcPresetRuntimeState.clearAll();
        DlcManager.init(game, "1.20.1", "forge");
        return DlcRuntimeState.getItems().stream().map(DlcItem::getId).toList();
    }

    @Test
    void startLoadsItemsAndPresetsFromTheConfiguredRoots() throws IOException {
        // With no settings file, the default root "dlc" is used, and it does not exist yet.
        assertEquals(List.of(), startAndListItems());
        assertEquals(List.of(), DlcPresetRuntimeState.getPresets());

        write(game.resolve("dlc/ignored/dlc.json"), "{}");
        write(game.resolve("packs/beta/dlc.json"), "{\"type\":\"mod\"}");
        write(game.resolve("packs/alpha/dlc.json"), "{\"type\":\"resourcepack\"}");
        write(game.resolve("packs/no_info/a.jar"), "jar");
        write(game.resolve("more/gamma/dlc.json"), "{}");
        write(game.resolve("packs/presets/pvp.json"), "{\"name\":\"PvP\",\"enable\":[\"beta\"]}");
        // "DLCROOTS" in capitals exercises the case-insensitive lookup. Replacing the default root
        // means dlc/ignored is never scanned.
        write(game.resolve("config/dlc_manager/settings.json"), "{\"DLCROOTS\":[\"packs\",\"more\"]}");
        // The order is alpha, then beta, sorted by name within packs, then gamma from the second
        // root. no_info and presets have no dlc.json, so they are not items.
        assertEquals(List.of("alpha", "beta", "gamma"), startAndListItems());
        List<DlcPresetEntry> presets = DlcPresetRuntimeState.getPresets();
        assertEquals(1, presets.size());
        // The preset gives only a plain name, and that name is what comes back for the locale
        // asked.
        assertEquals("PvP", presets.get(0).resolveDisplayName("de_de"));
    }
}
