/*
 * Runs a bound Android service that takes each finished scan batch from BeaconService and turns it
 * into per-beacon new and gone events plus periodic update snapshots for registered listeners. On
 * connection it installs a BeaconListener whose batches are copied and processed on the delivering
 * thread: the latest batch replaces beacons, and each serial number's sighting time is stored in
 * beaconEventConcurrentHashMap, with NEW sent for keys not yet present. A daemon check on the main
 * looper drops entries older than existTime and sends GONE. Once a client binds, an update loop
 * sends the current batch every updateBeaconPeriod. All three message kinds are handled on one
 * dedicated looper thread, which calls every registered listener.
 */
package com.midarel.beacon.kit;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconProcessService extends Service {

	private static final String TAG = BeaconProcessService.class.getSimpleName();
	private BeaconService beaconService = null;
	private volatile BeaconListener beaconListener = null;
	/**
	 * Milliseconds since a beacon's last sighting after which it is reported gone; starts from the
	 * manager's value, and the manager pushes its value again on each connection.
	 */
	private volatile long existTime = MidarelBeaconManager.OUT_OF_RANGE_TIME;
	/**
	 * Read on each repost of the update loop, so a new value applies from the next scheduled run.
	 */
	private volatile long updateBeaconPeriod = MidarelBeaconManager.UPDATE_BEACON_PERIOD;

	private BeaconEventRunnable beaconEventRunnable;
	private Handler beaconHandler;
	private Handler deamonHandler;
	private Handler updateBeaconsHandler;
	private UpdateBeaconRunnable updateBeaconRunnable;
	/**
	 * Serial number to latest sighting; a key being present means the beacon has been reported new
	 * and not yet gone.
	 */
	private ConcurrentHashMap<String, BeaconEvent> beaconEventConcurrentHashMap;
	private static final int BEACON_EVENT_MSG_NEW = 0;
	private static final int BEACON_EVENT_MSG_GONE = 1;
	private static final int BEACON_MSG_UPDATE = 2;
	private static final long CHECK_BLE_EVENT_TIMEOUT_SPACE = 1000;
	/**
	 * Guards replacing beacons in the processor and reading it for an update message, so an update
	 * never sees a half-swapped list.
	 */
	final Object beaconsLock = new Object();
	/**
	 * Holds only the most recent batch, replaced whole on each batch, so updates carry the last
	 * scan's beacons, not a union.
	 */
	private List<Beacon> beacons = Collections.synchronizedList(new ArrayList<Beacon>());
	private List<MidarelBeaconManager.BeaconManagerListener> beaconManagerListenerList;
	private int boundCount = 0;

	public class BeaconProcessServiceBinder extends Binder {
		public BeaconProcessService getService() {
			return BeaconProcessService.this;
		}
	}

	/**
	 * Counts the client for isBound and starts the update loop, whose first snapshot goes out one
	 * period later.
	 */
	public IBinder onBind(Intent intent) {

		Log.d(TAG, "onBind");

		boundCount++;
		updateBeaconsHandler.postDelayed(updateBeaconRunnable, updateBeaconPeriod);
		return new BeaconProcessServiceBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		boundCount--;
		// Releases this service's own binding to BeaconService, taken in onCreate.
		unbindService(serviceConnection);
		// Cancels the pending update run so no further snapshots are sent.
		updateBeaconsHandler.removeCallbacks(updateBeaconRunnable);
		return super.onUnbind(intent);
	}

	/**
	 * True while at least one client is bound.
	 */
	public boolean isBound() {
		if (boundCount == 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onDestroy() {
		// Stops the self-reposting daemon check and ends the event thread's loop.
		deamonHandler.removeCallbacksAndMessages(null);
		if (beaconHandler != null) {
			beaconHandler.getLooper().quit();
		}
		super.onDestroy();
	}

	/**
	 * Starts the event thread once; that thread creates beaconHandler, which every message in this
	 * class goes through.
	 */
	private void initBeaconEventThread() {
		if (beaconEventRunnable == null) {
			beaconEventRunnable = new BeaconEventRunnable();
			Thread beaconEventThread = new Thread(beaconEventRunnable);
			beaconEventThread.start();
		}

	}

	public void onCreate() {
		super.onCreate();
		// Clients register on their threads while the event thread iterates: a copy-on-write list.
		beaconManagerListenerList = new CopyOnWriteArrayList<MidarelBeaconManager.BeaconManagerListener>();
		// The event thread is started first, then the map is created before the binding whose
		// batches write into it.
		initBeaconEventThread();
		initContainer();
		bindBeaconService();
		deamonHandler = new Handler();
		// The daemon check reschedules itself every 1000 ms on the main looper until onDestroy.
		deamonHandler.postDelayed(new DaemonRunnable(), CHECK_BLE_EVENT_TIMEOUT_SPACE);
		updateBeaconsHandler = new Handler();
		updateBeaconRunnable = new UpdateBeaconRunnable();
	}

	private void bindBeaconService() {
		Intent intent = new Intent();
		intent.setClass(BeaconProcessService.this, BeaconService.class);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Connects to BeaconService and installs the listener that receives each completed scan batch.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			BeaconService.BeaconBinder beaconBinder = (BeaconService.BeaconBinder) iBinder;
			beaconService = beaconBinder.getService();
			beaconListener = new BeaconListener() {
				@Override
				public void didBeacons(ArrayList<Beacon> beacons) {
					// BeaconService clears its list right after handing it over, so a shallow copy
					// is kept for processing.
					ArrayList<Beacon> copyBeacons = (ArrayList<Beacon>) beacons.clone();
					// doInBackground is called directly, so the batch is processed synchronously
					// on the delivering thread.
					new BeaconsProcessor().doInBackground(copyBeacons);
				}
			};
			beaconService.setBeaconListener(beaconListener);
		}
	};

	private class BeaconsProcessor extends AsyncTask<List<Beacon>, Void, Void> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected Void doInBackground(List<Beacon>... params) {
			// Example: the map holds A seen at 1000 and a batch with A and B is processed at 5000;
			// A is refreshed to 5000 with no message, B gets one NEW message and is added. The key
			// is checked before the put, so each entry triggers NEW only once.
			synchronized (beaconsLock) {
				beacons = params[0];
				for (Beacon beacon : beacons) {
					// The sighting time is when the batch is processed, not when the scan saw the
					// beacon.
					long time = new Date().getTime();
					BeaconEvent beaconEvent = getBeaconEvent(beacon, time);
					String key = beaconEvent.beacon.getSerialNumber();
					if (!beaconEventConcurrentHashMap.containsKey(key)) {
						Message msg = beaconHandler.obtainMessage(BEACON_EVENT_MSG_NEW, beacon);
						beaconHandler.sendMessage(msg);
					}
					beaconEventConcurrentHashMap.put(beaconEvent.beacon.getSerialNumber(), beaconEvent);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

		}
	}

	private BeaconEvent getBeaconEvent(Beacon beacon, long time) {
		BeaconEvent beaconEvent = new BeaconEvent(beacon, time);
		return beaconEvent;
	}

	private void initContainer() {
		if (beaconEventConcurrentHashMap == null) {
			beaconEventConcurrentHashMap = new ConcurrentHashMap<String, BeaconEvent>();
		}
	}

	/**
	 * Self-rescheduling expiry check on the main looper. Example: existTime 8000, last sighting at
	 * 1000, now 9500: 8500 > 8000, so GONE is sent and the entry removed; a later sighting sends
	 * NEW again.
	 */
	class DaemonRunnable implements Runnable {

		@Override
		public void run() {
			long time = new Date().getTime();
			Set<String> keySet = beaconEventConcurrentHashMap.keySet();
			for (String key : keySet) {
				BeaconEvent beaconEvent = beaconEventConcurrentHashMap.get(key);
				if (beaconEvent == null) {
					continue;
				}
				long space = time - beaconEvent.time;
				// beacons not seen for longer than the exit time are reported as gone
				if (space > existTime) {
					Message msg = beaconHandler.obtainMessage(BEACON_EVENT_MSG_GONE, beaconEvent.beacon);
					beaconHandler.sendMessage(msg);
					beaconEventConcurrentHashMap.remove(key);
				}
			}
			// Each run posts a fresh instance, so the check keeps going until onDestroy removes
			// it.
			deamonHandler.postDelayed(new DaemonRunnable(), CHECK_BLE_EVENT_TIMEOUT_SPACE);
		}
	}

	/**
	 * Sends the current batch list itself; notifyAllOnUpdateBeacon gives each listener its own
	 * copy.
	 */
	class UpdateBeaconRunnable implements Runnable {

		@Override
		public void run() {
			synchronized (beaconsLock) {
				Message msg = beaconHandler.obtainMessage(BEACON_MSG_UPDATE, getBeacons());
				beaconHandler.sendMessage(msg);
			}
			updateBeaconsHandler.postDelayed(updateBeaconRunnable, updateBeaconPeriod);
		}
	}

	private List<Beacon> getBeacons() {
		return beacons;
	}

	/**
	 * Makes this thread a looper thread; every listener callback runs here, one message at a time
	 * in send order.
	 */
	class BeaconEventRunnable implements Runnable {

		@Override
		public void run() {

			Looper.prepare();
			beaconHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					int what = msg.what;
					switch (what) {
						case BEACON_EVENT_MSG_NEW:
							Beacon beacon = (Beacon) msg.obj;
							notifyAllOnNewBeacon(beacon);
							break;
						case BEACON_EVENT_MSG_GONE:
							beacon = (Beacon) msg.obj;
							notifyAllOnGoneBeacon(beacon);
							break;
						case BEACON_MSG_UPDATE:
							List<Beacon> beacons = (List<Beacon>) msg.obj;
							notifyAllOnUpdateBeacon(beacons);
							break;

						default:
							break;
					}

					super.handleMessage(msg);
				}
			};
			Looper.loop();
		}
	}

	private void notifyAllOnNewBeacon(Beacon beacon) {
		for (MidarelBeaconManager.BeaconManagerListener beaconManagerListener : beaconManagerListenerList) {
			beaconManagerListener.onNewBeacon(beacon);
		}
	}

	private void notifyAllOnGoneBeacon(Beacon beacon) {
		for (MidarelBeaconManager.BeaconManagerListener beaconManagerListener : beaconManagerListenerList) {
			beaconManagerListener.onGoneBeacon(beacon);
		}
	}

	/**
	 * A separate copy per listener, so changes one listener makes to its list do not reach
	 * another.
	 */
	private void notifyAllOnUpdateBeacon(List<Beacon> beacons) {
		for (MidarelBeaconManager.BeaconManagerListener beaconManagerListener : beaconManagerListenerList) {
			ArrayList<Beacon> beaconArrayList = new ArrayList<>(beacons);
			beaconManagerListener.onUpdateBeacon(beaconArrayList);
		}
	}

	public void setUpdateBeaconPeriod(long period) {

		updateBeaconPeriod = period;
	}

	public void registerListener(MidarelBeaconManager.BeaconManagerListener beaconManagerListener) {
		beaconManagerListenerList.add(beaconManagerListener);
	}

	public void unregisterListener(MidarelBeaconManager.BeaconManagerListener beaconManagerListener) {
		beaconManagerListenerList.remove(beaconManagerListener);
	}

	public void setBeaconExitTime(long exitTime) {
		existTime = exitTime;
	}

	/**
	 * Does nothing until BeaconService has connected.
	 */
	public void setBackgroundMode(boolean backgroundMode) {
		if (beaconService != null) {
			beaconService.setBackgroundMode(backgroundMode);
		}
	}
}
