/*
 * Drives the scanning path under Robolectric. Each test takes the process-wide
 * MidarelBeaconManager with a Recorder as its listener and starts it, so that the bound services
 * register a LeScanCallback on the shadow adapter. The test then feeds scan records through
 * advertise and moves the paused main looper with idle. Scan cycles and periodic updates run on
 * main-looper time, but the out-of-range check counts wall-clock time, so one test sleeps.
 * Worker-thread delivery is waited for through KitTestSupport before asserting. tearDown stops the
 * manager, restores the static periods that tests change and resets the singleton, so each test
 * gets a fresh manager.
 */
package com.midarel.beacon.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.midarel.beacon.kit.app.MidarelActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The scanning side end to end: the manager binds BeaconProcessService, which binds BeaconService;
 * scan records go to the LeScanCallback that BeaconService registered with the adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
    private static final String MAC_A = "00:11:22:33:44:01";
    private static final String MAC_B = "00:11:22:33:44:02";

    private Application application;
    private MidarelBeaconManager manager;
    private final Recorder recorder = new Recorder();

    /**
     * Collects listener calls. The lists are synchronized because updates also come from the
     * worker thread while the test thread reads them. The latch is volatile so a test can swap in
     * a fresh one and wait only for the next update.
     */
    static class Recorder implements MidarelBeaconManager.BeaconManagerListener {
        final List<Beacon> appeared = Collections.synchronizedList(new ArrayList<Beacon>());
        final List<Beacon> gone = Collections.synchronizedList(new ArrayList<Beacon>());
        final List<List<Beacon>> updates = Collections.synchronizedList(new ArrayList<List<Beacon>>());
        volatile CountDownLatch update = new CountDownLatch(1);

        @Override
        public void onNewBeacon(Beacon beacon) {
            appeared.add(beacon);
        }

        @Override
        public void onGoneBeacon(Beacon beacon) {
            gone.add(beacon);
        }

        @Override
        public void onUpdateBeacon(ArrayList<Beacon> beacons) {
            updates.add(beacons);
            update.countDown();
        }
    }

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // The adapter must be on before startService, which otherwise throws
        // BLUETOOTH_IS_NOT_ENABLED.
        shadowOf(KitTestSupport.adapter()).setEnabled(true);
        manager = MidarelBeaconManager.getInstance(application);
        manager.setBeaconManagerListener(recorder);
    }

    @After
    public void tearDown() {
        // Stop comes before the reset, and idle(0) runs the posted unbinding, so no service of
        // this test outlives its singleton.
        manager.stopService();
        idle(0);
        // The setters used by some tests change these static periods; restoring them keeps a value
        // from carrying into the next test.
        MidarelBeaconManager.UPDATE_BEACON_PERIOD = MidarelBeaconManager.DEFAULT_UPDATE_BEACON_PERIOD;
        MidarelBeaconManager.OUT_OF_RANGE_TIME = MidarelBeaconManager.DEFAULT_BEACON_EXIT_TIME;
        KitTestSupport.resetManager();
    }

    /**
     * Runs every main-looper task due within the given milliseconds and advances SystemClock with
     * it. With 0, only tasks already due run.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * True while BeaconService has a LeScanCallback registered, that is, while a scan cycle is
     * running.
     */
    private static boolean scanning() {
        return !shadowOf(KitTestSupport.adapter()).getLeScanCallbacks().isEmpty();
    }

    /**
     * A B0 2.0 beacon: iBeacon data with E7 80 service data.
     */
    static byte[] beaconRecord(int minor) {
        // One record with two frames: iBeacon data (major 1, the given minor, measured power -59)
        // and E7 80 service data carrying the same major and minor.
        return Frames.record(Frames.iBeacon(1, minor, -59),
                Frames.e780(0xB0, 0x20, 1, minor, Frames.bytes(0x12, 0x34, 0x56, 90, 35, 0x25, 0x08, 1, 0, 0, 0)));
    }

    private static void advertise(String mac, byte[] record) {
        BluetoothAdapter adapter = KitTestSupport.adapter();
        // Hands the record, at RSSI -65, to the callback BeaconService registered, as the radio
        // would.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(mac), -65, record);
    }

    private void start() throws Exception {
        manager.startService();
        idle(0);
        assertTrue(manager.isBound());
        assertTrue(scanning());
        // Waits for BeaconProcessService's worker to be ready, so the first advertised records are
        // not lost.
        KitTestSupport.awaitWorker(manager.beaconProcessService);
    }

    /**
     * The out-of-range delay is pushed to BeaconProcessService on connect; it counts wall-clock
     * time, which the main looper's idling does not advance.
     */
    @Test
    public void beaconsReachTheListenerAsNewUpdatedAndGone() throws Exception {
        manager.setOutOfRangeDelay(1500);
        start();
        // The same MAC twice in one cycle gives one appearance, so A and B make two.
        advertise(MAC_A, beaconRecord(7));
        advertise(MAC_A, beaconRecord(7));
        advertise(MAC_B, beaconRecord(8));
        idle(MidarelBeaconManager.DEFAULT_FOREGROUND_SCAN_PERIOD);
        // Runs the started-service intents queued during the cycle; these carry the new, gone and
        // update events to the recorder.
        KitTestSupport.deliverStartedIntents();

        assertEquals(2, recorder.appeared.size());
        assertEquals(Integer.valueOf(7), recorder.appeared.get(0).getMinor());
        assertEquals(MAC_A, recorder.appeared.get(0).getMacAddress());
        assertTrue(updated(2));

        // Seen again in the next cycle: updated, not new.
        advertise(MAC_A, beaconRecord(7));
        idle(MidarelBeaconManager.DEFAULT_FOREGROUND_SCAN_PERIOD);
        KitTestSupport.deliverStartedIntents();
        assertEquals(2, recorder.appeared.size());
        // Only A was seen this cycle, so the update has one beacon. B is not gone, because far
        // less than 1500 ms of wall-clock time has passed.
        assertTrue(updated(1));
        assertTrue(recorder.gone.isEmpty());

        // idle moves only the looper clock, so the test sleeps 1600 ms. That is past the 1500 ms
        // delay, and both beacons expire in the next cycle.
        Thread.sleep(1600);
        idle(MidarelBeaconManager.DEFAULT_FOREGROUND_SCAN_PERIOD);
        KitTestSupport.deliverStartedIntents();
        assertEquals(2, recorder.gone.size());
    }

    /**
     * Whether an update of that many beacons arrived. The periodic update from the worker thread
     * reaches the same listener, so updates are not counted.
     */
    private boolean updated(int beacons) {
        // Streaming a synchronized list is not atomic, so the test holds its lock while the worker
        // thread may still add.
        synchronized (recorder.updates) {
            return recorder.updates.stream().anyMatch(update -> update.size() == beacons);
        }
    }

    /**
     * On a device the beacon events reach IntentProcessorService parceled: a parsed beacon, with
     * its unknown readings, comes back equal and whole.
     */
    @Test
    public void monitoredBeaconSurvivesTheParcel() {
        // Parses one record directly, with empty maps and no scan. Its service data has readings
        // the parser does not accept.
        Beacon beacon = new BeaconParser(MAC_A, -65, Frames.record(Frames.iBeacon(1, 7, -59), Frames.e780(0xB0, 0x20, 1, 7,
                Frames.bytes(0x12, 0x34, 0x56, 90, 0xFF, 0xFF, 0, 1, 0, 0, 0))), new java.util.HashMap<String, Beacon>(),
                new java.util.HashMap<String, Beacon>(), null, false, false).parse();
        android.os.Parcel parcel = android.os.Parcel.obtain();
        new MonitoredBeacon(beacon, true).writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        MonitoredBeacon copy = MonitoredBeacon.CREATOR.createFromParcel(parcel);
        assertTrue(copy.appeared);
        assertEquals(beacon, copy.beacon);
        assertEquals(beacon.hashCode(), copy.beacon.hashCode());
        assertEquals(beacon.toString(), copy.beacon.toString());
        assertEquals("0117C5123456", copy.beacon.serialNumber);
        // The reading the parser did not accept stays null after the round trip.
        assertEquals(null, copy.beacon.getTemperature());
    }

    @Test
    public void registeredListenersGetThePeriodicUpdate() throws Exception {
        start();
        Recorder registered = new Recorder();
        manager.beaconProcessService.registerListener(registered);
        advertise(MAC_A, beaconRecord(7));
        idle(MidarelBeaconManager.DEFAULT_FOREGROUND_SCAN_PERIOD);
        // Lets the worker finish this cycle's batch, so the fresh latch below counts only the
        // periodic update.
        KitTestSupport.awaitWorkerHandled(manager.beaconProcessService);
        registered.update = new CountDownLatch(1);
        idle(MidarelBeaconManager.DEFAULT_UPDATE_BEACON_PERIOD);
        assertTrue(registered.update.await(5, TimeUnit.SECONDS));
        // The newest update, whose first beacon must be the advertised one.
        assertEquals(Integer.valueOf(7), registered.updates.get(registered.updates.size() - 1).get(0).getMinor());
    }

    /**
     * Nothing is left on the main looper: the expiry check and the scan cycle end with the stop.
     */
    @Test
    public void stopUnbindsAndTheScanCycleEnds() throws Exception {
        start();
        BeaconProcessService service = manager.beaconProcessService;
        manager.stopService();
        idle(0);
        assertFalse(manager.isBound());
        assertFalse(service.isBound());
        // Ten cycles give any pending scan restart time to run; it must not.
        idle(10 * MidarelBeaconManager.DEFAULT_FOREGROUND_SCAN_PERIOD);
        assertFalse(scanning());
        // ZERO means no task is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Another client keeps BeaconProcessService alive: after the manager's stop its listener gets
     * no periodic update.
     */
    @Test
    public void stopEndsCallbacksWhileAnotherClientKeepsTheProcessService() throws Exception {
        start();
        BeaconProcessService service = manager.beaconProcessService;
        ServiceConnection other = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // A second binding keeps BeaconProcessService alive after the manager unbinds. The test
        // therefore checks that the listener is removed, not that the service dies.
        application.bindService(new Intent(application, BeaconProcessService.class), other, Context.BIND_AUTO_CREATE);
        idle(0);
        manager.stopService();
        idle(0);
        assertFalse(manager.isBound());
        KitTestSupport.awaitWorkerHandled(service);
        recorder.update = new CountDownLatch(1);
        idle(2 * MidarelBeaconManager.DEFAULT_UPDATE_BEACON_PERIOD);
        KitTestSupport.awaitWorkerHandled(service);
        // The latch was never counted down: no update reached the manager's listener over two
        // periods.
        assertEquals(1, recorder.update.getCount());
        application.unbindService(other);
    }

    @Test
    public void startRefusesWithoutListenerOrBluetoothAndBluetoothOffStops() throws Exception {
        manager.setBeaconManagerListener(null);
        assertStartRefused(MidarelBeaconManager.BEACON_MANAGER_LISTENER_IS_NULL);
        manager.setBeaconManagerListener(recorder);
        shadowOf(KitTestSupport.adapter()).setEnabled(false);
        assertStartRefused(MidarelBeaconManager.BLUETOOTH_IS_NOT_ENABLED);
        assertFalse(manager.isBound());

        shadowOf(KitTestSupport.adapter()).setEnabled(true);
        start();
        shadowOf(KitTestSupport.adapter()).setEnabled(false);
        // The manager hears ACTION_STATE_CHANGED with the adapter off and unbinds; idle(0)
        // delivers the broadcast.
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(0);
        assertFalse(manager.isBound());
    }

    /**
     * The process-wide manager, first made from an activity, holds the application.
     */
    @Test
    public void managerFirstMadeFromAnActivityHoldsTheApplication() {
        KitTestSupport.resetManager();
        // Given an activity, the singleton keeps the application context, so it does not hold the
        // activity.
        MidarelBeaconManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        assertSame(application, MidarelBeaconManager.context);
    }

    private void assertStartRefused(String reason) {
        try {
            manager.startService();
            fail("started");
        } catch (Exception e) {
            assertEquals(reason, e.getMessage());
        }
    }

    /**
     * Ignores new and gone beacons and forwards updates to its own Recorder, so a test can wait
     * for a periodic update.
     */
    public static class Hearing extends MidarelBeaconService {
        final Recorder recorder = new Recorder();

        @Override
        public void onNewBeacon(Beacon beacon) {
        }

        @Override
        public void onGoneBeacon(Beacon beacon) {
        }

        @Override
        public void onUpdateBeacon(ArrayList<Beacon> beacons) {
            recorder.onUpdateBeacon(beacons);
        }
    }

    /**
     * A started MidarelBeaconService hears BeaconProcessService, which the manager keeps alive,
     * until it is destroyed.
     */
    @Test
    public void destroyedMidarelBeaconServiceHearsNoMoreUpdates() throws Exception {
        start();
        // Creates the service and starts it with flags 0 and start id 1; the manager's services
        // are already running.
        ServiceController<Hearing> controller = Robolectric.buildService(Hearing.class).create().startCommand(0, 1);
        idle(MidarelBeaconManager.DEFAULT_UPDATE_BEACON_PERIOD);
        Recorder heard = controller.get().recorder;
        assertTrue(heard.update.await(5, TimeUnit.SECONDS));
        controller.destroy();
        idle(0);
        KitTestSupport.awaitWorkerHandled(manager.beaconProcessService);
        // A fresh latch after destroy; it must still read 1 after two update periods.
        heard.update = new CountDownLatch(1);
        idle(2 * MidarelBeaconManager.DEFAULT_UPDATE_BEACON_PERIOD);
        KitTestSupport.awaitWorkerHandled(manager.beaconProcessService);
        assertEquals(1, heard.update.getCount());
    }

    /**
     * The update period is copied by the next BeaconProcessService.
     */
    @Test
    public void updatePeriodTakesEffectOnTheNextConnection() throws Exception {
        // Set before start, so the BeaconProcessService bound next copies 3000 ms. At 2000 ms no
        // update has come; at 3000 ms one must.
        manager.setUpdateBeaconPeriod(3000);
        start();
        Recorder registered = new Recorder();
        manager.beaconProcessService.registerListener(registered);
        advertise(MAC_A, beaconRecord(7));
        idle(2000);
        // Gives the worker time to deliver any early update before the check that none arrived.
        Thread.sleep(200);
        assertTrue(registered.updates.isEmpty());
        idle(1000);
        assertTrue(registered.update.await(5, TimeUnit.SECONDS));
    }

    /**
     * BatterySaveInBackground sees the activity stop and start again; the background periods pause
     * the scan for BACKGROUND_BETWEEN_SCAN_PERIOD after each cycle, the foreground ones do not.
     */
    @Test
    public void backgroundAndForegroundSwitchTheScanPeriods() throws Exception {
        // A running MidarelActivity; its stop and start are what BatterySaveInBackground watches.
        ActivityController<MidarelActivity> controller = Robolectric.buildActivity(MidarelActivity.class).setup();
        start();
        controller.pause().stop();
        // After one foreground cycle in the background, the scan stops and stays off for at least
        // half the between-scan pause.
        idle(MidarelBeaconManager.DEFAULT_FOREGROUND_SCAN_PERIOD);
        assertFalse(scanning());
        idle(MidarelBeaconManager.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD / 2);
        assertFalse(scanning());

        // Back in the foreground, scanning has resumed within the rest of the pause. It is still
        // on one foreground period later, since foreground cycles do not pause.
        controller.start().resume();
        idle(MidarelBeaconManager.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD / 2);
        assertTrue(scanning());
        idle(MidarelBeaconManager.DEFAULT_FOREGROUND_SCAN_PERIOD);
        assertTrue(scanning());
    }

    /**
     * An adapter whose LE scan cannot start.
     */
    @Implements(BluetoothAdapter.class)
    public static class LeScanRefused extends ShadowBluetoothAdapter {
        /**
         * Makes every startLeScan throw, so BeaconService must take its discovery path.
         */
        @Implementation
        @Override
        protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
            throw new IllegalStateException("LE scan unavailable");
        }
    }

    /**
     * A refused LE scan falls back to a classic discovery of about 5 s, which holds no thread.
     */
    @Test
    @Config(shadows = LeScanRefused.class)
    public void refusedLeScanRunsDiscoveryWithoutHoldingTheThread() {
        long started = System.nanoTime();
        Robolectric.buildService(BeaconService.class).create();
        // create must return within 4 s while discovery lasts about 5 s, showing the wait does not
        // block the calling thread.
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(4));
        assertTrue(KitTestSupport.adapter().isDiscovering());
        // Discovery ends on main-looper time, so idling 5000 ms finishes it.
        idle(5000);
        assertFalse(KitTestSupport.adapter().isDiscovering());
    }

    /**
     * STOP_SCAN delivers the batch and sets the alarm that sends START_SCAN after the pause.
     */
    @Test
    public void stopScanBroadcastDeliversAndTheAlarmStartsTheNextScan() throws Exception {
        start();
        // Background mode makes the end of a cycle schedule an alarm for the next scan.
        manager.setBackgroundMode(true);
        advertise(MAC_A, beaconRecord(7));
        // Ends the cycle at once and delivers A's appearance without waiting for the scan period.
        application.sendBroadcast(new Intent("STOP_SCAN"));
        idle(0);
        KitTestSupport.deliverStartedIntents();
        assertEquals(1, recorder.appeared.size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Nothing has idled since the broadcast, so elapsedRealtime is still the time the alarm
        // was set.
        assertEquals(SystemClock.elapsedRealtime() + MidarelBeaconManager.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD,
                alarm.getTriggerAtMs());

        // The scan stays off through a whole background scan period: only the alarm restarts it.
        idle(MidarelBeaconManager.DEFAULT_BACKGROUND_SCAN_PERIOD);
        assertFalse(scanning());
        // Robolectric does not fire alarms as the clock moves, so the test sends the alarm's
        // PendingIntent itself.
        alarm.operation.send();
        idle(0);
        assertTrue(scanning());
    }
}
