/*
 * Bundles a list of AvailableFilterFacet objects with the container id and type id they were
 * loaded for, so a reader can match the facets to their container and type; all three are set
 * once, with getters only.
 */
package com.zenredor.eventbus.filters;

import com.zenredor.util.retrofit.models.AvailableFilterFacet;

import java.util.List;

public class AvailableFacetsLoadedEvent {

    private int containerId;
    private String typeId;
    private List<AvailableFilterFacet> filters;

    public AvailableFacetsLoadedEvent(int containerId, String typeId, List<AvailableFilterFacet> filters) {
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

    public List<AvailableFilterFacet> getFilters() {
        return filters;
    }
}
