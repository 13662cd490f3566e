/*
 * Request body sending one "contact_sharing" string; the toString values of
 * ContactSharingInfo.CONTACT_SHARING are the strings that ContactSharingInfo reads back into those
 * constants.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ContactSharingRequest {

    @SerializedName("contact_sharing")
    @Expose
    private String contact_sharing;

    public ContactSharingRequest(String contact_sharing) {
        this.contact_sharing = contact_sharing;
    }

    public String getContact_sharing() {
        return contact_sharing;
    }

    public void setContact_sharing(String contact_sharing) {
        this.contact_sharing = contact_sharing;
    }
}
