/*
 * Carries an int thingId and a boolean interested flag, both final; only the flag is exposed,
 * through isInterested.
 */
package com.zenredor.eventbus.swipe;

public class SwipeSuccessfulEvent {

    private final int thingId;
    private final boolean interested;

    public SwipeSuccessfulEvent(int thingId, boolean interested) {
        this.thingId = thingId;
        this.interested = interested;
    }

    public boolean isInterested() {
        return interested;
    }
}
