/*
 * Request body holding only a status string, written under the "status" key.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostMeetingAccept {

    @SerializedName("status")
    String status;

    public PostMeetingAccept(String status) {
        this.status = status;
    }
}
