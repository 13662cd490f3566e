/*
 * Carries a meeting id, a virtual meeting id and a virtual meeting URL, all fixed at construction;
 * getters expose the meeting id and the URL.
 */
package com.zenredor.eventbus;

public class VirtualMeetingInfoLoadedEvent {

    private final String meetingId;
    private final String virtualMeetingId;
    private final String virtualMeetingUrl;

    public VirtualMeetingInfoLoadedEvent(String meetingId, String virtualMeetingId, String virtualMeetingUrl) {
        this.meetingId = meetingId;
        this.virtualMeetingId = virtualMeetingId;
        this.virtualMeetingUrl = virtualMeetingUrl;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public String getVirtualMeetingUrl() {
        return virtualMeetingUrl;
    }
}
