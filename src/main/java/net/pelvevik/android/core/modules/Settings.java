/*
 * Mutable configuration that SettingsDao_Impl stores and loads, and that implements Transferable
 * so it can be passed to modules. Every field is a reference type, so each can be null. The DAO
 * writes a null as SQL NULL and reads NULL back as null, so a missing value comes back as missing
 * rather than as 0 or false. The constructor parameter order is the order SettingsDao_Impl.get
 * uses to rebuild an instance.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

import net.pelvevik.android.core.events.EventTask;

public final class Settings implements Transferable {
    private String appKey;

    /**
     * Stored as single strings through DatabaseConverters when persisted.
     */
    private List<String> beaconUUIDs;
    private List<String> beaconNIDs;

    /**
     * Persisted as integer columns; a null is kept as NULL instead of being unboxed.
     */
    private Long bluetoothCycleOnTime;
    private Long bluetoothCycleOffTime;

    /**
     * Persisted as 1 or 0. When read back, any nonzero value becomes true.
     */
    private Boolean sendRawData;
    private Boolean sendPositionData;
    private Boolean sendBeaconBatteryLevel;

    /**
     * Persisted with bindDouble and read back with getDouble.
     */
    private Double startingTx;

    /**
     * SettingsDao_Impl.get calls this with the columns in exactly this order, so reordering the
     * parameters requires changing that call too.
     */
    public Settings(String appKey, List<String> beaconUUIDs, List<String> beaconNIDs, Long bluetoothCycleOnTime, Long bluetoothCycleOffTime, Boolean sendRawData, Boolean sendPositionData, Boolean sendBeaconBatteryLevel, Double startingTx) {
        this.appKey = appKey;
        this.beaconUUIDs = beaconUUIDs;
        this.beaconNIDs = beaconNIDs;
        this.bluetoothCycleOnTime = bluetoothCycleOnTime;
        this.bluetoothCycleOffTime = bluetoothCycleOffTime;
        this.sendRawData = sendRawData;
        this.sendPositionData = sendPositionData;
        this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
        this.startingTx = startingTx;
    }

    public String toString() {
        // appKey is followed by a literal quote character, and the text ends with '}'. The lists
        // print through their own toString, and null fields print as "null".
        return BeaconLastSeen.decode("") + appKey + '\'' +
                EventTask.decode("") + beaconUUIDs +
                BeaconLastSeen.decode("") + beaconNIDs +
                EventTask.decode("") + bluetoothCycleOnTime +
                BeaconLastSeen.decode("") + bluetoothCycleOffTime +
                EventTask.decode("") + sendRawData +
                BeaconLastSeen.decode("") + sendPositionData +
                EventTask.decode("") + sendBeaconBatteryLevel +
                BeaconLastSeen.decode("") + startingTx +
                '}';
    }

    // Getters
    public Long getBluetoothCycleOnTime() {
        return bluetoothCycleOnTime;
    }

    public Long getBluetoothCycleOffTime() {
        return bluetoothCycleOffTime;
    }

    public Boolean getSendRawData() {
        return sendRawData;
    }

    public Boolean getSendPositionData() {
        return sendPositionData;
    }

    public Boolean getSendBeaconBatteryLevel() {
        return sendBeaconBatteryLevel;
    }

    public List<String> getBeaconUUIDs() {
        // Returns the stored list itself, so a caller that changes it changes this Settings.
        return beaconUUIDs;
    }

    public Double getStartingTx() {
        return startingTx;
    }

    public String getAppKey() {
        return appKey;
    }

    public List<String> getBeaconNIDs() {
        return beaconNIDs;
    }

    // Setters
    public void setBluetoothCycleOnTime(Long bluetoothCycleOnTime) {
        this.bluetoothCycleOnTime = bluetoothCycleOnTime;
    }

    public void setBluetoothCycleOffTime(Long bluetoothCycleOffTime) {
        this.bluetoothCycleOffTime = bluetoothCycleOffTime;
    }

    public void setSendRawData(Boolean sendRawData) {
        this.sendRawData = sendRawData;
    }

    public void setSendPositionData(Boolean sendPositionData) {
        this.sendPositionData = sendPositionData;
    }

    public void setSendBeaconBatteryLevel(Boolean sendBeaconBatteryLevel) {
        this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
    }

    public void setBeaconUUIDs(List<String> beaconUUIDs) {
        // Stores the given list reference without copying it.
        this.beaconUUIDs = beaconUUIDs;
    }

    public void setBeaconNIDs(List<String> beaconNIDs) {
        this.beaconNIDs = beaconNIDs;
    }

    public void setStartingTx(Double startingTx) {
        this.startingTx = startingTx;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
