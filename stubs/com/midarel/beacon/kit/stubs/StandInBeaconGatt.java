/*
 * Plays one beacon's GATT side over ShadowBluetoothGatt, with stored characteristic values held in
 * static fields that every link shares until reset().
 */
package com.midarel.beacon.kit.stubs;

import static com.midarel.beacon.kit.connection.BluetoothLEHelper.GattInfo.*;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN, not a real beacon: a device that plays one beacon's GATT side for the tests, over
 * Robolectric's ShadowBluetoothGatt (use it with @Config(shadows = StandInBeaconGatt.class)).
 * It holds the services and characteristics of BluetoothLEHelper.GattInfo with stored values,
 * answers reads from them, takes writes, refuses a password check that does not match the
 * password last written (status 3), and sends sensor notifications to a subscribed client; a
 * closed link ends the subscriptions.
 * It comes up on its own once the client has connected, unless it is set silent. Its state is
 * the device's, shared by every link to it, until reset().
 */
@Implements(BluetoothGatt.class)
public class StandInBeaconGatt extends ShadowBluetoothGatt {

    /**
     * The device behind the link opened last.
     */
    public static StandInBeaconGatt last;

    /**
     * A silent device never answers a connection.
     */
    public static boolean silent;

    public static final int WRONG_PASSWORD = 3;

    @RealObject
    private BluetoothGatt gatt;

    private static BluetoothGattService base;
    private static BluetoothGattService sensor;

    /**
     * No password: sixteen zero bytes.
     */
    private static byte[] password;

    public StandInBeaconGatt() {
        if (base == null) {
            reset();
        }
        for (BluetoothGattService service : new BluetoothGattService[] {base, sensor}) {
            addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    allowCharacteristicNotification(characteristic);
                }
            }
        }
        last = this;
    }

    /**
     * A new device: factory values, no password, answering.
     */
    public static void reset() {
        silent = false;
        password = new byte[16];
        base = new BluetoothGattService(BASE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        sensor = new BluetoothGattService(SENSO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notifying = rw | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        // transmit power, advertising interval, energy saving mode (ordinals), 1 m power, password flag
        add(base, BASE_PARAMS_SETTINGS_UUID, rw, 3, 5, 1, -59, 0);
        add(base, BASE_CHECK_PWD_UUID, rw, new byte[16]);
        add(base, BASE_CHANGE_PWD_UUID, rw, new byte[16]);
        add(base, BASE_UUID_UUID, rw, new byte[16]);
        add(base, BASE_MAJOR_MINOR_UUID, rw, 0, 1, 0, 2);
        add(base, BASE_WORK_MODE_UUID, rw, 0);
        // 3600 s, little-endian, in 20 bytes
        add(base, BASE_SECURE_BROADCAST_UUID, rw, 0x10, 0x0E, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        add(base, BASE_BROADCAST_KEY_UUID, rw, new byte[20]);
        add(base, BASE_ENABLE_IBEACON_UUID, rw, 1);
        add(base, BASE_ENABLE_ALIBEACON_UUID, rw, 0);
        add(base, BASE_ENABLE_BACKGROUND_ENHANCEMENT_UUID, rw, 0);
        add(base, BASE_SECOND_ENABLE_UUID, rw, 1);
        add(base, BASE_SECOND_UUID, rw, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD,
                0xEE, 0xFF, 0x00);
        add(base, BASE_SECOND_MAJOR_MINOR_UUID, rw, 0, 3, 0, 4);
        // temperature interval 1000, light interval 2000 (little-endian), sensitivity ordinal, 0
        add(sensor, SENSO_PARAMS_SETTINGS_UUID, rw, 0xE8, 0x03, 0xD0, 0x07, 3, 0);
        add(sensor, SENSO_TEMPERATURE_UUID, notifying, 25);
        add(sensor, SENSO_BRIGHT_UUID, notifying, 0x05, 0x21);
        add(sensor, SENSO_ACCELERATOR_UUID, notifying, 0, 0, 0);
        add(sensor, SENSO_IS_MOVING_UUID, notifying, 0);
        add(sensor, SENSO_FORCE_UPDATE_UUID, rw, 0);
        add(sensor, SENSO_LED_UUID, rw, 0, 0, 0);
    }

    private static byte[] bytes(int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        return bytes;
    }

    private static void add(BluetoothGattService service, UUID uuid, int properties, int... value) {
        add(service, uuid, properties, bytes(value));
    }

    private static void add(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = base.getCharacteristic(uuid);
        return characteristic != null ? characteristic : sensor.getCharacteristic(uuid);
    }

    public byte[] value(UUID uuid) {
        return characteristic(uuid).getValue();
    }

    public void setValue(UUID uuid, int... value) {
        characteristic(uuid).setValue(bytes(value));
    }

    public boolean hasPassword() {
        return !Arrays.equals(password, new byte[16]);
    }

    /**
     * The link comes up once the client has connected, as the radio would report it.
     */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (!silent) {
            new Handler(Looper.getMainLooper()).post(() -> notifyConnection(gatt.getDevice().getAddress()));
        }
    }

    /**
     * Takes a write and answers it: a password check must match the password; a new password
     * also sets the password flag of the base settings, which a base settings write keeps.
     */
    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] written = characteristic.getValue();
        int status = BluetoothGatt.GATT_SUCCESS;
        if (uuid.equals(BASE_CHECK_PWD_UUID) && !Arrays.equals(written, password)) {
            status = WRONG_PASSWORD;
        } else if (uuid.equals(BASE_CHANGE_PWD_UUID) || uuid.equals(BASE_PARAMS_SETTINGS_UUID)) {
            if (uuid.equals(BASE_CHANGE_PWD_UUID)) {
                password = written.clone();
            }
            byte[] settings = Arrays.copyOf(value(BASE_PARAMS_SETTINGS_UUID), 5);
            settings[4] = (byte) (hasPassword() ? 1 : 0);
            characteristic(BASE_PARAMS_SETTINGS_UUID).setValue(settings);
        }
        // onCharacteristicWrite is called synchronously, before writeCharacteristic returns.
        // Android's BluetoothGatt reports it later, on another thread.
        getGattCallback().onCharacteristicWrite(gatt, characteristic, status);
        // Always true, even for a wrong password. Android's BluetoothGatt returns false when a
        // write cannot be queued, for instance while another operation is pending.
        return true;
    }

    /**
     * A closed link ends its subscriptions, as the device forgets them.
     */
    @Override
    @Implementation
    protected void close() {
        super.close();
        for (BluetoothGattCharacteristic characteristic : sensor.getCharacteristics()) {
            BluetoothGattDescriptor subscription = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (subscription != null) {
                subscription.setValue(null);
            }
        }
    }

    /**
     * Sends a sensor notification, if the client subscribed to it.
     */
    public boolean notifyClient(UUID uuid, int... value) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        byte[] subscription = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG).getValue();
        if (!Arrays.equals(subscription, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        characteristic.setValue(bytes(value));
        // Delivered synchronously on the caller's thread. On a device, notifications reach the
        // callback asynchronously from the Bluetooth stack.
        getGattCallback().onCharacteristicChanged(gatt, characteristic);
        return true;
    }
}
