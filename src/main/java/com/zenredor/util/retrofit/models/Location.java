/*
 * Gson-mapped, read-only offer of a meeting location in a timeslot, tied to a container.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A meeting location free in a timeslot; slot_id identifies the slot to book.
 */
public class Location implements Serializable {

    /**
     * The ids are boxed Integers, so a missing key leaves null rather than 0, and unboxing such a
     * value throws.
     */
    @Expose
    @SerializedName("location_id")
    private Integer locationId;

    @Expose
    @SerializedName("location_name")
    private String locationName;

    @Expose
    @SerializedName("slot_id")
    private Integer slotId;

    @Expose
    @SerializedName("container_id")
    private Integer containerId;

    public Integer getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public Integer getSlotId() {
        return slotId;
    }

    public Integer getContainerId() {
        return containerId;
    }
}
