/*
 * Holds the manager's settings in static fields filled by load. The getters only read those
 * fields, so load must run before any of them; the root lists stay null until then. The three root
 * getters turn the stored strings into paths under the current game folder on every call. Calling
 * load again replaces every value.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings from config/dlc_manager/settings.json under the game folder. A missing file or key
 * keeps its default; nothing is written.
 */
public final class DlcPathConfig {
    private static List<String> dlcRoots;
    private static List<String> resourcepackRoots;
    private static List<String> datapackRoots;
    private static boolean presetFuncOn;
    private static long minSegmentBytes;
    private static int maxSegmentsPerFile;
    private static int maxRetryCount;
    private static int connectTimeoutMs;
    private static int taskTimeoutMs;
    private static String curseforgeApiBaseUrl;
    private static String curseforgeApiKey;
    private static String modrinthApiBaseUrl;

    private DlcPathConfig() {
    }

    public static Path settingsFile() {
        return DlcPaths.configFile("settings.json");
    }

    public static void load() {
        JsonObject obj = new JsonObject();
        Path file = settingsFile();
        if (Files.isRegularFile(file)) {
            try {
                // getAsJsonObject throws on an array or plain value. The catch then leaves obj as
                // the empty object, so every key below takes its default.
                obj = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            } catch (IOException | RuntimeException ignored) {
                // An unreadable settings file leaves every default in place.
            }
        }
        // Only a key that is missing or not an array falls back to the single default root. An
        // explicit [] gives no roots at all.
        dlcRoots = readList(obj, "dlcRoots", "dlc");
        resourcepackRoots = readList(obj, "resourcepackRoots", "resourcepacks");
        datapackRoots = readList(obj, "datapackRoots", "datapacks");
        // Any value other than "true" in any letter case turns this off. A JSON boolean true reads
        // as the text "true".
        presetFuncOn = JsonCaseUtil.getStringIgnoreCase(obj, "presetFuncOn", "true").equalsIgnoreCase("true");
        // Numbers are read as their text and parsed, so 8388608 and "8388608" both work. The
        // default is 4 * 1024 * 1024 = 4194304 bytes. Text that is not a number throws
        // NumberFormatException out of load.
        minSegmentBytes = Long.parseLong(JsonCaseUtil.getStringIgnoreCase(obj, "minSegmentBytes", String.valueOf(4L * 1024 * 1024)));
        maxSegmentsPerFile = Integer.parseInt(JsonCaseUtil.getStringIgnoreCase(obj, "maxSegmentsPerFile", "4"));
        maxRetryCount = Integer.parseInt(JsonCaseUtil.getStringIgnoreCase(obj, "maxRetryCount", "3"));
        connectTimeoutMs = Integer.parseInt(JsonCaseUtil.getStringIgnoreCase(obj, "connectTimeoutMs", "10000"));
        taskTimeoutMs = Integer.parseInt(JsonCaseUtil.getStringIgnoreCase(obj, "taskTimeoutMs", "60000"));
        curseforgeApiBaseUrl = JsonCaseUtil.getStringIgnoreCase(obj, "curseforgeApiBaseUrl", "https://api.curseforge.com");
        curseforgeApiKey = JsonCaseUtil.getStringIgnoreCase(obj, "curseforgeApiKey", "");
        modrinthApiBaseUrl = JsonCaseUtil.getStringIgnoreCase(obj, "modrinthApiBaseUrl", "https://api.modrinth.com");
    }

    private static List<String> readList(JsonObject obj, String key, String fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        // Blank entries are dropped by getStringListIgnoreCase, so ["", " "] yields no roots
        // rather than the fallback.
        return element == null || !element.isJsonArray() ? List.of(fallback) : JsonCaseUtil.getStringListIgnoreCase(obj, key);
    }

    /**
     * A relative entry such as "packs" becomes <game>/packs. Entries that cannot be parsed as a
     * path are skipped, so the result can be shorter than the setting.
     */
    private static List<Path> resolveAll(List<String> roots) {
        List<Path> paths = new ArrayList<>();
        for (String root : roots) {
            Path resolved = DlcPaths.resolveAgainstGameDir(root);
            if (resolved != null) {
                paths.add(resolved);
            }
        }
        return paths;
    }

    public static List<Path> getDlcRoots() {
        return resolveAll(dlcRoots);
    }

    public static List<Path> getResourcepackRoots() {
        return resolveAll(resourcepackRoots);
    }

    public static List<Path> getDatapackRoots() {
        return resolveAll(datapackRoots);
    }

    public static boolean isPresetFuncOn() {
        return presetFuncOn;
    }

    public static long getMinSegmentBytes() {
        return minSegmentBytes;
    }

    public static int getMaxSegmentsPerFile() {
        return maxSegmentsPerFile;
    }

    public static int getMaxRetryCount() {
        return maxRetryCount;
    }

    public static int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public static int getTaskTimeoutMs() {
        return taskTimeoutMs;
    }

    public static String getCurseforgeApiBaseUrl() {
        return curseforgeApiBaseUrl;
    }

    public static String getCurseforgeApiKey() {
        return curseforgeApiKey;
    }

    public static String getModrinthApiBaseUrl() {
        return modrinthApiBaseUrl;
    }
}
