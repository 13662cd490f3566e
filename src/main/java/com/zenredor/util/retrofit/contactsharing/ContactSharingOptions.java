/*
 * Innermost contact sharing settings: a list of option strings under "contact_sharing_options" and
 * one provider string under "virtual_meeting_room_provider".
 */
package com.zenredor.util.retrofit.contactsharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ContactSharingOptions implements Serializable {

    /**
     * Stays null when the key is absent, and the getter returns it as is, so callers check for
     * null before iterating.
     */
    @SerializedName("contact_sharing_options")
    @Expose
    private List<String> contactSharingOptions = null;

    @SerializedName("virtual_meeting_room_provider")
    @Expose
    private String virtualMeetingRoomProvider = null;

    public List<String> getContactSharingOptions() {
        return contactSharingOptions;
    }

    public void setContactSharingOptions(List<String> contactSharingOptions) {
        this.contactSharingOptions = contactSharingOptions;
    }

    public String getVirtualMeetingRoomProvider() {
        return virtualMeetingRoomProvider;
    }

    public void setVirtualMeetingRoomProvider(String virtualMeetingRoomProvider) {
        this.virtualMeetingRoomProvider = virtualMeetingRoomProvider;
    }
}
