/*
 * Reads keys from Gson objects without minding letter case, so settings and dlc.json may spell
 * keys freely. The list and string readers both go through getIgnoreCase, and they return defaults
 * instead of throwing for missing or odd-typed values.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class JsonCaseUtil {
    private JsonCaseUtil() {
    }

    /**
     * The exact key wins; otherwise the first key equal to it ignoring case. Null when absent.
     */
    public static JsonElement getIgnoreCase(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        // Trying the exact key first keeps the common case to a single map lookup.
        JsonElement exact = obj.get(key);
        if (exact != null) {
            return exact;
        }
        // When several keys differ only by case, the one first in the object's iteration order is
        // returned.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The trimmed, non-blank strings of the array under the key; empty when it is absent or no array.
     */
    public static List<String> getStringListIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        List<String> values = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                // Numbers and booleans count as primitives and join as their text, so [1, true]
                // gives "1" and "true". Nested arrays and objects are skipped.
                if (item.isJsonPrimitive() && !item.getAsString().isBlank()) {
                    values.add(item.getAsString().trim());
                }
            }
        }
        // The list that comes back cannot be changed.
        return List.copyOf(values);
    }

    /**
     * The trimmed string under the key; the fallback when it is absent, blank or no string.
     */
    public static String getStringIgnoreCase(JsonObject obj, String key, String fallback) {
        JsonElement element = getIgnoreCase(obj, key);
        // A JSON number is accepted as its text, so "priority": 5 reads as "5". An object, array
        // or null gives the fallback.
        if (element == null || !element.isJsonPrimitive() || element.getAsString().isBlank()) {
            return fallback;
        }
        return element.getAsString().trim();
    }
}
