/*
 * The advertising interval choices, in the order that fixes each one's stored number.
 */
package com.midarel.beacon.kit.constants;

import java.io.Serializable;

/**
 * Advertising interval setting. The beacon reads and writes it as its ordinal.
 */
public enum AdvertisingInterval implements Serializable {
    /**
     * Unknown advertising interval (uninitialised state)
     */
    UNKNOWN,
    /**
     * Ordinal 1, because UNKNOWN takes 0. Inserting a constant shifts the stored number of every
     * constant after it.
     */
    ADVERTISING_INTERVAL_100,
    ADVERTISING_INTERVAL_152_5,
    ADVERTISING_INTERVAL_211_25,
    ADVERTISING_INTERVAL_318_75,
    ADVERTISING_INTERVAL_417_5,
    ADVERTISING_INTERVAL_546_25,
    ADVERTISING_INTERVAL_760,
    ADVERTISING_INTERVAL_852_5,
    ADVERTISING_INTERVAL_1022_5,
    ADVERTISING_INTERVAL_1285;

    /**
     * Reads back what the connection writes; a value outside the enum is UNKNOWN.
     */
    public static AdvertisingInterval getAdvertisingInterval(int value) {
        // 3 gives ADVERTISING_INTERVAL_211_25; 11 and -1 give UNKNOWN.
        return value >= 0 && value < values().length ? values()[value] : UNKNOWN;
    }
}
