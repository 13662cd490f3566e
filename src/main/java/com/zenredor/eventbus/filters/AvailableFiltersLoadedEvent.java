/*
 * Pairs a list of AvailableFilter objects with the container id and type id they belong to,
 * letting a reader check both ids before using the filters; values come only from the constructor.
 */
package com.zenredor.eventbus.filters;

import com.zenredor.util.retrofit.models.AvailableFilter;

import java.util.List;

public class AvailableFiltersLoadedEvent {

    private int containerId;
    private String typeId;
    private List<AvailableFilter> filters;

    public AvailableFiltersLoadedEvent(int containerId, String typeId, List<AvailableFilter> filters) {
        this.containerId = containerId;
        this.typeId = typeId;
        this.filters = filters;
    }

    public int getContainerId() {
        return containerId;
    }

    public String getTypeId() {
        return typeId;
    }

    public List<AvailableFilter> getFilters() {
        return filters;
    }
}
