/*
 * Tracks which beacons and monitored regions are present and reports changes as Intents to
 * IntentProcessorService and as callbacks to at most one registered BeaconManagerListener. Binding
 * connects to BeaconService, whose scanned batches go through handleBeacons: each batch is saved
 * as a snapshot, newly seen beacons raise enter events and region entries, and beacons unseen for
 * longer than beaconExitTime raise exit events and region exits. Region monitoring is started and
 * stopped by messages sent to the Messenger. A worker thread with its own Looper delivers listener
 * callbacks, fed by a periodic updater and a once-per-second expiry checker that onBind schedules.
 * Settings made on this service are stored, forwarded to BeaconService if it is connected, and
 * forwarded again when the connection is made.
 */
package com.midarel.beacon.kit;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import com.midarel.beacon.kit.MidarelBeaconManager.BeaconManagerListener;

public class BeaconProcessService extends Service {
    private static final String TAG = BeaconProcessService.class.getSimpleName();
    /**
     * Values of Message.what that BeaconMessageHandler understands; msg.obj must carry the Region
     * to start or stop monitoring.
     */
    public static final int START_MONITOR_REGION = 0;
    public static final int STOP_MONITOR_REGION = 1;

    /**
     * Intent extra keys used when sending to IntentProcessorService: region enter or exit, a
     * growing beacon set in an entered region, one beacon appearing or disappearing, and the
     * latest full batch.
     */
    public static final String MONITORED_REGION = "MONITORED_REGION";
    public static final String UPDATE_BEACONS_IN_REGION = "UPDATE_BEACONS_IN_REGION";
    public static final String MONITORED_BEACON = "MONITORED_BEACON";
    public static final String UPDATE_BEACONS = "UPDATE_BEACONS";



    /**
     * Read each time PeriodicUpdater reschedules itself, so a new value from setUpdateBeaconPeriod
     * applies from the next post.
     */
    private volatile long updatePeriod = MidarelBeaconManager.UPDATE_BEACON_PERIOD;
    /**
     * Scanned by ExpiryChecker; an entry older than beaconExitTime is reported gone to the worker
     * and removed.
     */
    private ConcurrentHashMap<String, TimedBeacon> beaconEntries;
    /**
     * timerHandler and checkHandler are created in onBind on the binding thread; workHandler is
     * assigned by the worker thread once its Looper is prepared.
     */
    private Handler timerHandler;
    private Handler checkHandler;
    private PeriodicUpdater updateRunnable;
    private WorkerLooper workerRunnable;
    private Handler workHandler;

    //add beacon service
    private BeaconService beaconService = null;
    /**
     * Created anew on each BeaconService connection and handed to that service.
     */
    private volatile BeaconUpdateListener beaconUpdateListener = null;
    // broadcast key map
    private HashMap<String, byte[]> broadcastKeyMap = new HashMap<String, byte[]>();


    // whether using api with device management.
    private boolean deviceManagementEnable;
    /**
     * Stored so onServiceConnected can push them to BeaconService, letting values set before the
     * connection still take effect.
     */
    private boolean supportStandardIBeacon;
    private boolean backgroundMode;
    /**
     * Last batch received, replaced by BeaconUpdateTask.
     */
    private ArrayList<Beacon> beacons = new ArrayList<Beacon>();
    /**
     * Shallow copy of the last batch; PeriodicUpdater hands this same list to the worker thread.
     */
    private ArrayList<Beacon> updateBeacons=new ArrayList<Beacon>();
    /**
     * 监听器的管理
     */
    private List<BeaconManagerListener> listeners;
    /**
     * list操作锁
     */
    private Object listenerLock = new Object();
    /**
     * Shared by checkExpiredBeacons and ExpiryChecker; volatile so a value set through
     * setBeaconExitTime is seen by checks running on other threads.
     */
    private volatile long beaconExitTime = MidarelBeaconManager.DEFAULT_BEACON_EXIT_TIME;

    private int bindCount = 0;
    /**
     * Beacons treated as present, with when each was last seen; a key is added on first sighting
     * and removed on expiry.
     */
    private ConcurrentHashMap<Beacon, BeaconState> beaconStates = new ConcurrentHashMap<Beacon, BeaconState>();
    /**
     * Monitored regions, each with a flag for whether any matching beacon is currently present.
     */
    private ConcurrentHashMap<Region, RegionState> regionStates = new ConcurrentHashMap<Region, RegionState>();
    /**
     * Clients send START_MONITOR_REGION or STOP_MONITOR_REGION messages here; the handler runs on
     * the thread that constructs the service.
     */
    private Messenger messenger = new Messenger(new BeaconMessageHandler(this));

