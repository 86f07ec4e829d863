/*
 * Three states of a preset, where isEnabled counts PART as enabled.
 */
package com.selladex.dlc_manager.client.preset;

/**
 * ON: every item of the preset is on; PART: the preset is on but some of its items are off.
 */
public enum DlcPresetStatus {
    ON,
    PART,
    OFF;

    public boolean isEnabled() {
        return this != OFF;
    }
}
