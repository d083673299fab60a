/*
 * Describes one membership group decoded by Gson: a type string and two member lists, one by
 * competitor id and one by driver name. Either list may be absent and then reads as null, and
 * nothing here merges the two lists or removes duplicates.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One membership group: its type and the competitors (by id, or by driver name) in it.
 */
public class MembershipFilterSchema {
    @SerializedName("type")
    private String type;

    @SerializedName("competitor_ids")
    private List<Long> competitorIds;

    /**
     * Names are plain strings, so two drivers who share a name cannot be told apart through this
     * list, unlike competitorIds.
     */
    @SerializedName("driver_names")
    private List<String> driverNames;

    public MembershipFilterSchema() {
    }

    public MembershipFilterSchema type(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public MembershipFilterSchema competitorIds(List<Long> competitorIds) {
        this.competitorIds = competitorIds;
        return this;
    }

    public List<Long> getCompetitorIds() {
        return competitorIds;
    }

    public void setCompetitorIds(List<Long> competitorIds) {
        this.competitorIds = competitorIds;
    }

    public MembershipFilterSchema driverNames(List<String> driverNames) {
        this.driverNames = driverNames;
        return this;
    }

    public List<String> getDriverNames() {
        return driverNames;
    }

    public void setDriverNames(List<String> driverNames) {
        this.driverNames = driverNames;
    }
}
