/*
 * Test helpers that reach into the kit and into Robolectric. resetManager() clears
 * MidarelBeaconManager's static instance between tests. awaitWorker() and awaitWorkerHandled()
 * synchronise with BeaconProcessService's background thread through its private workHandler field.
 * deliverStartedIntents() runs the queued IntentProcessorService starts. awaitWorker() has to come
 * before awaitWorkerHandled(), which uses the handler without checking it for null.
 */
package com.midarel.beacon.kit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: a fresh manager per test (the process-wide singleton would otherwise keep
 * an earlier test's context) and delivery of the intents that the services start.
 */
public final class KitTestSupport {

    private KitTestSupport() {
    }

    public static void resetManager() {
        try {
            Field instance = MidarelBeaconManager.class.getDeclaredField("singleInstance");
            instance.setAccessible(true);
            // The field is static, so the object argument is null.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a renamed field, fail the test instead of letting it
            // run against a stale instance.
            throw new AssertionError(e);
        }
    }

    /**
     * BeaconProcessService starts its worker thread on create, and the worker's handler exists
     * only once that thread runs; the main looper's fake clock would otherwise reach the first
     * periodic update before it, as no device's second would.
     */
    static void awaitWorker(BeaconProcessService service) throws Exception {
        Field handler = workHandler();
        // At most 500 polls 10 ms apart, about 5 s of real time. If the handler never appears, the
        // loop returns quietly and throws nothing.
        for (int i = 0; i < 500 && handler.get(service) == null; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the worker thread has handled every message sent to it so far: its queue keeps
     * their order, so a marker posted now runs after them.
     */
    static void awaitWorkerHandled(BeaconProcessService service) throws Exception {
        CountDownLatch handled = new CountDownLatch(1);
        ((Handler) workHandler().get(service)).post(handled::countDown);
        // The worker runs on a real thread, so this waits on wall-clock time, unlike the main
        // looper's fake clock.
        if (!handled.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the worker thread handled nothing for 5 s");
        }
    }

    private static Field workHandler() throws NoSuchFieldException {
        Field handler = BeaconProcessService.class.getDeclaredField("workHandler");
        handler.setAccessible(true);
        return handler;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Plays the system's part for started services: each intent started for
     * IntentProcessorService is handed to a new instance of it, in order.
     */
    static void deliverStartedIntents() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each call removes one intent from the queue, so intents for other services are consumed
        // and dropped.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (IntentProcessorService.class.getName().equals(intent.getComponent().getClassName())) {
                // onHandleIntent is called directly on the test thread, so its work is finished
                // when this line returns.
                Robolectric.buildService(IntentProcessorService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }
}
