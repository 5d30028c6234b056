package com.midarel.beacon.kit;

import android.os.Parcel;
import android.os.Parcelable;

import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EnergySavingMode;
import com.midarel.beacon.kit.constants.TransmitPower;

/**
 * Common interface for beacon settings classes
 */
public class BaseSettings implements Parcelable {
    /**
     * Indicate whether on not password has been set on beacon
     */
    private boolean havePassword = false;

    /**
     * Initialize Settings with unknown values
     */
    public BaseSettings() {
        // Every enum starts at UNKNOWN, so a new settings object reports nothing as known until
        // the setters are called. UNKNOWN is ordinal 0 in each enum.
        this.transmitPower = TransmitPower.UNKNOWN;
        this.advertisingInterval = AdvertisingInterval.UNKNOWN;
        this.energySavingMode = EnergySavingMode.UNKNOWN;
        // -1000 lies outside any one-byte signed reading, so it cannot be mistaken for a real 1m
        // power value.
        this.measuredPower = -1000;
    }


    @Override
    public String toString() {
        return "BaseSettings{" +
                "transmitPower=" + transmitPower +
                ", advertisingInterval=" + advertisingInterval +
                ", energySavingMode=" + energySavingMode +
                ", measuredPower=" + measuredPower +
                ", havePassword=" + havePassword +
                '}';
    }



    /**
     * Transmission power
     */
    private TransmitPower transmitPower;
    /**
     * Advertisement interval
     */
    private AdvertisingInterval advertisingInterval;
    /**
     * Energy saving mode
     */
    private EnergySavingMode energySavingMode;
    /**
     * Measured 1m power
     */
    private int measuredPower;


    public void setTransmitPower(TransmitPower transmitPower) {
        this.transmitPower = transmitPower;
    }

    /**
     * Returns the transmit power setting.
     *
     * @return The transmit power, UNKNOWN if not yet initialized
     */
    public TransmitPower getTransmitPower() {
        return transmitPower;
    }

    public void setAdvertisingInterval(AdvertisingInterval advertisingInterval) {
        this.advertisingInterval = advertisingInterval;
    }

    /**
     * Returns the advertising interval setting.
     *
     * @return The advertising interval, UNKNOWN if not yet initialized
     */
    public AdvertisingInterval getAdvertisingInterval() {
        return advertisingInterval;
    }

    public void setEnergySavingMode(EnergySavingMode energySavingMode) {
        this.energySavingMode = energySavingMode;
    }

    /**
     * Returns the energy saving mode setting.
     *
     * @return The energy saving mode, UNKNOWN if not yet initialized
     */
    public EnergySavingMode getEnergySavingMode() {
        return energySavingMode;
    }

    public void setMeasuredPower(int measuredPower) {
        this.measuredPower = measuredPower;
    }

    /**
     * Returns the Beacon measured power (1m power).
     *
     * @return The 1m power setting, -1000 if not yet initialized
     */
    public int getMeasuredPower() {
        return measuredPower;
    }

    /**
     * Protected, so only the package and subclasses can set it. Callers read it through
     * havePassword().
     */
    protected void setHavePassword(boolean havePassword) {
        this.havePassword = havePassword;
    }

    /**
     * Indicate if a password has been setup on the beacon
     *
     * @return True if a password is setup, false if no password is setup
     */
    public boolean havePassword() {
        return havePassword;
    }

    /**
     * No file descriptors are written, so the contents flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums travel as their ordinals. Inserting or reordering constants in any of the three
        // enums changes how a parcel decodes.
        dest.writeInt(transmitPower.ordinal());
        dest.writeInt(advertisingInterval.ordinal());
        dest.writeInt(energySavingMode.ordinal());
        dest.writeInt(measuredPower);
        dest.writeInt(havePassword ? 1 : 0);
    }

    private BaseSettings(Parcel in) {
        // Field order must mirror writeToParcel exactly. An ordinal outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        transmitPower = TransmitPower.values()[in.readInt()];
        advertisingInterval = AdvertisingInterval.values()[in.readInt()];
        energySavingMode = EnergySavingMode.values()[in.readInt()];
        measuredPower = in.readInt();
        havePassword = in.readInt() != 0;
    }

    /**
     * Required by Parcelable. Android looks up this static field by name to rebuild objects from a
     * parcel.
     */
    public static final Parcelable.Creator<BaseSettings> CREATOR
            = new Parcelable.Creator<BaseSettings>() {
        @Override
        public BaseSettings createFromParcel(Parcel in) {
            return new BaseSettings(in);
        }

        @Override
        public BaseSettings[] newArray(int size) {
            return new BaseSettings[size];
        }
    };
}
