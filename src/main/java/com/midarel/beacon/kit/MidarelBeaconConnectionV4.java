/*
 * Drives a Bluetooth LE session with one beacon. connect runs local checks and opens GATT through
 * BluetoothLEHelper4. bluetoothGattCallback then walks a fixed chain: service discovery, two
 * notification subscriptions, an optional password authorization and a configuration read. The
 * chain ends in onConnectedSuccess with the Beacon filled in. Afterwards the public write methods
 * send commands through the same helper and park their WriteCallback in a map keyed by command
 * type, so the beacon's later answer can be routed back. Sensor notifications update the shared
 * Beacon and reach an optional SensorListener. Failures report a code, then call disconnect.
 */
package com.midarel.beacon.kit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.midarel.beacon.kit.connection.BeaconConfiguration;
import com.midarel.beacon.kit.connection.BluetoothLEHelper4;
import com.midarel.beacon.kit.connection.CmdReadConfigurationResponse;
import com.midarel.beacon.kit.connection.CmdResponse;
import com.midarel.beacon.kit.connection.CmdResponse01;
import com.midarel.beacon.kit.connection.CmdUpdateSensorResponse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one beacon. The Beacon passed in is the object that the configuration read
 * and the sensor updates fill, and that same object is handed to every callback.
 */
public class MidarelBeaconConnectionV4 {

    private static final String TAG = MidarelBeaconConnectionV4.class.getSimpleName();
    private static final long CONNECT_TIME_OUT = 10 * 1000;
    private Context context;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this object; that thread must have a Looper, or the Handler constructor throws.
     */
    private Handler handler;
    private BluetoothLEHelper4 bluetoothLEHelper4;
    private Beacon beacon;
    private BeaconConnectionCallback beaconConnectionCallback;
    /**
     * Holds at most one WriteCallback per command type: 1 configuration, 2 password, 3 flash, 4
     * factory reset, 5 sensor reload, 6 accelerometer reset, 7 broadcast key.
     * processReadCharSuccess looks a callback up by the type the beacon's answer carries, so a
     * second request of the same type replaces the first one's callback.
     */
    private Map<Integer, WriteCallback> writeCallbackHashMap;
    private SensorListener sensorListener;
    /**
     * Set by connect when a password is given. After the read notification is enabled, it selects
     * authorization instead of a direct configuration read.
     */
    private boolean isConnectingWithPassword;
    /**
     * Records which notification subscription is in flight, so onDescriptorWrite knows which step
     * comes next.
     */
    private ListenType listenType = ListenType.UNKNOWN;
    /**
     * Kept for requireWritePermission, which runs several GATT events after connect has returned.
     */
    private String password;

    /**
     * Only stores state and builds the helper and Handler; nothing touches Bluetooth until
     * connect.
     */
    public MidarelBeaconConnectionV4(Context context, Beacon beacon) {
        this.context = context;
        handler = new Handler();
        this.beacon = beacon;
        bluetoothLEHelper4 = new BluetoothLEHelper4(context);
        writeCallbackHashMap = new HashMap<>();
    }

