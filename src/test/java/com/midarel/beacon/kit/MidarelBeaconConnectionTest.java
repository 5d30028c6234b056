/*
 * Drives MidarelBeaconConnection end to end against the StandInBeaconGatt shadow. Each test parses
 * a beacon from a scan record, connects, and runs the main looper until the GATT exchange settles.
 * It then calls a read, write or command and checks three things: the last callback the proxy
 * recorded, the Beacon's fields, and the bytes left on the device's characteristics. The model and
 * firmware bytes passed to parsed() decide which operations the connection allows.
 * StandInBeaconGatt.last always refers to the device of the most recent connection.
 */
package com.midarel.beacon.kit;

import static com.midarel.beacon.kit.Frames.bytes;
import static com.midarel.beacon.kit.MidarelBeaconConnection.*;
import static com.midarel.beacon.kit.connection.BluetoothLEHelper.GattInfo.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.midarel.beacon.kit.constants.AccelerometerSensitivity;
import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EnergySavingMode;
import com.midarel.beacon.kit.constants.SecureBroadcastInterval;
import com.midarel.beacon.kit.constants.TransmitPower;
import com.midarel.beacon.kit.stubs.StandInBeaconGatt;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * MidarelBeaconConnection and BluetoothLEHelper against the stand-in beacon (stubs/), for beacons
 * parsed from scan records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBeaconGatt.class)
public class MidarelBeaconConnectionTest {
    /**
     * Address handed to the parser, so every parsed beacon and every connection uses it.
     */
    private static final String MAC = "00:11:22:33:44:66";
    /**
     * 40 hex characters, the plain key length that writeBroadcastKey accepts. It is also the inner
     * key that sealedKey() encrypts.
     */
    private static final String KEY = "0123456789ABCDEF0123456789ABCDEF01234567";

    /**
     * Every callback, as "name" or "name:status".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * A dynamic proxy implements every callback method at once, so adding methods to the interface
     * needs no change here.
     */
    private final MidarelBeaconConnection.BeaconConnectionCallback callback =
            (MidarelBeaconConnection.BeaconConnectionCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {MidarelBeaconConnection.BeaconConnectionCallback.class}, (proxy, method, args) -> {
                        String event = method.getName();
                        // A status is the last Integer argument of an on... callback, e.g.
                        // onWriteMajorMinor with status 0 logs onWriteMajorMinor:0. onUpdate
                        // callbacks carry data instead and are logged by name only.
                        if (args[args.length - 1] instanceof Integer && method.getName().startsWith("on")
                                && !method.getName().startsWith("onUpdate")) {
                            event += ":" + args[args.length - 1];
                        }
                        events.add(event);
                        return null;
                    });

    @Before
    public void setUp() {
        shadowOf(KitTestSupport.adapter()).setEnabled(true);
        // Clears the static state of StandInBeaconGatt, such as last and silent, that an earlier
        // test may have set.
        StandInBeaconGatt.reset();
    }

