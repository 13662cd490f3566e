/*
 * Facet-style filter read from JSON and offered through the same IFilter interface as
 * AvailableFilter: its label comes from "name", its key from "facet", and its values reuse
 * AvailableFilter.FilterValue. It also carries a metadata id, a facet type string and an int array
 * under "type_id".
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AvailableFilterFacet implements Serializable, IFilter {


    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("facet")
    @Expose
    private String facet;

    @SerializedName("metadata_id")
    @Expose
    private String metadataId;

    @SerializedName("facet_type")
    @Expose
    private String facetType;

    /**
     * Read from a JSON array of integers; null when the key is missing.
     */
    @SerializedName("type_id")
    @Expose
    private int[] typeId;

    @SerializedName("values")
    @Expose
    private List<AvailableFilter.FilterValue> values;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getKey() {
        return facet;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFacet() {
        return facet;
    }

    public void setFacet(String facet) {
        this.facet = facet;
    }

    public String getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(String metadataId) {
        this.metadataId = metadataId;
    }

    public String getFacetType() {
        return facetType;
    }

    public void setFacetType(String facetType) {
        this.facetType = facetType;
    }

    public int[] getTypeId() {
        return typeId;
    }

    public void setTypeId(int[] typeId) {
        this.typeId = typeId;
    }

    @Override
    public List<AvailableFilter.FilterValue> getValues() {
        // Returns the stored list without the empty-list fallback that AvailableFilter uses, so
        // the result can be null.
        return values;
    }

    public void setValues(List<AvailableFilter.FilterValue> values) {
        this.values = values;
    }
}
