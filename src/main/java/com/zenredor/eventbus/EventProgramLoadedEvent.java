/*
 * Holds one loaded flag; EventProgramFragment rebuilds its list whenever it receives one.
 */
package com.zenredor.eventbus;

public class EventProgramLoadedEvent {

    private final boolean loaded;

    public EventProgramLoadedEvent(boolean loaded) {
        this.loaded = loaded;
    }
}
