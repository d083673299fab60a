/*
 * Represents one timing trigger decoded by Gson: its id, the event it belongs to, a timestamp
 * string and a per-device index. Boxed fields leave omitted keys null.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * One trigger reported by a timing device; index orders a device's events.
 */
public class GetTimingEventSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("event_id")
    private Long eventId;

    @SerializedName("when")
    private String when;

    /**
     * A Long, so the index can exceed Integer's 2,147,483,647. Compare two indexes with
     * Long.compare or after unboxing, because == on Long objects compares references outside the
     * small cached range.
     */
    @SerializedName("index")
    private Long index;

    public GetTimingEventSchema() {
    }

    public GetTimingEventSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public GetTimingEventSchema eventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public GetTimingEventSchema when(String when) {
        this.when = when;
        return this;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public GetTimingEventSchema index(Long index) {
        this.index = index;
        return this;
    }

    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }
}
