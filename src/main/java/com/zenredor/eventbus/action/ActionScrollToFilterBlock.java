/*
 * Carries a reference to one ListFilterBlockView, fixed at construction and returned as is by
 * getView.
 */
package com.zenredor.eventbus.action;

import com.zenredor.ui.ListFilterBlockView;

public class ActionScrollToFilterBlock {

    private final ListFilterBlockView view;

    public ActionScrollToFilterBlock(ListFilterBlockView view) {
        this.view = view;
    }

    public ListFilterBlockView getView() {
        return view;
    }
}
