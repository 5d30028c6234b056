/*
 * Provides a process-wide singleton that binds BeaconProcessService for the client and registers
 * the client's listener on it once the connection arrives. startService requires a listener and
 * enabled Bluetooth, and stopService unregisters and unbinds. A receiver on Bluetooth state
 * changes calls stopService when the adapter is not on. The static period fields hold millisecond
 * settings that the services read when they set themselves up, and the out-of-range delay is
 * pushed again on each connection.
 */
package com.midarel.beacon.kit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class MidarelBeaconManager {

	// constant
	public static final String SBK_VERSION = "2.1";
	private static final String TAG = MidarelBeaconManager.class.getSimpleName();

	protected static final boolean DEBUG = true;

	/**
	 * Application context kept for the process lifetime; used for binding, system services and the
	 * receiver.
	 */
	protected static Context context = null;
	/**
	 * Set when the connection arrives and cleared by stopService.
	 */
	BeaconProcessService beaconProcessService = null;

	/**
	 * Periods in milliseconds: scan 1100 in both modes, pause 0 in foreground and 10000 in
	 * background, updates every 1000.
	 */
	static final long DEFAULT_FOREGROUND_SCAN_PERIOD = 1100;
	static final long DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD = 0;
	static final long DEFAULT_BACKGROUND_SCAN_PERIOD = 1100;
	static final long DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD = 1000 * 10;
	static final long DEFAULT_UPDATE_BEACON_PERIOD = 1000;

	static volatile long FOREGROUND_SCAN_PERIOD = DEFAULT_FOREGROUND_SCAN_PERIOD;
	static volatile long FOREGROUND_BETWEEN_SCAN_PERIOD = DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD;
	static volatile long BACKGROUND_SCAN_PERIOD = DEFAULT_BACKGROUND_SCAN_PERIOD;
	static volatile long BACKGROUND_BETWEEN_SCAN_PERIOD = DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD;
	static volatile long UPDATE_BEACON_PERIOD = DEFAULT_UPDATE_BEACON_PERIOD;
	/**
	 * A beacon not seen for 8000 ms is reported gone unless setOutOfRangeDelay changes this.
	 */
	static volatile long OUT_OF_RANGE_TIME = 8 * 1000;
	static final long DEFAULT_BEACON_EXIT_TIME = 8 * 1000;

	// error type
	static final String BEACON_MANAGER_LISTENER_IS_NULL = "BeaconManagerListenerIsNull";
	static final String BLUETOOTH_IS_NOT_ENABLED = "BluetoothIsNotEnabled";

	/**
	 * Becomes true only in onServiceConnected, not when the bind is requested.
	 */
	boolean isBeaconProcessServiceBind;
	private BeaconManagerListener beaconManagerListener = null;

	// instance
	private static MidarelBeaconManager singleInstance = null;
	private BluetoothAdapter bluetoothAdapter = null;

	// flag
	private boolean isBleEnabled = true;

	// singleInstance
	public static MidarelBeaconManager getInstance(Context context) {
		// Returns null for a null context. The application context of the first non-null context
		// is kept for the rest of the process, and later ones are ignored.
		if (context == null) {
			return null;
		}
		if (singleInstance == null) {
			singleInstance = new MidarelBeaconManager(context);
		}
		return singleInstance;
	}

	private MidarelBeaconManager(Context context) {
		// The manager lives as long as the process, so it holds no Activity.
		MidarelBeaconManager.context = context.getApplicationContext();
		// Registered once per process with the application context, so Bluetooth state is watched
		// for as long as the singleton exists.
		initBroadcastReceiver();
	}

	public void setBeaconManagerListener(BeaconManagerListener beaconManagerListener) {
		this.beaconManagerListener = beaconManagerListener;
	}

	BeaconManagerListener getBeaconManagerListener() {
		return beaconManagerListener;
	}

	/**
	 * False until connected; otherwise reports whether the process service has any bound client.
	 */
	boolean isBound() {
		if (beaconProcessService != null) {
			return beaconProcessService.isBound();
		}
		return false;
	}

	/**
	 * Does nothing until the process service has connected.
	 */
	void setBackgroundMode(boolean backgroundMode) {
		if (beaconProcessService != null) {
			beaconProcessService.setBackgroundMode(backgroundMode);
		}
	}

	/**
	 * Throws if no listener is set or Bluetooth is off. The bind is asynchronous: the listener in
	 * place when the connection arrives is the one registered.
	 */
	public void startService() throws Exception {
		if (DEBUG) {
			Log.d(TAG, "startService");
		}
		if (beaconManagerListener == null) {
			throw new Exception(BEACON_MANAGER_LISTENER_IS_NULL);
		}
		isBleEnabled = getBluetoothState(context);
		if (!isBleEnabled) {
			throw new Exception(BLUETOOTH_IS_NOT_ENABLED);
		}

		if (!isBeaconProcessServiceBind) {
			Intent intent = new Intent();
			intent.setClass(context, BeaconProcessService.class);
			if(DEBUG){
				Log.d(TAG, "go to bind service");
			}
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void stopService() {
		if (DEBUG) {
			Log.d(TAG, "stopService");
		}
		// stop beacon process
		if (isBeaconProcessServiceBind) {
			// The service may stay alive through another binding: it must stop calling this
			// listener, and a later start registers it anew.
			beaconProcessService.unregisterListener(beaconManagerListener);
			beaconProcessService = null;
			context.unbindService(serviceConnection);
			isBeaconProcessServiceBind = false;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs when the bound service's process goes away; clears the flag so a later startService
		// binds again.
		public void onServiceDisconnected(ComponentName name) {
			isBeaconProcessServiceBind = false;
			if (beaconProcessService != null) {
				beaconProcessService.unregisterListener(beaconManagerListener);
			}
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			BeaconProcessService.BeaconProcessServiceBinder binder =
					(BeaconProcessService.BeaconProcessServiceBinder) service;
			beaconProcessService = binder.getService();
			if (beaconProcessService != null) {
				beaconProcessService.registerListener(beaconManagerListener);
				// Pushed on each connection so an out-of-range delay set before starting applies
				// to the running service.
				beaconProcessService.setBeaconExitTime(OUT_OF_RANGE_TIME);
			}
			isBeaconProcessServiceBind = true;
		}
	};

	/**
	 * Read only when a BeaconProcessService instance is created; the running instance is not
	 * updated from here.
	 */
	public void setUpdateBeaconPeriod(long period) {
		UPDATE_BEACON_PERIOD = period;
	}

	/**
	 * Read by BeaconService when its class initializes its own period fields.
	 */
	public void setForegroundScanPeriod(long period) {
		FOREGROUND_SCAN_PERIOD = period;
	}

	public void setForegroundBetweenScanPeriod(long period) {
		FOREGROUND_BETWEEN_SCAN_PERIOD = period;
	}

	public void setBackgroundScanPeriod(long period) {
		BACKGROUND_SCAN_PERIOD = period;
	}

	public void setBackgroundBetweenScanPeriod(long period) {
		BACKGROUND_BETWEEN_SCAN_PERIOD = period;
	}

	/**
	 * set out of range delay
	 *
	 * @param delay 单位：毫秒
	 */
	public void setOutOfRangeDelay(long delay) {
		// Reaches the running service at its next connection.
		OUT_OF_RANGE_TIME = delay;
	}

	/**
	 * On every adapter state change rereads whether Bluetooth is on; any state other than on stops
	 * the service.
	 */
	class BleServiceBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				isBleEnabled = getBluetoothState(context);
				if (!isBleEnabled) {
					stopService();
				}
			}
		}
	}

	// listener
	public interface BeaconManagerListener {
		public void onNewBeacon(Beacon beacon);

		public void onGoneBeacon(Beacon beacon);

		public void onUpdateBeacon(ArrayList<Beacon> arrayList);
	}

	/**
	 * Resolves and caches the adapter on the first call; true only while Bluetooth is on.
	 */
	private boolean getBluetoothState(Context context) {
		if (bluetoothAdapter == null) {
			final BluetoothManager bluetoothManager =
					(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		if (bluetoothAdapter.isEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		BleServiceBroadcastReceiver bleServiceBroadcastReceiver = new BleServiceBroadcastReceiver();
		context.registerReceiver(bleServiceBroadcastReceiver, intentFilter);
	}

}
