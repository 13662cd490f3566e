/*
 * Mutable record of one Bluetooth sighting: the observed id, its RSSI, the time of observation,
 * the time of processing and a sequence number. The sequence number is exposed through
 * PositionData. toString prints the five fields in that order, with separators that alternate
 * between MonitoringInfo.decode and BeaconLastSeen.decode.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.PositionData;

public final class BluetoothObservation implements PositionData {

    private String observedId;
    /**
     * Kept apart from processTimestamp, so the time of the sighting and the time it was handled
     * can differ.
     */
    private long observationTimestamp;
    private long processTimestamp;
    private int rssi;
    private int sequenceNumber;

    public BluetoothObservation(String observedId, long observationTimestamp, long processTimestamp, int rssi, int sequenceNumber) {
        this.observedId = observedId;
        this.observationTimestamp = observationTimestamp;
        this.processTimestamp = processTimestamp;
        this.rssi = rssi;
        this.sequenceNumber = sequenceNumber;
    }

    // Getters
    public String getObservedId() {
        return observedId;
    }

    public int getRssi() {
        return rssi;
    }

    public long getObservationTimestamp() {
        return observationTimestamp;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public long getProcessTimestamp() {
        return processTimestamp;
    }

    // Setters
    public void setObservedId(String observedId) {
        this.observedId = observedId;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setObservationTimestamp(long observationTimestamp) {
        this.observationTimestamp = observationTimestamp;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setProcessTimestamp(long processTimestamp) {
        this.processTimestamp = processTimestamp;
    }

    public String toString() {
        // Output order is id, rssi, observation time, process time, then sequence number; changing
        // the order changes what readers of this text see.
        return observedId + MonitoringInfo.decode("") + rssi + BeaconLastSeen.decode("") + observationTimestamp
                + MonitoringInfo.decode("") + processTimestamp + BeaconLastSeen.decode("") + sequenceNumber;
    }

}
