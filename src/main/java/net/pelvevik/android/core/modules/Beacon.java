/*
 * Mutable holder for one beacon's identifiers, encrypted string, length value, app key and
 * BeaconType. equals and hashCode both use all six fields, so two Beacons with the same contents
 * count as the same key in hash-based collections. Every field has a setter, so changing one after
 * the object is stored in a HashSet or used as a HashMap key changes its hash, and it can no
 * longer be found there.
 */
package net.pelvevik.android.core.modules;

import java.util.Objects;

public final class Beacon {
    // Beacon data
    private String rfid;
    private String surfaceId;
    private String encryptedString;
    private int preEncryptedValueLength;
    private String appKey;
    private BeaconType beaconType;

    public Beacon(String rfid, String surfaceId, String encryptedString, int preEncryptedValueLength, String appKey, BeaconType beaconType) {
        super();
        this.rfid = rfid;
        this.surfaceId = surfaceId;
        this.encryptedString = encryptedString;
        this.preEncryptedValueLength = preEncryptedValueLength;
        this.appKey = appKey;
        this.beaconType = beaconType;
    }

    // Inherited overrides

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        Beacon beacon = (Beacon) object;
        // The int and enum fields are compared by value and identity, and the four strings by
        // content.
        return preEncryptedValueLength == beacon.preEncryptedValueLength &&
                rfid.equals(beacon.rfid) &&
                surfaceId.equals(beacon.surfaceId) &&
                encryptedString.equals(beacon.encryptedString) &&
                appKey.equals(beacon.appKey) &&
                beaconType == beacon.beaconType;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps equal Beacons at equal hash
        // codes.
        return Objects.hash(rfid, surfaceId, encryptedString, preEncryptedValueLength, appKey, beaconType);
    }

    // Getters
    public String getSurfaceId() {
        return surfaceId;
    }

    public BeaconType getBeaconType() {
        return beaconType;
    }

    public int getPreEncryptedValueLength() {
        return preEncryptedValueLength;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getRfid() {
        return rfid;
    }

    public String getEncryptedString() {
        return encryptedString;
    }

    // Setters
    public void setEncryptedString(String encryptedString) {
        this.encryptedString = encryptedString;
    }

    public void setSurfaceId(String surfaceId) {
        this.surfaceId = surfaceId;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setBeaconType(BeaconType beaconType) {
        this.beaconType = beaconType;
    }

    public void setPreEncryptedValueLength(int preEncryptedValueLength) {
        this.preEncryptedValueLength = preEncryptedValueLength;
    }
}
