package com.midarel.beacon.kit;

import android.os.Parcel;
import android.os.Parcelable;

import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EnergySavingMode;
import com.midarel.beacon.kit.constants.SecureBroadcastInterval;
import com.midarel.beacon.kit.constants.TransmitPower;

import java.io.Serializable;
import java.util.Objects;

/**
 * Beacon detected in a BLE scan.
 */
public class Beacon implements Parcelable, Cloneable {
    /**
     * Lowercase digits, so UUID strings come out lowercase: byte 0xAB becomes "ab".
     */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * iBeacon major value
     */
    Integer major; // used to identify an iBeacon
    /**
     * iBeacon minor value
     */
    Integer minor; // used to identify an iBeacon
    /**
     * iBeacon UUID
     */
    String proximityUuid;
    /**
     * Connection state: connected
     */
    public static final int CONNECTED = 0;
    /**
     * Connection state: disconnected
     */
    public static final int DISCONNECTED = 1;
    /**
     * MAC of beacon's bluetooth device
     */
    String macAddress;
    /**
     * RSSI of beacon's bluetooth device
     */
    int rssi;
    /**
     * Battery level (raw readout: 0 - 255)
     */
    int batteryLevel;
    /**
     * Remaining lifetime, set to 0 when parsed from scan data
     */
    private int remainingLifetime;
    /**
     * Model name of beacon's bluetooth device
     */
    String hardwareModelName;
    /**
     * Firmware version of beacon's bluetooth device
     */
    String firmwareVersion;
    /**
     * Temperature of beacon's bluetooth device
     */
    Integer temperature;
    /**
     * Brightness [lux] of beacon's bluetooth device
     */
    Double brightnessLux;
    /**
     * Accelerometer count
     */
    int accelerometerCount;
    /**
     * Distance (estimated to beacon) [m] of beacon's bluetooth device
     */
    Double distance;
    /**
     * Approximate proximity to beacon
     */
    Proximity proximity;
    /**
     * Measured 1m power of beacon
     */
    int measuredPower;
    /**
     * Moving state
     */
    MovingState movingState;
    /**
     * Running average Rssi
     */
    private Double runningAverageRssi;
    /**
     * Beacon base settings
     */
    BaseSettings baseSettings;
    /**
     * Beacon sensor settings
     */
    SensorSettings sensorSettings;
    /**
     * Serial number (12 hex digits), read from the service data
     */
    String serialNumber;
    /**
     * Settings and flags that the service data carries
     */
    TransmitPower transmitPower;
    AdvertisingInterval advertisingInterval;
    EnergySavingMode energySavingMode;
    boolean bit7Flag;
    boolean bit6Flag;
    boolean lightSensorEnabled;
    /**
     * 1 when parsed from E8 80 (device management) service data
     */
    int sourceType;
    /**
     * Read or written through MidarelBeaconConnection
     */
    boolean isPasswordEnabled;
    boolean isIBeaconEnabled;
    boolean isSecondIBeaconEnabled;
    boolean isAliBeaconEnabled;
    boolean isBackgroundEnhancementEnabled;
    boolean isSecretEnabled;
    String secondProximityUUID;
    int secondMajor;
    int secondMinor;
    SecureBroadcastInterval secureBroadcastInterval;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Beacon(Parcel) reads these in the same order. A change on one side needs the same change
        // on the other.
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeString(proximityUuid);
        dest.writeString(macAddress);
        dest.writeInt(rssi);
        dest.writeInt(batteryLevel);
        dest.writeInt(remainingLifetime);
        dest.writeString(hardwareModelName);
        dest.writeString(firmwareVersion);
        dest.writeValue(temperature);
        dest.writeValue(brightnessLux);
        dest.writeInt(accelerometerCount);
        // distance, runningAverageRssi and the readings may be null, so they travel as values.
        dest.writeValue(distance);
        // Proximity travels as its ordinal, so reordering its constants changes how parcels
        // decode.
        dest.writeInt(proximity.ordinal());
        dest.writeInt(measuredPower);
        dest.writeValue(movingState);
        dest.writeValue(runningAverageRssi);
        dest.writeParcelable(baseSettings, flags);
        dest.writeParcelable(sensorSettings, flags);
        dest.writeString(serialNumber);
        dest.writeValue(transmitPower);
        dest.writeValue(advertisingInterval);
        dest.writeValue(energySavingMode);
        dest.writeBooleanArray(new boolean[] {bit7Flag, bit6Flag, lightSensorEnabled});
        dest.writeInt(sourceType);
    }

    private Beacon(Parcel in) {
        ClassLoader loader = Beacon.class.getClassLoader();
        major = (Integer) in.readValue(loader);
        minor = (Integer) in.readValue(loader);
        proximityUuid = in.readString();
        macAddress = in.readString();
        rssi = in.readInt();
        batteryLevel = in.readInt();
        remainingLifetime = in.readInt();
        hardwareModelName = in.readString();
        firmwareVersion = in.readString();
        temperature = (Integer) in.readValue(loader);
        brightnessLux = (Double) in.readValue(loader);
        accelerometerCount = in.readInt();
        distance = (Double) in.readValue(loader);
        proximity = Proximity.values()[in.readInt()];
        measuredPower = in.readInt();
        movingState = (MovingState) in.readValue(loader);
        runningAverageRssi = (Double) in.readValue(loader);
        // Each nested parcelable is read with its own class loader. Null settings round-trip as
        // null.
        baseSettings = in.readParcelable(BaseSettings.class.getClassLoader());
        sensorSettings = in.readParcelable(SensorSettings.class.getClassLoader());
        serialNumber = in.readString();
        transmitPower = (TransmitPower) in.readValue(loader);
        advertisingInterval = (AdvertisingInterval) in.readValue(loader);
        energySavingMode = (EnergySavingMode) in.readValue(loader);
        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        bit7Flag = flags[0];
        bit6Flag = flags[1];
        lightSensorEnabled = flags[2];
        sourceType = in.readInt();
    }

    public static final Parcelable.Creator<Beacon> CREATOR
            = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    /**
     * Enumeration used to denoted the relative proximity to a beacon.
     */
    public enum Proximity implements Serializable {
        /**
         * Beacon is adjacent to the device
         */
        PROXIMITY_IMMEDIATE,
        /**
         * Beacon is close to the device
         */
        PROXIMITY_NEAR,
        /**
         * Beacon is far from the device
         */
        PROXIMITY_FAR,
        /**
         * Not set / Not known
         */
        PROXIMITY_UNKNOWN
    }

    /**
     * Moving state as the beacon reports it: 0 still, 1 moving; any other code, 0xFF among them,
     * means the accelerometer gives no reading.
     */
    public enum MovingState implements Serializable {
        STILL,
        MOVING,
        DISABLED;

        public static MovingState fromCode(int code) {
            if (code == 0) {
                return STILL;
            } else if (code == 1) {
                return MOVING;
            }
            return DISABLED;
        }

        public static MovingState getMovingState(int code) {
            return fromCode(code);
        }
    }

    /**
     * Creates a beacon with unknown proximity.
     */
    protected Beacon() {
        // Because proximity is non-null from the start, getProximity does not derive it lazily for
        // objects built here. Distance stays null until it is computed.
        this.proximity = Proximity.PROXIMITY_UNKNOWN;
    }

    /**
     * Parsing method to convert a BLE payload to a beacon object.
     *
     * @param scanData      the advertisement data from the ble scan
     * @param rssi          the rssi of the beacon
     * @param deviceAddress the MAC address of the beacon
     * @return the beacon constructed from the scan data, or null if the data is not accepted
     */
    protected static Beacon fromScanData(byte[] scanData, int rssi, String deviceAddress) {
        // Relative to the header position, UUID is read at +4..+19, major at +20..+21, minor at
        // +22..+23 and measured power at +24.
        Beacon beacon = new Beacon();

        // Find the index of the iBeacon header and record the offset
        int offset = 2;
        boolean iBeaconFrameFound = false;
        // The header is only searched at offsets 2 through 5. The bounds check keeps offset+3
        // inside the array, so short input yields null instead of an exception.
        for (; offset <= 5; offset++) {
            if (offset + 3 >= scanData.length) {
                break;
            }
            // check if byte sequence matches iBeacon header
            if ((scanData[offset+ 0] & 0xff) == 0x4c
                    && (scanData[offset + 1] & 0xff) == 0x00
                    && (scanData[offset + 2] & 0xff) == 0x02
                    && (scanData[offset + 3] & 0xff) == 0x15) {
                iBeaconFrameFound = true;
                break;
            }
        }

        if (!iBeaconFrameFound) {
            return null;
        }

        // offset+24 is the last iBeacon byte read, so it must be a valid index.
        if (offset + 24 >= scanData.length) {
            return null;
        }

        // Big-endian unsigned 16 bits: bytes 0x01 and 0x02 give 258. Range 0..65535.
        beacon.major = (scanData[offset + 20] & 0xff) * 0x100 + (scanData[offset + 21] & 0xff);
        beacon.minor = (scanData[offset + 22] & 0xff) * 0x100 + (scanData[offset + 23] & 0xff);
        // Signed byte with no mask: 0xC5 reads as -59.
        beacon.measuredPower = (scanData[offset + 24]); // this one is signed
        beacon.rssi = rssi;
        beacon.macAddress = deviceAddress;

        byte[] bytesProximityUuid = new byte[16];
        System.arraycopy(scanData, offset + 4, bytesProximityUuid, 0, 16);

        {
            // Converting bytes to hex characters

            //// START OF CONVERSION CODE
            byte[] bytesToConvert = bytesProximityUuid;
            // Two hex characters per byte, so 16 bytes give 32 characters.
            char[] hexChars = new char[bytesToConvert.length * 2];

            for ( int j = 0; j < bytesToConvert.length; j++ ) {
                int v = bytesToConvert[j] & 0xFF;
                hexChars[j * 2] = HEX_DIGITS[v >>> 4];
                hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
            }

            String newUuid = new String(hexChars);
            //// END OF CONVERSION CODE

            StringBuilder uuidString = new StringBuilder();
            // Splits the 32 characters as 8-4-4-4-12, giving a 36-character dashed UUID.
            uuidString.append(newUuid.substring(0, 8));
            uuidString.append("-");
            uuidString.append(newUuid.substring(8, 12));
            uuidString.append("-");
            uuidString.append(newUuid.substring(12, 16));
            uuidString.append("-");
            uuidString.append(newUuid.substring(16, 20));
            uuidString.append("-");
            uuidString.append(newUuid.substring(20, 32));
            beacon.proximityUuid = uuidString.toString();
        }

        // Index 31 is read next, so the array must be longer than 31 bytes.
        if (scanData.length <= 31) {
            return null;
        }

        //get manufacture id
        int manufacture_id = scanData[30] & 0xff;
        // Unless byte 31 holds 0x16, index 30 + manufacture_id + 2 is examined next and must be in
        // range.
        if (((scanData[31] & 0xff) != 0x16) && (30 + manufacture_id + 1 + 1 >= scanData.length)) {
            return null;
        }
        if (((scanData[31] & 0xff) == 0x16)) {
            // This layout reads up to index 59, so the length must exceed 59.
            if (scanData.length <= 59) {
                return null;
            }
            if (((scanData[32] & 0xff) == 0xe7) || ((scanData[33] & 0xff) == 0x80)) {
                int product_id = scanData[34] & 0xff;
                if (product_id == 0xA0) {
                    beacon.hardwareModelName = "A0";
                } else if (product_id == 0xB0) {
                    beacon.hardwareModelName = "B0";
                } else {
                    return null;
                }
                int firmware_version = scanData[35] & 0xff;
                if (firmware_version == 0x10) {
                    beacon.firmwareVersion = "1.0";
                } else if (firmware_version == 0x20) {
                    beacon.firmwareVersion = "2.0";
                } else {
                    return null;
                }
                // In this layout, model A0 with firmware 2.0 is rejected.
                if(beacon.hardwareModelName.equals("A0") && beacon.firmwareVersion.equals("2.0")){
                    return null;
                }
                beacon.batteryLevel = (scanData[52] & 0xff);

                // 0xff marks a missing reading and becomes Integer.MAX_VALUE. Other values are
                // offset by 10, so raw 35 gives 25.
                int temperature = (scanData[53] & 0xff);
                if (temperature == 0xff) {
                    beacon.temperature = Integer.MAX_VALUE;
                } else {
                    beacon.temperature = temperature - 10;
                }

                int brightness1 = (scanData[54] & 0xff);
                int brightness2 = (scanData[59] & 0xff);

                // 0xff in the first byte marks a missing reading and becomes Integer.MAX_VALUE,
                // stored as a double.
                if (brightness1 == 0xff) {
                    beacon.brightnessLux = (double) Integer.MAX_VALUE;
                } else {
                    beacon.brightnessLux = decodeBrightnessLux(brightness1, brightness2);
                }

                // 24-bit little-endian count: bytes 0x10, 0x27, 0x00 give 10000.
                beacon.accelerometerCount = (scanData[55] & 0xff) + ((scanData[56] & 0xff) << 8) + ((scanData[57] & 0xff) << 16);

                // 0xff marks a missing reading and becomes DISABLED.
                int movingState = (scanData[58] & 0xff);
                if (movingState == 0xff) {
                    beacon.movingState = MovingState.DISABLED;
                } else {
                    beacon.movingState = MovingState.fromCode(movingState);
                }
            } else {
                return null;
            }
        } else if (((scanData[30 + manufacture_id + 1 + 1] & 0xff) == 0x16)) {
            // With base = 30 + manufacture_id + 1, the last byte read is base + 26, which must be
            // a valid index.
            if (30 + manufacture_id + 1 + 5 + 13 + 8 >= scanData.length) {
                return null;
            }
            if (((scanData[30 + manufacture_id + 1 + 2] & 0xff) == 0xe7) || ((scanData[30 + manufacture_id + 1 + 3] & 0xff) == 0x80)) {
                int product_id = scanData[30 + manufacture_id + 1 + 4] & 0xff;
                if (product_id == 0xA0) {
                    beacon.hardwareModelName = "A0";
                } else if (product_id == 0xB0) {
                    beacon.hardwareModelName = "B0";
                } else {
                    return null;
                }
                int firmware_version = scanData[30 + manufacture_id + 1 + 5] & 0xff;
                if (firmware_version == 0x10) {
                    beacon.firmwareVersion = "1.0";
                } else if (firmware_version == 0x20) {
                    beacon.firmwareVersion = "2.0";
                } else {
                    return null;
                }

                // In this layout, only model B0 with firmware 2.0 is accepted. Any other pair
                // yields null.
                if(beacon.hardwareModelName.equals("B0") && beacon.firmwareVersion.equals("2.0")){
                    beacon.batteryLevel = (scanData[30 + manufacture_id + 1 + 5 + 13 + 1] & 0xff);

                    // Same encoding as the fixed layout: 0xff means no reading, otherwise the raw
                    // value minus 10.
                    int temperature = (scanData[30 + manufacture_id + 1 + 5 + 13 + 2] & 0xff);
                    if (temperature == 0xff) {
                        beacon.temperature = Integer.MAX_VALUE;
                    } else {
                        beacon.temperature = temperature - 10;
                    }

                    int brightness1 = (scanData[30 + manufacture_id + 1 + 5 + 13 + 3] & 0xff);
                    int brightness2 = (scanData[30 + manufacture_id + 1 + 5 + 13 + 4] & 0xff);

                    if (brightness1 == 0xff) {
                        beacon.brightnessLux = (double) Integer.MAX_VALUE;
                    } else {
                        beacon.brightnessLux = decodeBrightnessLux(brightness1, brightness2);
                    }

                    // Same 24-bit little-endian encoding as the fixed layout.
                    beacon.accelerometerCount = (scanData[30 + manufacture_id + 1 + 5 + 13 + 5] & 0xff) + ((scanData[30 + manufacture_id + 1 + 5 + 13 + 6] & 0xff) << 8) + ((scanData[30 + manufacture_id + 1 + 5 + 13 + 7] & 0xff) << 16);

                    int movingState = (scanData[30 + manufacture_id + 1 + 5 + 13 + 8] & 0xff);
                    if (movingState == 0xff) {
                        beacon.movingState = MovingState.DISABLED;
                    } else {
                        beacon.movingState = MovingState.fromCode(movingState);
                    }
                }else{
                    return null;
                }
            } else {
                return null;
            }
        }
        // runningAverageRssi is still null here, so the raw rssi is used. This must run before
        // runningAverageRssi is set to 0.0 below, because an rssi of 0 gives distance -1 and
        // PROXIMITY_UNKNOWN.
        beacon.distance = calculateDistance(beacon.measuredPower,
                beacon.runningAverageRssi != null ? beacon.runningAverageRssi : beacon.rssi);
        beacon.proximity = proximityFromDistance(beacon.distance);
        beacon.remainingLifetime = 0;
        beacon.runningAverageRssi = 0.0;

        return beacon;
    }

    /**
     * A negative distance, such as the -1 from calculateDistance, is UNKNOWN. Below 0.5 m is
     * IMMEDIATE, 0.5 to 4.0 m inclusive is NEAR, and anything beyond is FAR.
     */
    private static Proximity proximityFromDistance(double distance) {
        if (distance < 0.0) {
            return Proximity.PROXIMITY_UNKNOWN;
        } else if (distance < 0.5) {
            return Proximity.PROXIMITY_IMMEDIATE;
        } else if (distance <= 4.0) {
            return Proximity.PROXIMITY_NEAR;
        } else {
            return Proximity.PROXIMITY_FAR;
        }
    }

    private static double decodeBrightnessLux(int b1, int b2){
        // b1 / 16 is integer division: the upper nibble of b1 picks a power of two, and the lower
        // nibbles of b1 and b2 form the mantissa. Example: b1 0x25 and b2 0x08 give 4 * 88 * 0.045
        // = 15.84.
        return Math.pow(2.0, b1 / 16) * (b1 % 16 * 16 + b2 % 16) * (0.045);
    }

    /**
     * Returns the MAC address of the beacon as device address
     *
     * @return The MAC address of the beacon
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Returns the beacon moving state
     *
     * @return Moving state
     */
    public MovingState getMovingState() {
        return movingState;
    }

    /**
     * Returns the beacon battery level
     *
     * @return Battery level
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Returns the beacon hardware model name
     *
     * @return Hardware model name
     */
    public String getHardwareModelName() {
        return hardwareModelName;
    }

    /**
     * Returns the beacon firmware version
     *
     * @return Firmware version
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Beacon Temperature
     *
     * @return Temperature
     */
    public Integer getTemperature() {
        return temperature;
    }

    /**
     * Beacon Brightness
     *
     * @return Brightness [lux]
     */
    public Double getBrightnessLux() {
        return brightnessLux;
    }

    /**
     * Beacon Accelerometer count
     *
     * @return Count value
     */
    public int getAccelerometerCount() {
        return accelerometerCount;
    }

    /**
     * Sets beacons accelerometer count
     */
    protected void setAccelerometerCount(int accelerometerCount) {
        this.accelerometerCount = accelerometerCount;
    }

    /**
     * Returns the distance to the beacon
     *
     * @return The distance (in meters) to the beacon
     */
    public double getDistance() {
        // Computed on first access and cached afterwards.
        if (distance == null) {
            distance = calculateDistance(measuredPower,
                    (this.runningAverageRssi != null ? runningAverageRssi : rssi));
        }
        return distance;
    }

    /**
     * Returns the proximity to the beacon
     *
     * @return The proximity {@see Beacon#Proximity}
     */
    public Proximity getProximity() {
        if (this.proximity == null) {
            this.proximity = proximityFromDistance(this.getDistance());
        }

        return this.proximity;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Returns the 1m power setting for the beacon
     *
     * @return 1m power
     */
    public int getMeasuredPower() {
        return measuredPower;
    }

    public Integer getMajor() {
        return major;
    }

    protected void setMinor(int minor) {
        this.minor = minor;
    }

    public Integer getMinor() {
        return minor;
    }

    protected void setMajor(int major) {
        this.major = major;
    }

    /**
     * Returns the universally unique identifier of the beacon
     *
     * @return The uuid of the beacon in format 01234567-0123-0123-0123-0123456789abcdef
     */
    public String getProximityUuid() {
        return proximityUuid;
    }

    /**
     * Returns the beacon base settings
     *
     * @return The beacon base settings
     */
    public BaseSettings getBaseSettings() {
        return baseSettings;
    }

    /**
     * Set beacon base settings
     *
     * @param baseSettings base settings
     */
    protected void setBaseSettings(BaseSettings baseSettings) {
        this.baseSettings = baseSettings;
    }

    /**
     * Returns the beacon SensorSettings
     *
     * @return The sensor settings
     * @see SensorSettings
     */
    public SensorSettings getSensorSettings() {
        return sensorSettings;
    }

    /**
     * Set beacon sensor settings
     *
     * @param sensorSettings sensor settings
     */
    protected void setSensorSettings(SensorSettings sensorSettings) {
        this.sensorSettings = sensorSettings;
    }

    /**
     * Sets the universally unique id of the beacon
     *
     * @param proximityUuid The uuid of the beacon in format
     *                      01234567-0123-0123-0123-0123456789abcdef
     */
    protected void setProximityUuid(String proximityUuid) {
        this.proximityUuid = proximityUuid;
    }

    /**
     * Identity is major, minor and UUID only. MAC address, rssi and sensor readings do not count.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Beacon)) {
            return false;
        }

        Beacon otherBeacon = (Beacon) object;

        return Objects.equals(otherBeacon.major, major) && Objects.equals(otherBeacon.minor, minor)
                && Objects.equals(otherBeacon.proximityUuid, proximityUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, proximityUuid);
    }

    /**
     * A shallow copy: the settings objects are shared with the original.
     */
    @Override
    public Beacon clone() throws CloneNotSupportedException {
        return (Beacon) super.clone();
    }

    @Override
    public String toString() {
        return "Beacon{" +
                "major=" + major +
                ", minor=" + minor +
                ", proximityUuid='" + proximityUuid + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", rssi=" + rssi +
                ", batteryLevel=" + batteryLevel +
                ", remainingLifetime=" + remainingLifetime +
                ", hardwareModelName='" + hardwareModelName + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", temperature=" + temperature +
                ", brightnessLux=" + brightnessLux +
                ", accelerometerCount=" + accelerometerCount +
                ", distance=" + distance +
                ", proximity=" + proximity +
                ", measuredPower=" + measuredPower +
                ", movingState=" + movingState +
                ", runningAverageRssi=" + runningAverageRssi +
                ", baseSettings=" + baseSettings +
                ", sensorSettings=" + sensorSettings +
                '}';
    }

    /**
     * Method used to roughly calculate the pseudo distance to the beacon
     *
     * @param measuredPower the measured power at 1m distance from the beacon as broadcast by the beacon
     * @param rssi          the RSSI received at the scanning device
     * @return A double value representing the distance in meters (-1 if rssi is 0)
     */
    static double calculateDistance(int measuredPower, double rssi) {
        // An rssi of 0 means no reading. The returned -1 maps to PROXIMITY_UNKNOWN.
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        // Both values are negative dBm, so a ratio below 1 means a stronger signal than at 1 m.
        // Example: rssi -50 and measured -60 give 0.833^10, about 0.16 m.
        double ratio = rssi / measuredPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }

        // At ratio 1.0, where rssi equals measured power, this gives 0.89976 + 0.111, about 1.01
        // m.
        return (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
    }

    /**
     * The byte argument is unused. This gives package code access to the private parcel
     * constructor.
     */
    Beacon(Parcel in, byte b) {
        this(in);
    }
}
