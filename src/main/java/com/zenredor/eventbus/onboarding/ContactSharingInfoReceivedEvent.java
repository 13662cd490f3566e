/*
 * Holds the ContactSharingInfo passed at construction, readable through one getter; nothing in
 * this class changes it afterwards.
 */
package com.zenredor.eventbus.onboarding;

import com.zenredor.util.retrofit.models.ContactSharingInfo;

public class ContactSharingInfoReceivedEvent {

    private ContactSharingInfo contactSharingInfo;

    public ContactSharingInfoReceivedEvent(ContactSharingInfo contactSharingInfo) {
        this.contactSharingInfo = contactSharingInfo;
    }

    public ContactSharingInfo getContactSharingInfo() {
        return contactSharingInfo;
    }

}
