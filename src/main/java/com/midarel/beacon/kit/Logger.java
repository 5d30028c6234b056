/*
 * Holds a debug switch copied from MidarelBeaconManager and one shared instance whose debug method
 * writes to the Android debug log.
 */
package com.midarel.beacon.kit;

import android.util.Log;

/**
 * Debug logging for the kit, on while MidarelBeaconManager.DEBUG is.
 */
class Logger {

    static final boolean DEBUG = MidarelBeaconManager.DEBUG;

    private static final Logger INSTANCE = new Logger();

    static Logger getInstance() {
        return INSTANCE;
    }

    void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
