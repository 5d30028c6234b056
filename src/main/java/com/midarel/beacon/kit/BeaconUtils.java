/*
 * Static helpers for frame parsing: hex printing of raw bytes, distance from signal strength,
 * decryption of a single AES block, and ordinal lookups for two settings enums. None of them keeps
 * state, and two of them only delegate to the class that owns the rule.
 */
package com.midarel.beacon.kit;

import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.TransmitPower;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers for BeaconParser.
 */
class BeaconUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two digits per byte; null for null.
     */
    static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xFF stops sign extension. For byte 0xFF, a plain >>> 4 on the promoted int -1
            // would give an index far past 15; masked, it gives 15, so 0xFF prints as "FF" and
            // 0x0A prints as "0A". An empty array gives "".
            hex[i * 2] = HEX_DIGITS[(bytes[i] & 0xFF) >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Distance in metres from the 1 m power and the RSSI, the same formula as Beacon uses.
     */
    static double calculateAccuracy(int measuredPower, double rssi) {
        return Beacon.calculateDistance(measuredPower, rssi);
    }

    /**
     * Decrypts one 16-byte AES-128 block with a 16-byte key.
     */
    static byte[] decrypt(byte[] message, byte[] key) {
        try {
            // With NoPadding the message must be a whole number of 16-byte blocks. Any other
            // length, or a key length that AES does not accept, fails inside the cipher and is
            // rethrown as an unchecked IllegalStateException.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The frame carries the transmit power level that the connection writes as the ordinal.
     */
    static TransmitPower toTransmitPower(int level) {
        // An ordinal lookup, so 2 gives LEVEL2 and 12 gives UNKNOWN.
        return TransmitPower.getTransmitPower(level);
    }

    static AdvertisingInterval toAdvertisingInterval(int level) {
        return AdvertisingInterval.getAdvertisingInterval(level);
    }
}
