/*
 * Gson-mapped, read-only meeting day with its display string, its timestamp and its list of free
 * timeslots.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A day offered for a meeting with its free timeslots.
 */
public class MeetingDate implements Serializable {

    @Expose
    @SerializedName("date")
    private String date;

    /**
     * The timestamp is kept as a long alongside the display string in date, and is 0 when the key
     * is missing.
     */
    @Expose
    @SerializedName("date_timestamp")
    private long dateLong;

    /**
     * Null rather than empty when the key is missing.
     */
    @Expose
    @SerializedName("timeslots")
    private ArrayList<Timeslot> timeslots;

    public String getDate() {
        return date;
    }

    public long getDateLong() {
        return dateLong;
    }

    public ArrayList<Timeslot> getTimeslots() {
        return timeslots;
    }
}
