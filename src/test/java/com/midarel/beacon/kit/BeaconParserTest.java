/*
 * Runs the beacon parser through the services instead of calling it directly. Each test builds an
 * advertising record with the Frames helpers and feeds it to the scan callback registered on the
 * Robolectric adapter. It then lets one scan period pass and reads the first beacon of the batch
 * that comes out. One BeaconProcessService per test carries state across scans in that test: the
 * key map, the parser switches and the held half frames. A null from scan means an empty batch,
 * which is how rejected or held frames show.
 */
package com.midarel.beacon.kit;

import static com.midarel.beacon.kit.Frames.bytes;
import static com.midarel.beacon.kit.Frames.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EnergySavingMode;
import com.midarel.beacon.kit.constants.TransmitPower;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each frame kind the parser reads, handed to BeaconService's scan callback. BeaconProcessService
 * binds BeaconService and hands it the key map and the parser settings; a scan cycle later it
 * sends on, as UPDATE_BEACONS, what the parser made of the record.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconParserTest {
    /**
     * The address handed to getRemoteDevice; every parsed beacon's getMacAddress must echo it.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Fourteen bytes. encrypted() appends 0x77 0x88 to make the 16-byte AES key.
     */
    private static final byte[] KEY = bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14);
    /**
     * The id bytes that lead every encrypted part. setUp files KEY under "0A0B", the upper-case
     * hex of these two bytes.
     */
    private static final byte[] BOX = bytes(0x0A, 0x0B);
    /**
     * The three-byte serial in most blocks below; the parser reports it after the fixed prefix, as
     * "0117C5123456".
     */
    private static final byte[] SERIAL = bytes(0x12, 0x34, 0x56);

    private BeaconProcessService service;

    @Before
    public void setUp() throws Exception {
        shadowOf(KitTestSupport.adapter()).setEnabled(true);
        // create() runs only onCreate; the service is bound two steps later.
        service = Robolectric.buildService(BeaconProcessService.class).create().get();
        KitTestSupport.awaitWorker(service);
        service.onBind(new Intent());
        // Runs what binding posted to the main looper, so the scan callback is registered before
        // any test scans.
        shadowOf(Looper.getMainLooper()).idle();
        HashMap<String, byte[]> keys = new HashMap<>();
        keys.put("0A0B", KEY);
        // The map is handed over after binding. Only the id 0A 0B finds a key; any other id finds
        // nothing.
        service.setBroadcastKeyMap(keys);
    }

    @After
    public void tearDown() {
        service.onUnbind(new Intent());
        // Idling after unbinding runs the queued work inside this test; the next test builds a
        // fresh service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Beacon scan(byte[] record) {
        BluetoothAdapter adapter = KitTestSupport.adapter();
        // RSSI is -70 for every frame, which the distance and proximity assertions depend on.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(MAC), -70, record);
        // Idling for one foreground scan period ends the cycle, so its batch goes out as a
        // started-service intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MidarelBeaconManager.DEFAULT_FOREGROUND_SCAN_PERIOD));
        List<Beacon> batch = null;
        Intent intent;
        // Drains every started intent and keeps the last UPDATE_BEACONS batch; draining also keeps
        // this scan's intents out of the next call. If no batch arrives, batch stays null and the
        // isEmpty call throws.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.hasExtra(BeaconProcessService.UPDATE_BEACONS)) {
                batch = intent.getParcelableArrayListExtra(BeaconProcessService.UPDATE_BEACONS);
            }
        }
        // Only the first beacon is returned. An empty batch, meaning the frame was rejected or
        // held, comes out as null.
        return batch.isEmpty() ? null : batch.get(0);
    }

    private static byte[] iBeacon() {
        // Major 0x0102, minor 0x0304 and measured power -59 for every record built with this.
        return Frames.iBeacon(0x0102, 0x0304, -59);
    }

    /**
     * The encrypted part of an E7 81 frame: id bytes 7..8, key suffix 9..10, then the block
     * encrypted with the 14-byte key for the id followed by the suffix. Byte 15 of the block is
     * the CRC8 of the serial in bytes 0..2.
     */
    private static byte[] encrypted(byte[] block, byte[] key) throws Exception {
        // Writes the check byte into the caller's array. That is why rejectedFrames passes
        // block.clone(): its own block must keep an unsealed byte 15.
        block[15] = (byte) CRC8.compute(java.util.Arrays.copyOf(block, 3));
        return join(BOX, bytes(0x77, 0x88), Frames.encrypt(block, join(key, bytes(0x77, 0x88))));
    }

    @Test
    public void iBeaconWithE780ServiceData() {
        // A0 1.0: six-byte serial, battery, no sensors.
        Beacon a0 = scan(Frames.record(iBeacon(), Frames.e780(0xA0, 0x10, 1, 2,
                bytes(0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 80, 0, 0, 0, 0))));
        assertEquals("AABBCCDDEEFF", a0.serialNumber);
        assertEquals(Frames.UUID, a0.getProximityUuid());
        // Major 1 and minor 2 are the e780 arguments, not the iBeacon's 0x0102 and 0x0304. The
        // service data wins for these two fields, while the UUID still comes from the iBeacon
        // part.
        assertEquals(Integer.valueOf(1), a0.getMajor());
        assertEquals(Integer.valueOf(2), a0.getMinor());
        assertEquals(80, a0.getBatteryLevel());
        assertNull(a0.getTemperature());
        assertNull(a0.getBrightnessLux());
        assertEquals(Beacon.MovingState.DISABLED, a0.getMovingState());
        assertEquals(-59, a0.getMeasuredPower());
        assertEquals(-70, a0.getRssi());
        assertEquals(MAC, a0.getMacAddress());
        // Both sides run Beacon.calculateDistance on -59 and -70, so a zero delta holds. This
        // checks the wiring, not the formula's value.
        assertEquals(BeaconUtils.calculateAccuracy(-59, -70), a0.getDistance(), 0);
        assertEquals(Beacon.Proximity.PROXIMITY_NEAR, a0.getProximity());

        // B0 1.0: 31 bytes; the second level byte sits at 29.
        Beacon b0 = scan(Frames.record(iBeacon(), Frames.e780(0xB0, 0x10, 1, 3,
                bytes(1, 2, 3, 4, 5, 6, 70, 35, 0x25, 0x10, 0x27, 0x00, 1, 0x08, 0))));
        assertEquals("010203040506", b0.serialNumber);
        assertEquals(Integer.valueOf(25), b0.getTemperature());
        assertEquals(15.84, b0.getBrightnessLux(), 1e-9);
        assertEquals(10000, b0.getAccelerometerCount());
        assertEquals(Beacon.MovingState.MOVING, b0.getMovingState());

        // B0 2.0: three-byte serial with the fixed prefix, 24-bit count.
        Beacon b20 = scan(Frames.record(iBeacon(), Frames.e780(0xB0, 0x20, 1, 4,
                bytes(0x12, 0x34, 0x56, 90, 0xFF, 0xFF, 0, 1, 2, 3, 0))));
        // The serial bytes 12 34 56, printed in hex after the fixed prefix.
        assertEquals("0117C5123456", b20.serialNumber);
        assertNull(b20.getTemperature());
        assertNull(b20.getBrightnessLux());
        assertEquals(0x030201, b20.getAccelerometerCount());
        assertEquals(Beacon.MovingState.STILL, b20.getMovingState());

        // B0 2.3: 16-bit count, byte 26 is a flag.
        Beacon b23 = scan(Frames.record(iBeacon(), Frames.e780(0xB0, 0x23, 1, 5,
                bytes(0x12, 0x34, 0x56, 90, 35, 0x25, 0x08, 1, 2, 1, 1))));
        assertEquals(0x0201, b23.getAccelerometerCount());
        assertEquals(Beacon.MovingState.MOVING, b23.getMovingState());
        assertTrue(b23.bit6Flag);

        // B0 2.4 and later: no count and no moving state.
        Beacon b24 = scan(Frames.record(iBeacon(), Frames.e780(0xB0, 0x24, 1, 6,
                bytes(0x12, 0x34, 0x56, 90, 35, 0x25, 0x08, 1, 2, 1, 1))));
        // b23 and b24 carry the same payload and differ only in the firmware byte, so the lost
        // count and moving state come from the version alone.
        assertEquals(0, b24.getAccelerometerCount());
        assertNull(b24.getMovingState());
    }

    @Test
    public void e781ServiceDataAlone() throws Exception {
        // 0x20 in clear: serial, battery, settings, temperature, level, count, moving, power.
        Beacon plain = scan(Frames.record(Frames.e781(0xB0, 0x30, 0x20,
                bytes(0, 0, 0, 0, 0x12, 0x34, 0x56, 60, 0x23, 0x20, 36, 0x25, 0x08, 5, 1, 0, -61))));
        assertEquals("0117C5123456", plain.serialNumber);
        assertEquals("B0", plain.getHardwareModelName());
        // Model and firmware come out as text, "B0" and "3.0", from the 0xB0 and 0x30 arguments.
        assertEquals("3.0", plain.getFirmwareVersion());
        assertEquals(60, plain.getBatteryLevel());
        assertEquals(TransmitPower.LEVEL2, plain.transmitPower);
        assertEquals(AdvertisingInterval.ADVERTISING_INTERVAL_211_25, plain.getBaseSettings().getAdvertisingInterval());
        assertEquals(EnergySavingMode.LIGHT_SENSOR, plain.energySavingMode);
        assertEquals(Integer.valueOf(26), plain.getTemperature());
        assertEquals(0x0105, plain.getAccelerometerCount());
        assertEquals(Beacon.MovingState.STILL, plain.getMovingState());
        assertEquals(-61, plain.getMeasuredPower());
        // This record has no iBeacon structure, so there is no proximity UUID.
        assertNull(plain.getProximityUuid());

        // 0x20 encrypted: the same fields from the decrypted block.
        Beacon secret = scan(Frames.record(Frames.e781(0xC0, 0x31, 0x20,
                encrypted(bytes(0x65, 0x43, 0x21, 50, 0x11, 0, 30, 0x25, 0x08, 7, 0, 1, -62, 0, 0, 0), KEY))));
        // Model C0 at firmware 0x31 decodes as well, with its serial taken from the decrypted
        // block.
        assertEquals("0117C5654321", secret.serialNumber);
        assertEquals(50, secret.getBatteryLevel());
        assertEquals(Integer.valueOf(20), secret.getTemperature());
        assertEquals(7, secret.getAccelerometerCount());
        assertEquals(Beacon.MovingState.MOVING, secret.getMovingState());
        assertEquals(-62, secret.getMeasuredPower());
        assertEquals(EnergySavingMode.NONE, secret.energySavingMode);
    }

    /**
     * 0x41 (with iBeacon) and 0x42 (alone) are two halves of one beacon: the first half seen is
     * kept in its tracked map, the second gives the beacon with both halves' fields.
     */
    @Test
    public void halvesOfOneBeaconMeetThroughTheTrackedMaps() throws Exception {
        byte[] half41 = Frames.record(iBeacon(), Frames.e781(0xB0, 0x31, 0x41,
                encrypted(join(SERIAL, bytes(0, 0, 0, 0x01, 0x02, 0x03, 0x04, 44, 0x31, 0, 0, 0, 0)), KEY)));
        byte[] half42 = Frames.record(Frames.e781(0xB0, 0x31, 0x42,
                encrypted(join(SERIAL, bytes(77, 0x31, 0, 40, 0x25, 0x08, 9, 0, 1, -58, 0, 0, 0)), KEY)));

        // The first half alone gives an empty batch: it is held, not dropped.
        assertNull(scan(half41));
        Beacon merged = scan(half42);
        assertEquals("0117C5123456", merged.serialNumber);
        // Major, minor and UUID can only come from the 0x41 record, because the 0x42 record has no
        // iBeacon structure.
        assertEquals(Integer.valueOf(0x0102), merged.getMajor());
        assertEquals(Integer.valueOf(0x0304), merged.getMinor());
        assertEquals(Frames.UUID, merged.getProximityUuid());
        assertEquals(44, merged.getBatteryLevel());
        assertEquals(Integer.valueOf(30), merged.getTemperature());
        assertEquals(9, merged.getAccelerometerCount());

        // The other order, for another serial: 0x42 waits, 0x41 completes it.
        half41 = Frames.record(iBeacon(), Frames.e781(0xB0, 0x31, 0x41,
                encrypted(bytes(9, 9, 9, 0, 0, 0, 0x01, 0x02, 0x03, 0x04, 44, 0x31, 0, 0, 0, 0), KEY)));
        half42 = Frames.record(Frames.e781(0xB0, 0x31, 0x42,
                encrypted(bytes(9, 9, 9, 77, 0x31, 0, 40, 0x25, 0x08, 9, 0, 1, -58, 0, 0, 0), KEY)));
        // Serial 09 09 09 differs from the first pair, so this pairing stands on its own, and the
        // halves arrive in reverse order.
        assertNull(scan(half42));
        Beacon other = scan(half41);
        assertEquals(Integer.valueOf(30), other.getTemperature());
        assertEquals(Integer.valueOf(0x0102), other.getMajor());
    }

    @Test
    public void iBeaconWithE781ServiceData() throws Exception {
        // 0x10 in clear: serial, major, minor, battery and settings from the service data.
        Beacon plain = scan(Frames.record(iBeacon(), Frames.e781(0xB0, 0x30, 0x10,
                bytes(0, 0, 0, 0, 0x12, 0x34, 0x56, 0, 0, 0, 0x00, 0x07, 0x00, 0x08, 88, 0x13, 0x40))));
        assertEquals("0117C5123456", plain.serialNumber);
        // Major 7 and minor 8 come from the service data, not from the iBeacon's 0x0102 and
        // 0x0304.
        assertEquals(Integer.valueOf(7), plain.getMajor());
        assertEquals(Integer.valueOf(8), plain.getMinor());
        assertEquals(Frames.UUID, plain.getProximityUuid());
        assertEquals(88, plain.getBatteryLevel());
        assertEquals(TransmitPower.LEVEL1, plain.transmitPower);
        assertTrue(plain.bit6Flag);
        assertEquals(Beacon.MovingState.DISABLED, plain.getMovingState());

        // 0x10 encrypted.
        Beacon secret = scan(Frames.record(iBeacon(), Frames.e781(0xB0, 0x30, 0x10,
                encrypted(join(SERIAL, bytes(0, 0, 0, 0x00, 0x09, 0x00, 0x0A, 66, 0x21, 0, 0, 0, 0)), KEY))));
        assertEquals(Integer.valueOf(9), secret.getMajor());
        assertEquals(Integer.valueOf(10), secret.getMinor());
        assertEquals(66, secret.getBatteryLevel());

        // 0x30 in clear with sensors.
        Beacon sensors = scan(Frames.record(iBeacon(), Frames.e781(0xF0, 0x01, 0x30,
                bytes(0x12, 0x34, 0x56, 0, 0, 0, 0x00, 0x0B, 0x00, 0x0C, 77, 0x22, 0, 45, 0x25, 0x08, 0x10, 0x02, 1))));
        // Model F0 at firmware 0x01, with frame type 0x30 and sensor fields in the clear.
        assertEquals(Integer.valueOf(11), sensors.getMajor());
        assertEquals(Integer.valueOf(35), sensors.getTemperature());
        assertEquals(528, sensors.getAccelerometerCount());
        assertEquals(Beacon.MovingState.MOVING, sensors.getMovingState());
    }

    @Test
    public void e880OnlyWithDeviceManagement() {
        byte[] record = Frames.record(Frames.structure(0x16, bytes(0xE8, 0x80, 0xC0, 0x31, 0x12, 0x34, 0x56, 0, 0, 0,
                0x00, 0x0D, 0x00, 0x0E, 55, 0x31, 0x20, 33, 0x25, 0x08, 3, 0, 0)));
        // The same record is scanned before and after the switch, so this null comes only from
        // device management being off.
        assertNull(scan(record));
        service.setDeviceManagementEnable(true);
        Beacon managed = scan(record);
        assertEquals(1, managed.sourceType);
        assertEquals("0117C5123456", managed.serialNumber);
        assertEquals(Integer.valueOf(13), managed.getMajor());
        assertEquals(Integer.valueOf(14), managed.getMinor());
        assertEquals(55, managed.getBatteryLevel());
        assertEquals(Integer.valueOf(23), managed.getTemperature());
        assertEquals(3, managed.getAccelerometerCount());
        assertEquals(EnergySavingMode.LIGHT_SENSOR, managed.energySavingMode);
    }

    @Test
    public void plainIBeaconOnlyWithStandardIBeaconSupport() {
        byte[] record = Frames.record(iBeacon());
        // Same pattern: a bare iBeacon is dropped until setSupportStandardIBeacon(true), and then
        // all four iBeacon() values come through.
        assertNull(scan(record));
        service.setSupportStandardIBeacon(true);
        Beacon standard = scan(record);
        assertEquals(Frames.UUID, standard.getProximityUuid());
        assertEquals(Integer.valueOf(0x0102), standard.getMajor());
        assertEquals(Integer.valueOf(0x0304), standard.getMinor());
        assertEquals(-59, standard.getMeasuredPower());
    }

    @Test
    public void rejectedFrames() throws Exception {
        // Byte 15 of block is still zero here; it is sealed only in clones.
        byte[] block = join(SERIAL, bytes(0, 0, 0, 0x00, 0x09, 0x00, 0x0A, 66, 0x21, 0, 0, 0, 0));
        // Bad CRC: the block decrypts, but its check byte does not match the serial.
        byte[] sealed = encrypted(block.clone(), KEY);
        // The first 15 bytes plus a zero check byte, encrypted with the right key but never passed
        // through CRC8.
        byte[] badCrc = Frames.encrypt(join(java.util.Arrays.copyOf(block, 15), bytes(0)), join(KEY, bytes(0x77, 0x88)));
        assertNull(scan(Frames.record(iBeacon(), Frames.e781(0xB0, 0x30, 0x10, join(BOX, bytes(0x77, 0x88), badCrc)))));
        // A wrong key decrypts to noise that fails the CRC.
        byte[] wrongKey = KEY.clone();
        // Only the first key byte changes. The id still finds KEY in the map, but the block was
        // encrypted with another key.
        wrongKey[0] = 99;
        assertNull(scan(Frames.record(iBeacon(), Frames.e781(0xB0, 0x30, 0x10, encrypted(block.clone(), wrongKey)))));
        // No key for the id bytes.
        byte[] unknownBox = sealed.clone();
        // sealed starts with BOX, so the id becomes 0C 0B, which has no entry in the key map.
        unknownBox[0] = 0x0C;
        assertNull(scan(Frames.record(iBeacon(), Frames.e781(0xB0, 0x30, 0x10, unknownBox))));
        // Unsupported model and firmware.
        assertNull(scan(Frames.record(iBeacon(), Frames.e781(0xD0, 0x30, 0x10, sealed))));
        // Both reuse sealed unchanged; only the model byte (D0) or the firmware byte (0x22)
        // differs from the frame accepted at the end.
        assertNull(scan(Frames.record(iBeacon(), Frames.e781(0xB0, 0x22, 0x10, sealed))));
        // A0 with 11 payload bytes was accepted at firmware 0x10 in the first test; here only the
        // firmware is 0x20.
        assertNull(scan(Frames.record(iBeacon(), Frames.e780(0xA0, 0x20, 1, 2, new byte[11]))));
        // Short structures: an E7 80 of another size, an E7 81 cut before its block.
        assertNull(scan(Frames.record(iBeacon(), Frames.e780(0xB0, 0x20, 1, 2, new byte[12]))));
        // The B0 frame above has 12 payload bytes, where 11 were accepted at firmware 0x20. These
        // ten bytes keep the id and suffix but only six bytes of the block.
        assertNull(scan(Frames.record(iBeacon(), Frames.e781(0xB0, 0x30, 0x10, java.util.Arrays.copyOf(sealed, 10)))));
        // A structure that runs past the end of the record, and no record at all.
        byte[] truncated = Frames.join(iBeacon(), bytes(30, 0x16, 0xE7, 0x80, 0xB0));
        // The last length byte claims 30 bytes but only four follow, so parsing has to stop at the
        // record's end.
        assertNull(scan(truncated));
        // A null record also ends in an empty batch rather than an exception.
        assertNull(scan(null));
        // Sanity: the sealed frame itself is accepted.
        assertEquals(Integer.valueOf(9), scan(Frames.record(iBeacon(), Frames.e781(0xB0, 0x30, 0x10, sealed))).getMajor());
    }
}
