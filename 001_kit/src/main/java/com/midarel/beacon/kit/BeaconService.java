/*
 * Scans for BLE beacons in repeating cycles: start an LE scan, stop it after scanPeriod, hand the
 * collected beacons to the listener, clear them, wait betweenScanPeriod and, while a client is
 * bound, scan again. Scan results arrive in leScanCallback, which parses each record into a Beacon
 * and keeps each equal beacon once per cycle. setBackgroundMode chooses which pair of static
 * periods the cycle uses, and switching to foreground restarts the cycle at once.
 */
package com.midarel.beacon.kit;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class BeaconService extends Service {

	public static final String TAG = BeaconService.class.getSimpleName();
	/**
	 * Copied from the manager when this class initializes; the setters below change them for every
	 * instance, and they reach the active periods only through setBackgroundMode.
	 */
	private static volatile long FOREGROUND_SCAN_PERIOD = MidarelBeaconManager.FOREGROUND_SCAN_PERIOD;
	private static volatile long FOREGROUND_BETWEEN_SCAN_PERIOD = MidarelBeaconManager.FOREGROUND_BETWEEN_SCAN_PERIOD;
	private static volatile long BACKGROUND_SCAN_PERIOD = MidarelBeaconManager.BACKGROUND_SCAN_PERIOD;
	private static volatile long BACKGROUND_BETWEEN_SCAN_PERIOD = MidarelBeaconManager.BACKGROUND_BETWEEN_SCAN_PERIOD;
	private volatile long scanPeriod = FOREGROUND_SCAN_PERIOD;
	private volatile long betweenScanPeriod = FOREGROUND_BETWEEN_SCAN_PERIOD;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Created on the thread that builds the service; all cycle ends and restarts are posted
	 * through it.
	 */
	private Handler handler = new Handler();
	private volatile BeaconListener beaconListener = null;
	/**
	 * Shared by the scan callback and the cycle end; the list itself is the lock.
	 */
	private ArrayList<Beacon> beacons = null;
	/**
	 * True while a client is bound; a restart is skipped when false, which ends the cycle loop.
	 */
	private boolean startService;

	public class BeaconBinder extends Binder {
		public BeaconService getService() {
			return BeaconService.this;
		}
	}

	public void onCreate() {
		getBluetoothAdapter();
		beacons = new ArrayList<>();
		// The first cycle starts at creation, before any bind; whether it repeats depends on
		// startService at its end.
		scanLeDevice(true);
		super.onCreate();
	}

	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		startService = true;
		return new BeaconBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		startService = false;
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Queued cycle ends and restarts must not run on the destroyed service.
		handler.removeCallbacksAndMessages(null);
		scanLeDevice(false);
		if (bluetoothAdapter != null) {
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
		super.onDestroy();
	}

	public void setBeaconListener(BeaconListener beaconListener1) {
		beaconListener = beaconListener1;
	}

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

	public void setBackgroundMode(boolean backgroundMode) {
		if (backgroundMode) {
			scanPeriod = BACKGROUND_SCAN_PERIOD;
			betweenScanPeriod = BACKGROUND_BETWEEN_SCAN_PERIOD;
		} else {
			scanPeriod = FOREGROUND_SCAN_PERIOD;
			betweenScanPeriod = FOREGROUND_BETWEEN_SCAN_PERIOD;
			// Switching to foreground cancels the pending wait or scan end, so one cycle runs, and
			// scans at once; beacons seen so far go out at its end. Switching to background only
			// changes the periods used from the next cycle.
			if (restartRunnable != null) {
				handler.removeCallbacksAndMessages(null);
				scanLeDevice(true);
			}
		}
	}

	/**
	 * With enable, starts an LE scan and posts this cycle's end after scanPeriod; without, only
	 * stops the scan. If starting or stopping throws, a running classic discovery is cancelled
	 * instead.
	 */
	private void scanLeDevice(final boolean enable) {
		if (bluetoothAdapter == null) {
			final BluetoothManager bluetoothManager = (BluetoothManager)
					getSystemService(Context.BLUETOOTH_SERVICE);

			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (enable) {
			if (bluetoothAdapter != null) {
				try {
					bluetoothAdapter.startLeScan(leScanCallback);
				} catch (Exception e) {
					if (bluetoothAdapter.isDiscovering()) {
						bluetoothAdapter.cancelDiscovery();
					}
				}
			}
			// after one scan period: stop, report the collected beacons and schedule the next scan
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scanLeDevice(false);
					// Scan results arrive on another thread: the list is locked from the hand-over
					// to the clear, so none is lost in between.
					synchronized (beacons) {
						if (beaconListener != null) {
							beaconListener.didBeacons(beacons);
						}
						beacons.clear();
					}
					// Example with defaults: foreground scans 1100 ms then restarts after 0 ms;
					// background scans 1100 ms then waits 10000 ms, about 11.1 s per cycle.
					handler.postDelayed(restartRunnable, betweenScanPeriod);
				}
			}, scanPeriod);
		} else {
			if (bluetoothAdapter != null) {
				try {
					bluetoothAdapter.stopLeScan(leScanCallback);
				} catch (Exception e) {
					if (bluetoothAdapter.isDiscovering()) {
						bluetoothAdapter.cancelDiscovery();
					}
				}
			}
		}
	}

	/**
	 * Resolves the adapter once from the application context and caches it for scanLeDevice.
	 */
	private BluetoothAdapter getBluetoothAdapter() {
		if (bluetoothAdapter == null) {
			final BluetoothManager bluetoothManager = (BluetoothManager)
					getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		return bluetoothAdapter;
	}

	/**
	 * Records that yield no Beacon are dropped; contains keeps one copy of each equal beacon per
	 * cycle.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
							 final byte[] scanRecord) {
			Beacon beacon = Beacon.fromScanData(scanRecord, rssi,
					device.getAddress());
			synchronized (beacons) {
				if (beacon != null && !beacons.contains(beacon)) {
					beacons.add(beacon);
				}
			}
		}
	};

	/**
	 * Runs after each between-scan wait and starts a new cycle only while a client is bound.
	 */
	private Runnable restartRunnable = new Runnable() {

		@Override
		public void run() {
			if (startService) {
				scanLeDevice(true);
			}
		}
	};

}
