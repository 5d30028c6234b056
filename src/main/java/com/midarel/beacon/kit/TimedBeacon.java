/*
 * Mutable holder that pairs a Beacon with a long time value.
 */
package com.midarel.beacon.kit;

/**
 * 带时间戳的Beacon
 */
final class TimedBeacon {
    public Beacon beacon;
    public long time;

    TimedBeacon(Beacon beacon, long time) {
        this.beacon = beacon;
        this.time = time;
    }
}
