/*
 * Tests presets through the static calls of DlcPresetRuntimeState, against items and preset files
 * that setUp writes into a fresh game folder. The tests cover what presets do to items and files,
 * their saved status, blocking by an active preset's conflicts, and the expansion of preset:
 * references.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.DlcManager;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcTmpPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState.*;
import static org.junit.jupiter.api.Assertions.*;

class DlcPresetRuntimeStateTest {
    @TempDir
    Path game;

    /**
     * Mods a, b, c (needs b), d; b and c saved on. Presets: P turns on a and preset:R, off b and
     * config/x.toml; R turns on d and preset:P (a cycle); Q (id from its file name) turns on b, off
     * preset:R. bad.json is no preset.
     */
    @BeforeEach
    void setUp() throws IOException {
        for (String id : List.of("a", "b", "c", "d")) {
            put("dlc/" + id + "/dlc.json", "{'type':'mod','dependencies':[" + (id.equals("c") ? "'b'" : "") + "]}");
            put("dlc/" + id + "/" + id + ".jar", id);
        }
        put("config/dlc_manager/state.json", "{'b':{'enabled':true},'c':{'enabled':true}}");
        put("config/x.toml", "x");
        put("dlc/presets/p.json", "{'id':'P','name':{'en_us':'Pack P'},'enable':['a','preset:R'],'conflicts':['b','config/x.toml']}");
        put("dlc/presets/r.json", "{'id':'R','enable':['d','preset:P']}");
        put("dlc/presets/Q.json", "{'enable':['b'],'conflicts':['preset:R']}");
        put("dlc/presets/bad.json", "[");
        init();
    }

    private void put(String path, String json) throws IOException {
        Path file = game.resolve(path);
        Files.createDirectories(file.getParent());
        // The fixtures use single quotes, which become the double quotes that JSON needs.
        Files.writeString(file, json.replace('\'', '"'));
    }

    private void init() {
        // clearAll runs before every init, so preset state left in memory by an earlier init or
        // test is gone before the folder is read again.
        clearAll();
        DlcManager.init(game, "1.20.1", "forge");
    }

    private static boolean on(String id) {
        return DlcRuntimeState.getItemByIdentifier(id).isEnabled();
    }

    private static void apply() {
        DlcApplier.apply(DlcRuntimeState.getItems(), ApplyMode.APPLY);
    }

    @Test
    void presetSwitchesItemsAndFilesAndIsSaved() {
        // P turns on a, and through preset:R also d. Its conflict b goes off, and c is expected
        // off too because it needs b.
        assertTrue(setPresetEnabled("P", true));
        assertTrue(on("a") && on("d"));
        assertFalse(on("b") || on("c"));
        assertEquals(DlcPresetStatus.ON, getPresetStatus("P"));
        Path x = game.resolve("config/x.toml");
        // This is where a disabled conflict file is expected: its relative path kept under the tmp
        // folder named disabled.
        Path moved = DlcTmpPaths.resolve(game.resolve("dlc"), "disabled").resolve("config/x.toml");
        apply();
        assertTrue(Files.exists(moved) && !Files.exists(x));
        // The status is synced and the folder reloaded, so ON afterwards must come from what was
        // saved.
        syncStatusFromRuntime();
        init();
        assertEquals(DlcPresetStatus.ON, getPresetStatus("P"));
        assertTrue(setPresetEnabled("P", false));
        apply();
        assertTrue(Files.exists(x) && !Files.exists(moved));
        assertFalse(setPresetEnabled(" ", true));
    }

    @Test
    void activePresetBlocksPresetsEnablingItsConflicts() {
        setPresetEnabled("P", true);
        assertTrue(isDlcBlocked("b"));
        assertFalse(setPresetEnabled("Q", true));
        // P has no de_de name, so its en_us name is expected.
        assertEquals(List.of("Pack P"), getPresetBlockerNames("Q", "de_de"));
        setPresetEnabled("P", false);
        assertTrue(setPresetEnabled("Q", true));
        assertTrue(on("b"));
    }

    @Test
    void presetWithAnItemOffIsPartAndDoesNotForceIt() {
        setPresetEnabled("P", true);
        DlcRuntimeState.setOverride("a", false);
        assertEquals(DlcPresetStatus.PART, getPresetStatus("P"));
        syncStatusFromRuntime();
        // Applying the saved overrides is expected to leave a off: a PART preset does not turn its
        // items back on.
        applyOverridesToRuntime();
        assertFalse(on("a"));
        assertTrue(on("d"));
    }

    @Test
    void referencesExpandAndCyclesEnd() {
        // R enables d and preset:P, and P enables a and preset:R again; the cycle ends with {a,
        // d}. Q's conflict preset:R expands to the same set.
        assertEquals(Set.of("a", "d"), resolveEffectiveEnableIdentifiers("R"));
        assertEquals(Set.of("a", "d"), resolveEffectiveConflictIdentifiers("Q"));
        assertTrue(setPresetEnabled("R", true));
        assertEquals(DlcPresetStatus.ON, getPresetStatus("R"));
    }

    @Test
    void savedStatusesLoadAndSelectionRestores() throws IOException {
        put("config/dlc_manager/presets.json", "{'P':'part','Q':'bogus'}");
        init();
        // P, R and Q load; bad.json is skipped.
        assertEquals(3, getPresets().size());
        // 'part' counts as enabled while the unknown 'bogus' does not. So only P is on, and its
        // conflict b stays off.
        assertEquals(Set.of("P"), getEnabledPresetIds());
        assertEquals(DlcPresetStatus.PART, getPresetStatus("P"));
        assertFalse(on("b"));
        // Restoring replaces the whole set: P is dropped and the unknown id gone is ignored.
        restoreEnabledPresets(Set.of("Q", "gone"));
        assertEquals(Set.of("Q"), getEnabledPresetIds());
        assertTrue(on("b"));
    }
}
