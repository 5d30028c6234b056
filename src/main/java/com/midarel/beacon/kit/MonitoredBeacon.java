/*
 * Carries one beacon together with whether it appeared or went away, packed into a Parcel so it
 * can travel as an Intent extra.
 */
package com.midarel.beacon.kit;

import android.os.Parcel;
import android.os.Parcelable;

class MonitoredBeacon implements Parcelable {
    Beacon beacon;
    boolean appeared;
    public MonitoredBeacon(Beacon beacon, boolean appeared) {
        this.beacon = beacon;
        this.appeared = appeared;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the private Parcel constructor: beacon first, then appeared as
     * one byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(beacon, flags);
        out.writeByte((byte)(appeared ? 1 : 0));
    }

    public static final Parcelable.Creator<MonitoredBeacon> CREATOR = new Parcelable.Creator<MonitoredBeacon>() {
        @Override
        public MonitoredBeacon createFromParcel(Parcel in) {
            return new MonitoredBeacon(in);
        }

        @Override
        public MonitoredBeacon[] newArray(int size) {
            return new MonitoredBeacon[size];
        }
    };

    private MonitoredBeacon(Parcel in) {
        // Rebuilds the Beacon with this class's loader; any byte other than 1 reads back as false.
        this.beacon = in.readParcelable(this.getClass().getClassLoader());
        this.appeared = in.readByte() == 1;
    }
}
