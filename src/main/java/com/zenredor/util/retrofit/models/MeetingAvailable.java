/*
 * Holds two booleans parsed by Gson from meeting_available and pending_limit_hit; a key missing
 * from the response leaves its field false, the Java default.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MeetingAvailable {

    @Expose
    @SerializedName("meeting_available")
    private boolean meetingAvailable;

    @Expose
    @SerializedName("pending_limit_hit")
    private boolean pendingLimitHit;


    public boolean getMeetingAvailable() {
        return meetingAvailable;
    }

    public void setMeetingAvailable(boolean meetingAvailable) {
        this.meetingAvailable = meetingAvailable;
    }

    public boolean getPendingLimitHit() {
        return pendingLimitHit;
    }

    public void setPendingLimitHit(boolean pendingLimitHit) {
        this.pendingLimitHit = pendingLimitHit;
    }
}
