/*
 * Represents one payment option of an event as a Gson-mapped object with six fields, each with a
 * fluent setter that returns this, a getter and a setter. The segmentIds list is stored by
 * reference, not copied. Gson leaves a missing key null while an empty JSON array gives an empty
 * list, so code reading segmentIds sees two distinct ways of having no ids.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A payment option of an event. Cost is in cents; type "ON" is online, "CA" cash.
 * No segment ids means the option covers all segments.
 */
public class EventPaymentOptionSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("description")
    private String description;

    /**
     * Cents as an Integer, so 4500 stands for 45.00. Nothing here rejects a negative or null cost.
     */
    @SerializedName("cost")
    private Integer cost;

    /**
     * A plain String; no set of allowed codes is enforced here.
     */
    @SerializedName("type")
    private String type;

    /**
     * A boxed Boolean, so getIsAddOn can return null, and unboxing that result in an if statement
     * throws NullPointerException.
     */
    @SerializedName("is_add_on")
    private Boolean isAddOn;

    /**
     * A List of Long ids filled by Gson from a JSON array, with no check that each id belongs to
     * this event.
     */
    @SerializedName("segment_ids")
    private List<Long> segmentIds;

    public EventPaymentOptionSchema() {
    }

    public EventPaymentOptionSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EventPaymentOptionSchema description(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public EventPaymentOptionSchema cost(Integer cost) {
        this.cost = cost;
        return this;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public EventPaymentOptionSchema type(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public EventPaymentOptionSchema isAddOn(Boolean isAddOn) {
        this.isAddOn = isAddOn;
        return this;
    }

    public Boolean getIsAddOn() {
        return isAddOn;
    }

    public void setIsAddOn(Boolean isAddOn) {
        this.isAddOn = isAddOn;
    }

    public EventPaymentOptionSchema segmentIds(List<Long> segmentIds) {
        this.segmentIds = segmentIds;
        return this;
    }

    public List<Long> getSegmentIds() {
        return segmentIds;
    }

    public void setSegmentIds(List<Long> segmentIds) {
        this.segmentIds = segmentIds;
    }
}