    private static void idle() {
        // Runs everything already due on the main looper without moving its clock, so pending
        // timeouts stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A beacon of that model and firmware byte, parsed from an E8 80 scan record.
     */
    static Beacon parsed(int model, int firmware) {
        // Only the model and firmware bytes vary; the rest of the frame is fixed, so parsed
        // beacons differ only in what the connection checks.
        byte[] record = Frames.record(Frames.structure(0x16, bytes(0xE8, 0x80, model, firmware, 0x12, 0x34, 0x56, 0, 0, 0,
                0x00, 0x01, 0x00, 0x02, 90, 0x35, 0x00, 35, 0x25, 0x08, 0, 0, 0)));
        // Fresh maps on every call, so no cached beacon carries over from one parse to the next.
        return new BeaconParser(MAC, -60, record, new HashMap<String, Beacon>(), new HashMap<String, Beacon>(),
                new HashMap<String, byte[]>(), true, false).parse();
    }

    private MidarelBeaconConnection connect(Beacon beacon) throws Exception {
        MidarelBeaconConnection connection = new MidarelBeaconConnection(RuntimeEnvironment.getApplication(), beacon, callback);
        // connect() only starts the exchange. idle() runs the queued GATT steps through to the
        // final connected callback.
        connection.connect();
        idle();
        return connection;
    }

    private String lastEvent() {
        // Throws when nothing has been recorded, which fails the test.
        return events.get(events.size() - 1);
    }

    @Test
    public void connectReadsTheBeaconSubscribesAndDisconnects() throws Exception {
        Beacon beacon = parsed(0xB0, 0x31);
        MidarelBeaconConnection connection = connect(beacon);
        // onConnectedState with status 0 is the success report.
        assertEquals("onConnectedState:0", lastEvent());
        assertTrue(connection.isConnected());
        assertEquals(TransmitPower.LEVEL3, beacon.getBaseSettings().getTransmitPower());
        assertEquals(AdvertisingInterval.ADVERTISING_INTERVAL_417_5, beacon.advertisingInterval);
        assertEquals(EnergySavingMode.NONE, beacon.getBaseSettings().getEnergySavingMode());
        assertEquals(-59, beacon.getBaseSettings().getMeasuredPower());
        assertFalse(beacon.isPasswordEnabled);
        assertEquals(1000, beacon.getSensorSettings().getTemperatureSamplingInterval());
        assertEquals(2000, beacon.getSensorSettings().getLightSamplingInterval());
        assertEquals(AccelerometerSensitivity.MEDIUM, beacon.getSensorSettings().getAccelerometerSensitivity());
        assertEquals(SecureBroadcastInterval.SECURE_BROADCAST_INTERVAL_1_HOUR, beacon.secureBroadcastInterval);
        for (java.util.UUID subscribed : new java.util.UUID[] {SENSO_TEMPERATURE_UUID, SENSO_BRIGHT_UUID,
                SENSO_ACCELERATOR_UUID, SENSO_IS_MOVING_UUID}) {
            // Each sensor characteristic must take a notification, which shows the subscription
            // was made.
            assertTrue(StandInBeaconGatt.last.notifyClient(subscribed, 0, 0, 0));
        }

        connection.disconnect();
        // disconnect() reports through the same callback, again with status 0, and closes the
        // GATT.
        assertEquals("onConnectedState:0", lastEvent());
        assertFalse(connection.isConnected());
        assertTrue(StandInBeaconGatt.last.isClosed());
    }

    @Test
    public void reconnectSubscribesEveryNotificationAgain() throws Exception {
        Beacon beacon = parsed(0xB0, 0x31);
        MidarelBeaconConnection connection = connect(beacon);
        connection.disconnect();
        // The same connection object connects again. The notifications below arrive only if every
        // subscription was made again.
        connection.connect();
        idle();
        assertTrue(connection.isConnected());
        // Cleared so that only the notification callbacks are left to compare.
        events.clear();
        assertTrue(StandInBeaconGatt.last.notifyClient(SENSO_BRIGHT_UUID, 0x05, 0x21));
        assertTrue(StandInBeaconGatt.last.notifyClient(SENSO_IS_MOVING_UUID, 1));
        assertEquals(List.of("onUpdateLightData", "onUpdateMovingState"), events);
    }

    @Test
    public void connectOnFirmware33ReadsTheSecondIBeacon() throws Exception {
        // Model C0 with firmware 33 is the case that reads the second iBeacon's characteristics
        // during connect.
        Beacon beacon = parsed(0xC0, 0x33);
        connect(beacon);
        assertTrue(events.contains("onUpdateWithSecondBeaconEnable"));
        assertTrue(beacon.isSecondIBeaconEnabled);
        assertEquals("11223344-5566-7788-99AA-BBCCDDEEFF00", beacon.secondProximityUUID);
        assertEquals(3, beacon.secondMajor);
        assertEquals(4, beacon.secondMinor);
        assertEquals("onConnectedState:0", lastEvent());
    }

    /**
     * A beacon without the secure broadcast characteristic: success comes from the last
     * subscription, and the second iBeacon reads made then end there, so it comes once.
     */
    @Test
    public void connectWithoutSecureBroadcastReportsSuccessOnce() throws Exception {
        Beacon beacon = parsed(0xB0, 0x31);
        MidarelBeaconConnection connection = new MidarelBeaconConnection(RuntimeEnvironment.getApplication(), beacon, callback);
        connection.connect();
        // Removed between connect() and idle(): the device exists as soon as connect() returns,
        // but the queued GATT steps run only at idle(), so the connection never sees this
        // characteristic.
        android.bluetooth.BluetoothGattCharacteristic secure = StandInBeaconGatt.last.characteristic(BASE_SECURE_BROADCAST_UUID);
        secure.getService().getCharacteristics().remove(secure);
        idle();
        // Counting catches a second success report, which checking only the last event would miss.
        assertEquals(1, events.stream().filter("onConnectedState:0"::equals).count());
        assertTrue(connection.isConnected());
        // The second iBeacon reads still completed.
        assertEquals(3, beacon.secondMajor);
    }

    /**
     * The password flag travels with the settings through a parcel.
     */
    @Test
    public void baseSettingsKeepThePasswordFlagThroughAParcel() {
        BaseSettings settings = new BaseSettings();
        settings.setHavePassword(true);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        settings.writeToParcel(parcel, 0);
        // Rewinds to the start, so createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        assertTrue(BaseSettings.CREATOR.createFromParcel(parcel).havePassword());
    }

    @Test
    public void connectRefusesOtherModelsAndTimesOut() throws Exception {
        // Model F0 connects but is then refused with ERROR_BEACON_MODEL.
        connect(parsed(0xF0, 0x01));
        assertEquals("onConnectedState:" + ERROR_BEACON_MODEL, lastEvent());

        // A silent device never answers, so only the connection timeout can end the attempt.
        // Advancing the fake clock 21 s lets that timeout fire.
        StandInBeaconGatt.silent = true;
        MidarelBeaconConnection connection = connect(parsed(0xB0, 0x31));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("onConnectedState:" + CONNECTED_TIME_OUT, lastEvent());
        assertFalse(connection.isConnected());
    }

    @Test
    public void passwordGatesWritesUntilGranted() throws Exception {
        MidarelBeaconConnection first = connect(parsed(0xB0, 0x31));
        // A null password is rejected as invalid, while a real one sets the password on the
        // device.
        first.writePassword((String) null);
        assertEquals("onWritePassword:" + SETTING_DATA_INVALID, lastEvent());
        first.writePassword("secret");
        assertEquals("onWritePassword:" + SUCCESS, lastEvent());
        assertTrue(StandInBeaconGatt.last.hasPassword());
        first.disconnect();

        // A second connection to the same address reads the password flag and must be granted
        // write access before any write.
        Beacon beacon = parsed(0xB0, 0x31);
        MidarelBeaconConnection second = connect(beacon);
        assertTrue(beacon.isPasswordEnabled);
        second.writeMajorMinor(5, 6);
        assertEquals("onWriteMajorMinor:" + WRITE_NOT_PERMITTED, lastEvent());
        // disablePassword counts as a write, so it is refused as well.
        second.disablePassword();
        assertEquals("onDisablePassword:" + WRITE_NOT_PERMITTED, lastEvent());
        // A wrong password leaves writes refused, as the next writeMajorMinor shows.
        second.requireWritePermission("wrong");
        assertEquals("onRequireWritePermission:" + AUTHORIZATION_FAILED, lastEvent());
        second.writeMajorMinor(5, 6);
        assertEquals("onWriteMajorMinor:" + WRITE_NOT_PERMITTED, lastEvent());
        second.requireWritePermission("secret");
        assertEquals("onRequireWritePermission:" + SUCCESS, lastEvent());
        second.writeMajorMinor(5, 6);
        assertEquals("onWriteMajorMinor:" + SUCCESS, lastEvent());
        // Once access is granted, disabling clears the password on the device.
        second.disablePassword();
        assertEquals("onDisablePassword:" + SUCCESS, lastEvent());
        assertFalse(StandInBeaconGatt.last.hasPassword());
    }

    @Test
    public void baseAndSensorSettingsAreCheckedThenWritten() throws Exception {
        Beacon beacon = parsed(0xB0, 0x31);
        MidarelBeaconConnection connection = connect(beacon);
        // Transmit power LEVEL8 and a measured power of 200 are each refused as invalid.
        BaseSettings tooStrong = new BaseSettings();
        tooStrong.setTransmitPower(TransmitPower.LEVEL8);
        connection.writeBaseSettings(tooStrong);
        assertEquals("onWriteBaseSetting:" + SETTING_DATA_INVALID, lastEvent());
        BaseSettings loud = new BaseSettings();
        loud.setMeasuredPower(200);
        connection.writeBaseSettings(loud);
        assertEquals("onWriteBaseSetting:" + SETTING_DATA_INVALID, lastEvent());

        // UNKNOWN fields and Integer.MAX_VALUE keep what the beacon has.
        BaseSettings settings = new BaseSettings();
        settings.setTransmitPower(TransmitPower.LEVEL7);
        settings.setMeasuredPower(Integer.MAX_VALUE);
        connection.writeBaseSettings(settings);
        assertEquals("onWriteBaseSetting:" + SUCCESS, lastEvent());
        // LEVEL7 is written as 7, and the measured power keeps the -59 read during connect. The 5,
        // 1 and 0 are what the beacon already held.
        assertArrayEquals(bytes(7, 5, 1, -59, 0), StandInBeaconGatt.last.value(BASE_PARAMS_SETTINGS_UUID));
        assertEquals(TransmitPower.LEVEL7, beacon.getBaseSettings().getTransmitPower());

        SensorSettings tooFast = new SensorSettings();
        // A temperature sampling interval of 500 is refused.
        tooFast.setTemperatureSamplingInterval(500);
        connection.writeSensorSettings(tooFast);
        assertEquals("onWirteSensorSetting:" + SETTING_DATA_INVALID, lastEvent());
        SensorSettings sensors = new SensorSettings();
        sensors.setLightSamplingInterval(0);
        sensors.setAccelerometerSensitivity(AccelerometerSensitivity.MAX);
        connection.writeSensorSettings(sensors);
        assertEquals("onWirteSensorSetting:" + SUCCESS, lastEvent());
        // The temperature interval was not set, so it keeps the 1000 read during connect, written
        // low byte first as E8 03. The light interval 0 gives 0, 0, and MAX is written as 2.
        assertArrayEquals(bytes(0xE8, 0x03, 0, 0, 2, 0), StandInBeaconGatt.last.value(SENSO_PARAMS_SETTINGS_UUID));
        assertEquals(AccelerometerSensitivity.MAX, beacon.getSensorSettings().getAccelerometerSensitivity());
    }

    @Test
    public void uuidsAndMajorMinorAreCheckedThenWritten() throws Exception {
        Beacon beacon = parsed(0xB0, 0x31);
        MidarelBeaconConnection connection = connect(beacon);
        // G is not a hex digit, so this UUID is refused.
        connection.writeProximityUUID("E2C56DB5-DFFB-48D2-B060-D0F5A71096G0");
        assertEquals("onWriteProximityUUID:" + SETTING_DATA_INVALID, lastEvent());
        connection.writeProximityUUID(Frames.UUID);
        assertEquals("onWriteProximityUUID:" + SUCCESS, lastEvent());
        assertEquals(Frames.UUID, beacon.getProximityUuid());
        // The UUID goes to the device as its 16 raw bytes, the same bytes Frames.uuidBytes gives
        // after its prefix byte.
        assertArrayEquals(java.util.Arrays.copyOfRange(Frames.uuidBytes(), 1, 17), StandInBeaconGatt.last.value(BASE_UUID_UUID));
        // Lower case is accepted and kept in the beacon exactly as given.
        connection.writeSecondProximityUUID("e2c56db5-dffb-48d2-b060-d0f5a71096e1");
        assertEquals("onWriteSecondProximityUUID:" + SUCCESS, lastEvent());
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e1", beacon.secondProximityUUID);

        // 70000 needs more than 16 bits, so the pair is refused and the major stays 1.
        connection.writeMajorMinor(70000, 1);
        assertEquals("onWriteMajorMinor:" + SETTING_DATA_INVALID, lastEvent());
        assertEquals(Integer.valueOf(1), beacon.getMajor());
        connection.writeMajorMinor(258, 3);
        assertEquals("onWriteMajorMinor:" + SUCCESS, lastEvent());
        assertEquals(Integer.valueOf(258), beacon.getMajor());
        // Each value is written big-endian: 258 is 0x0102, giving 1, 2, and minor 3 gives 0, 3.
        assertArrayEquals(bytes(1, 2, 0, 3), StandInBeaconGatt.last.value(BASE_MAJOR_MINOR_UUID));
        connection.writeSecondMajorMinor(9, 10);
        assertEquals("onWriteSecondMajorMinor:" + SUCCESS, lastEvent());
        assertEquals(10, beacon.secondMinor);
    }

    @Test
    public void broadcastTogglesFollowTheFirmwareGates() throws Exception {
        // Firmware 20 refuses these iBeacon calls and firmware 30 refuses the AliBeacon and
        // background enhancement calls. Firmware 31 allows every toggle below.
        MidarelBeaconConnection old = connect(parsed(0xB0, 0x20));
        old.enableIBeacon();
        assertEquals("onEnableIBeacon:" + NOT_SUPPORT, lastEvent());
        old.disableSecondIBeacon();
        assertEquals("onDisableSecondIBeacon:" + NOT_SUPPORT, lastEvent());
        MidarelBeaconConnection v30 = connect(parsed(0xB0, 0x30));
        v30.enableAliBeacon();
        assertEquals("onEnableAliBeacon:" + NOT_SUPPORT, lastEvent());
        v30.disableBackgroundEnhancement();
        assertEquals("onDisableBackgroundEnhancement:" + NOT_SUPPORT, lastEvent());

        Beacon beacon = parsed(0xB0, 0x31);
        MidarelBeaconConnection connection = connect(beacon);
        connection.disableIBeacon();
        assertEquals("onDisableIBeacon:" + SUCCESS, lastEvent());
        assertFalse(beacon.isIBeaconEnabled);
        // Disabling writes the single byte 0 to the iBeacon switch.
        assertArrayEquals(bytes(0), StandInBeaconGatt.last.value(BASE_ENABLE_IBEACON_UUID));
        connection.enableIBeacon();
        assertEquals("onEnableIBeacon:" + SUCCESS, lastEvent());
        assertTrue(beacon.isIBeaconEnabled);
        connection.disableSecondIBeacon();
        assertEquals("onDisableSecondIBeacon:" + SUCCESS, lastEvent());
        assertFalse(beacon.isSecondIBeaconEnabled);
        connection.enableSecondIBeacon();
        assertEquals("onEnableSecondIBeacon:" + SUCCESS, lastEvent());
        connection.enableAliBeacon();
        assertEquals("onEnableAliBeacon:" + SUCCESS, lastEvent());
        assertTrue(beacon.isAliBeaconEnabled);
        connection.disableAliBeacon();
        assertEquals("onDisableAliBeacon:" + SUCCESS, lastEvent());
        assertFalse(beacon.isAliBeaconEnabled);
        connection.enableBackgroundEnhancement();
        assertEquals("onEnableBackgroundEnhancement:" + SUCCESS, lastEvent());
        assertTrue(beacon.isBackgroundEnhancementEnabled);
        connection.disableBackgroundEnhancement();
        assertEquals("onDisableBackgroundEnhancement:" + SUCCESS, lastEvent());
        assertFalse(beacon.isBackgroundEnhancementEnabled);
    }

    /**
     * A 90-character key: two characters, then the Base64 AES-256 cipher text that
     * MidarelUtils.decrypt_AES_256 reads, of the 40-character key and its expiry in hex seconds.
     */
    private static String sealedKey(long expirySeconds) throws Exception {
        // The SHA-256 digest of a fixed string gives a 32-byte AES-256 key. The sealed key is
        // accepted only if decryption uses the same key.
        byte[] secret = MessageDigest.getInstance("SHA-256")
                .digest("BROADCAST_KEY_SECRET_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"));
        // The plain text is the 40-character key plus the expiry as 8 upper-case hex digits, 48
        // bytes in all. PKCS5 adds a full 16-byte block, and the 64 bytes of cipher text encode to
        // 88 Base64 characters, so the 2-character prefix makes 90.
        String plain = KEY + String.format("%08X", expirySeconds);
        // NO_WRAP keeps line breaks out of the encoded text, which would otherwise change its
        // length.
        return "01" + Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Test
    public void broadcastKeyIsCheckedThenWritten() throws Exception {
        // Firmware 20 refuses any broadcast key.
        connect(parsed(0xB0, 0x20)).writeBroadcastKey(KEY);
        assertEquals("onWriteBroadcastKey:" + NOT_SUPPORT, lastEvent());

        Beacon beacon = parsed(0xB0, 0x30);
        MidarelBeaconConnection connection = connect(beacon);
        // A 39-character key and a key with a non-hex character are both refused.
        connection.writeBroadcastKey(KEY.substring(1));
        assertEquals("onWriteBroadcastKey:" + SETTING_DATA_INVALID, lastEvent());
        connection.writeBroadcastKey(KEY.replace('0', 'X'));
        assertEquals("onWriteBroadcastKey:" + SETTING_DATA_INVALID, lastEvent());
        connection.writeBroadcastKey(KEY);
        assertEquals("onWriteBroadcastKey:" + SUCCESS, lastEvent());
        assertTrue(beacon.isSecretEnabled);
        // The 40 hex characters reach the device as 20 raw bytes.
        assertArrayEquals(MidarelUtils.HexString2Bytes(KEY), StandInBeaconGatt.last.value(BASE_BROADCAST_KEY_UUID));
        connection.writeBroadcastKey("0000000000000000000000000000000000000000");
        assertEquals("onWriteBroadcastKey:" + SUCCESS, lastEvent());
        assertFalse(beacon.isSecretEnabled);

        // The sealed expiries are set one hour ahead of the current time in seconds and, further
        // down, one minute behind it.
        long now = System.currentTimeMillis() / 1000;
        String sealed = sealedKey(now + 3600);
        assertEquals(90, sealed.length());
        connection.writeBroadcastKey(sealed);
        assertEquals("onWriteBroadcastKey:" + SUCCESS, lastEvent());
        // The sealed form writes the same inner key as the plain form.
        assertArrayEquals(MidarelUtils.HexString2Bytes(KEY), StandInBeaconGatt.last.value(BASE_BROADCAST_KEY_UUID));
        connection.writeBroadcastKey(sealedKey(now - 60));
        assertEquals("onWriteBroadcastKey:" + SETTING_DATA_INVALID, lastEvent());
        // Index 20 is replaced with '!', which is not a Base64 character, so the sealed key cannot
        // be read and is refused.
        connection.writeBroadcastKey("01" + sealed.substring(2, 20) + "!" + sealed.substring(21));
        assertEquals("onWriteBroadcastKey:" + SETTING_DATA_INVALID, lastEvent());
    }

    @Test
    public void secureBroadcastIntervalIsCheckedThenWritten() throws Exception {
        // Firmware 22 lacks this setting and firmware 23 accepts DISABLED. Firmware 31 refuses
        // both DISABLED and UNKNOWN.
        connect(parsed(0xB0, 0x22)).writeSecureBroadcastInterval(SecureBroadcastInterval.DISABLED);
        assertEquals("onWriteSecureBroadcastInterval:" + NOT_SUPPORT, lastEvent());
        connect(parsed(0xB0, 0x23)).writeSecureBroadcastInterval(SecureBroadcastInterval.DISABLED);
        assertEquals("onWriteSecureBroadcastInterval:" + SUCCESS, lastEvent());

        Beacon beacon = parsed(0xB0, 0x31);
        MidarelBeaconConnection connection = connect(beacon);
        connection.writeSecureBroadcastInterval(SecureBroadcastInterval.DISABLED);
        assertEquals("onWriteSecureBroadcastInterval:" + SETTING_DATA_INVALID, lastEvent());
        connection.writeSecureBroadcastInterval(SecureBroadcastInterval.UNKNOWN);
        assertEquals("onWriteSecureBroadcastInterval:" + SETTING_DATA_INVALID, lastEvent());
        connection.writeSecureBroadcastInterval(SecureBroadcastInterval.SECURE_BROADCAST_INTERVAL_1_DAY);
        assertEquals("onWriteSecureBroadcastInterval:" + SUCCESS, lastEvent());
        assertEquals(SecureBroadcastInterval.SECURE_BROADCAST_INTERVAL_1_DAY, beacon.secureBroadcastInterval);
        // One day is 86400 seconds, 0x015180, written low byte first as 80 51 01 and zero-filled
        // to 20 bytes.
        assertArrayEquals(bytes(0x80, 0x51, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                StandInBeaconGatt.last.value(BASE_SECURE_BROADCAST_UUID));
    }

    @Test
    public void commandsReachTheBeacon() throws Exception {
        // Firmware 30 cannot flash the LED; firmware 31 can.
        connect(parsed(0xB0, 0x30)).flashLightWitCommand((byte) 2, (byte) 3);
        assertEquals("onFlashLightWitCommand:" + NOT_SUPPORT, lastEvent());

        MidarelBeaconConnection connection = connect(parsed(0xB0, 0x31));
        connection.flashLightWitCommand((byte) 2, (byte) 3);
        assertEquals("onFlashLightWitCommand:" + SUCCESS, lastEvent());
        // The LED command reaches the device as 0 followed by the two command bytes.
        assertArrayEquals(bytes(0, 2, 3), StandInBeaconGatt.last.value(SENSO_LED_UUID));
        // A nonzero count is set first, so the reset is seen to clear it.
        StandInBeaconGatt.last.setValue(SENSO_ACCELERATOR_UUID, 9, 9, 9);
        connection.resetAccelerometerCount();
        assertEquals("onResetAcceleratorCount:" + SUCCESS, lastEvent());
        assertArrayEquals(bytes(0, 0, 0), StandInBeaconGatt.last.value(SENSO_ACCELERATOR_UUID));
        connection.reloadSensorData();
        assertEquals("onReloadSensorData:" + SUCCESS, lastEvent());

        events.clear();
        connection.resetToFactorySettings();
        // Factory reset ends the connection, and the disconnect report comes before the reset
        // result.
        assertEquals(List.of("onConnectedState:" + SUCCESS, "onResetToFactorySettings:" + SUCCESS), events);
        assertFalse(connection.isConnected());
    }

    @Test
    public void sensorNotificationsUpdateTheBeacon() throws Exception {
        Beacon beacon = parsed(0xB0, 0x31);
        connect(beacon);
        StandInBeaconGatt device = StandInBeaconGatt.last;
        device.notifyClient(SENSO_TEMPERATURE_UUID, 27);
        assertEquals(Integer.valueOf(27), beacon.getTemperature());
        // The byte 0xFF reads as no temperature, which leaves null.
        device.notifyClient(SENSO_TEMPERATURE_UUID, 0xFF);
        assertNull(beacon.getTemperature());
        device.notifyClient(SENSO_BRIGHT_UUID, 0x05, 0x21);
        assertEquals(3.78, beacon.getBrightnessLux(), 1e-9);
        // As with temperature, an FF byte gives no brightness.
        device.notifyClient(SENSO_BRIGHT_UUID, 0x05, 0xFF);
        assertNull(beacon.getBrightnessLux());
        device.notifyClient(SENSO_IS_MOVING_UUID, 1);
        assertEquals(Beacon.MovingState.MOVING, beacon.getMovingState());
        device.notifyClient(SENSO_ACCELERATOR_UUID, 1, 2, 3);
        // The three bytes are read low byte first: 1 + 2*256 + 3*65536 = 197121.
        assertEquals(197121, beacon.getAccelerometerCount());
        // Each notification gives one update callback, including the two that cleared a value.
        assertEquals(List.of("onUpdateTemperatureData", "onUpdateTemperatureData", "onUpdateLightData",
                "onUpdateLightData", "onUpdateMovingState", "onUpdateAccelerometerCount"),
                events.subList(events.size() - 6, events.size()));
    }
}
