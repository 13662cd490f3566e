/*
 * Carries the GenericModel results of a filtered search; the setter lets the list be replaced
 * after construction, and the getter returns whatever list was set last.
 */
package com.zenredor.eventbus.filters;

import com.zenredor.util.model.GenericModel;

import java.util.List;

public class FilteredSearchCompleteEvent {

    private List<GenericModel> things;

    public FilteredSearchCompleteEvent(List<GenericModel> things) {
        this.things = things;
    }

    public List<GenericModel> getThings() {
        return things;
    }

    public void setThings(List<GenericModel> things) {
        this.things = things;
    }
}
