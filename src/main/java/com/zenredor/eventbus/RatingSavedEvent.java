/*
 * Carries one int rating, fixed when built and read through getRating.
 */
package com.zenredor.eventbus;

public class RatingSavedEvent {

    private final int rating;

    public RatingSavedEvent(int rating) {
        this.rating = rating;
    }

    public int getRating() {
        return rating;
    }
}
