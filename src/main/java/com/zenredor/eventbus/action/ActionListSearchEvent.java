/*
 * Carries one search text string, set once at construction and read through getSearchText.
 */
package com.zenredor.eventbus.action;

public class ActionListSearchEvent {

    private final String searchText;

    public ActionListSearchEvent(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }
}
