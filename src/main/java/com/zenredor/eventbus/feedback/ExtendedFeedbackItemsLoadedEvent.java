/*
 * Wraps the list of ExtendedFeedbackItem objects given to the constructor and hands back that same
 * list reference from getFeedbackItems, with no copy or null check.
 */
package com.zenredor.eventbus.feedback;

import com.zenredor.util.retrofit.models.ExtendedFeedbackItem;

import java.util.List;

public class ExtendedFeedbackItemsLoadedEvent {

    private List<ExtendedFeedbackItem> feedbackItems;

    public ExtendedFeedbackItemsLoadedEvent(List<ExtendedFeedbackItem> feedbackItems) {
        this.feedbackItems = feedbackItems;
    }

    public List<ExtendedFeedbackItem> getFeedbackItems() {
        return feedbackItems;
    }
}
