/*
 * Passes monitoring events to the app's BeaconManagerListener on the IntentService worker thread,
 * one intent at a time. onHandleIntent reads up to four extras keyed by BeaconProcessService
 * constants. It reports an appeared or gone beacon, and a list of updated beacons, to the listener
 * it gets from the MidarelBeaconManager singleton. When no listener is set, nothing is delivered.
 */
package com.midarel.beacon.kit;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;

import com.midarel.beacon.kit.MidarelBeaconManager.BeaconManagerListener;

public class IntentProcessorService extends IntentService {

    private MonitoredRegion monitoredRegion;
    private MonitoredRegion updateRegion;
    private MonitoredBeacon monitoredBeacon;
    private ArrayList<Beacon> updatedBeacons;

    public IntentProcessorService() {
        super("IntentProcessor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null && intent.getExtras() != null) {
            monitoredBeacon = (MonitoredBeacon) intent.getExtras().get(BeaconProcessService.MONITORED_BEACON);
            monitoredRegion = (MonitoredRegion) intent.getExtras().get(BeaconProcessService.MONITORED_REGION);
            updateRegion = (MonitoredRegion) intent.getExtras().get(BeaconProcessService.UPDATE_BEACONS_IN_REGION);
            // Unchecked cast: an extra that is not a list fails here, while wrong element types
            // fail only when the listener reads them.
            updatedBeacons = (ArrayList<Beacon>)intent.getExtras().get(BeaconProcessService.UPDATE_BEACONS);
        }

        if (monitoredBeacon != null) {
            // it was a beacon intent
            BeaconManagerListener listener = MidarelBeaconManager.getInstance(getApplication()).getBeaconManagerListener();
            if (listener != null) {
                // appeared decides which callback fires: true reports a new beacon, false a gone
                // one.
                if (monitoredBeacon.appeared) {
                    listener.onNewBeacon(monitoredBeacon.beacon);
                }
                else {
                    listener.onGoneBeacon(monitoredBeacon.beacon);
                }
            }
        }


        if (monitoredRegion != null) {
            // it was a region intent
        }

        if (updateRegion != null) {
            // it was a region intent
        }

        if (updatedBeacons != null) {
            // it was a beacon update intent
            BeaconManagerListener listener = MidarelBeaconManager.getInstance(getApplication()).getBeaconManagerListener();
            if (listener != null) {
                listener.onUpdateBeacon(updatedBeacons);
            }
        }
    }
}