    private Logger logger;

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind rebinds BeaconService and creates new checker and updater handlers, replacing
        // the field references from any earlier bind.
        ++bindCount;

        bindBeaconService();

        checkHandler = new Handler();
        // First expiry check one second after binding; after that ExpiryChecker reposts itself.
        checkHandler.postDelayed(new ExpiryChecker(), 1000);

        timerHandler = new Handler();
        updateRunnable = new PeriodicUpdater();
        // First list update after one updatePeriod; PeriodicUpdater then reposts itself.
        timerHandler.postDelayed(updateRunnable, updatePeriod);

        return new BeaconProcessServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Logger.DEBUG) {
            Log.d(TAG, "onUnbind");
        }

        --bindCount;

        // Drops the connection made in bindBeaconService, using the same ServiceConnection object,
        // and stops the periodic updater.
        unbindService(serviceConnection);
        timerHandler.removeCallbacks(updateRunnable);
        // The expiry checker reposts itself; a new bind starts it again.
        checkHandler.removeCallbacksAndMessages(null);

        return super.onUnbind(intent);
    }

    /**
     * 当前是否已经被绑定
     */
    public boolean isBound() {
        // True while at least one onBind has not been matched by an onUnbind.
        return bindCount == 0 ? false : true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the worker thread's loop; each service instance starts its own.
        if (workHandler != null) {
            workHandler.getLooper().quit();
        }
    }

    private void startWorkerThread() {
        // Starts the worker at most once per instance; workHandler stays null until the new thread
        // has run Looper.prepare and built it.
        if (workerRunnable == null) {
            workerRunnable = new WorkerLooper();
            new Thread(workerRunnable).start();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        initLogger();
        listeners = new ArrayList<>();

        // Started in onCreate so the worker thread exists before onBind schedules tasks that post
        // to workHandler.
        startWorkerThread();
        initBeaconEntries();

    }

    private void initLogger() {
        logger = Logger.getInstance();
    }

    public class BeaconProcessServiceBinder extends Binder {

        /**
         * Lets a client in the same process call the public setters and register listeners
         * directly.
         */
        public BeaconProcessService getService() {
            return BeaconProcessService.this;
        }
    }

    private void bindBeaconService() {
        Intent intent = new Intent();
        intent.setClass(this, BeaconService.class);
        // BIND_AUTO_CREATE creates BeaconService if needed; the result arrives in
        // serviceConnection.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when BeaconService returns a BeaconBinder, as a local binder in
            // this process.
            BeaconService.BeaconBinder beaconBinder = (BeaconService.BeaconBinder) service;
            beaconService = beaconBinder.getService();

            beaconUpdateListener = new BeaconUpdateListener() {

                @Override
                public void onUpdateBeacons(ArrayList<Beacon> beacons) {
                    // processed synchronously on the caller's thread
                    new BeaconUpdateTask().doInBackground(beacons);
                }
            };
            // set listener for update beacon data.
            beaconService.setBeaconUpdateListener(beaconUpdateListener);
            // Pushes settings stored earlier, so changes made before the connection reach
            // BeaconService.
            beaconService.setBroadcastKeyMap(broadcastKeyMap);
            beaconService.setDeviceManagementEnable(deviceManagementEnable);
            beaconService.setSupportStandardIBeacon(supportStandardIBeacon);
            beaconService.setBackgroundMode(backgroundMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    /**
     * The listener calls doInBackground directly rather than execute, so no background thread or
     * UI-thread callbacks take part.
     */
    private class BeaconUpdateTask extends
            AsyncTask<ArrayList<Beacon>, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected Void doInBackground(ArrayList<Beacon>... params) {
            // Stores the batch in the service's beacons field, then processes it.
            beacons = params[0];
            BeaconProcessService.this.handleBeacons(BeaconProcessService.this.beacons);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


        }
    }

    private void handleBeacons(ArrayList<Beacon> beacons) {
        // Order matters: new and repeat beacons get lastSeenTime refreshed before the expiry scan,
        // so a beacon in this batch is not dropped in the same pass unless the exit time is
        // shorter than the pass itself.
        sendUpdateBeacons(beacons);
        handleNewBeacons(beacons);
        // Expiry here runs only when a batch arrives; with no batches, tracked beacons stay in
        // beaconStates.
        checkExpiredBeacons(beacons);

    }

    private void checkExpiredBeacons(ArrayList<Beacon> beacons) {
        // ConcurrentHashMap iteration tolerates the remove below without
        // ConcurrentModificationException.
        for (Beacon beacon : beaconStates.keySet()) {
            BeaconState state = beaconStates.get(beacon);

            // The threshold is beaconExitTime, which setBeaconExitTime sets. For example, with a
            // limit of 8000 ms and lastSeenTime 9000 ms ago, the beacon is treated as gone.
            if ((System.currentTimeMillis() - state.lastSeenTime) > beaconExitTime) {
                Beacon clonedBeacon = null;
                try {
                    // The Intent carries a copy; if clone throws, the trace is printed and the
                    // event carries null.
                    clonedBeacon = beacon.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                intent.setClass(BeaconProcessService.this, IntentProcessorService.class);
                intent.putExtra(MONITORED_BEACON, new MonitoredBeacon(clonedBeacon, false));
                startService(intent);

                // Region exit is computed before the state is removed, from the same Beacon key.
                exitRegions(beacon);

                beaconStates.remove(beacon);

            }
        }

    }

    private void handleNewBeacons(ArrayList<Beacon> beacons) {
        for (Beacon beacon : beacons) {
            // A beacon counts as new when no equal key is in beaconStates; it raises an enter
            // event and region entry.
            if (!beaconStates.containsKey(beacon)) {
                Beacon clonedBeacon = null;
                try {
                    clonedBeacon = beacon.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                intent.setClass(BeaconProcessService.this, IntentProcessorService.class);
                intent.putExtra(MONITORED_BEACON, new MonitoredBeacon(clonedBeacon, true));
                startService(intent);

                enterRegions(beacon);

                // Records first sighting; later batches only refresh lastSeenTime in the else
                // branch.
                beaconStates.put(beacon, new BeaconState(System.currentTimeMillis()));
            } else {
                BeaconState beaconState = beaconStates.get(beacon);
                beaconState.lastSeenTime = System.currentTimeMillis();
            }
        }
    }


    private void sendUpdateBeacons(ArrayList<Beacon> beacons) {

        // ArrayList.clone is shallow: the list is new but holds the same Beacon objects.
        updateBeacons= (ArrayList<Beacon>) beacons.clone();
        Intent intent=new Intent();
        intent.setClass(BeaconProcessService.this,IntentProcessorService.class);
        intent.putParcelableArrayListExtra(UPDATE_BEACONS,updateBeacons);
        startService(intent);

    }


    private void enterRegions(Beacon beacon) {
        // Every monitored region that matches the beacon gets it added to its beacon set.
        for (Region region : regionStates.keySet()) {
            RegionState regionState = regionStates.get(region);
            if (regionMatches(region, beacon)) {
                // First matching beacon: sends an enter event and marks the region entered.
                if (!regionState.inRegion) {
                    region.beacons.add(beacon);
                    Region clonedRegion = null;
                    try {
                        // A copy is sent so the Intent holds the beacon set as it is now.
                        clonedRegion = region.copy();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    intent.setClass(BeaconProcessService.this, IntentProcessorService.class);
                    intent.putExtra(MONITORED_REGION, new MonitoredRegion(clonedRegion, true));
                    startService(intent);

                    Log.e("Region", "on new region");
                    regionState.inRegion = true;
                } else {
                    // Region already entered: the grown set is sent under UPDATE_BEACONS_IN_REGION
                    // with the flag false.
                    region.beacons.add(beacon);
                    Region clonedRegion = null;
                    try {
                        clonedRegion = region.copy();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    intent.setClass(BeaconProcessService.this, IntentProcessorService.class);
                    intent.putExtra(UPDATE_BEACONS_IN_REGION, new MonitoredRegion(clonedRegion, false));
                    startService(intent);

                    Log.e("Region", "update beacons in region");
                }
            }

        }
    }


    private void exitRegions(Beacon beacon) {
        // Holds the same lock as addRegion and removeRegion while walking regions.
        synchronized (regionStates) {
            for (Region region : regionStates.keySet()) {
                RegionState regionState = regionStates.get(region);
                if (regionMatches(region, beacon)) {
                    if (regionState.inRegion) {
                        region.beacons.remove(beacon);
                        // The region is exited only when its last matching beacon leaves. Example:
                        // beacons A and B present; A expires, size 1, no event; B expires, size 0,
                        // exit event sent.
                        if (region.beacons.size() == 0) {
                            regionState.inRegion = false;
                            Region clonedRegion = null;
                            try {
                                clonedRegion = region.copy();
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent();
                            intent.setClass(BeaconProcessService.this, IntentProcessorService.class);
                            intent.putExtra(MONITORED_REGION, new MonitoredRegion(clonedRegion, false));
                            startService(intent);

                            Log.e("AAAAA", "on gone region");
                        }

                    }
                }

            }
        }
    }

    /**
     * Type 0 matches on uuid, type 1 also on major, type 2 on major and minor; other types never
     * match. Example: a type 1 region with major 5 matches a beacon with the same uuid, major 5
     * and any minor.
     */
    private boolean regionMatches(Region region, Beacon beacon) {
        switch (region.type) {
            case 0:
                if (stringsEqual(region.uuid, beacon.proximityUuid)) {
                    return true;
                }
                break;
            case 1:
                // A region major of Integer.MAX_VALUE never matches, so such a region type 1
                // matches no beacon.
                if (stringsEqual(region.uuid, beacon.proximityUuid) && region.major != Integer.MAX_VALUE
                        && region.major == beacon.major.intValue()) {
                    return true;
                }
                break;
            case 2:
                if (stringsEqual(region.uuid, beacon.proximityUuid) && region.major != Integer.MAX_VALUE
                        && region.major == beacon.major.intValue() &&
                        region.minor != Integer.MAX_VALUE && region.minor == beacon.minor.intValue()) {
                    return true;
                }
                break;
            case 3:
                return false;
            default:
                return false;
        }
        return false;
    }

    private boolean stringsEqual(String s1, String s2) {

        // Requires a non-empty region uuid and a non-null beacon uuid; s1 is dereferenced before
        // the checks.
        return (!s1.equals("") && s2 != null && s1.equals(s2)) ? true : false;
    }


    /**
     * 初始化BeaconEntries
     */
    private void initBeaconEntries() {
        // Leaves an existing map in place if called again.
        if (beaconEntries == null) {
            beaconEntries = new ConcurrentHashMap<String, TimedBeacon>();
        }
    }

    private class BeaconMessageHandler extends Handler {
        /**
         * Weak reference so the handler does not keep the service alive; messages that arrive
         * after it is collected are dropped.
         */
        private final WeakReference<BeaconProcessService> serviceRef;

        BeaconMessageHandler(BeaconProcessService service) {
            serviceRef = new WeakReference<BeaconProcessService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BeaconProcessService service = serviceRef.get();
            // msg.obj is cast before the what check, so every message must carry a Region or null.
            Region region = (Region) msg.obj;
            if (service != null) {
                switch (msg.what) {
                    case START_MONITOR_REGION:
                        service.addRegion(region);
                        break;
                    case STOP_MONITOR_REGION:
                        service.removeRegion(region);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }

        }
    }

    private void addRegion(Region region) {
        synchronized (regionStates) {
            // Adding a region that is already present keeps its current state and beacon flag.
            if (!regionStates.containsKey(region)) {
                regionStates.put(region, new RegionState());
            }
        }

    }

    private void removeRegion(Region region) {
        synchronized (regionStates) {
            // Removing drops the region's state; no exit event is sent.
            regionStates.remove(region);
        }

    }

    /**
     * 过期检查
     */
    class ExpiryChecker implements Runnable {

        @Override
        public void run() {
            if (Logger.DEBUG) {
                logger.debug(TAG, "每秒检查是否存在过期iBeacon");
            }

            Date date = new Date();
            // One timestamp per run, compared against each entry's time.
            long current = date.getTime();

            for (String key : beaconEntries.keySet()) {
                TimedBeacon beaconEntry = beaconEntries.get(key);
                if (beaconEntry != null) {
                    long last = beaconEntry.time;
                    if (current - last > beaconExitTime) {
                        // Message code 1 makes the worker call notifyGoneBeacon with this beacon.
                        final Message msg = workHandler.obtainMessage(
                                1, beaconEntry.beacon);
                        workHandler.sendMessage(msg);
                        // Removal during iteration is allowed by ConcurrentHashMap.
                        beaconEntries.remove(key);
                    }
                }
            }
            // Each run schedules a fresh checker 1000 ms later, so checks repeat about once per
            // second until onUnbind removes it.
            checkHandler.postDelayed(new ExpiryChecker(), 1000);
        }
    }

    /**
     * 定时更新beacon列表
     */
    class PeriodicUpdater implements Runnable {
        @Override
        public void run() {
            // Sends the current snapshot list, not a copy; notifyUpdateBeacons copies it per
            // listener.
            List<Beacon> beacons = getUpdateBeacons();
            final Message msg = workHandler.obtainMessage(2, beacons);
            workHandler.sendMessage(msg);
            // Reposts the updateRunnable field, so the most recently created updater is the one
            // rescheduled.
            timerHandler.postDelayed(updateRunnable, updatePeriod);
        }
    }


    /**
     * 获得当前Beacon列表
     */
    private List<Beacon> getUpdateBeacons() {
        return updateBeacons;
    }


    class WorkerLooper implements Runnable {

        @Override
        public void run() {
            // Looper.prepare must come before creating the Handler so it binds to this thread's
            // queue.
            Looper.prepare();
            workHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // Codes: 0 new beacon, 1 gone beacon, 2 updated list; any other code is
                    // ignored.
                    switch (msg.what) {
                        case 0: {
                            Beacon beacon = (Beacon) msg.obj;
                            notifyNewBeacon(beacon);
                            break;
                        }
                        case 1: {
                            Beacon beacon = (Beacon) msg.obj;
                            notifyGoneBeacon(beacon);
                            break;
                        }
                        case 2: {
                            List<Beacon> beaconList = (List<Beacon>) msg.obj;
                            notifyUpdateBeacons(beaconList);
                            break;
                        }
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            // Blocks here handling messages until onDestroy quits this Looper.
            Looper.loop();
        }
    }

    /**
     * 通知监听,newbeaconcome
     */
    private void notifyNewBeacon(Beacon beacon) {
        // Callbacks run on the worker thread while holding listenerLock, so register and
        // unregister wait for them.
        synchronized (listenerLock) {
            for (BeaconManagerListener listener : listeners) {
                listener.onNewBeacon(beacon);
            }
        }
    }


    /**
     * 通知监听,gonebeacon
     */
    private void notifyGoneBeacon(Beacon beacon) {
        synchronized (listenerLock) {
            for (BeaconManagerListener listener : listeners) {
                listener.onGoneBeacon(beacon);
            }
        }

    }


    /**
     * 通知监听,BeaconUpdate
     *
     * @param beacons
     */
    private void notifyUpdateBeacons(List<Beacon> beacons) {
        synchronized (listenerLock) {
            for (BeaconManagerListener listener : listeners) {
                // Each listener gets its own list copy, so changing it does not affect the shared
                // snapshot.
                listener.onUpdateBeacon(new ArrayList<Beacon>(beacons));
            }
        }

    }


// ------------------------------------------------------------------------
// Process the interface API
// ------------------------------------------------------------------------


    public void setUpdateBeaconPeriod(long period) {
        // Takes effect when the running updater next reschedules.
        updatePeriod = period;
    }


    /**
     * beacon退出的超时时间
     *
     * @param expireTime
     */
    public void setBeaconExitTime(long expireTime) {
        // Used by both checkExpiredBeacons and ExpiryChecker; beacons unseen for strictly longer
        // than this many milliseconds are treated as gone.
        beaconExitTime = expireTime;
    }


    /**
     * 注册beaconmanagerlistener
     *
     * @param listener
     */
    public void registerListener(BeaconManagerListener listener) {

        synchronized (listenerLock) {
            // Clearing first means only the latest registered listener is kept.
            listeners.clear();
            listeners.add(listener);
        }
    }

    /**
     * 删除beaconmanagerlistener
     *
     * @param listener
     */
    public void unregisterListener(BeaconManagerListener listener) {

        synchronized (listenerLock) {
            // Leaves the list empty when this is the registered listener, stopping callbacks.
            listeners.remove(listener);
        }
    }

    public void setBackgroundMode(boolean isBackground){
        // Stored for the next connection and forwarded now if BeaconService is already connected;
        // the setters below follow the same pattern.
        backgroundMode=isBackground;
        if (null != beaconService){
            beaconService.setBackgroundMode(isBackground);
        }
    }

    public void setBroadcastKeyMap(HashMap<String, byte[]> map) {
        // The map object itself is passed on to BeaconService.
        broadcastKeyMap = map;
        if (null != beaconService) {
            beaconService.setBroadcastKeyMap(map);
        }
    }

    public void setDeviceManagementEnable(boolean enable){
        deviceManagementEnable = enable;
        if(null != beaconService){
            beaconService.setDeviceManagementEnable(enable);
        }
    }

    public void setSupportStandardIBeacon(boolean support){
        supportStandardIBeacon = support;
        if(null != beaconService){
            beaconService.setSupportStandardIBeacon(support);
        }
    }



}
