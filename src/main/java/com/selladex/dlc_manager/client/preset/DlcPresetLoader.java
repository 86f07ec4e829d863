/*
 * Builds the preset entries from the presets folder of the DLC root, returning an empty list when
 * there is no root or folder and skipping any file that cannot be read or parsed.
 */
package com.selladex.dlc_manager.client.preset;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.core.DlcPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class DlcPresetLoader {
    private static final String PRESETS_DIR = "presets";
    private static final String SUFFIX = ".json";

    private DlcPresetLoader() {
    }

    /**
     * Every *.json in the presets folder of the DLC root, by file name. A file that is no JSON
     * object is skipped.
     */
    public static List<DlcPresetEntry> loadAll() {
        List<DlcPresetEntry> entries = new ArrayList<>();
        Path root = DlcPaths.dlcRoot();
        if (root == null || !Files.isDirectory(root.resolve(PRESETS_DIR))) {
            return entries;
        }
        try (Stream<Path> files = Files.list(root.resolve(PRESETS_DIR))) {
            // Sorting by path gives a stable order by file name, as all the files share one
            // folder.
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(SUFFIX)).sorted().toList()) {
                String fileName = file.getFileName().toString();
                try {
                    JsonElement obj = JsonParser.parseString(Files.readString(file));
                    if (obj.isJsonObject()) {
                        // The name passed in is the file name without ".json", so "pvp.json" gives
                        // "pvp".
                        entries.add(new DlcPresetEntry(fileName.substring(0, fileName.length() - SUFFIX.length()), obj.getAsJsonObject()));
                    }
                } catch (IOException | RuntimeException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return entries;
    }
}
