/*
 * Turns one BLE scan record into a Beacon, or null when no supported layout is found. parse splits
 * the raw record into length-prefixed AD structures, and groupFrames files the recognised ones
 * into an AdvFrames holder. buildBeacon then picks a layout parser from which frames are present,
 * and stamps RSSI, distance, proximity and MAC onto the result. The layout parsers share small
 * decoders for settings bytes, temperature, brightness level, moving state and serial numbers. Two
 * encrypted frame kinds are paired across scans through the two shared maps. The first frame of a
 * pair stores itself and yields null; a later frame of the other kind with the same serial finds
 * it, copies fields from it and is returned.
 */
package com.midarel.beacon.kit;

import android.util.Log;

import com.midarel.beacon.kit.constants.EnergySavingMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses one BLE scan result (address, RSSI, raw scan record) into a Beacon. The two maps are
 * shared across parser instances; a lookup in one and the store in the other run under both
 * locks, taken A then B, so they are one step.
 */
class BeaconParser {
    /**
     * Per-scan inputs, set once by the constructor and only read afterwards; address ends up in
     * macAddress and rssi in the Beacon's rssi.
     */
    private String address;
    private int rssi;
    private byte[] scanRecord;
    /**
     * Written by the encrypted 0x41 branch of parseAppleFrameB when no partner is found, and read
     * by the encrypted 0x42 branch of parseFrameB.
     */
    private final Map<String, Beacon> beaconsByIdA;
    /**
     * Written by the encrypted 0x42 branch of parseFrameB when no partner is found, and read by
     * the encrypted 0x41 branch of parseAppleFrameB.
     */
    private final Map<String, Beacon> beaconsByIdB;
    //加密密钥对应的盒子
    private HashMap<String,byte[]> encryptionKeys;
    /**
     * When false, buildBeacon drops frames whose only recognised part is the E8 80 service data,
     * before parseFrameC runs.
     */
    private boolean allowEncrypted;
    /**
     * When false, a frame with the manufacturer block but neither E7 80 nor E7 81 service data
     * yields null instead of a UUID/major/minor-only Beacon.
     */
    private boolean supportStandardIBeacon;

    /**
     * Keeps the references exactly as given, so entries the parser stores land in the caller's
     * maps and are seen by every parser built over the same maps.
     */
    public BeaconParser(String address,int rssi, byte[] scanRecord, Map<String, Beacon> beaconsByIdA, Map<String, Beacon> beaconsByIdB
            ,HashMap<String,byte[]> encryptionKeys,boolean allowEncrypted,boolean supportStandardIBeacon) {
        this.address = address;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.beaconsByIdA = beaconsByIdA;
        this.beaconsByIdB = beaconsByIdB;
        this.encryptionKeys = encryptionKeys;
        this.allowEncrypted = allowEncrypted;
        this.supportStandardIBeacon = supportStandardIBeacon;
    }
    
    /**
     * Each call re-splits scanRecord from scratch. The result is null when the record is null, has
     * no AD structures, or no layout parser accepts it.
     */
    public Beacon parse() {
    	return buildBeacon(parseAdvertisement(scanRecord));
    }

    /**
     * Priority when several frames are present: manufacturer block plus E7 80 beats manufacturer
     * block plus E7 81, which beats the bare manufacturer block. Without a manufacturer block, E7
     * 81 beats E8 80. A record holding both E7 81 and E8 80 is therefore never parsed as E8 80.
     */
    private Beacon buildBeacon(AdvFrames frames) {
        Beacon beacon = null;
        // groupFrames returns null only for a null scan record or one with no AD structures at
        // all.
        if(frames == null) return  null;
        if(frames.appleData != null){
            if(frames.serviceDataA != null){
                beacon = parseFrameA(frames);
            } else if(frames.serviceDataB != null){
                beacon = parseAppleFrameB(frames);
            } else if(supportStandardIBeacon){
                beacon = parseAppleFrame(frames);
            } else {
                return null;
            }
        } else {
            if(frames.serviceDataB != null){
                beacon = parseFrameB(frames);
            } else if(frames.serviceDataC != null){
              // parseFrameC is reached only when allowEncrypted is set.
              if(!allowEncrypted) return null;
                beacon = parseFrameC(frames);
            } else {
                return null;
            }
        }
        // The shared fields are filled here rather than in each parser, so every non-null result
        // carries the scan's RSSI and MAC address.
        if(beacon != null){
        	beacon.rssi = rssi;
        	// Distance comes from whatever measuredPower the chosen parser left. parseFrameC never
        	// sets it, so the Beacon's initial value is used there.
        	beacon.distance = BeaconUtils.calculateAccuracy(beacon.measuredPower,rssi);
      		beacon.proximity = toProximity(beacon.distance);
      		beacon.macAddress = address;
        }
        return beacon;
    }

  /**
   * 不含服务数据的标准 iBeacon 广播: UUID, major, minor and measured power only.
   */
  private Beacon parseAppleFrame(AdvFrames frames) {
    // Only the length and byte 5 are checked here, because groupFrames already matched bytes 1 to
    // 4. Byte 5 is 0x15 (21), the number of bytes that follow: 16 for the UUID, 2 for major, 2 for
    // minor and 1 for power.
    if(frames.appleData.length < 27 || (frames.appleData[5] & 0xFF) != 0x15) return null;
    Beacon beacon = new Beacon();
    // Kept as a signed byte, so 0xC5 becomes -59.
    beacon.measuredPower = frames.appleData[26];
    String uuidStr = BeaconUtils.bytesToHex(java.util.Arrays.copyOfRange(frames.appleData, 6, 22));
    // Expects the 16 UUID bytes as 32 hex characters and groups them 8-4-4-4-12.
    beacon.proximityUuid = (uuidStr.substring(0,8) + "-" + uuidStr.substring(8,12) + "-" + uuidStr.substring(12,16)
        + "-" + uuidStr.substring(16,20) + "-" + uuidStr.substring(20,32)).toUpperCase();
    // Big-endian, so bytes 0x01 0x2C give major 300. Minor at 24 and 25 is read the same way.
    beacon.major = ((frames.appleData[22] & 0xFF) << 8) + (frames.appleData[23] & 0xFF);
    beacon.minor = ((frames.appleData[24] & 0xFF) << 8) + (frames.appleData[25] & 0xFF);
    return beacon;
  }

