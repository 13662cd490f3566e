/*
 * Mutable log message with a timestamp and a sequence number, the sequence number being exposed
 * through PositionData.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.PositionData;

public final class LogLine implements PositionData {

    private String log;
    private long timestamp;
    private int sequenceNumber;

    public LogLine(String log, long timestamp, int sequenceNumber) {
        this.log = log;
        this.timestamp = timestamp;
        this.sequenceNumber = sequenceNumber;
    }

    // Getters
    public String getLog() {
        return log;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    // Setters
    public void setLog(String log) {
        this.log = log;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String toString() {
        // Output begins with the timestamp, then the log text, then the sequence number, with
        // separators from two decode helpers.
        return timestamp + Surface.decode("") + log + BeaconLastSeen.decode("") + sequenceNumber;
    }
}
