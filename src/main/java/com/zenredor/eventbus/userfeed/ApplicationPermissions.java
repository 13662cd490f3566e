/*
 * Gson maps the JSON key "data" onto PermissionData, and that object's "container_permissions"
 * array onto a list of ContainerPermission, each of which holds Permissions entries by action. The
 * success field has no Gson annotations and is set only through the constructor.
 */
package com.zenredor.eventbus.userfeed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Both the body of GET user/permission and the event posted with its data.
 */
public class ApplicationPermissions {

    private boolean success;

    @Expose
    @SerializedName("data")
    private PermissionData data;

    public ApplicationPermissions(boolean success, PermissionData data) {
        this.success = success;
        this.data = data;
    }

    public PermissionData getData() {
        return data;
    }

    public static class PermissionData {

        @Expose
        @SerializedName("container_permissions")
        private List<ContainerPermission> containerPermissions;

        public List<ContainerPermission> getContainerPermissions() {
            return containerPermissions;
        }
    }
}