    /**
     * The checks run in a set order, and each failing one reports its own code and then
     * disconnects. An Eddystone-only beacon gives 34304, a beacon not above version 4.0 gives
     * 33536, password enabled but none given gives 33792, and helper initialization gives 32768.
     * The three null checks throw instead, before the callback is stored. A normal return only
     * means the GATT connection was requested; the outcome arrives later through the callback.
     */
    public void connect(String password, BeaconConnectionCallback beaconConnectionCallback) throws Exception {
        if (context == null) {
            throw new Exception("Context is null");
        }
        if (beacon == null) {
            throw new Exception("Beacon is null");
        }
        if (beaconConnectionCallback == null) {
            throw new Exception("BeaconConnectionCallback is null");
        }
        this.beaconConnectionCallback = beaconConnectionCallback;
        if (beacon.isEddystoneOnly()) {
            beaconConnectionCallback.onConnectedFailure(34304);
            disconnect();
            return;
        }
        if (!VersionUtils.isAbove4_0(beacon)) {
            beaconConnectionCallback.onConnectedFailure(33536);
            disconnect();
            return;
        }
        // A non-null password sends the sequence through authorization even when the beacon has no
        // password protection.
        if (password != null) {
            isConnectingWithPassword = true;
            this.password = password;
        }
        if (beacon.isPasswordEnabled && !isConnectingWithPassword) {
            beaconConnectionCallback.onConnectedFailure(33792);
            disconnect();
            return;
        }
        if (bluetoothLEHelper4.initialize() == false) {
            beaconConnectionCallback.onConnectedFailure(32768);
            disconnect();
            return;
        }
        // A beacon that does not answer within 20 s is reported as 33280 and disconnected; every
        // end of the connect sequence removes this.
        handler.postDelayed(connectTimeoutRunnable, 20 * 1000);
        // If the request itself is refused, disconnect also cancels the timeout posted just above.
        if (bluetoothLEHelper4.connect(beacon.getMacAddress(), bluetoothGattCallback) == false) {
            beaconConnectionCallback.onConnectedFailure(1536);
            disconnect();
        }
    }

    /**
     * A non-zero result from the helper is reported at once. A result of 0 means the answer comes
     * later, either as a type-1 response or, when the characteristic write fails, as
     * onWriteFailure(33024) from onCharacteristicWrite.
     */
    public void writeBeaconConfiguration(BeaconConfiguration config, WriteCallback writeCallback) {
        writeCallbackHashMap.put(1, writeCallback);
        int result = bluetoothLEHelper4.writeBeaconConfiguration(config);
        if (result != 0) {
            writeCallback.onWriteFailure(result);
        }
    }

    /**
     * Stores the callback under type 2 before sending, so the answer can find it; disablePassword
     * passes null through this same path.
     */
    private void writePassword(String password, WriteCallback writeCallback) {
        writeCallbackHashMap.put(2, writeCallback);
        int result = bluetoothLEHelper4.setPassword(password);
        if (result != 0) {
            writeCallback.onWriteFailure(result);
        }
    }

    /**
     * Sends the password command with a null value and uses the same type-2 callback slot.
     */
    private void disablePassword(WriteCallback writeCallback) {
        writePassword(null, writeCallback);
    }

    /**
     * Same pattern under type 3: the helper's immediate result decides between an instant failure
     * and a later answer from the beacon.
     */
    public void flashLightWitCommand(byte numberOfFlash, int timeIntervalOfFlash, WriteCallback writeCallback) {
        writeCallbackHashMap.put(3, writeCallback);
        int result = bluetoothLEHelper4.flashLightWitCommand(numberOfFlash, timeIntervalOfFlash);
        if (result != 0) {
            writeCallback.onWriteFailure(result);
        }
    }

    /**
     * Same pattern under type 4.
     */
    public void resetToFactorySettings(WriteCallback writeCallback) {
        writeCallbackHashMap.put(4, writeCallback);
        int result = bluetoothLEHelper4.resetToFactorySettings();
        if (result != 0) {
            writeCallback.onWriteFailure(result);
        }
    }

    /**
     * Same pattern under type 5.
     */
    public void reloadSensorData(WriteCallback writeCallback) {
        writeCallbackHashMap.put(5, writeCallback);
        int result = bluetoothLEHelper4.reloadSensorData();
        if (result != 0) {
            writeCallback.onWriteFailure(result);
        }
    }

    /**
     * Same pattern under type 6.
     */
    public void resetAcceleratorCount(WriteCallback writeCallback) {
        writeCallbackHashMap.put(6, writeCallback);
        int result = bluetoothLEHelper4.resetAcceleratorCount();
        if (result != 0) {
            writeCallback.onWriteFailure(result);
        }
    }


