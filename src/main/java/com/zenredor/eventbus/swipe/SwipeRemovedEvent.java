/*
 * Wraps one int thingId, fixed when the event is built.
 */
package com.zenredor.eventbus.swipe;

public class SwipeRemovedEvent {

    private final int thingId;

    public SwipeRemovedEvent(int thingId) {
        this.thingId = thingId;
    }
}
