/*
 * Holds a monitored region's ids and the beacons currently matched to it, works as a hash key, and
 * passes through a Parcel. equals and hashCode use the same four fields and leave out the beacon
 * list, so a region keeps its hash while its beacons change. copy() gives a snapshot whose list is
 * independent of this one.
 */
package com.midarel.beacon.kit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A monitored region. type 0 matches on uuid, 1 adds major, 2 adds major and minor. Identity is
 * the type and the three ids; beacons holds the matching beacons seen and is not part of it.
 */
class Region implements Parcelable, Cloneable {
    int type;
    String uuid;
    int major;
    int minor;
    /**
     * Starts empty; createFromParcel fills this same list in place rather than replacing it.
     */
    ArrayList<Beacon> beacons = new ArrayList<Beacon>();

    /**
     * A copy with its own beacon list, so later changes to this region do not reach it.
     */
    Region copy() throws CloneNotSupportedException {
        // clone() copies the fields shallowly, so without the new list both regions would share
        // one ArrayList. The Beacon objects themselves are still shared. Because the class
        // implements Cloneable, clone does not throw here.
        Region region = (Region) clone();
        region.beacons = new ArrayList<Beacon>(beacons);
        return region;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Region)) {
            return false;
        }
        Region other = (Region) object;
        // All three ids count whatever the type, so two type-0 regions with the same uuid but a
        // different major are not equal.
        return type == other.type && major == other.major && minor == other.minor
                && Objects.equals(uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, uuid, major, minor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR; change both together.
        out.writeInt(type);
        out.writeString(uuid);
        out.writeInt(major);
        out.writeInt(minor);
        out.writeTypedList(beacons);
    }

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            Region region = new Region();
            region.type = in.readInt();
            region.uuid = in.readString();
            region.major = in.readInt();
            region.minor = in.readInt();
            in.readTypedList(region.beacons, Beacon.CREATOR);
            return region;
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
