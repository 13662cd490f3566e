/*
 * Carries the User whose recommendation was dropped; ExhibitorFragment posts one after a
 * successful answer on a User card.
 */
package com.zenredor.eventbus;

import com.zenredor.util.retrofit.models.User;

public class RecommendationRemovedEvent {
    private User removedThing;

    public RecommendationRemovedEvent(User removedThing){
        this.removedThing = removedThing;
    }

    public User getRemovedThing() {
        return removedThing;
    }
}
