/*
 * Event holding one search text, set once in the constructor.
 */
package com.zenredor.eventbus;

public class ChatSearchEvent {

    private final String text;

    public ChatSearchEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
