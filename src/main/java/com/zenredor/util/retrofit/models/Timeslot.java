package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A free time slot of a meeting date (seconds since the epoch) and the locations free in it.
 */
public class Timeslot implements Serializable {

    @Expose
    @SerializedName("time_start")
    private Long timeStart;

    @Expose
    @SerializedName("time_end")
    private Long timeEnd;

    @Expose
    @SerializedName("locations")
    private ArrayList<Location> locations;

    public Long getTimeStart() {
        return timeStart;
    }

    public Long getTimeEnd() {
        return timeEnd;
    }

    public ArrayList<Location> getLocations() {
        return locations;
    }
}
