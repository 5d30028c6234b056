package com.midarel.beacon.kit;

import java.util.Collection;

/**
 * Internal class used to bridge between the scanning service and the BeaconProcessService base class.
 * When a collection of beacons is detected, the scanning process will call updateBeacons, which
 * simply passes the collection of beacons on to the BeaconProcessService's beacon cache.
 */
class BeaconCallbackBridge {
    final BeaconServiceConnection connection;

    /**
     * Runs synchronously on the calling thread instead of executing the AsyncTask.
     * connection.service is set before this bridge is created.
     */
    public void updateBeacons(Collection<Beacon> beacons) {
        // update the cache directly on the calling thread
        BeaconProcessService.BeaconUpdateTask beaconUpdateTask = this.connection.service.new BeaconUpdateTask();
        beaconUpdateTask.updateCache(beacons);
    }

    BeaconCallbackBridge(BeaconServiceConnection connection) {
        this.connection = connection;
    }
}
