package com.zenredor.util.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A group the thing belongs to; access is "virtual", "in_person" or "hybrid".
 */
public class ThingGroup implements Serializable {

    @Expose
    @SerializedName("group_id")
    long groupId;

    @Expose
    @SerializedName("group_name")
    private String groupName;

    @Expose
    @SerializedName("access")
    private String access;

    public String getGroupName() {
        return groupName;
    }

    public String getAccess() {
        return access;
    }
}
