/*
 * Holds the time a beacon was last seen, as given at construction.
 */
package com.midarel.beacon.kit;

public class BeaconState {
    long lastSeenTime;
    public BeaconState(long timestamp) {
        this.lastSeenTime = timestamp;
    }

}
