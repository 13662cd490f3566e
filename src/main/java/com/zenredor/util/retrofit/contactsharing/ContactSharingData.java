/*
 * Outer layer of the contact sharing response; reads the "container" object, so options are
 * reached through getContactSharingContainer().getContactSharingOptions().
 */
package com.zenredor.util.retrofit.contactsharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContactSharingData implements Serializable {

    @SerializedName("container")
    @Expose
    private ContactSharingContainer contactSharingContainer;

    public ContactSharingContainer getContactSharingContainer() {
        return contactSharingContainer;
    }

    /**
     * Named after the JSON key "container", not after the field it writes.
     */
    public void setContainer(ContactSharingContainer contactSharingContainer) {
        this.contactSharingContainer = contactSharingContainer;
    }

}
