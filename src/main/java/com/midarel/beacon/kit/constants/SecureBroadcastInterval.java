/*
 * Secure broadcast interval choices. Unlike the other settings, the stored form is a count of
 * seconds, not the ordinal.
 */
package com.midarel.beacon.kit.constants;

import java.io.Serializable;

/**
 * How often an encrypted beacon changes what it broadcasts. MidarelUtils turns it into the
 * seconds that the beacon stores.
 */
public enum SecureBroadcastInterval implements Serializable {
    /**
     * Maps to -1 seconds, so a real stored count never reads back as this constant.
     */
    UNKNOWN,
    DISABLED,
    SECURE_BROADCAST_INTERVAL_5_SECONDS,
    SECURE_BROADCAST_INTERVAL_1_MINUTE,
    SECURE_BROADCAST_INTERVAL_1_HOUR,
    SECURE_BROADCAST_INTERVAL_1_DAY,
    SECURE_BROADCAST_INTERVAL_7_DAYS,
    SECURE_BROADCAST_INTERVAL_30_DAYS
}
