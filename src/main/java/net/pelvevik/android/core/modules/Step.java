/*
 * Mutable record of one step: its observation and processing timestamps, an optional heading and a
 * sequence number exposed through PositionData.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.PositionData;

public final class Step implements PositionData {

    private long observationTimestamp;
    private long processTimestamp;
    /**
     * Boxed so a step can have no heading; toString then leaves the heading out.
     */
    private Double heading;
    private int sequenceNumber;

    public Step(long observationTimestamp, long processTimestamp, Double heading, int sequenceNumber) {
        this.observationTimestamp = observationTimestamp;
        this.processTimestamp = processTimestamp;
        this.heading = heading;
        this.sequenceNumber = sequenceNumber;
    }

    // Getters
    public long getObservationTimestamp() {
        return observationTimestamp;
    }

    public long getProcessTimestamp() {
        return processTimestamp;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public Double getHeading() {
        return heading;
    }

    // Setters
    public void setObservationTimestamp(long observationTimestamp) {
        this.observationTimestamp = observationTimestamp;
    }

    public void setProcessTimestamp(long processTimestamp) {
        this.processTimestamp = processTimestamp;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setHeading(Double heading) {
        this.heading = heading;
    }

    public String toString() {
        // With a null heading the prefix is empty, so the output starts with observationTimestamp.
        // A heading of 90.0 gives "90.0" followed by the MonitoringInfo separator and then the
        // timestamps.
        String headingString = (heading != null) ? heading + MonitoringInfo.decode("") : "";
        return headingString + observationTimestamp + MonitoringInfo.decode("") + processTimestamp
                + MonitoringInfo.decode("") + sequenceNumber;
    }

}
