/*
 * Carries one boolean flag, haveTheCards, fixed when the event is built.
 */
package com.zenredor.eventbus.newlogin;

public class PostLoginCallsCompleteEvent {

    private final boolean haveTheCards;

    public PostLoginCallsCompleteEvent(boolean haveTheCards) {
        this.haveTheCards = haveTheCards;
    }
}
