/*
 * Holds a ContactSharingResponse in a final field, so the held reference cannot be swapped after
 * construction; getContactSharingInfo returns that same object.
 */
package com.zenredor.eventbus.onboarding;

import com.zenredor.util.retrofit.contactsharing.ContactSharingResponse;

public class ContactSharingSettingsReceivedEvent {

    private final ContactSharingResponse contactSharingInfo;

    public ContactSharingSettingsReceivedEvent(ContactSharingResponse contactSharingInfo) {
        this.contactSharingInfo = contactSharingInfo;
    }

    public ContactSharingResponse getContactSharingInfo() {
        return contactSharingInfo;
    }
}
