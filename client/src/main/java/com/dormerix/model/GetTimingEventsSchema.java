/*
 * Wraps the list returned under the events key; Gson decodes each element as a
 * GetTimingEventSchema in JSON order, and nothing here sorts the list by index.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Timing events of one device after a given index.
 */
public class GetTimingEventsSchema {
    @SerializedName("events")
    private List<GetTimingEventSchema> events;

    public GetTimingEventsSchema() {
    }

    public GetTimingEventsSchema events(List<GetTimingEventSchema> events) {
        this.events = events;
        return this;
    }

    public List<GetTimingEventSchema> getEvents() {
        return events;
    }

    public void setEvents(List<GetTimingEventSchema> events) {
        this.events = events;
    }
}
