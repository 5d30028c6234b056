/*
 * A mutable flag object that records presence inside one region.
 */
package com.midarel.beacon.kit;

/**
 * Whether a monitored region holds at least one of its beacons.
 */
class RegionState {
    boolean inRegion;
}
