/*
 * Middle layer of the contact sharing response: holds the options object read from the JSON key
 * "general", between ContactSharingData above and ContactSharingOptions below.
 */
package com.zenredor.util.retrofit.contactsharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContactSharingContainer implements Serializable {

    @SerializedName("general")
    @Expose
    private ContactSharingOptions contactSharingOptions;

    public ContactSharingOptions getContactSharingOptions() {
        return contactSharingOptions;
    }

    /**
     * Named after the JSON key "general" rather than the field it writes.
     */
    public void setGeneral(ContactSharingOptions contactSharingOptions) {
        this.contactSharingOptions = contactSharingOptions;
    }

}
