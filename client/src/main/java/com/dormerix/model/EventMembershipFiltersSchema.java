/*
 * Wraps a list of MembershipFilterSchema under the JSON key filters. Both setters store the given
 * list reference itself, so later changes to that list show through getFilters. A missing key
 * leaves the field null, not empty.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The membership groups of an event's organisation, used to filter results.
 */
public class EventMembershipFiltersSchema {
    @SerializedName("filters")
    private List<MembershipFilterSchema> filters;

    public EventMembershipFiltersSchema() {
    }

    public EventMembershipFiltersSchema filters(List<MembershipFilterSchema> filters) {
        this.filters = filters;
        return this;
    }

    public List<MembershipFilterSchema> getFilters() {
        return filters;
    }

    public void setFilters(List<MembershipFilterSchema> filters) {
        this.filters = filters;
    }
}
