/*
 * Carries one session id string, fixed at construction and read through getSessionId.
 */
package com.zenredor.eventbus;

public class SessionAddedEvent {

    private final String sessionId;

    public SessionAddedEvent(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
