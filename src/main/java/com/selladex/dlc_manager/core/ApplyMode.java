/*
 * Single-constant enum, so every apply request carries APPLY.
 */
package com.selladex.dlc_manager.core;

/**
 * How an apply was asked for. DlcApplier.apply takes it but treats every mode alike.
 */
public enum ApplyMode {
    APPLY
}
