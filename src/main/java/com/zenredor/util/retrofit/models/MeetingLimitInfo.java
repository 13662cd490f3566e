/*
 * Turns pending-meeting counts that arrive as strings into ints, using -1 for unlimited or
 * unreadable values.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MeetingLimitInfo {

    private static final String UNLIMITED_VALUE = "unlimited";

    @Expose
    @SerializedName("pending_meetings_left")
    String pendingMeetingsLeft;

    @Expose
    @SerializedName("pending_meetings_limit")
    String pendingMeetingsLimit;

    public MeetingLimitInfo() {

    }

    /**
     * The word unlimited in any letter case gives -1, and so do null and non-numeric text, because
     * parseInt throws and the catch maps that to -1; "3" gives 3.
     */
    public int getPendingMeetingsLeft() {
        if(UNLIMITED_VALUE.equalsIgnoreCase(pendingMeetingsLeft))return -1;
        try {
            return Integer.parseInt(pendingMeetingsLeft);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Applies the same mapping to the overall limit.
     */
    public int getPendingMeetingsLimit() {
        if(UNLIMITED_VALUE.equalsIgnoreCase(pendingMeetingsLimit))return -1;
        try {
            return Integer.parseInt(pendingMeetingsLimit);
        } catch (Exception e) {
            return -1;
        }
    }
}
