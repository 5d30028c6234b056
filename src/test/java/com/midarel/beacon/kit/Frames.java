/*
 * Builds raw BLE scan records for the parser and connection tests. bytes() and join() are the
 * primitives; structure() wraps a payload as one AD structure with its length and type; record()
 * lays structures end to end and pads them. iBeacon(), e780() and e781() build ready payloads from
 * those, and encrypt() runs raw AES over a block with a given key.
 */
package com.midarel.beacon.kit;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Scan records built from the parser's own byte layouts: AD structures of length, type, payload.
 */
final class Frames {
    /**
     * Hex UUID shared by the iBeacon frames and by the connection tests' UUID writes.
     */
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    private Frames() {
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only the low 8 bits, so 0xFF and -1 both become FF. Callers pass
            // value >> 8 and then value to split 16 bits big-endian: 258 gives 01 02.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // This write overload of ByteArrayOutputStream declares no IOException, so nothing
            // needs catching.
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * One AD structure: its length byte, then type and payload.
     */
    static byte[] structure(int type, byte[] payload) {
        // The length byte counts the type byte too: a 3-byte payload gives 04, then the type, then
        // the payload.
        return join(bytes(payload.length + 1, type), payload);
    }

    /**
     * A scan record: the structures, then zero padding to 62 bytes as the radio delivers it.
     */
    static byte[] record(byte[]... structures) {
        byte[] content = join(structures);
        // Content longer than 62 bytes is left as it is, because max(0, ...) only adds padding and
        // never truncates.
        return join(content, new byte[Math.max(0, 62 - content.length)]);
    }

    static byte[] uuidBytes() {
        // The leading 1 makes a 129-bit number, so toByteArray gives exactly 17 bytes: 01, then
        // the UUID with any leading zero bytes kept. Callers drop index 0.
        return new BigInteger("1" + UUID.replace("-", ""), 16).toByteArray();
    }

    /**
     * iBeacon manufacturer data: 4C 00 02 15, UUID, major, minor, 1 m power.
     */
    static byte[] iBeacon(int major, int minor, int power) {
        byte[] uuid = uuidBytes();
        return structure(0xFF, join(bytes(0x4C, 0x00, 0x02, 0x15), java.util.Arrays.copyOfRange(uuid, 1, 17),
                bytes(major >> 8, major, minor >> 8, minor, power)));
    }

    /**
     * Service data E7 80: model, firmware byte, six unused bytes, major, minor, then the layout's
     * own bytes.
     */
    static byte[] e780(int model, int firmware, int major, int minor, byte[] rest) {
        return structure(0x16, join(bytes(0xE7, 0x80, model, firmware, 0, 0, 0, 0, 0, 0,
                major >> 8, major, minor >> 8, minor), rest));
    }

    /**
     * Service data E7 81: model, firmware byte, mode byte, then the mode's bytes.
     */
    static byte[] e781(int model, int firmware, int mode, byte[] rest) {
        return structure(0x16, join(bytes(0xE7, 0x81, model, firmware, mode), rest));
    }

    static byte[] encrypt(byte[] block, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // ECB with NoPadding leaves sizing to the caller: the block must be a multiple of 16 bytes
        // and the key 16, 24 or 32 bytes, or the cipher throws.
        return cipher.doFinal(block);
    }
}
