/*
 * Pairs a numeric container ID with a scan ID string, mapped to the JSON keys "container_id" and
 * "scan_id".
 */
package com.zenredor.util.retrofit.models.newlogin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BodyResponseQRCodeScanId {

    /**
     * This is a primitive int, so a missing "container_id" reads as 0.
     */
    @SerializedName("container_id")
    @Expose
    private int containerId;

    @SerializedName("scan_id")
    @Expose
    private String scanId;

    public BodyResponseQRCodeScanId(int containerId, String scanId) {
        this.containerId = containerId;
        this.scanId = scanId;
    }

    public int getContainerId() {
        return containerId;
    }

    public String getScanId() {
        return scanId;
    }
}
