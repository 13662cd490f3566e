/*
 * Carries one search text, set once when built and read through getText.
 */
package com.zenredor.eventbus;

public class GlobalSearchEvent {

    private final String text;

    public GlobalSearchEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
