/*
 * Carries the int recepientId given at construction; the field is final, so it never changes.
 */
package com.zenredor.eventbus;

public class MeetingChangedOrCreatedEvent {

    private final int recepientId;

    public MeetingChangedOrCreatedEvent(int recepientId) {
        this.recepientId = recepientId;
    }

    public int getRecepientId() {
        return recepientId;
    }
}
