/*
 * Wraps one BluetoothGatt link for the beacon connection. initialize() finds the adapter,
 * connect() opens the link, and checkGattServices() checks what service discovery found. Each
 * named method then maps to one read, write or notification request on a fixed characteristic.
 * Every request goes through find(), which searches the discovered services by characteristic
 * UUID, so requests return false before connect, after close, and when the beacon lacks that
 * characteristic. The helper holds only the adapter and the current link; the order of requests
 * and their results are left to the callback passed to connect.
 */
package com.midarel.beacon.kit.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.List;
import java.util.UUID;

/**
 * The GATT side of MidarelBeaconConnection: one link to one beacon, one method per characteristic
 * that the connection reads, writes or listens to. A method returns false when its request cannot
 * be sent; the result of a sent request arrives at the connection's BluetoothGattCallback.
 */
public class BluetoothLEHelper {

    /**
     * The beacon's services and characteristics. BASE_* stand in the base service, SENSO_* in
     * the sensor service.
     */
    public static class GattInfo {
        /**
         * All ids come from uuid(), one template that differs only in its second group. The base
         * entries run 0x0100 to 0x010E and the sensor entries 0x0200 to 0x0207, each block
         * starting with its service.
         */
        public static final UUID BASE_SERVICE_UUID = uuid(0x0100);
        public static final UUID BASE_PARAMS_SETTINGS_UUID = uuid(0x0101);
        public static final UUID BASE_CHECK_PWD_UUID = uuid(0x0102);
        public static final UUID BASE_CHANGE_PWD_UUID = uuid(0x0103);
        public static final UUID BASE_UUID_UUID = uuid(0x0104);
        public static final UUID BASE_MAJOR_MINOR_UUID = uuid(0x0105);
        public static final UUID BASE_WORK_MODE_UUID = uuid(0x0106);
        public static final UUID BASE_SECURE_BROADCAST_UUID = uuid(0x0107);
        public static final UUID BASE_BROADCAST_KEY_UUID = uuid(0x0108);
        public static final UUID BASE_ENABLE_IBEACON_UUID = uuid(0x0109);
        public static final UUID BASE_ENABLE_ALIBEACON_UUID = uuid(0x010A);
        public static final UUID BASE_ENABLE_BACKGROUND_ENHANCEMENT_UUID = uuid(0x010B);
        public static final UUID BASE_SECOND_ENABLE_UUID = uuid(0x010C);
        public static final UUID BASE_SECOND_UUID = uuid(0x010D);
        public static final UUID BASE_SECOND_MAJOR_MINOR_UUID = uuid(0x010E);

        public static final UUID SENSO_SERVICE_UUID = uuid(0x0200);
        public static final UUID SENSO_PARAMS_SETTINGS_UUID = uuid(0x0201);
        public static final UUID SENSO_TEMPERATURE_UUID = uuid(0x0202);
        public static final UUID SENSO_BRIGHT_UUID = uuid(0x0203);
        public static final UUID SENSO_ACCELERATOR_UUID = uuid(0x0204);
        public static final UUID SENSO_IS_MOVING_UUID = uuid(0x0205);
        public static final UUID SENSO_FORCE_UPDATE_UUID = uuid(0x0206);
        public static final UUID SENSO_LED_UUID = uuid(0x0207);

        /**
         * The standard Client Characteristic Configuration descriptor, 0x2902.
         */
        public static final UUID CLIENT_CHARACTERISTIC_CONFIG =
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        private static UUID uuid(int id) {
            // %04x prints four lower-case hex digits, so id 0x010A fills the group as "010a".
            // UUID.fromString accepts either case, and equals compares the numeric value.
            return UUID.fromString(String.format("4d494441-%04x-4b49-5400-000000000000", id));
        }
    }

    /**
     * The one-byte trigger that reloadMidarelData and resetToFactorySettings write, each to its
     * own characteristic.
     */
    private static final byte[] COMMAND = {0x01};

    private final Context context;
    /**
     * Cached by initialize(). While it is null, connect() returns false.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The current link: set by connect(), cleared by close(), and checked by find() before any
     * request.
     */
    private BluetoothGatt bluetoothGatt;