  /**
   * iBeacon 与 E7 81 服务数据组合的广播
   * @param frames 广播结构
   * @return 解析后的对象，空为解析失败
   */
  private Beacon parseAppleFrameB(AdvFrames frames) {
    // Each array holds a whole AD structure including its length byte, so index 0 is the length
    // and index 1 is the AD type.
    if(frames == null || frames.appleData == null || frames.serviceDataB == null)return  null;
    // 27 bytes covers the manufacturer block through measured power at index 26. 7 bytes covers
    // the E7 81 header through the layout byte at index 6.
    if(frames.appleData.length < 27 || frames.serviceDataB.length < 7) return null;
    Beacon beacon = new Beacon();
    // groupFrames already matched bytes 2 to 4, so in practice only the 0x15 check at byte 5 can
    // reject here.
    if((frames.appleData[2] & 0xFF) != 0x4c) return  null;
    if((frames.appleData[3] & 0xFF) != 0x00) return  null;
    if((frames.appleData[4] & 0xFF) != 0x02) return  null;
    if((frames.appleData[5] & 0xFF) != 0x15) return  null;
    //校验通过
    beacon.measuredPower = frames.appleData[26];
    //解析UUID
    byte[] uuid = new byte[16];
    System.arraycopy(frames.appleData,6,uuid,0,16);
    String uuidStr = BeaconUtils.bytesToHex(uuid);
    StringBuilder sb = new StringBuilder();
    sb.append(uuidStr.substring(0,8)).append("-");
    sb.append(uuidStr.substring(8,12)).append("-");
    sb.append(uuidStr.substring(12,16)).append("-");
    sb.append(uuidStr.substring(16,20)).append("-");
    sb.append(uuidStr.substring(20,32));
    beacon.proximityUuid = sb.toString().toUpperCase();
    //service  data
    //product
    if((frames.serviceDataB[2] & 0xFF) != 0xE7 || (frames.serviceDataB[3] & 0xFF) != 0x81) return beacon;
    // The model byte is printed as unpadded uppercase hex, so 0xB0 gives "B0", while a byte below
    // 0x10 gives a single character.
    beacon.hardwareModelName = Integer.toHexString(frames.serviceDataB[4] & 0xff).toUpperCase();
    // High nibble becomes the major version and low nibble the minor version: 0x31 = 49 gives
    // 49/16 = 3 and 49%16 = 1, so "3.1".
    int version = frames.serviceDataB[5] & 0xff;
    beacon.firmwareVersion = Integer.toHexString(version / 16).toUpperCase() + "."
        + Integer.toHexString(version % 16).toUpperCase();
      // Bits 4 to 6 of byte 6 choose the layout. For example, 0x41 & 0x70 = 0x40.
      switch (frames.serviceDataB[6] & 0x70) {
          case 0x40:
             // The whole byte must be exactly 0x41. A byte of 0xC1 also masks to 0x40 but falls
             // through to the null return below.
             if((frames.serviceDataB[6] & 0xff) == 0x41){
               if(!isSupportedModel(beacon)) return null;
               if(frames.serviceDataB.length < 27) return null;
                 //加密广播
                 if((frames.serviceDataB[9] & 0xff) == 0 && (frames.serviceDataB[10] & 0xff) == 0) return null;
                 // Bytes 7 and 8 select the key. lookupKey turns them into a hex string for the
                 // table lookup.
                 byte[] boxId = new byte[2];
                 System.arraycopy(frames.serviceDataB,7,boxId,0,boxId.length);
                 byte[] key = lookupKey(boxId,encryptionKeys);
                 // Exactly 14 key bytes are required, because two bytes from the frame are
                 // appended to make a 16-byte key.
                 if(key == null || key.length != 14) return null;
                 //第一个16 字节
                 byte[] message = new byte[16];
                 // The 16 encrypted bytes run from index 11 to 26, which is why the length must be
                 // at least 27.
                 System.arraycopy(frames.serviceDataB,11,message,0,message.length);
                 //第二个16 字节
                 byte[] dk = new byte[16];
                 // Key layout: the 14 table bytes at 0 to 13, then frame bytes 9 and 10 at 14 and
                 // 15.
                 System.arraycopy(key,0,dk,0,key.length);
                 System.arraycopy(frames.serviceDataB,9,dk,14,2);
                 byte[] data = BeaconUtils.decrypt(message, dk);
                 byte[] serialBytes = new byte[3];
                 System.arraycopy(data,0,serialBytes,0,serialBytes.length);
                 beacon.serialNumber = formatId(serialBytes);
                 // Decrypted layout for this kind: serial at 0 to 2, major at 6 and 7, minor at 8
                 // and 9, battery at 10, settings at 11 and 12, check byte at 15.
                 beacon.major = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);
                 beacon.minor = ((data[8] & 0xFF) << 8) + (data[9] & 0xFF);
                 beacon.batteryLevel = data[10] & 0xFF;
                 // Each decoded setting is written twice, into the BaseSettings object and into
                 // the matching Beacon fields.
                 FrameParams iSettings = parseSettings(data[11], data[12]);
                 BaseSettings s = new BaseSettings();
                 s.setTransmitPower(BeaconUtils.toTransmitPower(iSettings.txPowerLevel));
                 beacon.transmitPower = BeaconUtils.toTransmitPower(iSettings.txPowerLevel);
                 s.setAdvertisingInterval(BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel));
                 beacon.advertisingInterval = BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel);
                 beacon.baseSettings = s;
                 beacon.bit7Flag = iSettings.bit7Set;
                 beacon.bit6Flag = iSettings.bit6Set;
                 beacon.lightSensorEnabled = iSettings.bit5Set;
                 beacon.energySavingMode = toEnergySavingMode(beacon.lightSensorEnabled);
                 //校验数据
                 int crc = CRC8.compute(serialBytes);
                 int crcData = data[15] & 0xff;
                 if(crcData != crc) return null;
                 //校验id 是否有同名
                 synchronized (beaconsByIdA){
                     synchronized (beaconsByIdB){
                         // A partner stored earlier by parseFrameB supplies the sensor readings
                         // and measuredPower that this frame kind does not carry.
                         Beacon oldBeacon = beaconsByIdB.get(beacon.serialNumber);
                         if(oldBeacon != null){
                             beacon.serialNumber = oldBeacon.serialNumber;
                             beacon.batteryLevel = oldBeacon.batteryLevel;
                             beacon.temperature = oldBeacon.temperature;
                             beacon.brightnessLux = oldBeacon.brightnessLux;
                             beacon.accelerometerCount = oldBeacon.accelerometerCount;
                             beacon.movingState = oldBeacon.movingState;
                             beacon.measuredPower = oldBeacon.measuredPower;
                             // This break leaves the switch, not just the lock blocks, so control
                             // reaches the final return and the merged beacon is returned. When no
                             // partner is found, this frame is stored in A for a later parseFrameB
                             // call to find.
                             break;
                         } else beaconsByIdA.put(beacon.serialNumber,beacon);
                     }
                 }
                 // Reached only after storing this frame as the first half of a pair.
                 return null;
             }
             // Any other byte in the 0x40 group yields null.
             return null;
          // In this layout, bytes 9 and 10 both zero mean a plain payload; any other value means
          // encrypted.
          case 0x10:
              if(!isSupportedModel(beacon)) return null;
              // 11 bytes are enough to read the flag bytes at 9 and 10 before the branch checks
              // the longer length it needs.
              if(frames.serviceDataB.length < 11) return null;
              if((frames.serviceDataB[9] & 0xff) == 0 && (frames.serviceDataB[10] & 0xff) == 0){
                  //未加密
                  if(frames.serviceDataB.length < 24) return null;
                  byte[] serialBytes = new byte[3];
                  System.arraycopy(frames.serviceDataB,11,serialBytes,0,serialBytes.length);
                  beacon.serialNumber = formatId(serialBytes);
                  // Bytes 14 to 16 between the serial and major are not read.
                  beacon.major = ((frames.serviceDataB[17] & 0xFF) << 8) + (frames.serviceDataB[18] & 0xFF);
                  beacon.minor = ((frames.serviceDataB[19] & 0xFF) << 8) + (frames.serviceDataB[20] & 0xFF);
                  beacon.batteryLevel = frames.serviceDataB[21] & 0xFF;
                  FrameParams iSettings = parseSettings(frames.serviceDataB[22], frames.serviceDataB[23]);
                  BaseSettings s = new BaseSettings();
                  s.setTransmitPower(BeaconUtils.toTransmitPower(iSettings.txPowerLevel));
                  beacon.transmitPower = BeaconUtils.toTransmitPower(iSettings.txPowerLevel);
                  s.setAdvertisingInterval(BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel));
                  beacon.advertisingInterval = BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel);
                  beacon.baseSettings = s;
                  beacon.bit7Flag = iSettings.bit7Set;
                  beacon.bit6Flag = iSettings.bit6Set;
                  beacon.lightSensorEnabled = iSettings.bit5Set;
                  beacon.energySavingMode = toEnergySavingMode(beacon.lightSensorEnabled);
                  // This layout carries no motion data, so motion is reported as disabled with a
                  // zero count.
                  beacon.movingState = Beacon.MovingState.DISABLED;
                  beacon.accelerometerCount = 0;
              } else {
                  //加密
                  if(frames.serviceDataB.length < 27) return null;
                  byte[] boxId = new byte[2];
                  System.arraycopy(frames.serviceDataB,7,boxId,0,boxId.length);
                  byte[] key = lookupKey(boxId,encryptionKeys);
                  if(key == null || key.length != 14) return null;
                  //第一个16 字节
                  byte[] message = new byte[16];
                  System.arraycopy(frames.serviceDataB,11,message,0,message.length);
                  //第二个16 字节
                  byte[] dk = new byte[16];
                  System.arraycopy(key,0,dk,0,key.length);
                  System.arraycopy(frames.serviceDataB,9,dk,14,2);
                  byte[] data = BeaconUtils.decrypt(message, dk);
                  byte[] serialBytes = new byte[3];
                  System.arraycopy(data,0,serialBytes,0,serialBytes.length);
                  beacon.serialNumber = formatId(serialBytes);
                  beacon.major = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);
                  beacon.minor = ((data[8] & 0xFF) << 8) + (data[9] & 0xFF);
                  beacon.batteryLevel = data[10] & 0xFF;
                  FrameParams iSettings = parseSettings(data[11], data[12]);
                  BaseSettings s = new BaseSettings();
                  s.setTransmitPower(BeaconUtils.toTransmitPower(iSettings.txPowerLevel));
                  beacon.transmitPower = BeaconUtils.toTransmitPower(iSettings.txPowerLevel);
                  s.setAdvertisingInterval(BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel));
                  beacon.advertisingInterval = BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel);
                  beacon.baseSettings = s;
                  beacon.bit7Flag = iSettings.bit7Set;
                  beacon.bit6Flag = iSettings.bit6Set;
                  beacon.lightSensorEnabled = iSettings.bit5Set;
                  beacon.energySavingMode = toEnergySavingMode(beacon.lightSensorEnabled);
                  beacon.movingState = Beacon.MovingState.DISABLED;
                  beacon.accelerometerCount = 0;
                  //校验数据
                  int crc = CRC8.compute(serialBytes);
                  int crcData = data[15] & 0xff;
                  if(crcData != crc) return null;
              }
              // Unlike the 0x41 branch, this one returns its beacon directly, without pairing
              // through the maps.
              break;
          case 0x30:
              if(!isSupportedModel(beacon)) return null;
              // The layout's last byte is the moving state at index 25.
              if(frames.serviceDataB.length < 26) return null;

              if(beacon.hardwareModelName.equals("F0")){
                Log.i("test",beacon.hardwareModelName+" ---"+beacon.firmwareVersion);
              }

              // In this layout the serial starts right after the layout byte, at index 7.
              byte[] serialBytes = new byte[3];
              System.arraycopy(frames.serviceDataB,7,serialBytes,0,serialBytes.length);
              beacon.serialNumber = formatId(serialBytes);
              beacon.major = ((frames.serviceDataB[13] & 0xFF) << 8) + (frames.serviceDataB[14] & 0xFF);
              beacon.minor = ((frames.serviceDataB[15] & 0xFF) << 8) + (frames.serviceDataB[16] & 0xFF);
              beacon.batteryLevel = frames.serviceDataB[17] & 0xFF;
              FrameParams iSettings = parseSettings(frames.serviceDataB[18], frames.serviceDataB[19]);
              BaseSettings s = new BaseSettings();
              s.setTransmitPower(BeaconUtils.toTransmitPower(iSettings.txPowerLevel));
              beacon.transmitPower = BeaconUtils.toTransmitPower(iSettings.txPowerLevel);
              s.setAdvertisingInterval(BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel));
              beacon.advertisingInterval = BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel);
              beacon.baseSettings = s;
              beacon.bit7Flag = iSettings.bit7Set;
              beacon.bit6Flag = iSettings.bit6Set;
              beacon.lightSensorEnabled = iSettings.bit5Set;
              beacon.energySavingMode = toEnergySavingMode(beacon.lightSensorEnabled);
              beacon.temperature = decodeTemperature(frames.serviceDataB[20]);
              beacon.brightnessLux = decodeLevel(frames.serviceDataB[21], frames.serviceDataB[22]);
              // Little-endian, so bytes 0x10 0x02 give 16 + 2*256 = 528.
              beacon.accelerometerCount = (frames.serviceDataB[23] & 0xFF)
                      + ((frames.serviceDataB[24] & 0xFF) << 8);
              beacon.movingState = decodeMovingState(frames.serviceDataB[25]);
              break;
          // Layout groups 0x00, 0x20, 0x50, 0x60 and 0x70 are not parsed when the manufacturer
          // block is present.
          default:
              return null;
      }
    return beacon;
  }

  /**
   * 仅含 E7 81 服务数据的广播
   * @param frames 广播结构
   * @return 解析后的对象
   */
  private Beacon parseFrameB(AdvFrames frames) {
    Beacon beacon = null;
    if(frames != null && frames.serviceDataB != null){
      beacon = new Beacon();
      // groupFrames guarantees E7 81 here as well, so the empty-beacon return is not reached
      // through buildBeacon.
      if((frames.serviceDataB[2] & 0xFF) != 0xE7 || (frames.serviceDataB[3] & 0xFF) != 0x81) return beacon;
        // Needed before reading the model, version and layout bytes at 4 to 6.
        if(frames.serviceDataB.length < 7) return null;
        beacon.hardwareModelName = Integer.toHexString(frames.serviceDataB[4] & 0xff).toUpperCase();
        int version = frames.serviceDataB[5] & 0xff;
        beacon.firmwareVersion = Integer.toHexString(version / 16).toUpperCase() + "."
            + Integer.toHexString(version % 16).toUpperCase();
        switch (frames.serviceDataB[6] & 0x70){
            case 0x40:
                // The whole byte must be exactly 0x42. Other bytes in the 0x40 group return null.
                if((frames.serviceDataB[6] & 0xff) == 0x42){
                    //检测版本跟pid是否支持
                    if(!isSupportedModel(beacon)) return null;
                    if(frames.serviceDataB.length < 27) return null;
                    //对广播进行解密获取信息
                    if((frames.serviceDataB[9] & 0xff) == 0 && (frames.serviceDataB[10] & 0xff) == 0) return  null;
                    byte[] boxId = new byte[2];
                    System.arraycopy(frames.serviceDataB, 7, boxId, 0, boxId.length);
                    byte[] key = lookupKey(boxId, encryptionKeys);
                    if (key == null || key.length != 14) return null;
                    //第一个16 字节
                    byte[] message = new byte[16];
                    System.arraycopy(frames.serviceDataB, 11, message, 0, message.length);
                    //第二个16 字节
                    byte[] dk = new byte[16];
                    System.arraycopy(key, 0, dk, 0, key.length);
                    System.arraycopy(frames.serviceDataB, 9, dk, 14, 2);
                    byte[] data = BeaconUtils.decrypt(message, dk);

                    byte[] serialBytes = new byte[3];
                    System.arraycopy(data,0,serialBytes,0,serialBytes.length);
                    beacon.serialNumber = formatId(serialBytes);
                    // Decrypted layout for this kind: serial at 0 to 2, battery at 3, settings at
                    // 4 and 5, temperature at 6, brightness at 7 and 8, two-byte motion count at 9
                    // and 10, moving state at 11, measured power at 12, check byte at 15.
                    beacon.batteryLevel = data[3] & 0xFF;
                    FrameParams iSettings = parseSettings(data[4], data[5]);
                    BaseSettings s = new BaseSettings();
                    s.setTransmitPower(BeaconUtils.toTransmitPower(iSettings.txPowerLevel));
                    beacon.transmitPower = BeaconUtils.toTransmitPower(iSettings.txPowerLevel);
                    s.setAdvertisingInterval(BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel));
                    beacon.advertisingInterval = BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel);
                    beacon.baseSettings = s;
                    beacon.bit7Flag = iSettings.bit7Set;
                    beacon.bit6Flag = iSettings.bit6Set;
                    beacon.lightSensorEnabled = iSettings.bit5Set;
                    beacon.energySavingMode = toEnergySavingMode(beacon.lightSensorEnabled);
                    beacon.temperature = decodeTemperature(data[6]);
                    beacon.brightnessLux = decodeLevel(data[7], data[8]);
                    beacon.accelerometerCount = (data[9] & 0xFF)
                            + ((data[10] & 0xFF) << 8);
                    beacon.movingState = decodeMovingState(data[11]);
                    beacon.measuredPower = data[12];
                    //校验数据
                    int crc = CRC8.compute(serialBytes);
                    int crcData = data[15] & 0xff;
                    if (crcData != crc) return null;
                    //校验id 是否有同名
                    synchronized (beaconsByIdA){
                        synchronized (beaconsByIdB){
                            // A partner stored earlier by parseAppleFrameB supplies the UUID,
                            // major and minor that this frame kind does not carry. Its battery
                            // value replaces the one just decrypted.
                            Beacon oldBeacon = beaconsByIdA.get(beacon.serialNumber);
                            if(oldBeacon != null){
                                beacon.serialNumber = oldBeacon.serialNumber;
                                beacon.major = oldBeacon.major;
                                beacon.minor = oldBeacon.minor;
                                beacon.proximityUuid = oldBeacon.proximityUuid;
                                beacon.batteryLevel = oldBeacon.batteryLevel;
                                // Leaves the switch and returns the merged beacon. When no partner
                                // is found, this frame is stored in B and null is returned below.
                                break;
                            } else beaconsByIdB.put(beacon.serialNumber,beacon);
                        }
                    }
                    return null;
                }
                return null;
            // The result of this layout has no UUID, major or minor, since no manufacturer block
            // is involved.
            case 0x20:
                if(!isSupportedModel(beacon)) return null;
                if(frames.serviceDataB.length < 11) return null;
                if((frames.serviceDataB[9] & 0xff) == 0 && (frames.serviceDataB[10] & 0xff) == 0){
                    //未加密
                    if(frames.serviceDataB.length < 24) return null;
                    byte[] serialBytes = new byte[3];
                    System.arraycopy(frames.serviceDataB,11,serialBytes,0,serialBytes.length);
                    beacon.serialNumber = formatId(serialBytes);
                    beacon.batteryLevel = frames.serviceDataB[14] & 0xFF;
                    FrameParams iSettings = parseSettings(frames.serviceDataB[15], frames.serviceDataB[16]);
                    BaseSettings s = new BaseSettings();
                    s.setTransmitPower(BeaconUtils.toTransmitPower(iSettings.txPowerLevel));
                    beacon.transmitPower = BeaconUtils.toTransmitPower(iSettings.txPowerLevel);
                    s.setAdvertisingInterval(BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel));
                    beacon.advertisingInterval = BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel);
                    beacon.baseSettings = s;
                    beacon.bit7Flag = iSettings.bit7Set;
                    beacon.bit6Flag = iSettings.bit6Set;
                    beacon.lightSensorEnabled = iSettings.bit5Set;
                    beacon.energySavingMode = toEnergySavingMode(beacon.lightSensorEnabled);
                    beacon.temperature = decodeTemperature(frames.serviceDataB[17]);
                    beacon.brightnessLux = decodeLevel(frames.serviceDataB[18], frames.serviceDataB[19]);
                    beacon.accelerometerCount = (frames.serviceDataB[20] & 0xFF)
                            + ((frames.serviceDataB[21] & 0xFF) << 8);
                    beacon.movingState = decodeMovingState(frames.serviceDataB[22]);
                    beacon.measuredPower = frames.serviceDataB[23];
                } else {
                    //加密
                    if(frames.serviceDataB.length < 27) return null;
                    byte[] boxId = new byte[2];
                    System.arraycopy(frames.serviceDataB,7,boxId,0,boxId.length);
                    byte[] key = lookupKey(boxId,encryptionKeys);
                    if(key == null || key.length != 14) return null;
                    //第一个16 字节
                    byte[] message = new byte[16];
                    System.arraycopy(frames.serviceDataB,11,message,0,message.length);
                    //第二个16 字节
                    byte[] dk = new byte[16];
                    System.arraycopy(key,0,dk,0,key.length);
                    System.arraycopy(frames.serviceDataB,9,dk,14,2);
                    byte[] data = BeaconUtils.decrypt(message, dk);
                    byte[] serialBytes = new byte[3];
                    System.arraycopy(data,0,serialBytes,0,serialBytes.length);
                    beacon.serialNumber = formatId(serialBytes);
                    beacon.batteryLevel = data[3] & 0xFF;
                    FrameParams iSettings = parseSettings(data[4], data[5]);
                    BaseSettings s = new BaseSettings();
                    s.setTransmitPower(BeaconUtils.toTransmitPower(iSettings.txPowerLevel));
                    beacon.transmitPower = BeaconUtils.toTransmitPower(iSettings.txPowerLevel);
                    s.setAdvertisingInterval(BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel));
                    beacon.advertisingInterval = BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel);
                    beacon.baseSettings = s;
                    beacon.bit7Flag = iSettings.bit7Set;
                    beacon.bit6Flag = iSettings.bit6Set;
                    beacon.lightSensorEnabled = iSettings.bit5Set;
                    beacon.energySavingMode = toEnergySavingMode(beacon.lightSensorEnabled);
                    beacon.temperature = decodeTemperature(data[6]);
                    beacon.brightnessLux = decodeLevel(data[7], data[8]);
                    beacon.accelerometerCount = (data[9] & 0xFF)
                            + ((data[10] & 0xFF) << 8);
                    beacon.movingState = decodeMovingState(data[11]);
                    beacon.measuredPower = data[12];
                    int crc = CRC8.compute(serialBytes);
                    int crcData = data[15] & 0xff;
                    if(crcData != crc) return null;
                }
                break;
            default:
                return null;
        }
    }
    return beacon;
  }

  /**
   * iBeacon 与 E7 80 服务数据组合的广播
   * @param frames 广播结构
   * @return 解析后的对象
   */
  private Beacon parseFrameA(AdvFrames frames) {
    if(frames == null || frames.appleData == null || frames.serviceDataA == null) return null;
    // Only these two sizes are accepted. The B0 1.0 layout additionally needs 31.
    if(frames.serviceDataA.length != 27 && frames.serviceDataA.length != 31) {
        return null;
    }
    // Needed so measured power at index 26 and the UUID at 6 to 21 are present.
    if(frames.appleData.length < 27) return null;
    Beacon beacon = new Beacon();
    if((frames.appleData[2] & 0xFF) != 0x4c) return null;
    if((frames.appleData[3] & 0xFF) != 0x00) return null;
    if((frames.appleData[4] & 0xFF) != 0x02) return null;
    if((frames.appleData[5] & 0xFF) != 0x15) return null;
    //校验通过
    beacon.measuredPower = frames.appleData[26];
    //解析UUID
    byte[] uuid = new byte[16];
    System.arraycopy(frames.appleData,6,uuid,0,16);
    String uuidStr = BeaconUtils.bytesToHex(uuid);
    StringBuilder sb = new StringBuilder();
    sb.append(uuidStr.substring(0,8)).append("-");
    sb.append(uuidStr.substring(8,12)).append("-");
    sb.append(uuidStr.substring(12,16)).append("-");
    sb.append(uuidStr.substring(16,20)).append("-");
    sb.append(uuidStr.substring(20,32));
    beacon.proximityUuid = sb.toString().toUpperCase();
    //service  data
    //product check
    if((frames.serviceDataA[2] & 0xFF) != 0xE7 || (frames.serviceDataA[3] & 0xFF) != 0x80) return null;
      beacon.hardwareModelName = Integer.toHexString(frames.serviceDataA[4] & 0xff).toUpperCase();
      int version = frames.serviceDataA[5] & 0xff;
      beacon.firmwareVersion = Integer.toHexString(version / 16).toUpperCase() + "."
          + Integer.toHexString(version % 16).toUpperCase();
    // Major and minor are read from the service data at 12 to 15, not from the manufacturer block.
    beacon.major = ((frames.serviceDataA[12] & 0xFF) << 8) + (frames.serviceDataA[13] & 0xFF);
    beacon.minor = ((frames.serviceDataA[14] & 0xFF) << 8) + (frames.serviceDataA[15] & 0xFF);
      // Model and version pick the payload layout. Any combination not listed below yields null.
      if(beacon.firmwareVersion.equals("1.0") && beacon.hardwareModelName.equals("A0")){
          // Six serial bytes at 16 to 21 are hex-formatted as they are, with no prefix.
          byte[] serialBytes = new byte[6];
          System.arraycopy(frames.serviceDataA, 16, serialBytes, 0, serialBytes.length);
          beacon.serialNumber = formatId(serialBytes);
          beacon.batteryLevel = frames.serviceDataA[22] & 0xFF;
          beacon.temperature = null;
          beacon.brightnessLux = null;
          beacon.accelerometerCount = 0;
          beacon.movingState = Beacon.MovingState.DISABLED;
      } else if(beacon.firmwareVersion.equals("1.0") && beacon.hardwareModelName.equals("B0")){
          // This layout reads up to index 29, so only the 31-byte form is accepted.
          if(frames.serviceDataA.length < 31) return null;
          byte[] serialBytes = new byte[6];
          System.arraycopy(frames.serviceDataA, 16, serialBytes, 0, serialBytes.length);
          beacon.serialNumber = formatId(serialBytes);
          beacon.batteryLevel = frames.serviceDataA[22] & 0xFF;
          beacon.temperature = decodeTemperature(frames.serviceDataA[23]);
          // The two brightness bytes are not adjacent: the level is at 24 and its low nibble at
          // 29.
          beacon.brightnessLux = decodeLevel(frames.serviceDataA[24], frames.serviceDataA[29]);
          // Three bytes, little-endian: 01 00 01 gives 1 + 65536 = 65537.
          beacon.accelerometerCount = (frames.serviceDataA[25] & 0xFF)
                  + ((frames.serviceDataA[26] & 0xFF) << 8)
                  + ((frames.serviceDataA[27] & 0xFF) << 16);
          beacon.movingState = decodeMovingState(frames.serviceDataA[28]);
      } else if(beacon.firmwareVersion.substring(0,1).equals("2")
              && beacon.hardwareModelName.equals("B0")) {
          // Matches any 2.x firmware on B0. The shared fields are a 3-byte serial at 16 to 18,
          // battery at 19, temperature at 20 and brightness at 21 and 22.
          byte[] serialBytes = new byte[3];
          System.arraycopy(frames.serviceDataA, 16, serialBytes, 0, serialBytes.length);
          beacon.serialNumber = formatId(serialBytes);
          beacon.batteryLevel = frames.serviceDataA[19] & 0xFF;
          beacon.temperature = decodeTemperature(frames.serviceDataA[20]);
          beacon.brightnessLux = decodeLevel(frames.serviceDataA[21], frames.serviceDataA[22]);
          // For 2.0 to 2.2, the motion count takes three bytes at 23 to 25 and the moving state is
          // at 26. Other 2.x versions except 2.3 leave the motion fields unset.
          if(beacon.firmwareVersion.equals("2.0") || beacon.firmwareVersion.equals("2.1") || beacon.firmwareVersion.equals("2.2")){
              beacon.accelerometerCount = (frames.serviceDataA[23] & 0xFF)
                      + ((frames.serviceDataA[24] & 0xFF) << 8)
                      + ((frames.serviceDataA[25] & 0xFF) << 16);
              beacon.movingState = decodeMovingState(frames.serviceDataA[26]);
          } else if(beacon.firmwareVersion.equals("2.3")){
              // For 2.3, the motion count shrinks to two bytes, which frees byte 26 for the
              // bit6Flag byte.
              beacon.accelerometerCount = (frames.serviceDataA[23] & 0xFF)
                      + ((frames.serviceDataA[24] & 0xFF) << 8);
              beacon.movingState = decodeMovingState(frames.serviceDataA[25]);
              beacon.bit6Flag = isNonZero(frames.serviceDataA[26]);
          }
      } else {
          return null;
      }
    return beacon;
  }

  /**
   * 检测pid 和hid 是否被支持
   * @param beacon 数据
   * @return true 支持，false 不支持
   */
  private boolean isSupportedModel(Beacon beacon) {
    // Exactly five model and version pairs are accepted: B0 and C0 at 3.0 or 3.1, and F0 at 0.1.
    // Callers must set hardwareModelName and firmwareVersion first.
    if((beacon.hardwareModelName.equals("B0") && beacon.firmwareVersion.equals("3.0"))
          ||(beacon.hardwareModelName.equals("B0") && beacon.firmwareVersion.equals("3.1"))
          ||(beacon.hardwareModelName.equals("C0") && beacon.firmwareVersion.equals("3.0"))
        ||(beacon.hardwareModelName.equals("C0") && beacon.firmwareVersion.equals("3.1"))
        ||(beacon.hardwareModelName.equals("F0") && beacon.firmwareVersion.equals("0.1"))){
        return  true;
    }
    return false;
  }

  /**
   * E8 80 服务数据广播
   * @param frames 广播协议包
   * @return beacon 对象，空为解析失败
   */
  private Beacon parseFrameC(AdvFrames frames) {
    if(frames == null) return null;
    if(frames.serviceDataC == null) return null;
    // The walk below reads up to index 24, so 25 bytes are needed.
    if(frames.serviceDataC.length < 25) return null;
    Beacon beacon = new Beacon();
    // Starts past the length, type and two ID bytes: model at 4, version at 5.
    int index = 4;
    //产品类型
    beacon.hardwareModelName = Integer.toHexString(frames.serviceDataC[index++] & 0xff).toUpperCase();
    //产品版本
    int version = frames.serviceDataC[index++] & 0xff;
    beacon.firmwareVersion = Integer.toHexString(version / 16).toUpperCase() + "."
        + Integer.toHexString(version % 16).toUpperCase();
    //KKID
    byte[] serialBytes = new byte[3];
    // Serial at 6 to 8. The jump that follows skips 9 to 11, so major starts at 12.
    System.arraycopy(frames.serviceDataC,index,serialBytes,0,serialBytes.length);
    beacon.serialNumber = formatId(serialBytes);
    index = index + serialBytes.length;
    //跳过3 个 byte 标记
    index = index + 3;
    //major
    beacon.major = ((frames.serviceDataC[index++] & 0xFF) << 8)
          + (frames.serviceDataC[index++] & 0xFF);
    //minor
    beacon.minor = ((frames.serviceDataC[index++] & 0xFF) << 8)
        + (frames.serviceDataC[index++] & 0xFF);
    // Battery is at 16. Java evaluates arguments left to right, so the settings call receives byte
    // 17 and then byte 18.
    beacon.batteryLevel = frames.serviceDataC[index++] & 0xFF;
    //settins
    FrameParams iSettings = parseSettings(frames.serviceDataC[index++],frames.serviceDataC[index++]);
    BaseSettings s = new BaseSettings();
    s.setTransmitPower(BeaconUtils.toTransmitPower(iSettings.txPowerLevel));
    beacon.transmitPower = BeaconUtils.toTransmitPower(iSettings.txPowerLevel);
    s.setAdvertisingInterval(BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel));
    beacon.advertisingInterval = BeaconUtils.toAdvertisingInterval(iSettings.intervalLevel);
    beacon.baseSettings = s;
    beacon.bit7Flag = iSettings.bit7Set;
    beacon.bit6Flag = iSettings.bit6Set;
    beacon.lightSensorEnabled = iSettings.bit5Set;
    beacon.energySavingMode = toEnergySavingMode(iSettings.bit5Set);
    //temperature
    beacon.temperature = decodeTemperature(frames.serviceDataC[index++]);
    // By the same left-to-right order, the level is byte 20 and the low-nibble byte is 21. The
    // little-endian motion count follows at 22 and 23, and the moving state at 24.
    beacon.brightnessLux = decodeLevel(frames.serviceDataC[index++],
        frames.serviceDataC[index++]);
    beacon.accelerometerCount  = (frames.serviceDataC[index++] & 0xFF)
          + ((frames.serviceDataC[index++] & 0xFF) << 8);
    //moving state
    beacon.movingState = decodeMovingState(frames.serviceDataC[index++]);
    // Only this layout sets sourceType; the other parsers leave the Beacon's initial value.
    beacon.sourceType = 1;
    return beacon;
  }


  private boolean isNonZero(byte b) {
	// Any nonzero byte counts as set, not just 0x01.
	return b != 0x00;
  }


  /**
   * A 3-byte serial gets a fixed six-character prefix, so short and long serials both come out as
   * 12 hex characters. Any length other than 3 or 6 yields null.
   */
  private String formatId(byte[] id) {
	  String hid = null;
      if (id.length == 3) {
        //可能是将一个短的KKID转换为长的
        hid = "0117C5" + BeaconUtils.bytesToHex(id);
      } else if (id.length == 6) {
        hid = BeaconUtils.bytesToHex(id);
      }
      return hid == null ? null : hid.toUpperCase();
  }
  	//解析设置字节
  	private FrameParams parseSettings(byte txValueLevel, byte eStateLevel) {
    // The first byte splits into nibbles and the second gives three flags. For example, 0x35 gives
    // power level 3 and interval level 5, and 0xA0 sets bit7 and bit5 but not bit6.
    FrameParams settings =  new FrameParams();
    //高 4 bit
    settings.txPowerLevel = (txValueLevel & 0xf0) >> 4;
    //底 4 bit
    settings.intervalLevel = (txValueLevel & 0xf);
    settings.bit7Set = (eStateLevel & 0x80) != 0;
    settings.bit6Set = (eStateLevel & 0x40) != 0;
    settings.bit5Set = (eStateLevel & 0x20) != 0;
    return  settings;
  }


  private Integer decodeTemperature(byte iTemperature){
    // Unsigned byte minus 10, so values run from -10 to 244: 0x1E (30) gives 20. The value 255
    // means no reading and becomes null.
    int rTemperature = iTemperature & 0xff;
    if(rTemperature == 255) return null;
    return rTemperature - 10;
  }


  private Beacon.MovingState decodeMovingState(byte movingLevel) {
    // The byte is passed as an unsigned code from 0 to 255.
    return Beacon.MovingState.fromCode(movingLevel & 0xff);
  }

  private Double decodeLevel(byte integraLevel, byte suffixLevel){
    // A first byte of 255 means no reading. Otherwise both bytes go to computeValue.
    int integral = integraLevel & 0xff;
    int suffix = suffixLevel & 0xff;
    if(integral == 255) return null;
    else return computeValue(integral,suffix);
  }

  private double computeValue(int l, int r){
    // The first byte's low nibble and the second byte's low nibble form an 8-bit mantissa, the
    // first byte's high nibble is a power-of-two exponent, and the scale is 0.045. For example, l
    // = 0x23 and r = 0x05 give (3*16 + 5) * 2^2 * 0.045 = 212 * 0.045 = 9.54.
    double result = (l% 16 * 16 + r % 16 )* Math.pow(2,l / 16) * 0.045;
    // Rounds through the decimal string form of the double, so the half-up rounding to 3 places
    // applies to the printed digits rather than the binary value.
    return new BigDecimal(Double.toString(result)).setScale(3,
        BigDecimal.ROUND_HALF_UP).doubleValue();
  }

  private Beacon.Proximity toProximity(double accuracy) {
    // Any negative value is unknown, below 0.5 is immediate, 0.5 up to and including 4.0 is near,
    // and anything above is far. For example, exactly 4.0 is near.
    if (accuracy < 0) {
      return Beacon.Proximity.PROXIMITY_UNKNOWN;
    }
    if (accuracy < 0.5) {
      return Beacon.Proximity.PROXIMITY_IMMEDIATE;
    }
    if (accuracy <= 4.0) {
      return Beacon.Proximity.PROXIMITY_NEAR;
    }
    return Beacon.Proximity.PROXIMITY_FAR;
  }


  private EnergySavingMode toEnergySavingMode(boolean bits){
    EnergySavingMode eMode;
      // The light-sensor flag alone decides the mode. No other energy-saving mode is produced
      // here.
      if(bits){
          eMode = EnergySavingMode.LIGHT_SENSOR;
      } else {
          eMode = EnergySavingMode.NONE;
      }
    return eMode;
  }

  private AdvFrames parseAdvertisement(byte[] scanRecord) {
    // A null record makes splitAdStructures return null, and groupFrames then returns null too.
    return groupFrames(splitAdStructures(scanRecord));
  }

  private AdvFrames groupFrames(ArrayList<byte[]> lists) {
    AdvFrames frames = null;
    // Any non-empty list gives a non-null holder, even when no structure is recognised. All four
    // fields then stay null and buildBeacon returns null.
    if(lists == null || lists.size() == 0) return frames;
    frames = new AdvFrames();
      for (byte[] adStructure : lists) {
          // Five bytes are the least needed to read the length, the AD type and the three
          // identifying bytes at 1 to 4.
          if (adStructure.length < 5) {
              continue;
          }
          // AD type 0xFF is manufacturer-specific data. It is accepted only when the next bytes
          // are 4C 00 02.
          if ((adStructure[1] & 0xFF) == 0xff && (adStructure[2] & 0xFF) == 0x4c
                  && (adStructure[3] & 0xFF) == 0x00 && (adStructure[4] & 0xFF) == 0x02) {
              //ibeacon
              int length = adStructure[0] & 0xff;
              // length + 1 equals the structure's own size by construction, so the whole
              // structure, length byte included, is copied. A later structure of the same kind
              // replaces an earlier one.
              frames.appleData = new byte[length + 1];
              System.arraycopy(adStructure, 0, frames.appleData, 0, length + 1);
          } else if ((adStructure[1] & 0xFF) == 0x16 && (adStructure[2] & 0xFF) == 0xE7
                  && (adStructure[3] & 0xFF) == 0x80) {
              // AD type 0x16 is service data. E7 80, E7 81 and E8 80 go to serviceDataA,
              // serviceDataB and serviceDataC respectively. Anything else is ignored.
              int length = adStructure[0] & 0xff;
              frames.serviceDataA = new byte[length + 1];
              System.arraycopy(adStructure, 0, frames.serviceDataA, 0, length + 1);
          } else if ((adStructure[1] & 0xFF) == 0x16 && (adStructure[2] & 0xFF) == 0xE7
                  && (adStructure[3] & 0xFF) == 0x81) {
              int length = adStructure[0] & 0xff;
              frames.serviceDataB = new byte[length + 1];
              System.arraycopy(adStructure, 0, frames.serviceDataB, 0, length + 1);
          } else if ((adStructure[1] & 0xFF) == 0x16 && (adStructure[2] & 0xFF) == 0xE8
                  && (adStructure[3] & 0xFF) == 0x80) {
              int length = adStructure[0] & 0xff;
              frames.serviceDataC = new byte[length + 1];
              System.arraycopy(adStructure, 0, frames.serviceDataC, 0, length + 1);
          }
      }
    return frames;
  }

  private ArrayList<byte[]> splitAdStructures(byte[] scanRecord) {
    ArrayList<byte[]> lists = null;
    if(scanRecord == null){
      return lists;
    }
    int currentPosition = 0;
    lists = new ArrayList<>();
    while (currentPosition < scanRecord.length) {
      int length = scanRecord[currentPosition] & 0xff;
      // A zero length byte marks the padding at the end of a scan record, so splitting stops
      // there.
      if (length == 0) {
        break;
      }
      // A structure whose declared length runs past the buffer ends the split. The structures
      // before it are kept.
      if (currentPosition + length + 1 > scanRecord.length) {
        break;
      }
      // Build the ad structure.
      byte[] adStructure = new byte[length + 1];
      // The copy keeps the leading length byte, which is why every later offset counts from it.
      System.arraycopy(scanRecord, currentPosition, adStructure, 0, length + 1);
      lists.add(adStructure);

      // Skips the length byte plus the payload. For example, a record starting 02 01 06 moves to
      // position 3.
      currentPosition += length + 1;
    }
    return lists;
    }

    /**
     * Only 2-byte ids are looked up. A missing map or entry yields null, which callers treat as a
     * rejected frame.
     */
    private byte[] lookupKey(byte[] kkId, HashMap<String, byte[]> encryptionKeys) {
      byte[] result = null;
        if(kkId.length != 2) return null;
        String kkIdStr = BeaconUtils.bytesToHex(kkId);
        if(kkIdStr != null && encryptionKeys != null) result = encryptionKeys.get(kkIdStr);
        return result;
    }

  /**
   * Holds at most one structure per recognised kind. Each entry is the full AD structure, length
   * byte included, or null when that kind was not seen.
   */
  class AdvFrames {
    byte[] appleData;
    byte[] serviceDataA;
    byte[] serviceDataB;
    byte[] serviceDataC;
  }

  /**
   * Decoded form of the two settings bytes: the two nibble levels from the first byte and bits 7,
   * 6 and 5 of the second.
   */
  class FrameParams{
    int txPowerLevel;
    int intervalLevel;
    boolean bit7Set;
    boolean bit6Set;
    boolean bit5Set;
  }

}
