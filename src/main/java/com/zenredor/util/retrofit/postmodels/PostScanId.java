/*
 * Request body carrying one scan ID string under the "scan_id" key.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostScanId {

    @SerializedName("scan_id")
    String scanId;

    public PostScanId (String scanId) {
        this.scanId = scanId;
    }
}
