/*
 * Holds a broadcast ID and a container ID, both strings, under "broadcast_id" and "container_id".
 * Unlike most request bodies here, it has getters and implements Serializable.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PostNotificationAction implements Serializable {

    @SerializedName("broadcast_id")
    String broadcastId;

    @SerializedName("container_id")
    String containerId;

    public String getBroadcastId() {
        return broadcastId;
    }

    public String getContainerId() {
        return containerId;
    }

    public PostNotificationAction(String broadcastId, String containerId) {
        this.broadcastId = broadcastId;
        this.containerId = containerId;
    }
}
