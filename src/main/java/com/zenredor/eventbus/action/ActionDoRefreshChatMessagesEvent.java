package com.zenredor.eventbus.action;

/**
 * Sent when we need to refresh chat messages.
 */

public class ActionDoRefreshChatMessagesEvent {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public ActionDoRefreshChatMessagesEvent() {

    }
}
