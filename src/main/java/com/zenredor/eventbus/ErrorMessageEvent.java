/*
 * Wraps a single message string, set once when the event is built.
 */
package com.zenredor.eventbus;

public class ErrorMessageEvent {

    private final String message;

    public ErrorMessageEvent(String message) {
        this.message = message;
    }
}