    /**
     * Same pattern under type 7; disableBroadcastKey passes null through here.
     */
    private void writeBroadcastKey(String broadcastKey, WriteCallback writeCallback) {
        writeCallbackHashMap.put(7, writeCallback);
        int result = bluetoothLEHelper4.writeBroadcastKey(broadcastKey);
        if (result != 0) {
            writeCallback.onWriteFailure(result);
        }
    }

    private void disableBroadcastKey(WriteCallback writeCallback) {
        writeBroadcastKey(null, writeCallback);
    }

    /**
     * May be set or replaced at any time. While it is null, complete sensor notifications still
     * arrive but are neither parsed nor passed on.
     */
    public void setSensorListener(SensorListener sensorListener) {
        this.sensorListener = sensorListener;
    }

    /**
     * Cancels the pending connect timeout first so it cannot fire after the link is closed, then
     * closes the helper and tells the callback. It needs the callback stored by connect. The
     * failure paths here call it right after onConnectedFailure, so the caller sees a failure
     * followed by onDisconnected.
     */
    public void disconnect() {
        handler.removeCallbacks(connectTimeoutRunnable);
        bluetoothLEHelper4.close();
        beaconConnectionCallback.onDisconnected();
    }

    /**
     * Posted by connect for 20 s and removed by disconnect or by a successful configuration read,
     * so it fires only when the sequence has not finished in time.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            beaconConnectionCallback.onConnectedFailure(33280);
            disconnect();
        }
    };

    /**
     * Runs the connection sequence as a chain of GATT events; each handler starts the next
     * operation only after the previous one has reported back.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Only the connected state is handled; other states, such as a later drop of the link,
            // produce no callback here.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                } else {
                    beaconConnectionCallback.onConnectedFailure(32768);
                    disconnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> gattServiceList = gatt.getServices();
                // checkGattServices judges the discovered list. If it accepts it, the sensor
                // notification is subscribed first, and listenType records that so the following
                // descriptor write moves on to the read characteristic.
                if (bluetoothLEHelper4.checkGattServices(gattServiceList)) {
                    bluetoothLEHelper4.listenSensorChar();
                    listenType = ListenType.SENSOR_CHAR;
                } else {
                    beaconConnectionCallback.onConnectedFailure(33024);
                    disconnect();
                }
            } else {
                beaconConnectionCallback.onConnectedFailure(33024);
                disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Writes to any other descriptor are ignored.
            if (descriptor.getUuid().equals(BluetoothLEHelper4.GattInfo.CLIENT_CHARACTERISTIC_CONFIG)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Notifications are enabled one at a time. Each step starts only after the
                    // previous descriptor write succeeds, because Android handles one GATT
                    // operation at a time. The order is SENSOR_CHAR, then READ_CHAR, then either
                    // authorization or the configuration read. Only successful writes to the
                    // client configuration descriptor advance the state; a failed one ends it.
                    switch (listenType) {
                        case SENSOR_CHAR:
                            bluetoothLEHelper4.listenReadChar();
                            listenType = ListenType.READ_CHAR;
                            break;
                        case READ_CHAR:
                            // Whether authorization succeeds or fails is reported in
                            // onCharacteristicWrite for the authorization characteristic.
                            if (isConnectingWithPassword) {
                                int result = bluetoothLEHelper4.requireWritePermission(password);
                                if (result != 0) {
                                    beaconConnectionCallback.onConnectedFailure(result);
                                    disconnect();
                                }
                            } else {
                                // Without a password the configuration is read straight away; its
                                // answer comes back as a notification on the read characteristic.
                                int result = bluetoothLEHelper4.readConfiguration(beacon);
                                if (result != 0) {
                                    beaconConnectionCallback.onConnectedFailure(result);
                                    disconnect();
                                }
                            }
                            break;
                        default:
                            beaconConnectionCallback.onConnectedFailure(33024);
                            disconnect();
                            break;
                    }
                } else {
                    // A notification that cannot be enabled ends the setup, with the same code.
                    beaconConnectionCallback.onConnectedFailure(33024);
                    disconnect();
                }
            }
        }

        // Reads play no part in this sequence; answers come back through notifications.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Second step of a password connect. A successful authorization write leads to the
            // configuration read; a refused write reports 34048 and any other status reports 1536.
            if (characteristic.getUuid().equals(BluetoothLEHelper4.GattInfo.MIDAREL_AUTHORIZATION_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    int result = bluetoothLEHelper4.readConfiguration(beacon);
                    if (result != 0) {
                        beaconConnectionCallback.onConnectedFailure(result);
                        disconnect();
                    }
                } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                    beaconConnectionCallback.onConnectedFailure(34048);
                    disconnect();
                } else {
                    beaconConnectionCallback.onConnectedFailure(1536);
                    disconnect();
                }
            }

            if (characteristic.getUuid().equals(BluetoothLEHelper4.GattInfo.MIDAREL_WRITE_CHAR_UUID)) {
                Log.v(TAG, "onCharacteristicWrite success");
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // On success the characteristic is handed back to sendPacket, so the helper
                    // can go on with the command it is sending.
                    bluetoothLEHelper4.sendPacket(characteristic);
                } else {
                    Log.v(TAG, "onCharacteristicWrite failure" + status);
                    // On failure, the type of the command being sent decides who hears of it. Type
                    // 0, the type the configuration response carries, fails the whole connection;
                    // type 1 fails the writeBeaconConfiguration callback; other types get no
                    // callback. resetSendPacket runs in every case.
                    int sendCmdType = bluetoothLEHelper4.getSendCmdType();
                    switch (sendCmdType) {
                        case 0:
                            beaconConnectionCallback.onConnectedFailure(33024);
                            disconnect();
                            break;
                        case 1:
                            WriteCallback writeBeaconConfigurationCallback = writeCallbackHashMap.get(sendCmdType);
                            writeBeaconConfigurationCallback.onWriteFailure(33024);
                            break;
                        default:
                            break;
                    }
                    bluetoothLEHelper4.resetSendPacket();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // receivePacket consumes the characteristic value. Only statuses 2 and 3 lead to any
            // action, and status 3 matters only on the read characteristic, where it is passed on
            // as an unsuccessful answer.
            int status = bluetoothLEHelper4.receivePacket(characteristic);
            if (status == 2) {
                if (characteristic.getUuid().equals(BluetoothLEHelper4.GattInfo.MIDAREL_SENSOR_CHAR_UUID)) {
                    // Without a listener the parsed response is never fetched.
                    if (sensorListener != null) {
                        processSensorChar();
                    }
                } else if (characteristic.getUuid().equals(BluetoothLEHelper4.GattInfo.MIDAREL_READ_CHAR_UUID)) {
                    processReadCharSuccess(true);
                }
            } else if (status == 3) {
                if (characteristic.getUuid().equals(BluetoothLEHelper4.GattInfo.MIDAREL_READ_CHAR_UUID)) {
                    processReadCharSuccess(false);
                }
            }
        }

        // Takes the response the helper assembled and passes it on only if it is a CmdResponse01
        // that is also a CmdUpdateSensorResponse; otherwise it logs and drops it.
        private void processSensorChar() {
            CmdResponse cmdResponse = bluetoothLEHelper4.getResponse();
            if (cmdResponse == null) {
                Log.e(TAG, "System Error: Parse CmdSensorCharResponse Error: cmdResponse is null");
                return;
            }
            if (cmdResponse instanceof CmdResponse01) {
                CmdResponse01 cmdResponse01 = (CmdResponse01) cmdResponse;
                CmdUpdateSensorResponse cmdUpdateSensorResponse = (CmdUpdateSensorResponse) cmdResponse01;
                if ((cmdResponse01 == null) || (cmdResponse01 instanceof CmdUpdateSensorResponse == false)) {
                    Log.e(TAG, "System Error: Parse CmdUpdateSensorResponse Error");
                } else {
                    callbackSensorListener(cmdUpdateSensorResponse);
                }
            } else {
                Log.e(TAG, "System Error: Parse CmdReadCharResponse Error: Invalid CmdResponse Version");
            }
        }

        // Sets the matching Beacon field before calling the listener, so the argument and the
        // Beacon hold the same value. Responses with a non-zero result code are ignored, and so
        // are sensor types other than 0 to 3.
        private void callbackSensorListener(CmdUpdateSensorResponse cmdUpdateSensorResponse) {
            int resultCode = cmdUpdateSensorResponse.getResultCode();
            if (resultCode != 0) {
                return;//TODO 这个地方最好给出一个不同的输出
            }
            byte[] sensorValue = cmdUpdateSensorResponse.getSensorValue();
            Beacon.MovingState movingState = null;
            int count;
            int sensorType = cmdUpdateSensorResponse.getSensorType();
            switch (sensorType) {
                case 0x00:
                    // Light uses two bytes. A high byte of 255 is reported as null; otherwise
                    // calculateLux combines the two bytes (worked example there).
                    int lightLow = sensorValue[0] & 0xFF;
                    int lightHigh = sensorValue[1] & 0xFF;
                    if (lightHigh == 255) {
                        beacon.light = null;
                    } else {
                        beacon.light = calculateLux(lightHigh, lightLow);
                    }
                    sensorListener.onUpdateLightData(beacon, beacon.light);
                    break;
                case 0x01:
                    // One byte with an offset of 10: raw 35 gives 25 and raw 0 gives -10. 255 is
                    // reported as null, so real values run from -10 to 244.
                    int temperatureValue = sensorValue[0] & 0xFF;
                    if (temperatureValue == 255) {
                        beacon.temperature = null;
                    } else {
                        beacon.temperature = temperatureValue - 10;
                    }
                    sensorListener.onUpdateTemperatureData(beacon, beacon.temperature);
                    break;
                case 0x02:
                    int movingStateValue = sensorValue[0] & 0xFF;
                    // The byte is mapped by Beacon.MovingState.getMovingState and stored as
                    // returned.
                    movingState = Beacon.MovingState.getMovingState(movingStateValue);
                    beacon.movingState = movingState;
                    sensorListener.onUpdateMovingState(beacon, beacon.movingState);
                    break;
                case 0x03:
                    int first = sensorValue[0] & 0xFF;
                    int second = sensorValue[1] & 0xFF;
                    int third = sensorValue[2] & 0xFF;
                    // Three bytes, lowest first, form a 24-bit count: bytes 0x10, 0x02, 0x00 give
                    // 16 + 512 = 528, and the largest possible value is 16777215.
                    count = first + (second << 8) + (third << 16);
                    beacon.accelerometerCount = count;
                    sensorListener.onUpdateAccelerometerCount(beacon, beacon.accelerometerCount);
                    break;
            }
        }

        // Handles each complete answer on the read characteristic; isSuccess is false when
        // receivePacket reported status 3. Type 0 is the configuration read that ends connect. Any
        // other type answers a write method and goes to the callback stored under that type.
        private void processReadCharSuccess(boolean isSuccess) {
            CmdResponse cmdResponse = bluetoothLEHelper4.getResponse();
            if (cmdResponse == null) {
                Log.e(TAG, "System Error: Parse CmdReadCharResponse Error: cmdResponse is null");
                beaconConnectionCallback.onConnectedFailure(33024);
                disconnect();
                return;
            }
            if (cmdResponse instanceof CmdResponse01) {
                CmdResponse01 cmdResponse01 = (CmdResponse01) cmdResponse;
                int cmdType = cmdResponse01.getType();
                switch (cmdType) {
                    case 0:
                        CmdReadConfigurationResponse cmdReadConfigurationResponse = (CmdReadConfigurationResponse) cmdResponse01;
                        // A configuration response with a non-zero result code fails the
                        // connection with 33024, not with its own code.
                        if ((cmdResponse01 == null) || (cmdResponse01 instanceof CmdReadConfigurationResponse == false)
                                || (cmdReadConfigurationResponse.getResultCode() != 0)) {
                            Log.e(TAG, "System Error: Parse CmdReadCharResponse Error: cmdReadConfigurationResponse result code is" + cmdReadConfigurationResponse.getResultCode());
                            beaconConnectionCallback.onConnectedFailure(33024);
                            disconnect();
                            return;
                        } else {
                            // The connect sequence succeeds only here. The Beacon is filled, the
                            // timeout is cancelled and the link stays open for the write methods.
                            if (isSuccess) {
                                int resultCode = cmdReadConfigurationResponse.getResultCode();
                                if (resultCode == 0) {
                                    assignValue2Beacon(beacon, cmdReadConfigurationResponse);
                                    handler.removeCallbacks(connectTimeoutRunnable);
                                    beaconConnectionCallback.onConnectedSuccess(beacon);
                                } else {
                                    beaconConnectionCallback.onConnectedFailure(resultCode);
                                    disconnect();
                                }
                            } else {
                                beaconConnectionCallback.onConnectedFailure(33024);
                                disconnect();
                            }
                            return;
                        }
                    default:
                        if (cmdResponse01 == null) {
                            Log.e(TAG, "System Error: Parse CmdResponse01 Error");
                            return;
                        } else {
                            int resultCode = cmdResponse01.getResultCode();
                            // For a write answer, a failed receive reports the response's own
                            // result code whatever it is, while a complete receive reports success
                            // only for code 0.
                            if (isSuccess) {
                                if (resultCode == 0) {
                                    writeCallbackHashMap.get(cmdType).onWriteSuccess();
                                } else {
                                    writeCallbackHashMap.get(cmdType).onWriteFailure(resultCode);
                                }
                            } else {
                                writeCallbackHashMap.get(cmdType).onWriteFailure(resultCode);
                            }
                        }
                        break;
                }
            } else {
                Log.e(TAG, "System Error: Parse CmdReadCharResponse Error: Invalid CmdResponse Version");
            }
        }

        // Copies the configuration read into the shared Beacon and builds fresh SensorSettings and
        // BaseSettings objects. The four base values are set both on the Beacon fields and inside
        // BaseSettings.
        private void assignValue2Beacon(Beacon beacon, CmdReadConfigurationResponse cmdReadConfigurationResponse) {
            beacon.transmitPower = cmdReadConfigurationResponse.getTransmitPower();
            beacon.advertisingInterval = cmdReadConfigurationResponse.getAdvertisingInterval();
            beacon.measuredPower = cmdReadConfigurationResponse.getMeasuredPower();
            beacon.energySavingMode = cmdReadConfigurationResponse.getEnergySavingMode();
            beacon.isShakingEnabled = cmdReadConfigurationResponse.isShakingEnabled();
            beacon.isIBeaconEnabled = cmdReadConfigurationResponse.isIBeaconEnabled();
            beacon.proximityUUID = cmdReadConfigurationResponse.getProximityUUID();
            beacon.major = cmdReadConfigurationResponse.getMajor();
            beacon.minor = cmdReadConfigurationResponse.getMinor();
            beacon.secureBroadcastInterval = cmdReadConfigurationResponse.getSecureBroadcastInterval();
            beacon.isBackgroundEnhancementEnabled = cmdReadConfigurationResponse.isBackgroundEnhancementEnabled();
            SensorSettings sensorSettings = new SensorSettings();
            sensorSettings.setTemperatureSamplingInterval(cmdReadConfigurationResponse.getTemperatureSamplingInterval());
            sensorSettings.setLightSamplingInterval(cmdReadConfigurationResponse.getLightSamplingInterval());
            sensorSettings.setAccelerometerSensitivity(cmdReadConfigurationResponse.getAccelerometerSensitivity());
            beacon.sensorSettings = sensorSettings;
            beacon.isEddystoneUIDEnabled = cmdReadConfigurationResponse.isEddystoneUIDEnabled();
            beacon.isEddystoneURLEnabled = cmdReadConfigurationResponse.isEddystoneURLEnabled();
            beacon.isEddystoneTLMEnabled = cmdReadConfigurationResponse.isEddystoneTLMEnabled();
            beacon.eddystoneUID = cmdReadConfigurationResponse.getEddystoneNID() + cmdReadConfigurationResponse.getEddystoneBID();
            beacon.eddystoneURL = cmdReadConfigurationResponse.getEddystoneURL();
            beacon.eddystoneTLMInterval = cmdReadConfigurationResponse.getEddystoneTLMInterval();
            beacon.eddystoneTLMInterval = cmdReadConfigurationResponse.getEddystoneTLMInterval();
            beacon.eddystoneTLMInterval = cmdReadConfigurationResponse.getEddystoneTLMInterval();
            beacon.isEddystoneEIDEnable = cmdReadConfigurationResponse.isEddystoneEIDEnabled();
            beacon.isAliBeaconEnabled = cmdReadConfigurationResponse.isAliBeaconEnabled();
            BaseSettings baseSettings = new BaseSettings();
            baseSettings.setTransmitPower(cmdReadConfigurationResponse.getTransmitPower());
            baseSettings.setAdvertisingInterval(cmdReadConfigurationResponse.getAdvertisingInterval());
            baseSettings.setEnergySavingMode(cmdReadConfigurationResponse.getEnergySavingMode());
            baseSettings.setMeasuredPower(cmdReadConfigurationResponse.getMeasuredPower());
            beacon.baseSettings = baseSettings;
        }
    };

    /**
     * light1 is the high byte and light2 the low byte. The high nibble of light1 is an exponent;
     * the low nibble of light1 and the low nibble of light2 form the mantissa, and the high nibble
     * of light2 is not used. With 0x35 and 0x0A: 2^3 = 8, the mantissa is 5*16 + 10 = 90, and 8 *
     * 90 * 0.045 = 32.4. The result is rounded half up to three decimals through a BigDecimal
     * built from its decimal string.
     */
    private double calculateLux(int light1, int light2) {
        double result = Math.pow(2.0, (double) (light1 / 16)) * ((double) (light1 % 16 * 16 + light2 % 16)) * 0.045;
        BigDecimal b = new BigDecimal(Double.toString(result));
        double value = b.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        return value;
    }

