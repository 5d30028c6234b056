/*
 * Runs a repeating Bluetooth LE scan cycle inside an Android bound service. Each cycle scans for
 * currentScanPeriod, stops, hands the de-duplicated beacons to the registered
 * BeaconCallbackBridge, clears the list, and after currentBetweenScanPeriod restarts through
 * scanRestartTask, but only while a client is bound. onCreate starts the first cycle,
 * setBackgroundMode swaps the active pair of periods, and onDestroy drops queued steps and stops
 * scanning. The scan callback and the handler share scannedBeacons, and both lock on that list
 * while using it.
 */
package com.midarel.beacon.kit;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class BeaconService extends Service {
    public static final String TAG = BeaconService.class.getSimpleName();
    /**
     * These start as copies of the MidarelBeaconManager defaults, taken once when this class
     * loads. Later changes there are not seen here unless the setters below are called. Because
     * the fields are static, every service instance shares them.
     */
    private static volatile long foregroundScanPeriod = MidarelBeaconManager.foregroundScanPeriod;
    private static volatile long foregroundBetweenScanPeriod = MidarelBeaconManager.foregroundBetweenScanPeriod;
    private static volatile long backgroundScanPeriod = MidarelBeaconManager.backgroundScanPeriod;
    private static volatile long backgroundBetweenScanPeriod = MidarelBeaconManager.backgroundBetweenScanPeriod;
    /**
     * These are per instance and start with the foreground values. They are read each time a step
     * is posted, so a new value applies from the next post.
     */
    private volatile long currentScanPeriod = foregroundScanPeriod;
    private volatile long currentBetweenScanPeriod = foregroundBetweenScanPeriod;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Built without a Looper argument, so it uses the looper of the thread that creates the
     * service, and every posted scan end and restart runs there.
     */
    private Handler handler = new Handler();
    private volatile BeaconCallbackBridge beaconListener = null;
    /**
     * Also the lock object for both threads, so it must be non-null before any scan starts;
     * onCreate assigns it before calling setScanning(true).
     */
    private ArrayList<Beacon> scannedBeacons = null;

    @Override
    public void onCreate() {
        if (bluetoothAdapter == null) {
            // The adapter may stay null; setScanning retries the lookup and skips the start and
            // stop calls while it is null.
            bluetoothAdapter = ((BluetoothManager) getApplicationContext().getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        }
        scannedBeacons = new ArrayList<Beacon>();
        // Starts the first cycle; the scan-end timer is posted even when no adapter was found, so
        // the cycle still runs and reports an empty list.
        setScanning(true);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");
        // This flag gates scanRestartTask, so after onUnbind the current scan still finishes and
        // reports, but no new one starts.
        bound = true;
        // Each bind gets a new binder, and every one returns this same service.
        return new BeaconBinder();
    }

    private boolean bound;

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG,"onUnbind");
        bound = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Queued scan ends and restarts must not run on the destroyed service.
        handler.removeCallbacksAndMessages(null);
        setScanning(false);
        if (bluetoothAdapter != null)
            bluetoothAdapter.stopLeScan(scanCallback);
        super.onDestroy();
    }

    public class BeaconBinder extends Binder {
        private BeaconService service;

        public BeaconBinder() {
            this.service = BeaconService.this;
        }

        public BeaconService getService() {
            return service;
        }
    }

    /* ------- ------- listener interface<BeaconCallbackBridge> setter ------- ------- */
    public void setBeaconListener(BeaconCallbackBridge listener) {
        this.beaconListener = listener;
    }

    /* ------- ------- parameter setter section ------- -------*/
    public void setForegroundScanPeriod(long foregroundScanPeriod) {
        // The target field is static, so all instances share it. currentScanPeriod only picks the
        // value up at the next setBackgroundMode call; the same holds for the three setters below.
        this.foregroundScanPeriod = foregroundScanPeriod;
    }

    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        this.foregroundBetweenScanPeriod = foregroundBetweenScanPeriod;
    }

    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        this.backgroundScanPeriod = backgroundScanPeriod;
    }

    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        this.backgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }

    /**
     * Switching to background takes effect from the next scan or pause. Switching to foreground
     * drops the pending restart or scan end, so one cycle runs, and starts a scan at once, instead
     * of waiting out a background pause of up to 300000 ms.
     */
    public void setBackgroundMode(boolean backgroundMode) {
        if (backgroundMode) {
            currentScanPeriod = backgroundScanPeriod;
            currentBetweenScanPeriod = backgroundBetweenScanPeriod;
        } else {
            currentScanPeriod = foregroundScanPeriod;
            currentBetweenScanPeriod = foregroundBetweenScanPeriod;
            // Beacons collected by a scan cut short here are neither reported nor cleared, so they
            // carry into the list of the scan started next.
            if (scanRestartTask != null) {
                handler.removeCallbacksAndMessages(null);
                this.setScanning(true);
            }
        }
    }

    /* ------- Bluetooth scanner ------ ------- */
    private void setScanning(boolean scanning) {
        // Repeats the onCreate lookup in case that one returned null.
        if (bluetoothAdapter == null)
            bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (scanning) {
            if (bluetoothAdapter != null) {
                try {
                    // A failure to start is not retried; the scan-end timer below is posted either
                    // way.
                    bluetoothAdapter.startLeScan(scanCallback);
                } catch (Exception e) {
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }
                }
            }

            // With the defaults, foreground scans for 1100 ms with a 0 ms pause, so a new scan
            // follows each report at once. Background scans for 10000 ms and then pauses 300000
            // ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setScanning(false);
                    // Scan results arrive on another thread: the list is locked from the hand-over
                    // to the clear, so none is lost in between.
                    synchronized (scannedBeacons) {
                        if(beaconListener!=null){
                            beaconListener.updateBeacons(scannedBeacons);
                        }
                        scannedBeacons.clear();
                    }
                    // The restart checks bound when it runs, not here, so an unbind during the
                    // pause still stops the cycle.
                    handler.postDelayed(scanRestartTask, currentBetweenScanPeriod);
                }
            }, currentScanPeriod);
        } else {
            if (bluetoothAdapter != null) {
                try {
                    bluetoothAdapter.stopLeScan(scanCallback);
                } catch (Exception e) {
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }
                }
            }
        }
    }

    private Runnable scanRestartTask = new Runnable() {
        @Override
        public void run() {
            // When no client is bound the cycle ends here, and nothing reschedules it except
            // setBackgroundMode(false).
            if(bound){
                setScanning(true);
            }
        }
    };

    /**
     * 底层蓝牙扫描回调函数，收集扫描到的beacon（去重）<br/>
     * {@link android.bluetooth.BluetoothAdapter.LeScanCallback#onLeScan(BluetoothDevice, int, byte[])}
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback(){

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Beacon beacon;
            // Records for which fromScanData returns null are dropped.
            if((beacon = Beacon.fromScanData(scanRecord, rssi, device.getAddress()))!=null)
                synchronized (scannedBeacons) {
                    // contains uses Beacon.equals, so within one scan only the first matching
                    // sighting is kept and later readings of the same beacon, with their newer
                    // rssi, are not reported.
                    if(!scannedBeacons.contains(beacon))
                        scannedBeacons.add(beacon);
                }
        }
    };
}
