/*
 * Accelerometer sensitivity choices, converted to and from the byte the beacon stores.
 */
package com.midarel.beacon.kit.constants;

import java.io.Serializable;

/**
 * Constant order is part of the parcel format and of what the beacon stores: both use the ordinal.
 */
public enum AccelerometerSensitivity implements Serializable {
    /**
     * UNKNOWN has ordinal 0, so a stored 0 reads back as UNKNOWN.
     */
    UNKNOWN,
    DISABLED,
    MAX,
    MEDIUM,
    MIN;

    /**
     * The byte the connection writes for a sensitivity.
     */
    public static byte getAccelerometerSensitivityValue(AccelerometerSensitivity sensitivity) {
        // MEDIUM gives 3. With five constants, the byte cast cannot overflow.
        return (byte) sensitivity.ordinal();
    }

    /**
     * Reads back what getAccelerometerSensitivityValue wrote; a value outside the enum is UNKNOWN.
     */
    public static AccelerometerSensitivity getAccleromerterSensitivity(int value) {
        // A byte read as -1 gives UNKNOWN, and so does 5.
        return value >= 0 && value < values().length ? values()[value] : UNKNOWN;
    }
}
