/*
 * Gson model pairing a virtual meeting's id with its URL, both kept as strings from the
 * virtual_meeting_id and virtual_meeting_url keys.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VirtualMeetingInfo {

    @Expose
    @SerializedName("virtual_meeting_id")
    private String virtualMeetingId;

    @Expose
    @SerializedName("virtual_meeting_url")
    private String virtualMeetingUrl;

    /**
     * Explicit no-argument constructor that Gson can use to create the object before filling its
     * fields; either field stays null when its key is missing.
     */
    public VirtualMeetingInfo() {

    }

    public String getVirtualMeetingId() {
        return virtualMeetingId;
    }

    public void setVirtualMeetingId(String virtualMeetingId) {
        this.virtualMeetingId = virtualMeetingId;
    }

    public String getVirtualMeetingUrl() {
        return virtualMeetingUrl;
    }

    public void setVirtualMeetingUrl(String virtualMeetingUrl) {
        this.virtualMeetingUrl = virtualMeetingUrl;
    }
}
