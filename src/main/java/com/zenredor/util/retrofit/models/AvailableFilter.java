/*
 * Search filter read from JSON with an id, key, label, sort position and a list of values with
 * counts. Through IFilter it offers label, key and values in the same shape as
 * AvailableFilterFacet. Equality uses id and key, while natural ordering uses order alone. Nested
 * FilterValue entries sort by count, largest first.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class AvailableFilter implements Serializable, Comparable<AvailableFilter>, IFilter {

    /**
     * Transient, so Java serialization and Gson both skip it; it is null until setGroupSortIds is
     * called.
     */
    private transient List<Long> groupSortIds;

    @SerializedName("search_filter_id")
    @Expose
    private String id;

    @SerializedName("search_filter_key")
    @Expose
    private String searchFilterKey;

    @SerializedName("search_filter")
    @Expose
    private String searchFilter;

    @SerializedName("order")
    @Expose
    private int order;

    @SerializedName("values")
    @Expose
    private List<FilterValue> values;

    public AvailableFilter() {

    }

    public AvailableFilter(String id, String filterKey, String filter) {
        this.id = id;
        this.searchFilterKey = filterKey;
        this.searchFilter = filter;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSearchFilterKey() {
        return searchFilterKey;
    }

    public void setSearchFilterKey(String searchFilterKey) {
        this.searchFilterKey = searchFilterKey;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String getName() {
        return searchFilter;
    }

    @Override
    public String getKey() {
        return searchFilterKey;
    }

    @Override
    public List<FilterValue> getValues() {
        // With no values read, the immutable Collections.emptyList is returned, so adding to it
        // throws UnsupportedOperationException; otherwise the stored list itself comes back.
        return values == null ? Collections.emptyList() : values;
    }

    public void setValues(List<FilterValue> values) {
        this.values = values;
    }

    public List<Long> getGroupSortIds() {
        return groupSortIds;
    }

    public void setGroupSortIds(List<Long> groupSortIds) {
        this.groupSortIds = groupSortIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AvailableFilter)) return false;
        final AvailableFilter filter = (AvailableFilter) o;
        // Order, label and values play no part; two filters match on id and key alone.
        if (!getId().equals(filter.getId())) return false;
        return getSearchFilterKey().equals(filter.getSearchFilterKey());
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal filters hash alike.
        return getId().hashCode() * 31 + getSearchFilterKey().hashCode();
    }

    @Override
    public int compareTo(AvailableFilter o) {
        // Ascending: order 2 against 5 gives -3, so this sorts first; equal orders compare as 0
        // even when the ids differ.
        return this.order - o.order;
    }

    /**
     * One value of a filter, also used by AvailableFilterFacet: text under "value" and an integer
     * under "count".
     */
    public class FilterValue implements Serializable, Comparable<FilterValue> {

        @SerializedName("value")
        @Expose
        private String value;

        @SerializedName("count")
        @Expose
        private int count;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FilterValue)) return false;
            final FilterValue value = (FilterValue) o;
            // Compares the value text alone, so entries that differ only in count are equal.
            return getValue().equals(value.getValue());
        }

        @Override
        public int hashCode() {
            return getValue().hashCode();
        }

        @Override
        public int compareTo(FilterValue value) {
            // Descending by count: this with 3 against one with 7 gives 7 - 3 = 4, so the larger
            // count sorts first.
            return value.count - count;
        }
    }

}
