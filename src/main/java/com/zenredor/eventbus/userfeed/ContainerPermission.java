/*
 * Gson fills container_id and permissions from one JSON entry; containerId is a boxed Integer, so
 * it stays null when the key is absent instead of becoming 0.
 */
package com.zenredor.eventbus.userfeed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContainerPermission {

    @Expose
    @SerializedName("container_id")
    private Integer containerId;

    @Expose
    @SerializedName("permissions")
    private List<Permissions> permissions;

    public Integer getContainerId() {
        return containerId;
    }

    public List<Permissions> getPermissions() {
        return permissions;
    }
}
