/*
 * Wraps a response's meeting_id as a long, which stays 0 when the key is absent.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MeetingId {

    @Expose
    @SerializedName("meeting_id")
    private long meetingId;

    public long getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(long meetingId) {
        this.meetingId = meetingId;
    }
}
