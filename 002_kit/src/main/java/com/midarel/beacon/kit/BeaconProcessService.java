package com.midarel.beacon.kit;

import android.app.Service;
import android.content.Context;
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
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service that caches the beacons reported by BeaconService and notifies registered listeners
 * about new, gone and updated beacons.
 */
public class BeaconProcessService extends Service {
    /**
     * Both values are copied from MidarelBeaconManager when the service is constructed. The
     * setters take effect from the next scheduled run on another thread, so both fields are
     * volatile.
     */
    private volatile long updateBeaconPeriod = MidarelBeaconManager.updateBeaconPeriod;
    private volatile long beaconExitTime = MidarelBeaconManager.beaconExitTime;
    /**
     * Guards replacing beacons in updateCache against PeriodicUpdater reading it at the same time.
     */
    final Object lock = new Object();

    private static final String TAG = BeaconProcessService.class.getSimpleName();

    BeaconService beaconService = null;
    volatile BeaconCallbackBridge beaconListener = null;

    // Cache of the most recently seen beacons, keyed by MAC address
    private ConcurrentHashMap<String, TimedBeacon> beaconCache;
    /**
     * updateCache replaces this list as a whole and never modifies it in place. The PERIOD handler
     * copies it before passing it to listeners.
     */
    private ArrayList<Beacon> beacons = new ArrayList<Beacon>();
    private MessageLooper looperRunnable;
    private List<MidarelBeaconManager.BeaconManagerListener> listeners;

    private Handler cleanupHandler;  // scheduler for checking for expired beacons
    private Handler updateHandler;   // scheduler for updating a cached list of beacons
    private Handler notifyHandler;

    private int bindCount = 0;

