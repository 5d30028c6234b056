/*
 * Runs Bluetooth LE scanning as a repeating cycle on the handler thread. scan(true) starts a scan
 * and posts an end step after scanPeriod. That step stops the scan, hands a copy of the beacons
 * gathered so far to the listener, clears them, and posts a restart after betweenScanPeriod. The
 * scan callback parses each advertisement with BeaconParser, using the tracked-beacon maps, key
 * map and flags the bound client set, and adds each new result to the shared list. Restarts happen
 * only while a client is bound. A second path, through broadcast receivers and AlarmManager,
 * delivers and reschedules the same rounds.
 */
package com.midarel.beacon.kit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BeaconService extends Service {
    public static final String TAG = BeaconService.class.getSimpleName();

    /**
     * Period settings are static, so every instance shares them and they outlive the service; the
     * setters change them, but scanPeriod and betweenScanPeriod only take them up on the next
     * setBackgroundMode call.
     */
    private static volatile long foregroundScanPeriod = MidarelBeaconManager.FOREGROUND_SCAN_PERIOD;
    private static volatile long foregroundBetweenScanPeriod = MidarelBeaconManager.FOREGROUND_BETWEEN_SCAN_PERIOD;
    private static volatile long backgroundScanPeriod = MidarelBeaconManager.BACKGROUND_SCAN_PERIOD;
    private static volatile long backgroundBetweenScanPeriod = MidarelBeaconManager.BACKGROUND_BETWEEN_SCAN_PERIOD;
    /**
     * Active durations in milliseconds, read each time a step is posted; a change applies to the
     * next posted step, not to one already waiting.
     */
    private volatile long scanPeriod = foregroundScanPeriod;
    private volatile long betweenScanPeriod = foregroundBetweenScanPeriod;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created on the thread that constructs the service, so every posted scan step and receiver
     * step runs on that thread, one at a time.
     */
    private Handler handler = new Handler();
    private volatile BeaconUpdateListener beaconUpdateListener = null;
    /**
     * Filled by scan callbacks and emptied at each round's end; every access locks on the list
     * itself.
     */
    private ArrayList<Beacon> scannedBeacons = null;
    /**
     * Set by onBind and cleared by onUnbind; restart steps check it, so an unbound service
     * finishes its current round and then stays idle.
     */
    private boolean isBound;
    /**
     * Handed to every BeaconParser together with the key map and both flags; both maps are emptied
     * on unbind.
     */
    private Map<String, Beacon> trackedBeacons;
    private Map<String, Beacon> trackedBeaconsSecondary;
    private HashMap<String, byte[]> broadcastKeyMap;
    private boolean deviceManagementEnabled;
    private boolean supportStandardIBeacon;

    /**
     * Returned from onBind so a bound client reaches this instance directly and calls its setters.
     */
    public class BeaconBinder extends Binder {
        public BeaconService getService() {
            return BeaconService.this;
        }
    }

    private BluetoothCrashResolver crashResolver;

    /**
     * Action strings shared by the alarm PendingIntents and the receiver filters; if they
     * differed, alarms would reach no receiver.
     */
    private static final Intent startScanIntent = new Intent("START_SCAN");
    private static final Intent stopScanIntent = new Intent("STOP_SCAN");
    private PendingIntent startScanPendingIntent;
    private PendingIntent stopScanPendingIntent;
    private BroadcastReceiver startScanReceiver;
    private BroadcastReceiver stopScanReceiver;
    private AlarmManager alarmManager;

    @Override
    public void onCreate() {
        crashResolver = new BluetoothCrashResolver(this.getApplicationContext());
        ensureBluetoothAdapter();
        scannedBeacons = new ArrayList<Beacon>();
        trackedBeacons = new HashMap<String, Beacon>();
        trackedBeaconsSecondary = new HashMap<String, Beacon>();
        broadcastKeyMap = new HashMap<String, byte[]>();
        // Distinct request codes keep the start and stop PendingIntents apart.
        startScanPendingIntent = PendingIntent.getBroadcast(this, 0, startScanIntent, 0);
        stopScanPendingIntent = PendingIntent.getBroadcast(this, 1, stopScanIntent, 0);
        startScanReceiver = new StartScanReceiver();
        stopScanReceiver = new StopScanReceiver();
        // Only senders that hold this app's own signature permission (the manifest declares it),
        // the app itself through its alarms, reach these receivers.
        String scanPermission = getPackageName() + ".permission.SCAN_CYCLE";
        registerReceiver(startScanReceiver, new IntentFilter("START_SCAN"), scanPermission, null);
        registerReceiver(stopScanReceiver, new IntentFilter("STOP_SCAN"), scanPermission, null);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first round starts at creation, before any client has bound; unless one binds before
        // its restart step runs, no second round follows.
        scan(true);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        isBound = true;
        return new BeaconBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        isBound = false;
        // Dropping tracked beacons on unbind means a later bind starts tracking from empty maps.
        synchronized (trackedBeacons) {
            trackedBeacons.clear();
        }
        synchronized (trackedBeaconsSecondary) {
            trackedBeaconsSecondary.clear();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Queued cycle ends and restarts must not run on the destroyed service.
        handler.removeCallbacksAndMessages(null);
        scan(false);
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        // Both receivers were registered in onCreate and must be released with the service.
        unregisterReceiver(startScanReceiver);
        unregisterReceiver(stopScanReceiver);
    }

    public void setBeaconUpdateListener(BeaconUpdateListener listener) {
        this.beaconUpdateListener = listener;
    }

    public void setForegroundScanPeriod(long period) {
        foregroundScanPeriod = period;
    }

    public void setForegroundBetweenScanPeriod(long period) {
        foregroundBetweenScanPeriod = period;
    }

    public void setBackgroundScanPeriod(long period) {
        backgroundScanPeriod = period;
    }

    public void setBackgroundBetweenScanPeriod(long period) {
        backgroundBetweenScanPeriod = period;
    }

    /**
     * Stores the caller's map itself rather than copying entries into the current one, so later
     * changes the caller makes are seen by new parsers.
     */
    public void setBroadcastKeyMap(HashMap<String, byte[]> broadcastKeyMap) {
        synchronized (this.broadcastKeyMap) {
            this.broadcastKeyMap = broadcastKeyMap;
        }
    }

    public void setDeviceManagementEnable(boolean enable) {
        this.deviceManagementEnabled = enable;
    }

    public void setSupportStandardIBeacon(boolean support) {
        this.supportStandardIBeacon = support;
    }

    /**
     * Picks one of the two static period pairs. Example: with a background scan period of 2000 and
     * a between period of 8000, each later round listens 2000 ms and then waits 8000 ms.
     */
    public void setBackgroundMode(boolean backgroundMode) {
        Log.v(TAG, "background mode = "+backgroundMode);
        if (backgroundMode) {
            scanPeriod = backgroundScanPeriod;
            betweenScanPeriod = backgroundBetweenScanPeriod;
        }
        else {
            scanPeriod = foregroundScanPeriod;
            betweenScanPeriod = foregroundBetweenScanPeriod;
        }
    }

    /**
     * Each call with true posts its own end step, and that step posts its own restart, so every
     * true call begins a separate chain of rounds.
     */
    private void scan(final boolean enable) {

        // Looked up again here because getAdapter returns null on a device without Bluetooth.
        if (this.bluetoothAdapter == null) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            this.bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (enable) {

            crashResolver.start();

            // Without an adapter no scan starts, but the end step is still posted, so the listener
            // keeps getting empty lists each round.
            if (this.bluetoothAdapter != null) {
                try{
                    bluetoothAdapter.startLeScan(leScanCallback);
                }catch(Exception e){
                    // LE scan failed: run a short classic discovery instead
                    bluetoothAdapter.startDiscovery();
                    // Classic discovery runs for about 5000 ms at most; the cancel is posted, so
                    // the calling thread is not held.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if(bluetoothAdapter.isDiscovering()){
                                bluetoothAdapter.cancelDiscovery();
                            }
                        }
                    }, 5000);
                }
            }

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scan(false);
                    // Scan results arrive on another thread: the list is locked from the copy to
                    // the clear, so none is lost in between.
                    synchronized (scannedBeacons) {
                        if (beaconUpdateListener != null ) {
                            @SuppressWarnings("unchecked")
                            ArrayList<Beacon> clonedScannedBeaconList = (ArrayList<Beacon>)scannedBeacons.clone();
                            beaconUpdateListener.onUpdateBeacons(clonedScannedBeaconList);
                        }
                        scannedBeacons.clear();
                    }
                    // restartScanRunnable checks isBound only when it runs, betweenScanPeriod
                    // later.
                    handler.postDelayed(restartScanRunnable, betweenScanPeriod);
                }
            }, scanPeriod);

        } else {

            // ensure we are not running before shutting down
            if (this.bluetoothAdapter != null) {
                // If either call throws, the catch cancels any classic discovery the start path
                // began.
                try{
                    crashResolver.stop();
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }catch(Exception e){
                    if( bluetoothAdapter.isDiscovering() ) {
                        bluetoothAdapter.cancelDiscovery();
                    }
                }
            }
        }
    }

    /**
     * Uses the application context for the lookup and caches the adapter; returns null when the
     * device has none.
     */
    private BluetoothAdapter ensureBluetoothAdapter() {
        if( bluetoothAdapter == null) {
            final BluetoothManager manager = (BluetoothManager) getApplicationContext().getSystemService( Context.BLUETOOTH_SERVICE );
            bluetoothAdapter = manager.getAdapter();
        }
        return bluetoothAdapter;
    }

    @SuppressWarnings("deprecation")
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            crashResolver.notifyScannedDevice(device, leScanCallback);


            BeaconParser beaconParser = null;
            // The key map is held locked only while the parser is built; parsing itself runs
            // outside the lock.
            synchronized (broadcastKeyMap) {
                beaconParser = new BeaconParser(device.getAddress(), rssi, scanRecord, trackedBeacons, trackedBeaconsSecondary, broadcastKeyMap, deviceManagementEnabled, supportStandardIBeacon);
            }
            Beacon scannedBeacon = beaconParser.parse();

            synchronized (scannedBeacons) {
                // A null parse result is dropped, and Beacon's equals filters duplicates, so a
                // beacon seen many times in one round appears once in the delivered list.
                if (scannedBeacon != null && !scannedBeacons.contains(scannedBeacon) ) {
                    scannedBeacons.add(scannedBeacon);
                }
            }
        }
    };

    private Runnable restartScanRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs betweenScanPeriod after a round ends; with no client bound the chain stops
            // here.
            if (isBound) {
                scan(true);
            }
        }
    };

    /**
     * Alarm-driven start: the work moves onto the handler thread, so scan runs on the same thread
     * as the handler-posted rounds.
     */
    class StartScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (isBound) {
                        scan(true);
                    }
                }});
        }

    }

    /**
     * Alarm-driven end of a round: delivers and clears the list the same way as the handler end
     * step, then sets a wakeup alarm to broadcast START_SCAN betweenScanPeriod later; it does not
     * stop the LE scan.
     */
    class StopScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    synchronized (scannedBeacons) {
                        if (beaconUpdateListener != null ) {
                            @SuppressWarnings("unchecked")
                            ArrayList<Beacon> clonedScannedBeaconList = (ArrayList<Beacon>)scannedBeacons.clone();
                            beaconUpdateListener.onUpdateBeacons(clonedScannedBeaconList);
                        }
                        scannedBeacons.clear();
                    }
                    scheduleAlarm(startScanPendingIntent, betweenScanPeriod);

                }});
        }

    }

    /**
     * The alarm counts elapsed time since boot, so wall-clock changes do not affect it, and the
     * WAKEUP type wakes a sleeping device; with a delay of 8000 the broadcast fires 8000 ms after
     * this call.
     */
    private void scheduleAlarm(PendingIntent pendingIntent, long delay) {
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay,
                pendingIntent);
    }


}
