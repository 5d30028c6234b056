/*
 * Energy saving choices, with their ordinal mapping to and from the beacon.
 */
package com.midarel.beacon.kit.constants;

import java.io.Serializable;

/**
 * Energy saving mode setting. The beacon reads and writes it as its ordinal.
 */
public enum EnergySavingMode implements Serializable {
    /**
     * Unknown energy saving mode (uninitialised state)
     */
    UNKNOWN,
    /**
     * No energy saving mode
     */
    NONE,
    /**
     * Energy saving based on the light sensor
     */
    LIGHT_SENSOR;

    /**
     * Reads back what the connection writes; a value outside the enum is UNKNOWN.
     */
    public static EnergySavingMode getEnergySavingMode(int value) {
        // 2 gives LIGHT_SENSOR and 1 gives NONE. 0 gives UNKNOWN by position, and so does any
        // value past 2.
        return value >= 0 && value < values().length ? values()[value] : UNKNOWN;
    }
}
