/*
 * Parcelable holder for three sensor settings: temperature and light sampling intervals as ints,
 * plus accelerometer sensitivity as an enum. A new object starts at -2 for both intervals and
 * UNKNOWN for sensitivity. writeToParcel writes temperature, brightness and the enum ordinal in
 * that order, and the private constructor, reached through CREATOR, reads them back in the same
 * order.
 */
package com.midarel.beacon.kit;

import android.os.Parcel;
import android.os.Parcelable;

import com.midarel.beacon.kit.constants.AccelerometerSensitivity;

public class SensorSettings implements Parcelable {

    private int temperatureSamplingIntervalKey;
    private int brightnessSamplingIntervalKey;
    private AccelerometerSensitivity accelerometerSensitivityKey;

    public SensorSettings(){

        // These defaults are what the getters return until a setter is called.
        this.temperatureSamplingIntervalKey = -2;
        this.brightnessSamplingIntervalKey = -2;
        this.accelerometerSensitivityKey = AccelerometerSensitivity.UNKNOWN;
    }

    @Override
    public String toString() {
        return "SensorSettings{" +
                "temperatureSamplingIntervalKey=" + temperatureSamplingIntervalKey +
                ", brightnessSamplingIntervalKey=" + brightnessSamplingIntervalKey +
                ", accelerometerSensitivityKey=" + accelerometerSensitivityKey +
                '}';
    }

    public void setTemperatureSamplingInterval(int temperatureSamplingIntervalKey) {
        this.temperatureSamplingIntervalKey = temperatureSamplingIntervalKey;
    }

    public int getTemperatureSamplingInterval() {
        return temperatureSamplingIntervalKey;
    }

    public void setLightSamplingInterval(int brightnessSamplingIntervalKey) {
        this.brightnessSamplingIntervalKey = brightnessSamplingIntervalKey;
    }

    public int getLightSamplingInterval() {
        return brightnessSamplingIntervalKey;
    }

    public void setAccelerometerSensitivity(AccelerometerSensitivity accelerometerSensitivityKey) {
        this.accelerometerSensitivityKey = accelerometerSensitivityKey;
    }

    public AccelerometerSensitivity getAccelerometerSensitivity() {
        return accelerometerSensitivityKey;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.temperatureSamplingIntervalKey);
        dest.writeInt(this.brightnessSamplingIntervalKey);
        // A null sensitivity throws NullPointerException here. Storing the ordinal ties each
        // parcel to the order of the enum constants, so reordering them changes what an older
        // parcel decodes to.
        dest.writeInt(this.accelerometerSensitivityKey.ordinal());
    }

    public static final Creator<SensorSettings> CREATOR = new Creator<SensorSettings>() {
        @Override
        public SensorSettings createFromParcel(Parcel source) {
            return new SensorSettings(source);
        }

        @Override
        public SensorSettings[] newArray(int size) {
            return new SensorSettings[size];
        }
    };

    private SensorSettings(Parcel in) {
        // The reads must match the write order in writeToParcel, or the fields swap values.
        this.temperatureSamplingIntervalKey = in.readInt();
        this.brightnessSamplingIntervalKey = in.readInt();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        this.accelerometerSensitivityKey = AccelerometerSensitivity.values()[in.readInt()];
    }
}