    /**
     * Answers for the write methods. The answer comes at once with the helper's code when sending
     * fails, or later when the beacon's answer or a failed characteristic write arrives.
     */
    public interface WriteCallback {

        void onWriteSuccess();

        /**
         * errorCode is a helper result, a beacon result code, or 33024 from a failed
         * characteristic write.
         */
        void onWriteFailure(int errorCode);
    }

    /**
     * Results of connect. On every failure path onConnectedFailure is followed by onDisconnected;
     * onConnectedSuccess is not.
     */
    public interface BeaconConnectionCallback {
        void onConnectedSuccess(Beacon beacon);

        void onConnectedFailure(int errorCode);

        void onDisconnected();
    }

    /**
     * UNKNOWN is the starting value. The sequence moves it to SENSOR_CHAR and then to READ_CHAR,
     * and never back.
     */
    enum ListenType implements Serializable {
        SENSOR_CHAR, READ_CHAR, UNKNOWN;
    }

    /**
     * Called from callbackSensorListener, once per complete sensor notification with result code 0
     * and a known sensor type, after the matching Beacon field is updated.
     */
    public interface SensorListener {

        /**
         * null when the beacon sends 255.
         */
        void onUpdateTemperatureData(Beacon beacon, Integer temperature);

        /**
         * null when the high light byte is 255; otherwise lux rounded to three decimals.
         */
        void onUpdateLightData(Beacon beacon, Double light);

        void onUpdateMovingState(Beacon beacon, Beacon.MovingState movingState);

        /**
         * Ranges from 0 to 16777215, built from three bytes.
         */
        void onUpdateAccelerometerCount(Beacon beacon, int accelerometerCount);


    }
}
