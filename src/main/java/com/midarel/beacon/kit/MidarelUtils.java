/*
 * Converts between user values and the bytes the beacon connection sends: an HMAC-SHA512 digest of
 * a password, decryption of a Base64 key text, hex parsing and printing, and a two-way mapping
 * between SecureBroadcastInterval and seconds. The two interval methods form a pair:
 * getSecureBroadcastInterval searches the enum through getSecureBroadcastIntervalInt, so a new
 * constant needs only a case in the switch to be read back as well.
 */
package com.midarel.beacon.kit;

import android.util.Base64;

import com.midarel.beacon.kit.constants.SecureBroadcastInterval;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers for MidarelBeaconConnection: password digest, broadcast key decoding, hex and the secure
 * broadcast interval that the beacon stores in seconds.
 */
class MidarelUtils {

    /**
     * HMAC-SHA512 of data under the UTF-8 bytes of key: 64 bytes.
     */
    static byte[] HMacSHA512(byte[] data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            // A null key throws NullPointerException here, outside the catch.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64 text of an AES-256 (ECB, PKCS5 padding) cipher text, whose key is the SHA-256 of
     * secret. Returns the UTF-8 plain text, or null when it cannot be decrypted.
     */
    static String decrypt_AES_256(String cipherText, String secret) {
        try {
            // The SHA-256 digest is always 32 bytes, so a secret of any length becomes an AES-256
            // key.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Two hex digits per byte, either case; null when the text is not hex.
     */
    static byte[] HexString2Bytes(String hex) {
        // The regex accepts the empty string, so "" gives an empty array. An odd length such as
        // "abc" gives null before any parsing.
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives 0 to 255 and the cast wraps the upper half: "ff" becomes -1 and "7F"
            // becomes 127.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    static String bytesToHex(byte[] bytes) {
        return BeaconUtils.bytesToHex(bytes);
    }

    /**
     * Seconds between changes of the secure broadcast; DISABLED is 0 and UNKNOWN -1.
     */
    static int getSecureBroadcastIntervalInt(SecureBroadcastInterval interval) {
        // A null interval throws NullPointerException at the switch; UNKNOWN falls through to the
        // default.
        switch (interval) {
            case DISABLED:
                return 0;
            case SECURE_BROADCAST_INTERVAL_5_SECONDS:
                return 5;
            case SECURE_BROADCAST_INTERVAL_1_MINUTE:
                return 60;
            case SECURE_BROADCAST_INTERVAL_1_HOUR:
                return 60 * 60;
            case SECURE_BROADCAST_INTERVAL_1_DAY:
                return 24 * 60 * 60;
            case SECURE_BROADCAST_INTERVAL_7_DAYS:
                return 7 * 24 * 60 * 60;
            case SECURE_BROADCAST_INTERVAL_30_DAYS:
                // 30 days is 2,592,000 seconds, well inside int range.
                return 30 * 24 * 60 * 60;
            default:
                return -1;
        }
    }

    /**
     * Reads back what getSecureBroadcastIntervalInt gives; any other number is UNKNOWN.
     */
    static SecureBroadcastInterval getSecureBroadcastInterval(int seconds) {
        // The cases give distinct counts, so at most one constant matches: 3600 gives
        // SECURE_BROADCAST_INTERVAL_1_HOUR. Both 120 and -1 find no match and end as UNKNOWN at
        // the fall-through.
        for (SecureBroadcastInterval interval : SecureBroadcastInterval.values()) {
            if (interval != SecureBroadcastInterval.UNKNOWN && getSecureBroadcastIntervalInt(interval) == seconds) {
                return interval;
            }
        }
        return SecureBroadcastInterval.UNKNOWN;
    }
}
