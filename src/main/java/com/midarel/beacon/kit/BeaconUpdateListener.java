/*
 * Declares the single callback that passes a finished scan cycle's beacon list onward.
 */
package com.midarel.beacon.kit;

import java.util.ArrayList;

/**
 * BeaconService hands each scan cycle's beacons to BeaconProcessService through this.
 */
interface BeaconUpdateListener {
    void onUpdateBeacons(ArrayList<Beacon> beacons);
}
