/*
 * A parcelable pair of a Region and an entered-or-left flag, so a region event can travel as an
 * Intent extra.
 */
package com.midarel.beacon.kit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pairs a region with whether it was entered or left. IntentProcessorService reads it under
 * MONITORED_REGION and UPDATE_BEACONS_IN_REGION.
 */
class MonitoredRegion implements Parcelable {
    Region region;
    boolean entered;

    public MonitoredRegion(Region region, boolean entered) {
        this.region = region;
        this.entered = entered;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here is the read order in createFromParcel. The boolean goes as one
        // byte: 1 for entered, 0 for left.
        out.writeParcelable(region, flags);
        out.writeByte((byte) (entered ? 1 : 0));
    }

    public static final Parcelable.Creator<MonitoredRegion> CREATOR = new Parcelable.Creator<MonitoredRegion>() {
        @Override
        public MonitoredRegion createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the region is read before the byte. The
            // class loader lets the parcel find Region's CREATOR.
            return new MonitoredRegion(in.readParcelable(MonitoredRegion.class.getClassLoader()),
                    in.readByte() == 1);
        }

        @Override
        public MonitoredRegion[] newArray(int size) {
            return new MonitoredRegion[size];
        }
    };
}
