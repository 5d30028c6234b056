/*
 * Transmit power levels one to eleven, plus an unknown state, each stored as its position.
 */
package com.midarel.beacon.kit.constants;

import java.io.Serializable;

/**
 * Transmit power setting. The beacon reads and writes it as its ordinal, so LEVELn travels as n.
 */
public enum TransmitPower implements Serializable {
    /**
     * Transmit power unknown(uninitialised state)
     */
    UNKNOWN,
    LEVEL1,
    LEVEL2,
    LEVEL3,
    LEVEL4,
    LEVEL5,
    LEVEL6,
    LEVEL7,
    LEVEL8,
    LEVEL9,
    LEVEL10,
    LEVEL11;

    /**
     * Reads back what the connection writes; a value outside the enum is UNKNOWN.
     */
    public static TransmitPower getTransmitPower(int value) {
        // LEVEL11 has the highest ordinal, so 12 or any negative number gives UNKNOWN; 0 gives
        // UNKNOWN too.
        return value >= 0 && value < values().length ? values()[value] : UNKNOWN;
    }
}
