/*
 * Pairs a scan id string with an int container id, both fixed at construction and read back
 * through the two getters.
 */
package com.zenredor.eventbus;

public class QRCodeScanIdReturnedEvent {

    private final String scanId;
    private final int containerId;

    public QRCodeScanIdReturnedEvent(String scanId, int containerId) {
        this.scanId = scanId;
        this.containerId = containerId;
    }

    public String getScanId() {
        return scanId;
    }

    public int getContainerId() {
        return containerId;
    }
}
