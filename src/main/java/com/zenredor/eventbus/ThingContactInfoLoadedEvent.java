/*
 * Holds one ThingContactInfo set at construction; the field is package-private, so classes in this
 * package can also read or replace it directly.
 */
package com.zenredor.eventbus;

import com.zenredor.util.retrofit.models.ThingContactInfo;

public class ThingContactInfoLoadedEvent {

    ThingContactInfo thingContactInfo;

    public ThingContactInfoLoadedEvent(ThingContactInfo thingContactInfo) {
        this.thingContactInfo = thingContactInfo;
    }

    public ThingContactInfo getThingContactInfo() {
        return thingContactInfo;
    }
}
