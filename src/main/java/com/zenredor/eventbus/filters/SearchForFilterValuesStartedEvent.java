/*
 * Carries one ListFilterBlockView reference, fixed at construction and returned unchanged by
 * getView to whoever receives it.
 */
package com.zenredor.eventbus.filters;

import com.zenredor.ui.ListFilterBlockView;

public class SearchForFilterValuesStartedEvent {

    private final ListFilterBlockView view;

    public SearchForFilterValuesStartedEvent(ListFilterBlockView view) {
        this.view = view;
    }

    public ListFilterBlockView getView() {
        return view;
    }
}