    public BluetoothLEHelper(Context context) {
        this.context = context;
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        // Only the first successful call asks the system service; later calls reuse the cached
        // adapter.
        if (bluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = manager == null ? null : manager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    public boolean connect(String address, BluetoothGattCallback callback) {
        // checkBluetoothAddress accepts only the upper-case colon form, such as 00:11:22:33:44:55.
        // So a lower-case or malformed address returns false here instead of throwing in
        // getRemoteDevice.
        if (bluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // With autoConnect false, the connection is attempted directly. A true result only means
        // the request started; the connection state arrives at the callback.
        bluetoothGatt = device.connectGatt(context, false, callback);
        return bluetoothGatt != null;
    }

    /**
     * False when there is no link to close.
     */
    public boolean close() {
        if (bluetoothGatt == null) {
            return false;
        }
        // close() releases the client. Setting the field to null makes every later request fail
        // fast through find().
        bluetoothGatt.close();
        bluetoothGatt = null;
        return true;
    }

    /**
     * Every model needs the base settings; all but A0 also the sensor settings, and firmware 3.3
     * the second iBeacon.
     */
    public boolean checkGattServices(String model, String firmware, List<BluetoothGattService> services) {
        // Examples: model "A0" at "3.1" needs only the base pair. "B0" at "3.3" needs the base
        // pair, the sensor pair and the second-enable characteristic. A null model is not "A0", so
        // it needs the sensor pair.
        boolean base = has(services, GattInfo.BASE_SERVICE_UUID, GattInfo.BASE_PARAMS_SETTINGS_UUID);
        boolean sensor = "A0".equals(model)
                || has(services, GattInfo.SENSO_SERVICE_UUID, GattInfo.SENSO_PARAMS_SETTINGS_UUID);
        boolean second = !"3.3".equals(firmware)
                || has(services, GattInfo.BASE_SERVICE_UUID, GattInfo.BASE_SECOND_ENABLE_UUID);
        return base && sensor && second;
    }

    private static boolean has(List<BluetoothGattService> services, UUID service, UUID characteristic) {
        for (BluetoothGattService gattService : services) {
            // A service with the right UUID but without the characteristic does not end the
            // search; a later instance of the same service can still match.
            if (gattService.getUuid().equals(service) && gattService.getCharacteristic(characteristic) != null) {
                return true;
            }
        }
        return false;
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        if (bluetoothGatt == null) {
            return null;
        }
        // getServices() is filled by service discovery. Before discovery, or for a UUID that no
        // service holds, this returns null. The first service that holds the UUID wins.
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    public boolean readCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = find(uuid);
        // find() returns null whenever bluetoothGatt is null, so the short-circuit keeps the read
        // from running on a closed link. The value comes back in the callback's
        // onCharacteristicRead.
        return characteristic != null && bluetoothGatt.readCharacteristic(characteristic);
    }

    private boolean write(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = find(uuid);
        // setValue stores the bytes in the characteristic object and writeCharacteristic sends
        // them. The Android GATT client runs one operation at a time, so a write issued before the
        // previous request's callback can return false.
        return characteristic != null && characteristic.setValue(value)
                && bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns on notifications of a characteristic: locally, then in its 0x2902 descriptor.
     */
    private boolean listen(UUID uuid) {
        BluetoothGattCharacteristic characteristic = find(uuid);
        // The local switch only lets notifications reach the callback; the descriptor write tells
        // the beacon to send them. Without the 0x2902 descriptor, the local switch stays on and
        // false is returned.
        if (characteristic == null || !bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
        return descriptor != null && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                && bluetoothGatt.writeDescriptor(descriptor);
    }

    public boolean getBaseSettings() {
        // The settings arrive as raw bytes in onCharacteristicRead; the helper does not parse
        // them.
        return readCharacteristic(GattInfo.BASE_PARAMS_SETTINGS_UUID);
    }

    public boolean getMidarelSettings() {
        return readCharacteristic(GattInfo.SENSO_PARAMS_SETTINGS_UUID);
    }

    public boolean getSecureBroadcastRotation() {
        return readCharacteristic(GattInfo.BASE_SECURE_BROADCAST_UUID);
    }

    public boolean readSecondBeaconState() {
        return readCharacteristic(GattInfo.BASE_SECOND_ENABLE_UUID);
    }

    public boolean readSecondBeaconUUID() {
        return readCharacteristic(GattInfo.BASE_SECOND_UUID);
    }

    public boolean readSecondBeaconMajorAndMinor() {
        return readCharacteristic(GattInfo.BASE_SECOND_MAJOR_MINOR_UUID);
    }

    /**
     * Notified values arrive in the callback's onCharacteristicChanged. Each listen is itself a
     * descriptor write, so the four listen calls also have to go one after another.
     */
    public boolean listenTemperatureChar() {
        return listen(GattInfo.SENSO_TEMPERATURE_UUID);
    }

    public boolean listenBrightnessChar() {
        return listen(GattInfo.SENSO_BRIGHT_UUID);
    }

    public boolean listenAcceleratorCountChar() {
        return listen(GattInfo.SENSO_ACCELERATOR_UUID);
    }

    public boolean listenAcceleratorMovingChar() {
        return listen(GattInfo.SENSO_IS_MOVING_UUID);
    }

    public boolean requireWritePermission(byte[] password) {
        // Both password methods send the given bytes unchanged, to two different characteristics.
        return write(GattInfo.BASE_CHECK_PWD_UUID, password);
    }

    public boolean updateWritePassword(byte[] password) {
        return write(GattInfo.BASE_CHANGE_PWD_UUID, password);
    }

    public boolean writeBaseSettings(byte[] settings) {
        // The settings and id writers pass their arrays through as given; this class checks
        // neither length nor content.
        return write(GattInfo.BASE_PARAMS_SETTINGS_UUID, settings);
    }

    public boolean writeSensoSettings(byte[] settings) {
        return write(GattInfo.SENSO_PARAMS_SETTINGS_UUID, settings);
    }

    public boolean writeProximityUUID(byte[] uuid) {
        return write(GattInfo.BASE_UUID_UUID, uuid);
    }

    public boolean writeSecondProximityUUID(byte[] uuid) {
        return write(GattInfo.BASE_SECOND_UUID, uuid);
    }

    public boolean writeMajorMinor(byte[] majorMinor) {
        return write(GattInfo.BASE_MAJOR_MINOR_UUID, majorMinor);
    }

    public boolean writeSecondMajorMinor(byte[] majorMinor) {
        return write(GattInfo.BASE_SECOND_MAJOR_MINOR_UUID, majorMinor);
    }

    public boolean enableIBeacon(byte[] enable) {
        // The enable methods take the value bytes ready-made from the caller.
        return write(GattInfo.BASE_ENABLE_IBEACON_UUID, enable);
    }

    public boolean enableSecondIBeacon(byte[] enable) {
        return write(GattInfo.BASE_SECOND_ENABLE_UUID, enable);
    }

    public boolean enableAliBeacon(byte[] enable) {
        return write(GattInfo.BASE_ENABLE_ALIBEACON_UUID, enable);
    }

    public boolean enableBackgroundEnhancement(byte[] enable) {
        return write(GattInfo.BASE_ENABLE_BACKGROUND_ENHANCEMENT_UUID, enable);
    }

    public boolean writeBroadcastKey(byte[] key) {
        return write(GattInfo.BASE_BROADCAST_KEY_UUID, key);
    }

    public boolean writeSecureBroadcastInterval(byte[] interval) {
        return write(GattInfo.BASE_SECURE_BROADCAST_UUID, interval);
    }

    public boolean onFlashLightWitCommand(byte[] command) {
        return write(GattInfo.SENSO_LED_UUID, command);
    }

    /**
     * The count characteristic takes the reset as three zero bytes.
     */
    public boolean resetAccelerometerCount() {
        return write(GattInfo.SENSO_ACCELERATOR_UUID, new byte[3]);
    }

    public boolean reloadMidarelData() {
        return write(GattInfo.SENSO_FORCE_UPDATE_UUID, COMMAND);
    }

    public boolean resetToFactorySettings() {
        // The reset is a write to the work mode characteristic, not to a dedicated one.
        return write(GattInfo.BASE_WORK_MODE_UUID, COMMAND);
    }
}
