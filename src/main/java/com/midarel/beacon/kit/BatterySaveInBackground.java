/*
 * Turns the beacon manager's background mode on and off from the application's activity lifecycle.
 * The constructor registers this object for every activity's callbacks. onActivityStarted and
 * onActivityStopped keep a count of started activities, and only a change between zero and one
 * reaches MidarelBeaconManager; the other callbacks do nothing.
 */
package com.midarel.beacon.kit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the application's activities: when none is started the manager goes to background
 * mode, and back to foreground mode when one starts again.
 */
public class BatterySaveInBackground implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    /**
     * Counts activities that are started and not yet stopped; only the two callbacks below change
     * it.
     */
    private int startedActivities;

    public BatterySaveInBackground(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so only the step from 0 to 1 leaves
        // background mode. When one activity replaces another, the new one starts before the old
        // one stops, so the count goes 1, 2, 1 and background mode is not touched.
        if (startedActivities++ == 0) {
            MidarelBeaconManager.getInstance(application).setBackgroundMode(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement compares the new count, so only the step from 1 to 0 enters background
        // mode.
        if (--startedActivities == 0) {
            MidarelBeaconManager.getInstance(application).setBackgroundMode(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