    private ServiceConnection serviceConnection = new BeaconServiceConnection(this);

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Each bind returns a new binder, and all of them point to this service.
        bindCount++;
        return new BeaconProcessServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        bindCount--;
        // Releasing a client also releases this service's own binding to BeaconService.
        unbindService(this.serviceConnection);
        return super.onUnbind(intent);
    }

    public boolean isBound() {
        return bindCount == 0 ? false : true;
    }

    @Override
    public void onDestroy() {
        // Stops the self-rescheduling checks and ends the looper thread's loop.
        this.cleanupHandler.removeCallbacksAndMessages(null);
        this.updateHandler.removeCallbacksAndMessages(null);
        if (this.notifyHandler != null) {
            this.notifyHandler.getLooper().quit();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // create beacon listener arr
        // Clients register on their threads while the looper thread iterates: a copy-on-write list.
        this.listeners = new CopyOnWriteArrayList<MidarelBeaconManager.BeaconManagerListener>();

        // create looper for listener callback
        if (this.looperRunnable == null) {
            // notifyHandler stays null until this new thread has run Looper.prepare and created
            // it.
            this.looperRunnable = new MessageLooper();
            Thread t = new Thread(this.looperRunnable);
            t.start();
        }

        if (this.beaconCache == null) {
            this.beaconCache = new ConcurrentHashMap<String, TimedBeacon>();
        }

        // establish connection
        Intent intent = new Intent();
        intent.setClass(this, BeaconService.class);
        this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);

        // schedule cleaning of expired beacons
        this.cleanupHandler = new Handler();
        // Expiry is checked every 1000 ms, whatever beaconExitTime is.
        this.cleanupHandler.postDelayed(new ExpiryChecker(), 1000);

        // schedule periodic publishing of beacons
        this.updateHandler = new Handler();
        this.updateHandler.postDelayed(new PeriodicUpdater(), updateBeaconPeriod);
    }

    public void setUpdateBeaconPeriod(long updateBeaconPeriod) {
        this.updateBeaconPeriod = updateBeaconPeriod;
    }

    /**
     * Adds a beacon listener to this service.
     *
     * @param listener The listener to add
     */
    public void registerListener(MidarelBeaconManager.BeaconManagerListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Unregisters an already registered listener.
     *
     * @param listener The already registered listener
     */
    public void unregisterListener(MidarelBeaconManager.BeaconManagerListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Sets the beacon expiry time
     *
     * @param beaconExitTime Time in milliseconds to wait before
     *                       declaring that a Beacon has exited range
     */
    public void setBeaconExitTime(long beaconExitTime) {
        this.beaconExitTime = beaconExitTime;
    }

    /**
     * Task which updates the beacon cache whenever new data is received from the BeaconService.
     */
    final class BeaconUpdateTask extends AsyncTask<Collection<Beacon>, Void, Void> {
        private BeaconProcessService service;

        BeaconUpdateTask() {
            this.service = BeaconProcessService.this;
        }

        protected void   onPreExecute(){

        }

        protected Void updateCache(Collection<Beacon>... beaconCollections) {
            // synchronized with the periodic publishing of the beacon list
            synchronized (this.service.lock) {
                // The collection must be an ArrayList, otherwise the cast throws
                // ClassCastException. It is stored by reference, not copied.
                this.service.beacons = (ArrayList)beaconCollections[0];
                // set latest list of beacons and reset the expiration
                for (Beacon beacon : this.service.beacons) {
                    TimedBeacon tBeacon = new TimedBeacon(beacon, new Date().getTime());
                    // ENTER is sent only for MAC addresses not already cached. The put below then
                    // refreshes the timestamp of known ones.
                    if (!this.service.beaconCache.containsKey(tBeacon.beacon.getMacAddress())) {
                        // notify listeners
                        Message msg = this.service.notifyHandler.obtainMessage(MessageLooper.ENTER, beacon);
                        this.service.notifyHandler.sendMessage(msg);
                    }
                    // sync cache
                    this.service.beaconCache.put(tBeacon.beacon.getMacAddress(), tBeacon);
                }
            }

            return null;
        }

        protected void onPostExecute(Void result){

        }

        protected void onProgressUpdate(Void... values){

        }


        /**
         * Delegates to updateCache. BeaconCallbackBridge calls updateCache directly instead of
         * executing this task.
         */
        protected Void doInBackground(Collection<Beacon>... args) {
            return updateCache(args);
        }
    }

    /**
     * Runnable which expires beacons that have been contained in the
     * beacon cache for longer than the beaconExitTime.
     */
    final class ExpiryChecker implements Runnable {
        private BeaconProcessService service;

        ExpiryChecker() {
            this.service = BeaconProcessService.this;
        }

        public void run() {
            long systime = new Date().getTime();
            // ConcurrentHashMap allows removing entries while iterating its key set. An entry
            // removed meanwhile returns null and is skipped.
            Set<String> keys = this.service.beaconCache.keySet();

            // loop over beacon cache
            for (String key : keys) {
                // get idle time of beacon
                long beaconIdleTime = 0L;
                TimedBeacon cachedBeacon = this.service.beaconCache.get(key);
                if (cachedBeacon != null) {
                    // Idle time counts from the last updateCache that saw this MAC. Exit fires
                    // only once it strictly exceeds beaconExitTime.
                    beaconIdleTime = systime - cachedBeacon.time;
                } else {
                    continue;
                }

                // if beacon exit condition fulfilled
                if (beaconIdleTime > this.service.beaconExitTime) {
                    // notify listeners
                    Message msg = this.service.notifyHandler.obtainMessage(MessageLooper.EXIT, cachedBeacon.beacon);
                    this.service.notifyHandler.sendMessage(msg);

                    // remove from cache
                    this.service.beaconCache.remove(key);
                }
            }

            // reschedule task
            this.service.cleanupHandler.postDelayed(this.service.new ExpiryChecker(), 1000);
        }
    }

    final class PeriodicUpdater implements Runnable {
        private BeaconProcessService service;

        PeriodicUpdater() {
            this.service = BeaconProcessService.this;
        }

        /**
         * Re-reads updateBeaconPeriod on every reschedule, so setUpdateBeaconPeriod applies from
         * the next cycle.
         */
        public void run() {
            synchronized(this.service.lock){
                // call listener with beacon list
                ArrayList<Beacon> beaconList = this.service.beacons;

                // Only the reference is sent. The handler copies the list before listeners see it.
                Message msg = this.service.notifyHandler.obtainMessage(MessageLooper.PERIOD, beaconList);
                this.service.notifyHandler.sendMessage(msg);
            }
            // reschedule task
            this.service.updateHandler.postDelayed(this.service.new PeriodicUpdater(), this.service.updateBeaconPeriod);
        }
    }

    final class MessageLooper implements Runnable {
        public static final int ENTER = 0;
        public static final int EXIT = 1;
        public static final int PERIOD = 2;

        private BeaconProcessService service;

        MessageLooper() {
            this.service = BeaconProcessService.this;
        }

        public void run() {
            // Looper.prepare must come before creating the Handler so that it binds to this
            // thread. Looper.loop then blocks for the thread's whole life, and all listener
            // callbacks run on this thread.
            Looper.prepare();
            this.service.notifyHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Decide on what to do based on the original request
                    Beacon beacon = null;
                    switch (msg.what) {
                        case ENTER:
                            beacon = (Beacon) msg.obj;
                            // loop over listeners
                            for (MidarelBeaconManager.BeaconManagerListener listener : listeners) {
                                listener.onNewBeacon(beacon);
                            }
                            break;
                        case EXIT:
                            beacon = (Beacon) msg.obj;
                            // loop over listeners
                            for (MidarelBeaconManager.BeaconManagerListener listener : listeners) {
                                listener.onGoneBeacon(beacon);
                            }
                            break;
                        case PERIOD:
                            // loop over listeners
                            ArrayList<Beacon> beaconList = (ArrayList<Beacon>)msg.obj;
                            // The copy gives listeners their own list, separate from the one the
                            // service holds.
                            beaconList = new ArrayList<Beacon>(beaconList);

                            for (MidarelBeaconManager.BeaconManagerListener listener : listeners) {
                                listener.onUpdateBeacon(beaconList);
                            }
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

    public class BeaconProcessServiceBinder extends Binder {
        private BeaconProcessService service;

        public BeaconProcessServiceBinder() {
            this.service = BeaconProcessService.this;
        }

        public BeaconProcessService getService() {
            return this.service;
        }
    }

    public void setBackgroundMode(boolean backgroundMode) {
        // Does nothing until the connection to BeaconService has been established.
        if (this.beaconService != null) {
            this.beaconService.setBackgroundMode(backgroundMode);
        }
    }
}
