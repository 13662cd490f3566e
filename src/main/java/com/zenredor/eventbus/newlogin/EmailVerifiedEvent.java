/*
 * Wraps a first name string, fixed when the event is built.
 */
package com.zenredor.eventbus.newlogin;

public class EmailVerifiedEvent {

    private final String firstName;

    public EmailVerifiedEvent(String firstName) {
        this.firstName = firstName;
    }
}
