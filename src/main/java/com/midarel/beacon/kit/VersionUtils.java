/*
 * Three firmware thresholds built on one comparison. Each is true at or above its version, so
 * isAbove3_0 holds for "3.0" itself.
 */
package com.midarel.beacon.kit;

/**
 * Firmware gates for MidarelBeaconConnection. Versions are "major.minor" with one hex digit each,
 * as the parser writes them: "3.1" is byte 0x31.
 */
class VersionUtils {

    static boolean isAbove2_3(Beacon beacon) {
        return isAtLeast(beacon, 0x23);
    }

    static boolean isAbove3_0(Beacon beacon) {
        return isAtLeast(beacon, 0x30);
    }

    static boolean isAbove3_1(Beacon beacon) {
        return isAtLeast(beacon, 0x31);
    }

    /**
     * True when the beacon's firmware is at or above the given version byte. A missing or
     * malformed version is below every gate.
     */
    private static boolean isAtLeast(Beacon beacon, int version) {
        String firmware = beacon.getFirmwareVersion();
        if (firmware == null || !firmware.matches("[0-9A-Fa-f]\\.[0-9A-Fa-f]")) {
            return false;
        }
        // The dot is removed and the rest is read as hex: "3.1" gives 0x31, which passes
        // isAbove3_0 and isAbove3_1, while "2.F" gives 0x2F, which passes only isAbove2_3. "2.10"
        // fails the regex and gets false.
        return Integer.parseInt(firmware.replace(".", ""), 16) >= version;
    }
}
