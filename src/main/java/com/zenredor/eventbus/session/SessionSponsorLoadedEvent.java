/*
 * Carries one GenericModel, set at construction and returned by getSponsor, with no other state.
 */
package com.zenredor.eventbus.session;

import com.zenredor.util.model.GenericModel;

public class SessionSponsorLoadedEvent {

    private GenericModel sponsor;

    public SessionSponsorLoadedEvent(GenericModel sponsor) {
        this.sponsor = sponsor;
    }

    public GenericModel getSponsor() {
        return sponsor;
    }

}
