/*
 * Request body that sends an email and a container ID, both strings, under "email" and
 * "container_id". It has no getters.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostBadgeIdRecovery {

    @SerializedName("email")
    String email;

    @SerializedName("container_id")
    String containerId;

    public PostBadgeIdRecovery(String email, String containerId) {
        this.email = email;
        this.containerId = containerId;
    }
}
