/*
 * Keeps a per-session set of device addresses, fed from the legacy LE scan callback, and counts
 * distinct ones. When the count passes MAX_DISTINCT_DEVICES it stops the scan, empties the set and
 * starts the scan again with the same callback. start() opens a session with an empty set and
 * stop() turns later notifications into no-ops. All three methods hold the instance lock, so the
 * set and the flag change together.
 */
package com.midarel.beacon.kit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * The Android BLE stack fails once it has seen too many distinct devices in one LE scan. This
 * counts the distinct devices seen since start() and, past that count, restarts the LE scan with
 * the callback it was given and counts again.
 */
class BluetoothCrashResolver {
    private static final String TAG = BluetoothCrashResolver.class.getSimpleName();

    /**
     * Distinct devices after which the stack is known to fail.
     */
    static final int MAX_DISTINCT_DEVICES = 1990;

    private final Context context;
    /**
     * Addresses seen since the last start() or restart; a repeat address adds nothing.
     */
    private final Set<String> distinctDevices = new HashSet<String>();
    private boolean started;

    BluetoothCrashResolver(Context context) {
        this.context = context;
    }

    synchronized void start() {
        distinctDevices.clear();
        started = true;
    }

    synchronized void stop() {
        started = false;
    }

    @SuppressWarnings("deprecation")
    synchronized void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback callback) {
        // This returns early for a stopped resolver, for an address already in the set, and for a
        // set still at or under 1990 after adding. So the 1991st distinct address is the first one
        // to trigger a restart, and a repeated address never triggers one.
        if (!started || !distinctDevices.add(device.getAddress())
                || distinctDevices.size() <= MAX_DISTINCT_DEVICES) {
            return;
        }
        Log.w(TAG, "restarting the LE scan after " + distinctDevices.size() + " distinct devices");
        BluetoothAdapter adapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.stopLeScan(callback);
        // The set is emptied between stop and start, so the restarted scan counts from zero.
        distinctDevices.clear();
        adapter.startLeScan(callback);
    }
}
