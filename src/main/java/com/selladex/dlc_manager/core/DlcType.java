/*
 * Names the kinds of payload a DLC item can hold, read from the "type" text of dlc.json.
 */
package com.selladex.dlc_manager.core;

import java.util.Locale;

public enum DlcType {
    MOD,
    RESOURCE_PACK,
    DATA_PACK,
    TACZ_PACK,
    UNKNOWN;

    /**
     * Reads the "type" of dlc.json: mod, resourcepack, datapack or tacz; anything else is UNKNOWN.
     */
    public static DlcType fromString(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        // Trimmed and lowercased, so " Mod " is MOD, while "resource_pack" or "resource-pack" is
        // UNKNOWN.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "mod" -> MOD;
            case "resourcepack" -> RESOURCE_PACK;
            case "datapack" -> DATA_PACK;
            case "tacz" -> TACZ_PACK;
            default -> UNKNOWN;
        };
    }
}
