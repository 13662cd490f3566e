package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a meeting location. A missing int key leaves locationID or rowID at 0, and a
 * missing string key leaves null.
 */
public class DefaultMeetingLocation {

    @SerializedName("location_id")
    @Expose
    private int locationID;
    @SerializedName("row_id")
    @Expose
    private int rowID;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("external_location_id")
    @Expose
    private String externalLocationID;

    /**
     *
     * @return int
     * The locationID
     */
    public int getLocationID() {
        return locationID;
    }

    /**
     * This method returns the name of this meeting location
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @return int
     * The rowID
     */
    public int getRowID() {
        return rowID;
    }

    /**
     * No setters exist, so values come only from JSON.
     */
    public String getExternalLocationID() {
        return externalLocationID;
    }

}
