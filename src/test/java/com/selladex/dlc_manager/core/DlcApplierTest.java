/*
 * Tests DlcApplier.apply against real files in a fresh temp game folder. Items are toggled through
 * runtime overrides and applied. The tests check where files land, the backups and markers kept
 * for replaced files, the saved state the next init reads as the baseline, when a restart is
 * reported, and that a failing item changes nothing.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.DlcManager;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DlcApplierTest {
    @TempDir
    Path game;

    private void item(String id, String info, String... files) throws IOException {
        Path folder = Files.createDirectories(game.resolve("dlc").resolve(id));
        Files.writeString(folder.resolve("dlc.json"), info);
        for (String file : files) {
            Files.writeString(folder.resolve(file), id + ":" + file);
        }
    }

    private void init() {
        // clearAll runs first, so preset state in memory from another test can't carry into this
        // one.
        DlcPresetRuntimeState.clearAll();
        DlcManager.init(game, "1.20.1", "forge");
    }

    /**
     * Sets one override, then applies every item, not only the toggled one.
     */
    private DlcApplier.ApplyResult toggle(String id, boolean enabled) {
        DlcRuntimeState.setOverride(id, enabled);
        return DlcApplier.apply(DlcRuntimeState.getItems(), ApplyMode.APPLY);
    }

    private String read(String relative) throws IOException {
        return Files.readString(game.resolve(relative));
    }

    @Test
    void enablesAndDisablesItemsAndKeepsStatesAcrossStarts() throws IOException {
        // Placement is covered by type (mod, resourcepack, tacz), by a target file, and by a
        // target folder ending in a slash that takes every file of the item.
        item("gun", "{\"name\":\"Guns\",\"type\":\"mod\"}", "gun.jar");
        item("pack", "{\"type\":\"resourcepack\"}", "pack.zip");
        item("arms", "{\"type\":\"tacz\"}", "arms.zip");
        item("tweak", "{\"target\":\"config/gun.toml\"}", "gun.toml");
        item("shader", "{\"target\":\"shaderpacks/\"}", "a.txt", "b.txt");
        // These files already exist, so enabling must replace them. Disabling is expected to
        // restore only the config.
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/gun.toml"), "original");
        Files.createDirectories(game.resolve("mods"));
        Files.writeString(game.resolve("mods/gun.jar"), "old jar");
        init();
        for (DlcItem item : DlcRuntimeState.getItems()) {
            DlcRuntimeState.setOverride(item.getId(), true);
        }
        DlcApplier.ApplyResult result = DlcApplier.apply(DlcRuntimeState.getItems(), ApplyMode.APPLY);
        assertTrue(result.requiresRestart());
        assertTrue(result.messages().contains("Enabled Guns"));
        assertEquals("gun:gun.jar", read("mods/gun.jar"));
        assertEquals("pack:pack.zip", read("resourcepacks/pack.zip"));
        assertEquals("arms:arms.zip", read("tacz/arms.zip"));
        assertEquals("tweak:gun.toml", read("config/gun.toml"));
        assertEquals("shader:b.txt", read("shaderpacks/b.txt"));
        // Replacing mods/gun.jar is expected to leave a backup whose name starts with gun.jar and
        // a dot.
        try (var backups = Files.list(game.resolve("dlc/.dlc_manager/backup"))) {
            assertTrue(backups.anyMatch(p -> p.getFileName().toString().startsWith("gun.jar.")));
        }
        assertEquals(List.of("resourcepacks/pack.zip"), DlcConfig.getState("pack").appliedTargets);

        // A second init stands for a restart: the saved state becomes the baseline, and every item
        // loads enabled.
        init();
        assertEquals(Boolean.TRUE, DlcRuntimeState.getBaselineEnabled("gun"));
        assertTrue(DlcRuntimeState.getItems().stream().allMatch(DlcItem::isEnabled));
        for (DlcItem item : DlcRuntimeState.getItems()) {
            DlcRuntimeState.setOverride(item.getId(), false);
        }
        result = DlcApplier.apply(DlcRuntimeState.getItems(), ApplyMode.APPLY);
        assertTrue(result.messages().contains("Disabled Guns"));
        assertFalse(Files.exists(game.resolve("mods/gun.jar")));
        assertFalse(Files.exists(game.resolve("resourcepacks/pack.zip")));
        assertFalse(Files.exists(game.resolve("shaderpacks/a.txt")));
        // The original config comes back from its backup, while mods/gun.jar is removed rather
        // than restored.
        assertEquals("original", read("config/gun.toml"));
        init();
        assertEquals(Boolean.FALSE, DlcRuntimeState.getBaselineEnabled("gun"));
    }

    @Test
    void configItemWithoutOriginalLeavesMarkerAndDisableDeletesTheFile() throws IOException {
        // The target is written with a backslash (config\new.toml inside the JSON string) and is
        // expected at config/new.toml.
        item("tweak", "{\"target\":\"config\\\\new.toml\"}", "new.toml");
        init();
        assertTrue(toggle("tweak", true).requiresRestart());
        // With no original to back up, a marker beside the backup path is expected to record that
        // the file was absent. Disabling then deletes the file instead of restoring one.
        Path marker = DlcConfigDlcSupport.missingMarkerPath(
                DlcConfigDlcSupport.backupPathForItemTarget("tweak", game.resolve("config/new.toml")));
        assertTrue(Files.exists(marker));
        assertEquals("tweak:new.toml", read("config/new.toml"));
        toggle("tweak", false);
        assertFalse(Files.exists(game.resolve("config/new.toml")));
        assertFalse(Files.exists(marker));
    }

    @Test
    void restartFollowsTheBaselineAndTheType() throws IOException {
        item("gun", "{\"type\":\"mod\"}", "gun.jar");
        item("pack", "{\"type\":\"resourcepack\"}", "pack.zip");
        init();
        // A resource pack is expected to need no restart and a mod one; both are measured against
        // the baseline of this run.
        assertFalse(toggle("pack", true).requiresRestart());
        assertTrue(toggle("gun", true).requiresRestart());
        // Back to the baseline of this run: no restart, though the files change.
        assertFalse(toggle("gun", false).requiresRestart());
        assertFalse(Files.exists(game.resolve("mods/gun.jar")));
    }

    @Test
    void failedApplyKeepsThePreviousState() throws IOException {
        // Two files can't both go to a single file target, so loose is expected to fail and save
        // no state at all.
        item("loose", "{\"target\":\"extra/one.txt\"}", "a.txt", "b.txt");
        // With no type and no target, nowhere is expected to get a saved state that stays
        // disabled.
        item("nowhere", "{}", "a.txt");
        item("gun", "{\"type\":\"mod\"}", "gun.jar");
        Files.createDirectories(game.resolve("mods"));
        Files.writeString(game.resolve("mods/gun.jar"), "old jar");
        // A file where the backup folder belongs makes the backup of mods/gun.jar fail.
        Files.writeString(Files.createDirectories(game.resolve("dlc/.dlc_manager")).resolve("backup"), "");
        init();
        toggle("loose", true);
        toggle("nowhere", true);
        assertNull(DlcConfig.getState("loose"));
        assertFalse(DlcConfig.getState("nowhere").enabled);
        assertFalse(Files.exists(game.resolve("extra")));
        // The backup fails, so the old jar is expected to stay in place and gun to stay disabled.
        assertTrue(toggle("gun", true).messages().stream().anyMatch(m -> m.contains("backup")));
        assertEquals("old jar", read("mods/gun.jar"));
        assertFalse(DlcConfig.getState("gun").enabled);
    }
}
