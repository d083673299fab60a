/*
 * Maps one event segment to Gson with six fields and a fluent setter, a getter and a setter for
 * each; the fluent forms return this for chaining. The times stay as Strings, and nothing here
 * parses them or checks that the start comes before the end.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * A part of an event (a day or a session). Start and end are ISO offset date-times.
 */
public class EventSegmentSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("name")
    private String name;

    /**
     * An Integer position among an event's segments. This class neither sorts by it nor checks
     * uniqueness, so two segments can share a value, and it can be null.
     */
    @SerializedName("order")
    private Integer order;

    /**
     * A nullable Boolean; nothing here relates it to the start and end times, so a full-day
     * segment can still carry times and vice versa.
     */
    @SerializedName("is_full_day")
    private Boolean isFullDay;

    /**
     * Unparsed text; a malformed or missing value is stored as is, or as null.
     */
    @SerializedName("start_time")
    private String startTime;

    @SerializedName("end_time")
    private String endTime;

    /**
     * Gson can use this no-arg constructor before filling fields from the JSON.
     */
    public EventSegmentSchema() {
    }

    public EventSegmentSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EventSegmentSchema name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventSegmentSchema order(Integer order) {
        this.order = order;
        return this;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public EventSegmentSchema isFullDay(Boolean isFullDay) {
        this.isFullDay = isFullDay;
        return this;
    }

    public Boolean getIsFullDay() {
        return isFullDay;
    }

    public void setIsFullDay(Boolean isFullDay) {
        this.isFullDay = isFullDay;
    }

    public EventSegmentSchema startTime(String startTime) {
        this.startTime = startTime;
        return this;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public EventSegmentSchema endTime(String endTime) {
        this.endTime = endTime;
        return this;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
