/*
 * Wraps one search text string, fixed when the event is built.
 */
package com.zenredor.eventbus.action;

public class ActionEventProgramSearchEvent {

    private final String searchText;

    public ActionEventProgramSearchEvent(String searchText) {
        this.searchText = searchText;
    }
}
