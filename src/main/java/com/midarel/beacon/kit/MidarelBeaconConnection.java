/*
 * Drives one Bluetooth LE GATT session with a single beacon: it opens the link, runs a chained
 * start-up sequence of reads and notification subscriptions, offers write operations for the
 * beacon's settings, and reports results through a BeaconConnectionCallback. Public methods check
 * model, firmware and permission, encode the request into the byte layout the beacon expects and
 * hand it to BluetoothLEHelper. A false return from the helper is reported at once, while the
 * device's answer arrives later in bluetoothGattCallback, which matches the characteristic UUID
 * and calls the matching callback method. Each write stages its requested value in a field here,
 * and the write handler copies that value into the shared Beacon only when the GATT status is
 * success. Every write other than requireWritePermission is refused with WRITE_NOT_PERMITTED while
 * the beacon reports a password and no password check has yet succeeded on this object.
 */
package com.midarel.beacon.kit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.midarel.beacon.kit.connection.BluetoothLEHelper;
import com.midarel.beacon.kit.constants.AccelerometerSensitivity;
import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EnergySavingMode;
import com.midarel.beacon.kit.constants.SecureBroadcastInterval;
import com.midarel.beacon.kit.constants.TransmitPower;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MidarelBeaconConnection {

	/**
	 * Result codes passed as the errorCode or status argument of the BeaconConnectionCallback
	 * methods. onConnectionStateChange can also pass a raw GATT status through as errorCode, so a
	 * receiver may see values outside this list.
	 */
	public static final int SUCCESS = 0;

	public static final int FAILURE = 1;

	public static final int SETTING_DATA_INVALID = 2;

	public static final int WRITE_NOT_PERMITTED = 3;

	public static final int AUTHORIZATION_FAILED = 4;

	public static final int CONNECTED_TIME_OUT = 5;

	public static final int ERROR_BEACON_MODEL = 6;

	public static final int NOT_SUPPORT = 7;

	private static final int SERVICE_OR_CHARACTERISTIC_NOT_EXIST = 8;

	public static final int DISCONNECTED_BY_REMOTE_DEVICE = 9;

	private static final String TAG = MidarelBeaconConnection.class
			.getSimpleName();

	/**
	 * Used here only to create the BluetoothLEHelper in the public constructor.
	 */
	private Context context;

	/**
	 * The Beacon handed to every callback. Read, write and notification handlers store decoded
	 * device values straight into its fields, so the caller's object is updated in place.
	 */
	private Beacon beacon;

	private BeaconConnectionCallback callback;

	/**
	 * Carries out all GATT operations. This class treats a false return from its methods as an
	 * immediate failure and reports it; after a true return it waits for the answer in
	 * bluetoothGattCallback, so true is not yet a success.
	 */
	private BluetoothLEHelper bluetoothLEHelper;

	/**
	 * Stage of the notification subscription chain driven by onDescriptorWrite. The sensor
	 * settings read handler resets it to 0 before the first subscription, so a later connect on
	 * the same object starts the chain over.
	 */
	private int listenType = 0;

	/**
	 * Last base settings known to be on the device. The base settings read fills it during
	 * connect, and a successful write replaces it with the staged object. checkBaseSettingsLegal
	 * copies its values into any unset field of a request.
	 */
	private BaseSettings baseSettings;

	/**
	 * Sensor counterpart of baseSettings: filled by the sensor settings read and replaced after a
	 * successful sensor settings write.
	 */
	private SensorSettings sensorSettings;

	/**
	 * Request accepted by checkBaseSettingsLegal and waiting for its write to finish.
	 * onCharacteristicWrite promotes it to baseSettings on success and leaves baseSettings
	 * untouched on failure.
	 */
	private BaseSettings writeBaseSettings;

	/**
	 * Sensor counterpart of writeBaseSettings, staged by checkSensoSettingsLegal.
	 */
	private SensorSettings writeSensorSettings;

	/**
	 * Set true only when the password check write succeeds, and nothing in this class sets it
	 * back, so permission lasts for the life of this object. Together with
	 * beacon.isPasswordEnabled it gates every write except requireWritePermission.
	 */
	private boolean haveWritePassword = false;

	/**
	 * Tells the password characteristic's write handler whether the pending write came from
	 * disablePassword or from writePassword. Both methods write the same characteristic, so this
	 * flag is the only way to pick the right callback.
	 */
	private boolean isDisabledPassword;

	/**
	 * Values staged by the write methods before their checks run. onCharacteristicWrite copies
	 * them into beacon only when the matching write succeeds. Each field holds only the latest
	 * request.
	 */
	private String uuid;

	private int major;

	private int minor;

	private String secondUuid;

	private int secondMajor;

	private int secondMinor;
	
	/**
	 * Model name captured from beacon at construction. isA0Beacon and its siblings compare it to
	 * decide whether connecting is allowed and which payload layout to use, and it is passed to
	 * checkGattServices.
	 */
	private String hardwareVersion;

	private String firmwareVersion;

	/**
	 * Staged by writeSecureBroadcastInterval and copied to beacon after a successful write.
	 */
	private SecureBroadcastInterval secureBroadcastInterval;

	/**
	 * Requested-state flags. The enable and disable methods set them before the permission check.
	 * The write handlers read them to choose between the enable and disable callbacks and to
	 * decide what to store in beacon. They start from these initial values, not from anything the
	 * device reports.
	 */
	private boolean isIBeaconEnabled = true;

	private boolean isSecondIBeaconEnabled = true;

	private boolean isAliBeaconEnabled = false;

	private boolean isBackgroundEnhancementEnabled = false;

	private boolean isEddystoneUIDEnabled = false;

	private boolean isEddystoneURLEnabled = false;

	private boolean isEddystoneTLMEnabled = false;

	/**
	 * Becomes true only after the last notification subscription succeeds in onDescriptorWrite.
	 * State-change failures and a successful disconnect() clear it. The timeout runnables and the
	 * second major/minor read handler check it.
	 */
	private boolean isConnected;

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * this object; the connect timeouts run on that thread.
	 */
	private Handler handler;

	/**
	 * A single instance is reused by every connect attempt, so one removeCallbacks call clears any
	 * pending post of it.
	 */
	private TimeOutRunnable timeOutRunnable;

	/**
	 * When it runs and isConnected is false, it closes the link without any callback.
	 * onConnectionStateChange removes it together with timeOutRunnable.
	 */
	private ConnectTimeOutRunnable connectTimeOutRunnable;

	/**
	 * HMAC key used to derive the 16-byte password digest in both writePassword and
	 * requireWritePermission. Both paths use it so that a password set with writePassword yields
	 * the same digest when it is later submitted to requireWritePermission.
	 */
	private static final String PASSWORD_KEY = "PASSWORD_KEY_PLACEHOLDER";

	/**
	 * Key passed to MidarelUtils.decrypt_AES_256 for 90-character broadcast keys in
	 * writeBroadcastKey.
	 */
	private static final String BROADCAST_KEY_SECRET = "BROADCAST_KEY_SECRET_PLACEHOLDER";

	/**
	 * Set by writeBroadcastKey when the key string is exactly forty '0' characters. The broadcast
	 * key write handler reads it to set beacon.isSecretEnabled false instead of true, then clears
	 * it.
	 */
	private boolean isKeyZero;

	/**
	 * Rejects null arguments with MidarelException. Model and firmware are read once from beacon
	 * and fixed for the life of the connection.
	 */
	public MidarelBeaconConnection(Context context, Beacon beacon,
			BeaconConnectionCallback callback) throws MidarelException {
		if (context == null) {
			throw new MidarelException("Context is null");
		} else if (beacon == null) {
			throw new MidarelException("Beacon is null");
		} else if (callback == null) {
			throw new MidarelException("BeaconConnectionCallback is null");
		} else {
			this.callback = callback;
			this.context = context;
			this.beacon = beacon;
			this.bluetoothLEHelper = new BluetoothLEHelper(context);
			this.baseSettings = new BaseSettings();
			this.sensorSettings = new SensorSettings();
			this.handler = new Handler();
			timeOutRunnable = new TimeOutRunnable();
			connectTimeOutRunnable = new ConnectTimeOutRunnable();
			hardwareVersion = beacon.getHardwareModelName();
			firmwareVersion = beacon.getFirmwareVersion();
		}
	}

	/**
	 * Builds an instance whose callback has only empty methods, so every result is dropped. Unlike
	 * the public constructor, it checks no argument for null.
	 */
	private MidarelBeaconConnection(Context context, Beacon beacon) {
		this.context = context;
		this.beacon = beacon;
		this.baseSettings = new BaseSettings();
		this.sensorSettings = new SensorSettings();
		this.handler = new Handler();
		timeOutRunnable = new TimeOutRunnable();
		connectTimeOutRunnable = new ConnectTimeOutRunnable();
		hardwareVersion = beacon.getHardwareModelName();
		firmwareVersion = beacon.getFirmwareVersion();
		
		callback = new BeaconConnectionCallback() {
			
			@Override
			public void onWriteSecondProximityUUID(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onWriteSecondMajorMinor(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onWriteSecureBroadcastInterval(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onWriteProximityUUID(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onWriteMajorMinor(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onWriteBroadcastKey(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onWritePassword(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onWirteSensorSetting(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onWriteBaseSetting(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onUpdateWithSecondBeaconUUID(Beacon beacon) {
				
			}
			
			@Override
			public void onUpdateWithSecondBeaconMajorAndMinor(Beacon beacon) {
				
			}
			
			@Override
			public void onUpdateWithSecondBeaconEnable(Beacon beacon) {
				
			}
			
			@Override
			public void onUpdateTemperatureData(Beacon beacon, Integer temperature) {
				
			}
			
			@Override
			public void onUpdateMovingState(Beacon beacon,
					Beacon.MovingState movingState) {
				
			}
			
			@Override
			public void onUpdateLightData(Beacon beacon, Double brightnessLux) {
				
			}
			
			@Override
			public void onUpdateAccelerometerCount(Beacon beacon,
					int accelerometerCount) {
				
			}
			
			@Override
			public void onResetToFactorySettings(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onResetAcceleratorCount(Beacon beacon, int success) {
				
			}
			
			@Override
			public void onRequireWritePermission(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onReloadSensorData(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onFlashLightWitCommand(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onEnableSecondIBeacon(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onEnableIBeacon(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onEnableBackgroundEnhancement(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onEnableAliBeacon(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onDisablePassword(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onDisableSecondIBeacon(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onDisableIBeacon(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onDisableBackgroundEnhancement(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onDisableAliBeacon(Beacon beacon, int status) {
				
			}
			
			@Override
			public void onConnectedState(Beacon beacon, int connectedState,
					int errorCode) {
				
			}
		};
	}

	/**
	 * 连接设备.
	 */
	public void connect() {
		// Only models A0, B0, C0 and C1 may connect; any other model is told ERROR_BEACON_MODEL at
		// once, before any Bluetooth work. Every report made by this method is synchronous, while
		// success arrives later through bluetoothGattCallback.
		if (isA0Beacon() || isB0Beacon() || isC0Beacon() || isC1Beacon()) {
			if (bluetoothLEHelper.initialize()) {
				// An accepted request needs no action here beyond posting the timeout below. A
				// refused one reports FAILURE and returns, so no timeout is left pending.
				if(bluetoothLEHelper.connect(beacon.getMacAddress(), bluetoothGattCallback)){
					
				}else{
					callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
					if(Logger.DEBUG)Log.d(TAG, "connect---callback connect failure:bleHelper connect failure");
					return;
				}
				// Posted once connect was accepted. onConnectionStateChange removes it, and it acts
				// only while isConnected is false.
				handler.postDelayed(timeOutRunnable, CONNECTE_TIME_OUT);
				if(Logger.DEBUG)Log.d(TAG, "connect timeout---start time out runnable");
			} else {
				callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
				if(Logger.DEBUG)Log.d(TAG, "connect---callback connect failure:bleHelper init failure");
			}
		} else {
			callback.onConnectedState(beacon, Beacon.CONNECTED, ERROR_BEACON_MODEL);
		}
	}
	
	
	/**
	 * Connect timeout in milliseconds: 20 * 1000 = 20000, so 20 seconds from the connect request
	 * to the first connection state change.
	 */
	private static final int CONNECTE_TIME_OUT = 20 * 1000;
	
	/**
	 * Runs on the handler's thread when the connect timeout expires. onConnectionStateChange
	 * removes it on the first state change of any kind, so it fires only when no state change
	 * arrived in time. It then closes the link and reports CONNECTED_TIME_OUT.
	 */
	class TimeOutRunnable implements Runnable{

		@Override
		public void run() {
			if(!isConnected){
				close();
				callback.onConnectedState(beacon, Beacon.CONNECTED, CONNECTED_TIME_OUT);
				if(Logger.DEBUG)Log.d(TAG, "TimeOutRunnable---callback connect failure:connect time out");
			}
			
		}


         
	}
	
	/**
	 * Same steps as connect(), but with a caller-chosen timeout in milliseconds and without the
	 * hardware model check, so any model is attempted.
	 */
	private void connect(long timeOut){
		 if (bluetoothLEHelper.initialize()) {
				if(bluetoothLEHelper.connect(beacon.getMacAddress(), bluetoothGattCallback)){
					
				}else{
					callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
					if(Logger.DEBUG)Log.d(TAG, "connect timeout---callback connect failure:bleHelper connect failure");
					return;
				}
				
				handler.postDelayed(timeOutRunnable, timeOut);
				if(Logger.DEBUG)Log.d(TAG, "connect timeout---start time out runnable");
			} else {
			   callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
               if(Logger.DEBUG)Log.d(TAG, "connect timeout---callback connect failure:bleHelper init failure");
			}
	}
	
	/**
	 * Unlike TimeOutRunnable, it reports nothing to the callback when it closes the link.
	 */
	class ConnectTimeOutRunnable implements Runnable{
		
		@Override
		public void run() {
			if(!isConnected){
				close();
				if(Logger.DEBUG)Log.d(TAG, "ConnectTimeOutRunnable---callback connect failure:connect time out");
			}
			
		}
	}
	

	/**
	 * 断开连接
	 */
	public void disconnect() {
		// isConnected is cleared only when close succeeds; the caller hears DISCONNECTED
		// either way.
		if (close()) {
			callback.onConnectedState(beacon, Beacon.DISCONNECTED, SUCCESS);
            isConnected = false;
		} else {
			callback.onConnectedState(beacon, Beacon.DISCONNECTED, FAILURE);
		}
	}
	
	/**
	 * Returns the helper's result. disconnect() uses it to choose between SUCCESS and FAILURE,
	 * while both timeout runnables ignore it.
	 */
	private boolean close(){
		return  bluetoothLEHelper.close();
	}

	/**
	 * 蓝牙是否已经连接
	 * 
	 * @return true 已经连接, false 未连接
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * 恢复出厂设置
	 */
	public void resetToFactorySettings() {
		// This is the permission gate shared by the other write methods: it refuses only when the
		// beacon reports a password and no password check has succeeded. The success report comes
		// later from the work mode characteristic's write handler, which calls disconnect() first.
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onResetToFactorySettings(beacon, WRITE_NOT_PERMITTED);
		} else {
			// Only a false return from the helper is reported here; there is no immediate success
			// callback.
			if (!bluetoothLEHelper.resetToFactorySettings()) {
				callback.onResetToFactorySettings(beacon, FAILURE);
			}
		}
	}

	/**
	 * 重置三轴磁力加速度计数次数
	 */
	public void resetAccelerometerCount() {
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onResetAcceleratorCount(beacon, WRITE_NOT_PERMITTED);
		} else {
			// The final SUCCESS or FAILURE comes from the accelerator characteristic's write
			// handler.
			if (!bluetoothLEHelper.resetAccelerometerCount()) {
				callback.onResetAcceleratorCount(beacon, FAILURE);
			}
		}

	}
	
	/**
	 * Issues three reads back to back without waiting for the answers. The answers are handled in
	 * onCharacteristicRead. Because isConnected is already true when this runs, the major/minor
	 * read handler does not restart the connect sequence.
	 */
	private void readSecondIBeaconData(){
		bluetoothLEHelper.readCharacteristic(BluetoothLEHelper.GattInfo.BASE_SECOND_UUID);
		bluetoothLEHelper.readCharacteristic(BluetoothLEHelper.GattInfo.BASE_SECOND_ENABLE_UUID);
		bluetoothLEHelper.readCharacteristic(BluetoothLEHelper.GattInfo.BASE_SECOND_MAJOR_MINOR_UUID);
	}

	/**
	 * 更新密码
	 * 
	 * @param password
	 */
	public void writePassword(String password) {
		// Refused when a password is active but not yet verified, or when password is null. The
		// string is encoded as UTF-8 and hashed with MidarelUtils.HMacSHA512 under PASSWORD_KEY,
		// and only the first 16 bytes are written. requireWritePermission derives its digest the
		// same way, so the two must stay in step.
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onWritePassword(beacon, WRITE_NOT_PERMITTED);
		} else {
			if (password == null) {
				callback.onWritePassword(beacon, SETTING_DATA_INVALID);
				return;
			} else {
				byte[] newPassword = new byte[16];
				byte[] passwordBytes = null;
				try {
					passwordBytes = password.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onWritePassword(beacon, SETTING_DATA_INVALID);
					return;
				}
				byte[] inPassword = MidarelUtils.HMacSHA512(passwordBytes,
						PASSWORD_KEY);
				System.arraycopy(inPassword, 0, newPassword, 0, 16);
				// The password characteristic's write handler reports the outcome; only a false
				// return from the helper is reported here.
				if (!bluetoothLEHelper.updateWritePassword(newPassword)) {
					callback.onWritePassword(beacon, FAILURE);
				}
			}
			// 不管密码写入是否成功都重置密码标志位
			isDisabledPassword = false;
		}

	}
	
	/**
	 * Byte-array form of writePassword. The bytes are hashed as given, with no text encoding, so
	 * writePassword(s) and writePassword(s.getBytes("UTF-8")) write the same 16 bytes.
	 */
	public void writePassword(byte[] password) {
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onWritePassword(beacon, WRITE_NOT_PERMITTED);
		} else {
			if (password == null) {
				callback.onWritePassword(beacon, SETTING_DATA_INVALID);
				return;
			} else {
				byte[] newPassword = new byte[16];
				byte[] inPassword = MidarelUtils.HMacSHA512(password,
						PASSWORD_KEY);
				System.arraycopy(inPassword, 0, newPassword, 0, 16);
				if (!bluetoothLEHelper.updateWritePassword(newPassword)) {
					callback.onWritePassword(beacon, FAILURE);
				}
			}
			// 不管密码写入是否成功都重置密码标志位
			isDisabledPassword = false;
		}

	}

	/**
	 * 删除密码
	 * 
	 */
	public void disablePassword() {
		// isDisabledPassword is set before the write is issued, so the password write handler
		// reports onDisablePassword rather than onWritePassword. If the helper refuses the
		// request, the flag is cleared again.
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onDisablePassword(beacon, WRITE_NOT_PERMITTED);
		} else {
			isDisabledPassword = true;
			byte[] disabledPassword = new byte[16]; // 状态全零（未设置密码）
			if (!bluetoothLEHelper.updateWritePassword(disabledPassword)) {
				isDisabledPassword = false;
				callback.onDisablePassword(beacon, FAILURE);
			}

		}
	}

	/**
	 * 认证身份，提交密码
	 * 
	 * @param password
	 */
	public void requireWritePermission(String password) {
		// Not gated by the password check, because this call is what grants write permission. The
		// digest is built exactly as in writePassword. The answer arrives in the password check
		// write handler, which sets haveWritePassword on success.
		byte[] newPassword = new byte[16];
		byte[] passwordBytes = null;
		try {
			passwordBytes = password.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			callback.onRequireWritePermission(beacon, FAILURE);
			return;
		}
		byte[] inPassword = MidarelUtils.HMacSHA512(passwordBytes, PASSWORD_KEY);
		System.arraycopy(inPassword, 0, newPassword, 0, 16);
		if (!bluetoothLEHelper.requireWritePermission(newPassword)) {
			callback.onRequireWritePermission(beacon, FAILURE);
		}
	}
	
	/**
	 * 认证身份，提交密码
	 * 
	 * @param password
	 */
	public void requireWritePermission(byte[] password) {
		// Byte-array form: hashes the given bytes directly, matching writePassword(byte[]).
		byte[] newPassword = new byte[16];
		byte[] inPassword = MidarelUtils.HMacSHA512(password, PASSWORD_KEY);
		System.arraycopy(inPassword, 0, newPassword, 0, 16);
		if (!bluetoothLEHelper.requireWritePermission(newPassword)) {
			callback.onRequireWritePermission(beacon, FAILURE);
		}
	}

	/**
	 * 发射功率，广播频率，省电模式，发射信号强度
	 * 
	 * @param baseSetttings
	 */
	public void writeBaseSettings(BaseSettings baseSetttings) {
		// Payload length depends on the model: A0 uses 6 bytes, B0 and C0 use 4, and every other
		// model, C1 included, gets ERROR_BEACON_MODEL. The model check runs before validation, so
		// an unsupported model is reported even when the settings are invalid.
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onWriteBaseSetting(beacon, WRITE_NOT_PERMITTED);
		} else {
			byte[] newBaseSettings = null;
			if (isA0Beacon()) {
				newBaseSettings = new byte[6];
			} else if (isB0Beacon() || isC0Beacon()) {
				newBaseSettings = new byte[4];
			} else {
				callback.onWriteBaseSetting(beacon, ERROR_BEACON_MODEL);
				return;
			}
			// checkBaseSettingsLegal fills unset fields of the caller's object from baseSettings
			// and stages that same object in writeBaseSettings, so the argument is modified in
			// place.
			if(!checkBaseSettingsLegal(baseSetttings)){
				callback.onWriteBaseSetting(beacon, SETTING_DATA_INVALID);
				return;
			}
			convertBaseSettingsToBytes(baseSetttings, newBaseSettings);
			if (!bluetoothLEHelper.writeBaseSettings(newBaseSettings)) {
				callback.onWriteBaseSetting(beacon, FAILURE);
			}
		}

	}

	/**
	 * 温度采样间隔，亮度采样间隔，三轴磁力加速度计灵敏度
	 */
	public void writeSensorSettings(SensorSettings sensorSettings) {
		// Sensor settings always use a 6-byte payload, whatever the model. Validation fills unset
		// fields of the argument and stages it in writeSensorSettings.
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onWirteSensorSetting(beacon, WRITE_NOT_PERMITTED);
		} else {
			byte[] newSensoSettings = new byte[6];
			if(!checkSensoSettingsLegal(sensorSettings)){
				callback.onWirteSensorSetting(beacon, SETTING_DATA_INVALID);
				return;
			}
			
			convertSensoSettingsToBytes(sensorSettings, newSensoSettings);
			
			if (!bluetoothLEHelper.writeSensoSettings(newSensoSettings)) {
				callback.onWirteSensorSetting(beacon, FAILURE);
			}

		}
	}

	/**
	 * 写入proximity UUID
	 * 
	 * @param proximityUuid
	 */
	public void writeProximityUUID(String proximityUuid) {
		// Stored before the checks. beacon.proximityUuid takes it only after a successful write in
		// onCharacteristicWrite.
		this.uuid = proximityUuid;
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onWriteProximityUUID(beacon, WRITE_NOT_PERMITTED);
		} else {
			// 16-byte buffer for the 32 hex digits that remain once the hyphens are removed.
			byte[] uuidBytes = new byte[16];
			if(!checkUUIDLegal(proximityUuid)){
				callback.onWriteProximityUUID(beacon, SETTING_DATA_INVALID);
				return;
			}
			if (!convertUUIDToBytes(proximityUuid, uuidBytes)) {
				callback.onWriteProximityUUID(beacon, SETTING_DATA_INVALID);
				return;
			}
			if (!bluetoothLEHelper.writeProximityUUID(uuidBytes)) {
				callback.onWriteProximityUUID(beacon, FAILURE);
			}

		}
	}
	
	/**
	 * 写入second proximity UUID
	 * 
	 * @param proximityUuid
	 */
	public void writeSecondProximityUUID(String proximityUuid) {
		// Same flow as writeProximityUUID, but against the second UUID characteristic. secondUuid
		// is staged before any check and copied to beacon.secondProximityUUID only after a
		// successful write.
		this.secondUuid = proximityUuid;
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onWriteSecondProximityUUID(beacon, WRITE_NOT_PERMITTED);
		} else {
			byte[] uuidBytes = new byte[16];
			if(!checkUUIDLegal(proximityUuid)){
				callback.onWriteSecondProximityUUID(beacon, SETTING_DATA_INVALID);
				return;
			}
			if (!convertUUIDToBytes(proximityUuid, uuidBytes)) {
				callback.onWriteSecondProximityUUID(beacon, SETTING_DATA_INVALID);
				return;
			}
			if (!bluetoothLEHelper.writeSecondProximityUUID(uuidBytes)) {
				callback.onWriteSecondProximityUUID(beacon, FAILURE);
			}

		}
	}
	
	/**
	 * 同时写入major和minor
	 * 
	 * @param major
	 *            从 0 ~ 65535
	 * @param minor
	 *            从 0 ~ 65535
	 */
	public void writeMajorMinor(int major, int minor) {
		// major and minor are staged before the checks, so even a rejected call replaces the
		// staged pair; beacon.major and beacon.minor change only when the write succeeds. Both
		// values must be 0 to 65535 and are sent big-endian: major 258 and minor 1 become 0x01
		// 0x02 0x00 0x01.
		this.major = major;
		this.minor = minor;
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onWriteMajorMinor(beacon, WRITE_NOT_PERMITTED);
		} else {
			
			byte[] newMajorMinor = new byte[4];
			if(!checkMajorMinorLegal(major, minor)){
				callback.onWriteMajorMinor(beacon, SETTING_DATA_INVALID);
				return;
			}
			
			convertMajorMinorToBytes(major, minor, newMajorMinor);
			
			if (!bluetoothLEHelper.writeMajorMinor(newMajorMinor)) {
				callback.onWriteMajorMinor(beacon, FAILURE);
			}

		}
	}
	
	/**
	 * 同时写入second major和second minor
	 * 
	 * @param major
	 *            从 0 ~ 65535
	 * @param minor
	 *            从 0 ~ 65535
	 */
	public void writeSecondMajorMinor(int major, int minor) {
		// Same as writeMajorMinor, but staged in secondMajor and secondMinor and written to the
		// second major/minor characteristic.
		this.secondMajor = major;
		this.secondMinor = minor;
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onWriteSecondMajorMinor(beacon, WRITE_NOT_PERMITTED);
		} else {
			
			byte[] newMajorMinor = new byte[4];
			if(!checkMajorMinorLegal(major, minor)){
				callback.onWriteSecondMajorMinor(beacon, SETTING_DATA_INVALID);
				return;
			}
			
			convertMajorMinorToBytes(major, minor, newMajorMinor);
			
			if (!bluetoothLEHelper.writeSecondMajorMinor(newMajorMinor)) {
				callback.onWriteSecondMajorMinor(beacon, FAILURE);
			}

		}
	}

	/**
	 * 重新下载传感器数据
	 */
	public void reloadSensorData() {
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onReloadSensorData(beacon, WRITE_NOT_PERMITTED);
		} else {
			// The outcome arrives through the force update characteristic's write handler.
			if (!bluetoothLEHelper.reloadMidarelData()) {
				callback.onReloadSensorData(beacon, FAILURE);
			}

		}
	}
	
	/**
	 * 仅适用于3.0及以上固件,隐藏iBeacon
	 */
	public void disableIBeacon() {
		// Firmware support is checked before the flag changes. The flag, however, is set before
		// the permission check, so a refused call still leaves isIBeaconEnabled false for the next
		// write report.
		if (!VersionUtils.isAbove3_0(beacon)) {
			callback.onDisableIBeacon(beacon, NOT_SUPPORT);
			return;
		}

		isIBeaconEnabled = false;

		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onDisableIBeacon(beacon, WRITE_NOT_PERMITTED);
		} else {
			// One byte goes to the same characteristic that enableIBeacon writes: 0x00 here, 0x01
			// there.
			byte[] param = new byte[1];
			param[0] = 0x00; // 隐藏iBeacon
			if (!bluetoothLEHelper.enableIBeacon(param)) {
				callback.onDisableIBeacon(beacon, FAILURE);
			}
		}

	}
	
	/**
	 * 仅适用于3.0及以上固件,隐藏第二个iBeacon
	 */
	public void disableSecondIBeacon() {
		// Mirror of disableIBeacon for the second beacon, using isSecondIBeaconEnabled and the
		// second enable characteristic.
		if (!VersionUtils.isAbove3_0(beacon)) {
			callback.onDisableSecondIBeacon(beacon, NOT_SUPPORT);
			return;
		}

		isSecondIBeaconEnabled = false;

		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onDisableSecondIBeacon(beacon, WRITE_NOT_PERMITTED);
		} else {
			byte[] param = new byte[1];
			param[0] = 0x00; // 隐藏第二个iBeacon
			if (!bluetoothLEHelper.enableSecondIBeacon(param)) {
				callback.onDisableSecondIBeacon(beacon, FAILURE);
			}
		}

	}

	/**
	 * 仅适用于3.0及以上固件，开启广播
	 */
	public void enableIBeacon() {

		// Writes 0x01 to the characteristic that disableIBeacon also uses. The write handler reads
		// isIBeaconEnabled to choose the callback, so the flag must be set before the write is
		// issued.
		if (!VersionUtils.isAbove3_0(beacon)) {
			callback.onEnableIBeacon(beacon, NOT_SUPPORT);
			return;
		}

		isIBeaconEnabled = true;

		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onEnableIBeacon(beacon, WRITE_NOT_PERMITTED);
		} else {
			byte[] param = new byte[1];
			param[0] = 0x01; // 开启iBeacon
			if (!bluetoothLEHelper.enableIBeacon(param)) {
				callback.onEnableIBeacon(beacon, FAILURE);
			}
		}

	}
	
	/**
	 * 仅适用于3.0及以上固件，开启第二个iBeacon广播
	 */
	public void enableSecondIBeacon() {

		if (!VersionUtils.isAbove3_0(beacon)) {
			callback.onEnableSecondIBeacon(beacon, NOT_SUPPORT);
			return;
		}

		isSecondIBeaconEnabled = true;

		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onEnableSecondIBeacon(beacon, WRITE_NOT_PERMITTED);
		} else {
			byte[] param = new byte[1];
			param[0] = 0x01; // 开启第二个iBeacon
			if (!bluetoothLEHelper.enableSecondIBeacon(param)) {
				callback.onEnableSecondIBeacon(beacon, FAILURE);
			}
		}

	}

	/**
	 * 设置是否开启阿里Beacon，仅适用于3.1及以上固件
	 * 
	 */

	public void enableAliBeacon() {
		// The flag is set before delegating, even if the request is then refused, and the write
		// handler later reads it to pick the callback.
		isAliBeaconEnabled = true;
		enableAliBeacon(isAliBeaconEnabled);
	}

	public void disableAliBeacon() {
		isAliBeaconEnabled = false;
		enableAliBeacon(isAliBeaconEnabled);
	}

	/**
	 * Shared body for both directions. The argument only chooses the callback and the byte, 0x01
	 * or 0x00. Firmware support is checked first, then permission, and only then is the write
	 * issued.
	 */
	private void enableAliBeacon(boolean enableAliBeacon) {

		if (!VersionUtils.isAbove3_1(beacon)) {
			if (enableAliBeacon) {
				callback.onEnableAliBeacon(beacon, NOT_SUPPORT);
			} else {
				callback.onDisableAliBeacon(beacon, NOT_SUPPORT);
			}
			return;
		}

		if (beacon.isPasswordEnabled && !haveWritePassword) {
			if (enableAliBeacon) {
				callback.onEnableAliBeacon(beacon, WRITE_NOT_PERMITTED);
			} else {
				callback.onDisableAliBeacon(beacon, WRITE_NOT_PERMITTED);
			}

		} else {
			byte[] params = new byte[1];
			if (enableAliBeacon) {
				params[0] = 0x01;
			} else {
				params[0] = 0x00;
			}
			if (!bluetoothLEHelper.enableAliBeacon(params)) {
				if (enableAliBeacon) {
					callback.onEnableAliBeacon(beacon, FAILURE);
				} else {
					callback.onDisableAliBeacon(beacon, FAILURE);
				}
			}
		}
	}

	/**
	 * 是否开启后台增强。只适用于3.1及以上版本
	 * 
	 */

	public void enableBackgroundEnhancement() {
		// Same pattern as enableAliBeacon: set the flag, then delegate.
		isBackgroundEnhancementEnabled = true;
		enableBackgroundEnhancement(isBackgroundEnhancementEnabled);
	}

	public void disableBackgroundEnhancement() {
		isBackgroundEnhancementEnabled = false;
		enableBackgroundEnhancement(isBackgroundEnhancementEnabled);
	}

	/**
	 * Shared body that mirrors enableAliBeacon(boolean): isAbove3_1 is required, and the target is
	 * the background enhancement characteristic.
	 */
	private void enableBackgroundEnhancement(boolean enableBackgroundEnhancement) {

		if (!VersionUtils.isAbove3_1(beacon)) {
			if (enableBackgroundEnhancement) {
				callback.onEnableBackgroundEnhancement(beacon, NOT_SUPPORT);
			} else {
				callback.onDisableBackgroundEnhancement(beacon, NOT_SUPPORT);
			}
			return;
		}

		if (beacon.isPasswordEnabled && !haveWritePassword) {
			if (enableBackgroundEnhancement) {
				callback.onEnableBackgroundEnhancement(beacon,
						WRITE_NOT_PERMITTED);
			} else {
				callback.onDisableBackgroundEnhancement(beacon,
						WRITE_NOT_PERMITTED);
			}

		} else {
			byte[] params = new byte[1];
			if (enableBackgroundEnhancement) {
				params[0] = 0x01;
			} else {
				params[0] = 0x00;
			}
			if (!bluetoothLEHelper.enableBackgroundEnhancement(params)) {
				if (enableBackgroundEnhancement) {
					callback.onEnableBackgroundEnhancement(beacon, FAILURE);
				} else {
					callback.onDisableBackgroundEnhancement(beacon, FAILURE);
				}
			}
		}
	}

	/**
	 * 写入加密Beacon的秘钥，只有3.0及以上版本才支持
	 * 
	 * @param broadcastKey
	 */

	public void writeBroadcastKey(String broadcastKey) {
		// Checks run in this order: firmware support, permission, then key format. A key is
		// accepted as 40 hex characters, or as 90 characters in encrypted form; any other length,
		// or null, is SETTING_DATA_INVALID.
		if (!VersionUtils.isAbove3_0(beacon)) {
			callback.onWriteBroadcastKey(beacon, NOT_SUPPORT);
			return;
		}

		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onWriteBroadcastKey(beacon, WRITE_NOT_PERMITTED);
			return;
		}

		byte[] broadcastKeyBytes = null;
		// 长度为40的是普通Key，长度为90的是经过AES256加密的Key
		if (broadcastKey == null	|| ((broadcastKey != null)	&& (broadcastKey.length() != 40)	&& (broadcastKey.length() != 90))) {
			callback.onWriteBroadcastKey(beacon, SETTING_DATA_INVALID);
			return;
		}
		int keyLength = broadcastKey.length();
		// After decryption, the text must start with the 40-character key, and everything after it
		// is read as a hexadecimal count of seconds. A null decryption result is reported as
		// invalid.
		if (keyLength == 90) {
			// 去掉前两位后解密
			String decrypt = MidarelUtils.decrypt_AES_256(
					broadcastKey.substring(2, keyLength), BROADCAST_KEY_SECRET);

			if (decrypt == null) {
				callback.onWriteBroadcastKey(beacon, SETTING_DATA_INVALID);
				return;
			}

			// The suffix counts seconds while the clock counts milliseconds, hence the multiply by
			// 1000: a suffix of 3C (60) expires at 60000 ms. An expired key is rejected as
			// SETTING_DATA_INVALID.
			long expiryDate = Long.valueOf(Integer.parseInt(
					decrypt.substring(40, decrypt.length()), 16));
			long currentDate = System.currentTimeMillis();
			if (currentDate > (expiryDate * 1000)) {
				callback.onWriteBroadcastKey(beacon, SETTING_DATA_INVALID);
				return;
			} else {
				// Only the first 40 characters, the plain key, go on to the hex conversion below.
				broadcastKey = decrypt.substring(0, 40);
			}
		}

		// matches() requires the whole string to be exactly forty '0' characters. The result is
		// kept in isKeyZero for the write handler.
		Pattern pattern = Pattern.compile("[0]{40}");
		Matcher matcher = pattern.matcher(broadcastKey);
		if (matcher.matches()) {
			isKeyZero = true;
		} else {
			isKeyZero = false;
		}

		// 普通Key
		broadcastKeyBytes = MidarelUtils.HexString2Bytes(broadcastKey);
		// Forty hex digits should decode to 20 bytes. A null result or any other length is
		// reported as SETTING_DATA_INVALID.
		if (broadcastKeyBytes != null && broadcastKeyBytes.length == 20) {
			if (!bluetoothLEHelper.writeBroadcastKey(broadcastKeyBytes)) {
				callback.onWriteBroadcastKey(beacon, FAILURE);
			}
		} else {
			callback.onWriteBroadcastKey(beacon, SETTING_DATA_INVALID);
		}

	}

	/**
	 * 设置安全广播间隔
	 * 
	 * @param secureBroadcastInterval
	 */
	public void writeSecureBroadcastInterval(
			SecureBroadcastInterval secureBroadcastInterval) {
		// Requires firmware accepted by isAbove2_3. DISABLED is refused unless the model is B0 and
		// the firmware string is exactly 2.3.
		if (!VersionUtils.isAbove2_3(beacon)) {
			callback.onWriteSecureBroadcastInterval(beacon, NOT_SUPPORT);
			return;
		}
		if (secureBroadcastInterval == SecureBroadcastInterval.DISABLED
				&& (!beacon.hardwareModelName.equals("B0") || !beacon.firmwareVersion
						.equals("2.3"))) {
			callback.onWriteSecureBroadcastInterval(beacon, SETTING_DATA_INVALID);
			return;
		}
		// Staged after the firmware and DISABLED checks but before the permission and UNKNOWN
		// checks, so those later refusals still replace the staged value.
		this.secureBroadcastInterval = secureBroadcastInterval;
		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onWriteSecureBroadcastInterval(beacon,
					WRITE_NOT_PERMITTED);
		} else {
			// The payload is 20 bytes, but only the first four carry the interval, little-endian;
			// the other sixteen stay zero.
			byte[] newSecureBroadcastIntervalBytes = new byte[20];
			if (secureBroadcastInterval == SecureBroadcastInterval.UNKNOWN) {
				callback.onWriteSecureBroadcastInterval(beacon,
						SETTING_DATA_INVALID );
				return;
			}
			convertSecureBroadcastIntervalToBytes(secureBroadcastInterval, newSecureBroadcastIntervalBytes);
			if (!bluetoothLEHelper
					.writeSecureBroadcastInterval(newSecureBroadcastIntervalBytes)) {
				callback.onWriteSecureBroadcastInterval(beacon,
						FAILURE);
				return;
			}
		}
	}

	

	/**
	 * 根据命令控制指示灯闪灯，只有3.1及以上固件版本才支持
	 * 
	 * @param cmd
	 * @param repeatCount
	 */
	public void flashLightWitCommand(byte cmd, byte repeatCount) {
		// Requires isAbove3_1 firmware. The three bytes sent are 0, cmd and repeatCount, in that
		// order, and cmd and repeatCount are passed through unchecked.
		if (!VersionUtils.isAbove3_1(beacon)) {
			callback.onFlashLightWitCommand(beacon, NOT_SUPPORT);
			return;
		}

		if (beacon.isPasswordEnabled && !haveWritePassword) {
			callback.onFlashLightWitCommand(beacon, WRITE_NOT_PERMITTED);
		} else {
			byte[] newCmdLEDBytes = new byte[3];
			createLEDBytes(cmd, repeatCount, newCmdLEDBytes);
			if (!bluetoothLEHelper.onFlashLightWitCommand(newCmdLEDBytes)) {
				callback.onFlashLightWitCommand(beacon, FAILURE);
			}
		}
	}


	/**
	 * Returns the live object, not a copy. A successful write swaps in a different object, so a
	 * reference taken earlier can go stale.
	 */
	protected BaseSettings getBaseSettings() {
		return baseSettings;
	}

	protected SensorSettings getSensorSettings() {
		return sensorSettings;
	}

	
	
	/**
	 * Validates a base settings request and completes it from the current settings, changing the
	 * argument in place. An UNKNOWN enum value, or a measured power of Integer.MAX_VALUE, means
	 * keep the current value. On success the argument becomes writeBaseSettings; on failure
	 * nothing is staged.
	 */
	private boolean checkBaseSettingsLegal(BaseSettings baseSettings) {
		TransmitPower transmitPower = baseSettings.getTransmitPower();
		if (TransmitPower.UNKNOWN == transmitPower) {
			baseSettings.setTransmitPower(this.baseSettings.getTransmitPower());
		}else{
			// Transmit power is limited by enum order: A0 accepts up to LEVEL2, B0 up to LEVEL7,
			// and C0 has no limit here.
			if (isA0Beacon())
				if (transmitPower.compareTo(TransmitPower.LEVEL2) > 0)
					return false;
			if (isB0Beacon())
				if (transmitPower.compareTo(TransmitPower.LEVEL7) > 0)
					return false;
		}
		
		if (AdvertisingInterval.UNKNOWN == baseSettings.getAdvertisingInterval()) {
			baseSettings.setAdvertisingInterval(this.baseSettings.getAdvertisingInterval());
		}
		
		if (EnergySavingMode.UNKNOWN == baseSettings.getEnergySavingMode()) {
			baseSettings.setEnergySavingMode(this.baseSettings.getEnergySavingMode());
		}
		
		if (Integer.MAX_VALUE == baseSettings.getMeasuredPower()) {
			baseSettings.setMeasuredPower(this.baseSettings.getMeasuredPower());
		}else{
			// An explicit measured power must fit a signed byte, -128 to 127, because it is sent
			// as a single byte.
			if(-0x80 > baseSettings.getMeasuredPower() || baseSettings.getMeasuredPower() > 0x7F)
				return false;
		}
		writeBaseSettings = baseSettings;
		return true;
	}
	
	

	/**
	 * For sampling intervals, -2 means keep the current value and 0 is accepted as is. Any other
	 * value must be 1000 to 65535, so 999 and 70000 fail while 1000 passes. UNKNOWN sensitivity
	 * keeps the current one. A passing argument, filled in place, becomes writeSensorSettings.
	 */
	private boolean checkSensoSettingsLegal(SensorSettings sensorSettings) {
		int temperatureSamplingInterval = sensorSettings.getTemperatureSamplingInterval();
		if (temperatureSamplingInterval == -2) {
			//默认则不作任何更改
			sensorSettings.setTemperatureSamplingInterval(this.sensorSettings.getTemperatureSamplingInterval());
		}else{
			if(temperatureSamplingInterval != 0){
				if(1000>temperatureSamplingInterval ||temperatureSamplingInterval > 0xFFFF){
					return false;
				}
			}
		}

		int brightnessSamplingInterval = sensorSettings.getLightSamplingInterval();
		if (brightnessSamplingInterval == -2) {
			sensorSettings.setLightSamplingInterval(this.sensorSettings.getLightSamplingInterval());
		}else{
			if(brightnessSamplingInterval != 0){
				if( 1000 > brightnessSamplingInterval || brightnessSamplingInterval > 0xFFFF){
					return false;
				}
			}
		}

		if (AccelerometerSensitivity.UNKNOWN == sensorSettings.getAccelerometerSensitivity()) {
			sensorSettings.setAccelerometerSensitivity(this.sensorSettings.getAccelerometerSensitivity());
		}
		writeSensorSettings = sensorSettings;
		return true;
	}
	

	/**
	 * Accepts only 36-character strings with hyphens at indexes 8, 13, 18 and 23, where every
	 * character is a hex digit or a hyphen, in either case.
	 */
	private boolean checkUUIDLegal(String uuid) {
		if(uuid.length() != 36){
			return false;
		}
		if(uuid.charAt(8) != '-'
				|| uuid.charAt(13) != '-'
				|| uuid.charAt(18) != '-'
				|| uuid.charAt(23) != '-'){
			return false;
		}
		// Lower-casing lets one range test cover A to F; each character passes if it is a-f, 0-9
		// or '-'.
		String lowUuid= uuid.toLowerCase();
		for(int i = 0;i< lowUuid.length(); i++){
			if(lowUuid.charAt(i) < 'a'
					|| lowUuid.charAt(i) > 'f'){
				if (lowUuid.charAt(i) > '9'  || lowUuid.charAt(i) < '0'){
					if (lowUuid.charAt(i) != '-'){
						return false;
					}
					else continue;
				}else continue;
			}else continue;
		}
		return true;
	}
	
	/**
	 * Both values must lie in 0 to 65535 inclusive, the range of an unsigned 16-bit field.
	 */
	private boolean checkMajorMinorLegal(int major,int minor){
		if(major > 0xFFFF || major < 0||minor > 0xFFFF || minor < 0){
			return false;
		}
		return true;
	}

	/**
	 * Layout: byte 0 is transmit power, byte 1 advertising interval and byte 2 energy saving mode,
	 * each as its enum ordinal; byte 3 is measured power. A0 adds bytes 4 and 5 as 0 and 7.
	 * Because ordinals are sent, reordering those enum constants changes what the beacon receives.
	 */
	private void convertBaseSettingsToBytes(BaseSettings baseSettings,
			byte[] newBaseSettings) {

		byte transmitPowerByte = (byte) baseSettings.getTransmitPower()
				.ordinal();
		newBaseSettings[0] = transmitPowerByte;
        byte advertisingIntervalByte = (byte) baseSettings
				.getAdvertisingInterval().ordinal();
        newBaseSettings[1] = advertisingIntervalByte;
        byte energySavingModeByte = (byte) baseSettings.getEnergySavingMode()
				.ordinal();
        newBaseSettings[2] = energySavingModeByte;
        // Measured power is cast to a single byte, so -59 is sent as 0xC5.
        if(baseSettings.getMeasuredPower() != Integer.MAX_VALUE)
        	newBaseSettings[3] = (byte) baseSettings.getMeasuredPower();
        else
        	newBaseSettings[3] = (byte)this.baseSettings.getMeasuredPower();
		if (isA0Beacon()) {
			newBaseSettings[4] = 0;
			newBaseSettings[5] = 7;
		}
		
	}

	/**
	 * Each sampling interval is written as two bytes, low byte first: 1000 (0x03E8) becomes 0xE8
	 * 0x03. An interval of -2 falls back to the current setting. Byte 4 is the sensitivity code
	 * from getAccelerometerSensitivityValue, and byte 5 is 0.
	 */
	private void convertSensoSettingsToBytes(SensorSettings sensorSettings,
			byte[] newSensoSettings) {
		if (sensorSettings.getTemperatureSamplingInterval() != -2) {
            newSensoSettings[0] = (byte) (sensorSettings.getTemperatureSamplingInterval() & 0xFF);
            newSensoSettings[1] = (byte) ((sensorSettings.getTemperatureSamplingInterval() >> 8) & 0xFF);
		} else {
            newSensoSettings[0] = (byte) (this.sensorSettings.getTemperatureSamplingInterval() & 0xFF);
            newSensoSettings[1] = (byte) ((this.sensorSettings.getTemperatureSamplingInterval() >> 8) & 0xFF);
		}
		if (sensorSettings.getLightSamplingInterval() != -2) {
            newSensoSettings[2] = (byte) (sensorSettings.getLightSamplingInterval() & 0xFF);
            newSensoSettings[3] = (byte) ((sensorSettings.getLightSamplingInterval() >> 8) & 0xFF);
		} else {
            newSensoSettings[2] = (byte) (this.sensorSettings.getLightSamplingInterval() & 0xFF);
            newSensoSettings[3] = (byte) ((this.sensorSettings.getLightSamplingInterval() >> 8) & 0xFF);
		}
		byte accelerometerSensitivityByte = AccelerometerSensitivity
				.getAccelerometerSensitivityValue(sensorSettings
						.getAccelerometerSensitivity());
        newSensoSettings[4] = accelerometerSensitivityByte;
        newSensoSettings[5] = 0;
	}

	private void createLEDBytes(byte cmd, byte repeatCount, byte[] newCmdLEDBytes) {
		newCmdLEDBytes[0] = 0;
		newCmdLEDBytes[1] = cmd;
		newCmdLEDBytes[2] = repeatCount;
	}

	/**
	 * Removes every hyphen, decodes the hex and copies the whole result into the 16-byte buffer.
	 * It returns false only when HexString2Bytes returns null.
	 */
	private boolean convertUUIDToBytes(String uuid, byte[] newUuidBytes) {
		uuid = uuid.replace("-", "");
		byte[] rawUuidBytes = MidarelUtils.HexString2Bytes(uuid);
		if(rawUuidBytes == null){
			return false;
		}
		System.arraycopy(rawUuidBytes, 0, newUuidBytes, 0, rawUuidBytes.length);
		return true;
	}

	/**
	 * Big-endian, high byte first, unlike the little-endian sensor and secure broadcast fields.
	 */
	private void convertMajorMinorToBytes(int major, int minor, byte[] newMajorMinor) {
		newMajorMinor[0] = (byte) ((major >> 8) & 0xFF);
		newMajorMinor[1] = (byte) (major & 0xFF);
		newMajorMinor[2] = (byte) ((minor >> 8) & 0xFF);
		newMajorMinor[3] = (byte) (minor & 0xFF);
	}

	/**
	 * Converts the enum to an int through MidarelUtils and writes it little-endian into bytes 0 to
	 * 3: 0x00012345 becomes 0x45 0x23 0x01 0x00.
	 */
	private void convertSecureBroadcastIntervalToBytes(
			SecureBroadcastInterval secureBroadcastInterval,
			byte[] newSecureBroadcastIntervalBytes) {
		int secureBroadcastIntervalInt = MidarelUtils.getSecureBroadcastIntervalInt(secureBroadcastInterval);
		newSecureBroadcastIntervalBytes[0] = (byte) (secureBroadcastIntervalInt & 0xFF);
		newSecureBroadcastIntervalBytes[1] = (byte) ((secureBroadcastIntervalInt >> 8) & 0xFF);
		newSecureBroadcastIntervalBytes[2] = (byte) ((secureBroadcastIntervalInt >> 16) & 0xFF);
		newSecureBroadcastIntervalBytes[3] = (byte) ((secureBroadcastIntervalInt >> 24) & 0xFF);
	}

	/**
	 * Exact, case-sensitive comparison against the model name captured at construction.
	 */
	private boolean isA0Beacon() {
		return hardwareVersion.equals("A0") ? true : false;
	}

	private boolean isB0Beacon() {
		return hardwareVersion.equals("B0") ? true : false;
	}

	private boolean isC0Beacon() {
		return hardwareVersion.equals("C0") ? true : false;
	}
	
	private boolean isC1Beacon(){
		return hardwareVersion.equals("C1") ? true : false;
	}
	

	/**
	 * Handles every asynchronous answer for this connection. The connect sequence is a chain: a
	 * successful connected state change starts service discovery, the services handler asks for
	 * base settings, and each read handler, then each descriptor write, issues the next request.
	 * Connect success is reported at the end of the chain, or earlier when a later step cannot be
	 * issued. Writes are dispatched by characteristic UUID to the matching callback.
	 */
	private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Any state change, success or failure, cancels both timeouts, so the rest of the
			// connect sequence runs without a time limit.
			handler.removeCallbacks(timeOutRunnable);
			handler.removeCallbacks(connectTimeOutRunnable);
			if(Logger.DEBUG)Log.d(TAG, "connect timeout---stop time out runnable");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// Connected is not reported yet; isConnected stays false until the
					// subscription chain finishes in onDescriptorWrite.
					gatt.discoverServices();
				}
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					isConnected = false;
					callback.onConnectedState(beacon, Beacon.DISCONNECTED, SUCCESS);
					if(Logger.DEBUG)Log.d(TAG, "onConnectionStateChange---callback disconnect success");
				}
			} else if (status == BluetoothGatt.GATT_FAILURE) {
				isConnected = false;
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
					if(Logger.DEBUG)Log.d(TAG, "onConnectionStateChange---callback connect failure");
				}
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					callback.onConnectedState(beacon, Beacon.DISCONNECTED, FAILURE);
					if(Logger.DEBUG)Log.d(TAG, "onConnectionStateChange---callback disconnect failure");
				}
			} else if (status == 0x85) {
				isConnected = false;
				callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
				
			} else {
				
				// Any other status: a CONNECTED state passes the raw status through as errorCode,
				// and a DISCONNECTED state is reported as DISCONNECTED_BY_REMOTE_DEVICE.
				isConnected = false;
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					callback.onConnectedState(beacon, Beacon.CONNECTED, status);
					if(Logger.DEBUG)Log.d(TAG, "onConnectionStateChange---callback connect failure");
				}
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					callback.onConnectedState(beacon, Beacon.DISCONNECTED, DISCONNECTED_BY_REMOTE_DEVICE);
					if(Logger.DEBUG)Log.d(TAG, "onConnectionStateChange---callback disconnect failure");
				}
			}

			super.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// checkGattServices judges the service list against the model and firmware. Every
			// failure in this method reports a connect FAILURE and closes the gatt directly rather
			// than through close().
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> gattServiceList = gatt
						.getServices();
				boolean checkService = bluetoothLEHelper.checkGattServices(hardwareVersion,firmwareVersion,gattServiceList);
				if (checkService) {
					
					// On success the chain continues in onCharacteristicRead; only a false return
					// from the helper ends it here.
					if (!bluetoothLEHelper.getBaseSettings()) {
						callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
						gatt.close();
						if(Logger.DEBUG)Log.d(TAG, "onServicesDiscovered---callback connect failure:no baseSetting char");
					}

				} else {
					callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
					gatt.close();
					if(Logger.DEBUG)Log.d(TAG, "onServicesDiscovered---callback connect failure:no baseSetting or sensorSetting service");
				}
			} else {
				callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
				gatt.close();
				if(Logger.DEBUG)Log.d(TAG, "onServicesDiscovered---callback connect failure:get beacon service failure");
			}
			super.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			
			if(Logger.DEBUG)Log.d(TAG, "onCharacteristicRead---uuid ="+characteristic.getUuid().toString());
			
			if(Logger.DEBUG)Log.d(TAG, "onCharacteristicRead---status ="+status);
			
			if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_SECOND_UUID)){
				if (status == BluetoothGatt.GATT_SUCCESS) {
					byte[] uuid_data = characteristic.getValue();
					String hexString = MidarelUtils.bytesToHex(uuid_data);
					if (hexString != null) {
						// Formats the 16 bytes as 32 hex digits, split 8-4-4-4-12 and upper-cased,
						// so a value starting 0x01 0x23 0x45 0x67 gives 01234567-... .
						String uuid = hexString.substring(0, 8) + "-" + hexString.substring(8, 12) +
								"-" + hexString.substring(12, 16) + "-" + hexString.substring(16, 20) +
								"-" + hexString.substring(20, 32);
						uuid = uuid.toUpperCase();
						beacon.secondProximityUUID = uuid;
						callback.onUpdateWithSecondBeaconUUID(beacon);	
					}
					// Continues with the second major/minor read. If the helper refuses it, this
					// is only logged and no callback follows.
					if (!bluetoothLEHelper.readSecondBeaconMajorAndMinor()) {
						if(Logger.DEBUG)Log.d(TAG, "onServicesDiscovered---callback connect failure:no second beacon major minor char");
					}
				}
			}else if(characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_SECOND_MAJOR_MINOR_UUID)){
				if (status == BluetoothGatt.GATT_SUCCESS) {
					byte[] mm_data = characteristic.getValue();
                    // Two big-endian 16-bit values: bytes 0x01 0x02 give 258.
                    int major = ((mm_data[0] & 0xFF) << 8) + (mm_data[1] & 0xFF);
                    int minor = ((mm_data[2] & 0xFF) << 8) + (mm_data[3] & 0xFF);
					beacon.secondMajor = major;
					beacon.secondMinor = minor;
					callback.onUpdateWithSecondBeaconMajorAndMinor(beacon);
					// Only the connect sequence goes on to the sensor settings read; the reads made
					// once connected end here. If the read cannot be issued, the connect sequence
					// ends here and success is reported. isConnected keeps its current value, since
					// only onDescriptorWrite sets it.
					if (!isConnected && !bluetoothLEHelper.getMidarelSettings()) {
						callback.onConnectedState(beacon, Beacon.CONNECTED, SUCCESS);
					}
				}
			} else if(characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_SECOND_ENABLE_UUID)){
				if (status == BluetoothGatt.GATT_SUCCESS) {
					byte[] enableData = characteristic.getValue();
					// Only 0x01 counts as enabled; any other first byte is stored as disabled. The
					// UUID read is issued next.
					if (enableData[0] == 0x01) {
						beacon.isSecondIBeaconEnabled = true;
						callback.onUpdateWithSecondBeaconEnable(beacon);
					} else {
						beacon.isSecondIBeaconEnabled = false;
						callback.onUpdateWithSecondBeaconEnable(beacon);
					}
					if (!bluetoothLEHelper.readSecondBeaconUUID()) {
						if(Logger.DEBUG)Log.d(TAG, "onCharacteristicRead---callback connect failure:no second beacon  uuid char");
					}
				}
			}else if(characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_PARAMS_SETTINGS_UUID)){
				if(Logger.DEBUG)Log.d(TAG, "onCharacteristicRead---char is baseSetting");
				// Decodes bytes 0 to 3 back into baseSettings and beacon. Byte 4, where nonzero
				// means a password is set, goes into beacon.isPasswordEnabled, which drives the
				// write permission gate.
				if (status == BluetoothGatt.GATT_SUCCESS) {

					byte[] baseSetting = characteristic.getValue();
					TransmitPower transmitPower = TransmitPower
							.getTransmitPower(baseSetting[0] & 0xFF);
                    baseSettings.setTransmitPower(transmitPower);
                    beacon.transmitPower = transmitPower;
					AdvertisingInterval advertisingInterval = AdvertisingInterval
							.getAdvertisingInterval(baseSetting[1] & 0xFF);
                    baseSettings.setAdvertisingInterval(advertisingInterval);
                    beacon.advertisingInterval = advertisingInterval;
                    baseSettings
							.setEnergySavingMode(EnergySavingMode
									.getEnergySavingMode(baseSetting[2] & 0xFF));
					// Casting to byte makes the value signed, so a stored 0xC5 becomes -59.
					byte measuredPower = (byte) (baseSetting[3] & 0xFF);
					baseSettings.setMeasuredPower(measuredPower > 0x7F ? measuredPower - 0xFF - 1
							: measuredPower);
					beacon.isPasswordEnabled = baseSetting[4] == 0 ? false : true;
					beacon.baseSettings = baseSettings;
					// Firmware exactly 3.3 reads the second beacon data before the sensor
					// settings; other firmware requests sensor settings directly. If that request
					// is refused, success is reported at once without sensor settings or
					// notifications, and isConnected stays false.
					if(beacon.getFirmwareVersion().equals("3.3")){
						if (!bluetoothLEHelper.readSecondBeaconState()) {
							if(Logger.DEBUG)Log.d(TAG, "onCharacteristicRead---callback connect failure:no second beacon  state char");
						}
					}else{
						if (!bluetoothLEHelper.getMidarelSettings()) {
							callback.onConnectedState(beacon, Beacon.CONNECTED, SUCCESS);
						}
					}
					
				} else {
					callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
					gatt.close();
					if(Logger.DEBUG)Log.d(TAG, "onCharacteristicRead---callback connect failure:get baseSetting failure");
				}
			} else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_SECURE_BROADCAST_UUID)) {
				if(Logger.DEBUG)Log.d(TAG, "onCharacteristicRead---char is dynamic mm");
				if (status == BluetoothGatt.GATT_SUCCESS) {
					byte[] secureBroadcastIntervalBytes = characteristic.getValue();
					// Little-endian 32-bit value, the reverse of
					// convertSecureBroadcastIntervalToBytes. Connect SUCCESS is reported after the
					// interval is stored.
					int secureBroadcastIntervalInt = (secureBroadcastIntervalBytes[0] & 0xFF) + ((secureBroadcastIntervalBytes[1] & 0xFF)<<8)
							+((secureBroadcastIntervalBytes[2] & 0xFF)<<16) + ((secureBroadcastIntervalBytes[3] & 0xFF)<<24);
					beacon.secureBroadcastInterval = MidarelUtils.getSecureBroadcastInterval(secureBroadcastIntervalInt);
					callback.onConnectedState(beacon, Beacon.CONNECTED, SUCCESS);
				} else {
					callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
					gatt.close();
					if(Logger.DEBUG)Log.d(TAG, "onCharacteristicRead---callback connect failure:get dynamic mm failure");
				}
			}else if(characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.SENSO_PARAMS_SETTINGS_UUID)){
				if(Logger.DEBUG)Log.d(TAG, "onCharacteristicRead---char is sensorSetting");
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Both intervals are little-endian 16-bit values, the same layout that
					// convertSensoSettingsToBytes writes; sensitivity is decoded from bytes 4 and
					// 5.
					byte[] sensoSetting = characteristic.getValue();
					sensorSettings.setTemperatureSamplingInterval((sensoSetting[0] & 0xFF) + ((sensoSetting[1] & 0xFF) << 8));
					sensorSettings.setLightSamplingInterval((sensoSetting[2] & 0xFF) + ((sensoSetting[3] & 0xFF) << 8));
					sensorSettings.setAccelerometerSensitivity(AccelerometerSensitivity.getAccleromerterSensitivity((sensoSetting[4] & 0xFF) + ((sensoSetting[5] & 0xFF) << 8)));
					beacon.sensorSettings = sensorSettings;
					listenType = 0;
					bluetoothLEHelper
							.listenTemperatureChar();
				} else {
					callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
					gatt.close();
					if(Logger.DEBUG)Log.d(TAG, "onCharacteristicRead---callback connect failure:get sensoSetting failure");
				}
			}
					
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Dispatches on the written characteristic. Branches that store a value copy the field
			// staged by the request method, so the value stored is the latest request for that
			// item.
			if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.SENSO_ACCELERATOR_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					callback.onResetAcceleratorCount(beacon, SUCCESS);
				} else {
					callback.onResetAcceleratorCount(beacon, FAILURE);
				}
			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_CHANGE_PWD_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// isDisabledPassword decides which callback hears the result and is cleared
					// either way; the writePassword path leaves it false.
					if (isDisabledPassword) {
						isDisabledPassword = false;
						callback.onDisablePassword(beacon, SUCCESS);
					} else {
						callback.onWritePassword(beacon, SUCCESS);
					}
				} else {
					if (isDisabledPassword) {
						isDisabledPassword = false;
						callback.onDisablePassword(beacon, FAILURE);
					} else {
						callback.onWritePassword(beacon, FAILURE);
					}
				}

			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_CHECK_PWD_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// From here on, every gated write is allowed for the rest of this object's
					// life.
					haveWritePassword = true;
					callback.onRequireWritePermission(beacon, SUCCESS);
				} else {
					// GATT_WRITE_NOT_PERMITTED on the password check write is reported as
					// AUTHORIZATION_FAILED; any other non-success status is reported as FAILURE.
					if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
						callback.onRequireWritePermission(beacon, AUTHORIZATION_FAILED);
					} else {
						callback.onRequireWritePermission(beacon, FAILURE);
					}
				}

			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_PARAMS_SETTINGS_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// The staged object becomes the current settings, and beacon shares the very
					// same instance.
					baseSettings = writeBaseSettings;
                    beacon.baseSettings = writeBaseSettings;
					callback.onWriteBaseSetting(beacon, SUCCESS);
				} else {
					callback.onWriteBaseSetting(beacon, FAILURE);
				}
			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.SENSO_PARAMS_SETTINGS_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					sensorSettings = writeSensorSettings;
                    beacon.sensorSettings = writeSensorSettings;
					callback.onWirteSensorSetting(beacon, SUCCESS);
				} else {
					callback.onWirteSensorSetting(beacon, FAILURE);
				}
			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_UUID_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
                    // uuid was staged by writeProximityUUID before its checks ran.
                    beacon.proximityUuid = uuid;
					callback.onWriteProximityUUID(beacon, SUCCESS);
				} else {
					callback.onWriteProximityUUID(beacon, FAILURE);
				}
				
			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_MAJOR_MINOR_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
                    beacon.major = major;
                    beacon.minor = minor;
					callback.onWriteMajorMinor(beacon, SUCCESS);
				} else {
					callback.onWriteMajorMinor(beacon, FAILURE);
				}
				
			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_SECOND_MAJOR_MINOR_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					beacon.secondMajor = secondMajor;
					beacon.secondMinor = secondMinor;
					callback.onWriteSecondMajorMinor(beacon, SUCCESS);
				} else {
					callback.onWriteSecondMajorMinor(beacon, FAILURE);
				}
				
			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_SECOND_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					beacon.secondProximityUUID = secondUuid;
					callback.onWriteSecondProximityUUID(beacon, SUCCESS);
				} else {
					callback.onWriteSecondProximityUUID(beacon, FAILURE);
				}
				
			}else if(characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_SECOND_ENABLE_UUID)){
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// The staged flag, not the byte that was written, decides which callback fires
					// and which state is stored.
					if (isSecondIBeaconEnabled) {
						beacon.isSecondIBeaconEnabled = true;
						callback.onEnableSecondIBeacon(beacon, SUCCESS);
					} else {
						beacon.isSecondIBeaconEnabled = false;
						callback.onDisableSecondIBeacon(beacon, SUCCESS);
					}
				} else {
					if (isSecondIBeaconEnabled) {
						callback.onEnableSecondIBeacon(beacon, FAILURE);
					} else {
						callback.onDisableSecondIBeacon(beacon, FAILURE);
					}
				}
				
			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.SENSO_FORCE_UPDATE_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					callback.onReloadSensorData(beacon, SUCCESS);
				} else {
					callback.onReloadSensorData(beacon, FAILURE);
				}
			}else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_WORK_MODE_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// disconnect() runs first, so the caller gets onConnectedState with DISCONNECTED
					// before onResetToFactorySettings.
					disconnect();
					callback.onResetToFactorySettings(beacon, SUCCESS);
				} else {
					callback.onResetToFactorySettings(beacon, FAILURE);
				}
			} else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_SECURE_BROADCAST_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
                    beacon.secureBroadcastInterval = secureBroadcastInterval;
					callback.onWriteSecureBroadcastInterval(beacon, SUCCESS);
				} else {
					callback.onWriteSecureBroadcastInterval(beacon, FAILURE);
				}
			}else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_ENABLE_IBEACON_UUID)) {
				// 设置是否开启iBeacon功能
				if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Both the stored value and the callback come from the flag set by the enable
                    // or disable call.
                    beacon.isIBeaconEnabled = isIBeaconEnabled;
					if (isIBeaconEnabled) {
						callback.onEnableIBeacon(beacon, SUCCESS);
					}else{
						callback.onDisableIBeacon(beacon, SUCCESS);
					}

				} else {
					if (isIBeaconEnabled) {
						callback.onEnableIBeacon(beacon, FAILURE);
					} else {
						callback.onDisableIBeacon(beacon, FAILURE);
					}
				}
			}

			else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_ENABLE_ALIBEACON_UUID)) {
				// 设置是否开启阿里iBeacon功能
				if (status == BluetoothGatt.GATT_SUCCESS) {
                    beacon.isAliBeaconEnabled = isAliBeaconEnabled;
					if (isAliBeaconEnabled) {
						callback.onEnableAliBeacon(beacon, SUCCESS);
					} else {
						callback.onDisableAliBeacon(beacon, SUCCESS);
					}

				} else {
					if (isAliBeaconEnabled) {
						callback.onEnableAliBeacon(beacon, FAILURE);
					} else {
						callback.onDisableAliBeacon(beacon, FAILURE);
					}
				}
			}

			else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_ENABLE_BACKGROUND_ENHANCEMENT_UUID)) {
				// 设置是否开启增强
				if (status == BluetoothGatt.GATT_SUCCESS) {
                    beacon.isBackgroundEnhancementEnabled = isBackgroundEnhancementEnabled;
					if (isBackgroundEnhancementEnabled) {
						callback.onEnableBackgroundEnhancement(beacon, SUCCESS);
					} else {
						callback.onDisableBackgroundEnhancement(beacon, SUCCESS);
					}

				} else {
					if (isBackgroundEnhancementEnabled) {
						callback.onEnableBackgroundEnhancement(beacon, FAILURE);
					} else {
						callback.onDisableBackgroundEnhancement(beacon, FAILURE);
					}
				}

			}else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.BASE_BROADCAST_KEY_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// A zero key marks the secret as off and clears isKeyZero; any other key marks
					// it as on.
					if (isKeyZero) {
                        beacon.isSecretEnabled = false;
						isKeyZero = false;
					} else {
                        beacon.isSecretEnabled = true;
					}
					callback.onWriteBroadcastKey(beacon, SUCCESS);
				} else {
					callback.onWriteBroadcastKey(beacon, FAILURE);
				}
			}else if(characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.SENSO_LED_UUID)){
				if (status == BluetoothGatt.GATT_SUCCESS) {
					callback.onFlashLightWitCommand(beacon, SUCCESS);
				}else {
					callback.onFlashLightWitCommand(beacon, FAILURE);
				}
			}

			super.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications arrive here once the subscription chain has enabled them. Each branch
			// decodes the value into beacon and passes it on to the callback.
			if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.SENSO_TEMPERATURE_UUID)) {
				byte[] temperatureByte = characteristic.getValue();
				// Temperature is one unsigned byte. 0xFF is stored as null, so stored readings
				// range from 0 to 254.
				int temperature = temperatureByte[0] & 0xFF;
				if (temperature == 0xFF) {
                    beacon.temperature = null;
				} else {
                    beacon.temperature = temperature;
				}
				callback.onUpdateTemperatureData(beacon, beacon.temperature);
			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.SENSO_BRIGHT_UUID)) {
				byte[] brightByte = characteristic.getValue();
				int luxRawLow = brightByte[0] & 0xFF;
				int luxRawHigh = brightByte[1] & 0xFF;
				// A high byte of 0xFF is stored as null; otherwise calculateLux turns the two
				// bytes into lux.
				if (luxRawHigh == 0xFF) {
                    beacon.brightnessLux = null;
				} else {
                    beacon.brightnessLux = calculateLux(luxRawHigh, luxRawLow);
				}
				callback.onUpdateLightData(beacon, beacon.brightnessLux);
			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.SENSO_IS_MOVING_UUID)) {
				byte[] stateByte = characteristic.getValue();
				int state = stateByte[0] & 0xFF;
                beacon.movingState = Beacon.MovingState.getMovingState(state);
				callback.onUpdateMovingState(beacon, beacon.movingState);
			} else if (characteristic.getUuid().equals(
					BluetoothLEHelper.GattInfo.SENSO_ACCELERATOR_UUID)) {
				byte[] countBytes = characteristic.getValue();
                // 24-bit little-endian count taken from the first three bytes: 0x10 0x27 0x00
                // gives 10000.
                int count = (countBytes[0] & 0xFF)
                        + ((countBytes[1] & 0xFF) << 8)
                        + ((countBytes[2] & 0xFF) << 16);
                beacon.accelerometerCount = count;
				callback.onUpdateAccelerometerCount(beacon, count);

			}
			super.onCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {

			// Only writes to the client characteristic configuration descriptor advance the chain.
			if (descriptor.getUuid().equals(
					BluetoothLEHelper.GattInfo.CLIENT_CHARACTERISTIC_CONFIG)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// listenType counts successful subscriptions: temperature first, then
					// brightness, accelerometer count and moving state. Each connect walks it
					// from 0 to 3. A failed descriptor write leaves it unchanged and issues no
					// next step, so the connect sequence stops there without a callback.
					if (listenType == 0) {
						listenType = 1;
						bluetoothLEHelper
								.listenBrightnessChar();
					} else if (listenType == 1) {
						listenType = 2;
						bluetoothLEHelper
								.listenAcceleratorCountChar();
					} else if (listenType == 2) {
						listenType = 3;
						bluetoothLEHelper
								.listenAcceleratorMovingChar();
					}else if(listenType == 3){
						// This is the only place isConnected becomes true. If
						// getSecureBroadcastRotation issues its request, no success is reported
						// here. If it is refused, success is reported here and the second beacon
						// data is read.
						isConnected = true;
						if(!bluetoothLEHelper.getSecureBroadcastRotation()){
							callback.onConnectedState(beacon, Beacon.CONNECTED, SUCCESS);
							readSecondIBeaconData();
						}
						if(Logger.DEBUG)Log.d(TAG, "onDescriptorWrite---callback connect success");
						
					}
				}
			}
			super.onDescriptorWrite(gatt, descriptor, status);
		}

	};

	/**
	 * The high byte holds a power-of-two exponent in its upper nibble and the top of the mantissa
	 * in its lower nibble; only the low nibble of the low byte is used. Example: high 0x32 and low
	 * 0x05 give 2^3 * (2*16 + 5) * 0.045 = 8 * 37 * 0.045 = 13.32.
	 */
	private double calculateLux(int luxRawHigh, int luxRawLow) {
		return Math.pow(2, (luxRawHigh / 16))
				* (luxRawHigh % 16 * 16 + luxRawLow % 16) * 0.045;
	}

	/**
	 * 用于标记SensoroBeaconConnection的异常情况
	 * 
	 */
	public class MidarelException extends Exception {

		private static final long serialVersionUID = 5433959851204242014L;

		/**
		 * Inner, non-static class, so an instance needs an enclosing MidarelBeaconConnection; the
		 * public constructor creates one with the instance being built.
		 */
		public MidarelException() {
			super();
		}

		public MidarelException(String detailMessage) {
			super(detailMessage);
		}

	}

	/**
	 * 与Beacon进行交互的方法的回调.
	 *
	 */
	public interface BeaconConnectionCallback {

		/**
		 * 连接状态的回调
		 *
		 * @param beacon
		 * @param connectedState
		 *            =0 表示是连接时回调的信息。
		 *            =1 表示是断开连接时回调的信息。
		 * @param errorCode
		 *            errorCode=SUCCESS，如果connectedState=0，表示连接成功，否则是断开连接成功
		 *            errorCode=FAILURE，如果connectedState=0，表示连接失败，否则
		 *            是断开连接失败 errorCode=ERROR_BEACON_MODEL,
		 *            表现当前Beacon型号不支持连接
		 */
		public void onConnectedState(Beacon beacon, int connectedState,
				int errorCode);

		/**
		 * 写密码的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1.errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2.
		 *            errorCode = SETTING_DATA_INVALID 表示设置数据无效。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode =
		 *            FAILURE 表示写数据失败。
		 */
		public void onWritePassword(Beacon beacon, int errorCode);

		/**
		 * 关闭密码的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1.errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2.
		 *            errorCode = WRITE_NOT_PERMITTED 表示没有通过认证。 3. errorCode =
		 *            FAILURE 表示写数据失败。
		 */
		public void onDisablePassword(Beacon beacon, int errorCode);

		/**
		 * 认证身份，提交密码的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1.errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2.
		 *            errorCode = AUTHORIZATION_FAILED表示认证失败
		 */
		public void onRequireWritePermission(Beacon beacon, int errorCode);

		/**
		 * 基本设置项的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1.errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2.
		 *            errorCode = SETTING_DATA_INVALID 表示设置数据无效。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode = FAILURE
		 *            表示写数据失败。
		 * 
		 */
		public void onWriteBaseSetting(Beacon beacon, int errorCode);

		/**
		 * 传感器设置项的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1.errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2.
		 *            errorCode = SETTING_DATA_INVALID 表示设置数据无效。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode =
		 *            FAILURE 表示写数据失败。
		 */
		public void onWirteSensorSetting(Beacon beacon, int errorCode);

		/**
		 * 写proximity UUID的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1.errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2.
		 *            errorCode = SETTING_DATA_INVALID 表示设置数据无效。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode = FAILURE
		 *            表示写数据失败。
		 */
		public void onWriteProximityUUID(Beacon beacon, int errorCode);
		
		/**
		 * 写second proximity UUID的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1.errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2.
		 *            errorCode = SETTING_DATA_INVALID 表示设置数据无效。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode = FAILURE
		 *            表示写数据失败。
		 */
		public void onWriteSecondProximityUUID(Beacon beacon,int errorCode);

		/**
		 * 写安全广播间隔的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2.
		 *            errorCode = SETTING_DATA_INVALID 表示设置数据无效。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode = FAILURE
		 *            表示写数据失败。
		 */
		public void onWriteSecureBroadcastInterval(Beacon beacon, int errorCode);

		/**
		 * 写major minor的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1.errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2.
		 *            errorCode = SETTING_DATA_INVALID 表示设置数据无效。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode = FAILURE
		 *            表示写数据失败。
		 */
		public void onWriteMajorMinor(Beacon beacon, int errorCode);
		
		/**
		 * 写second major minor的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1.errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2.
		 *            errorCode = SETTING_DATA_INVALID 表示设置数据无效。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode = FAILURE
		 *            表示写数据失败。
		 */
		public void onWriteSecondMajorMinor(Beacon beacon, int errorCode);

		/**
		 * 开启iBeacon功能的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = NOT_SUPPORT 表示固件版本不支持。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode = FAILURE
		 *            表示写数据失败。
		 */
		public void onEnableIBeacon(Beacon beacon, int errorCode);

		/**
		 * 关闭iBeacon功能的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = WRITE_NOT_PERMITTED 表示没有通过认证。 3. errorCode = FAILURE 表示写数据失败。
		 */
		public void onDisableIBeacon(Beacon beacon, int errorCode);

		/**
		 * 开启阿里Beacon功能的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = NOT_SUPPORT 表示固件版本不支持。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode = FAILURE
		 *            表示写数据失败。
		 */
		public void onEnableAliBeacon(Beacon beacon, int errorCode);

		/**
		 * 关闭阿里Beacon功能的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = WRITE_NOT_PERMITTED 表示没有通过认证。 3. errorCode = FAILURE 表示写数据失败。
		 */
		public void onDisableAliBeacon(Beacon beacon, int errorCode);

		/**
		 * 开启后台增强的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = NOT_SUPPORT 表示固件版本不支持。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode = FAILURE
		 *            表示写数据失败。
		 */
		public void onEnableBackgroundEnhancement(Beacon beacon, int errorCode);

		/**
		 * 关闭后台增强的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = WRITE_NOT_PERMITTED 表示没有通过认证。 3. errorCode = FAILURE 表示写数据失败。
		 */
		public void onDisableBackgroundEnhancement(Beacon beacon,
				int errorCode);

		/**
		 * 写入secret key的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = NOT_SUPPORT 表示固件版本不支持。 3. errorCode = SETTING_DATA_INVALID 表示数据不合法，
		 *            4. errorCode = WRITE_NOT_PERMITTED 表示没有通过认证。 5. errorCode =
		 *            FAILURE 表示写数据失败。
		 */
		public void onWriteBroadcastKey(Beacon beacon, int errorCode);

		/**
		 * 恢复出厂设置的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = WRITE_NOT_PERMITTED 表示没有通过认证。 3. errorCode = FAILURE 表示写数据失败。
		 */
		public void onResetToFactorySettings(Beacon beacon, int errorCode);

		/**
		 * 重置三轴磁力加速度计数次数的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = WRITE_NOT_PERMITTED 表示没有通过认证。 3. errorCode = FAILURE 表示写数据失败。
		 */
		public void onResetAcceleratorCount(Beacon beacon, int errorCode);

		/**
		 * 重新下载传感器数据的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = WRITE_NOT_PERMITTED 表示没有通过认证。 3. errorCode = FAILURE 表示写数据失败。
		 */
		public void onReloadSensorData(Beacon beacon, int errorCode);

		/**
		 * 更新温度数据回调
		 * 
		 * @param beacon
		 * @param t
		 *            温度数据
		 */
		public void onUpdateTemperatureData(Beacon beacon, Integer t);

		/**
		 * 更新亮度数据回调
		 * 
		 * @param beacon
		 * @param d
		 *            亮度数据
		 */
		public void onUpdateLightData(Beacon beacon, Double d);

		/**
		 * 更新是否移动的回调
		 * 
		 * @param beacon
		 * @param movingState
		 *            移动状态
		 */
		public void onUpdateMovingState(Beacon beacon, Beacon.MovingState movingState);

		/**
		 * 更新三轴磁力加速度计数的回调
		 * 
		 * @param beacon
		 * @param accelerometerCount
		 *            移动时三轴磁力加速度计触发的次数
		 */
		public void onUpdateAccelerometerCount(Beacon beacon,int accelerometerCount);

		/**
		 * 根据命令控制指示灯闪灯的回调
		 * 
		 * @param beacon
		 * @param collectionState
		 *            1.errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2.
		 *            errorCode = WRITE_NOT_PERMITTED 表示没有通过认证。 3. errorCode =
		 *            FAILURE 表示写数据失败。
		 */
		public void onFlashLightWitCommand(Beacon beacon, int collectionState);
		
		/**
		 * 开启第二个iBeacon功能的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = NOT_SUPPORT 表示固件版本不支持。 3. errorCode =
		 *            WRITE_NOT_PERMITTED 表示没有通过认证。 4. errorCode = FAILURE
		 *            表示写数据失败。
		 */
		public void onEnableSecondIBeacon(Beacon beacon, int errorCode);

		/**
		 * 关闭第二个iBeacon功能的回调
		 * 
		 * @param beacon
		 * @param errorCode
		 *            1. errorCode = SUCCESS,表示成功，errorCode = FAILURE表示失败。 2. errorCode
		 *            = WRITE_NOT_PERMITTED 表示没有通过认证。 3. errorCode = FAILURE 表示写数据失败。
		 */
		public void onDisableSecondIBeacon(Beacon beacon, int errorCode);
		
		/**
		 * 更新 second proximityUUID的回调
		 * 
		 * @param beacon
		 */
		public void onUpdateWithSecondBeaconUUID(Beacon beacon);
		
		/**
		 * 更新 second major and minor的回调
		 * 
		 * @param beacon
		 */
		public void onUpdateWithSecondBeaconMajorAndMinor(Beacon beacon);
		
		/**
		 * 更新 isSecondIBeaconEnable的回调
		 * 
		 * @param beacon
		 */
		public void onUpdateWithSecondBeaconEnable(Beacon beacon);
		

	}

}
