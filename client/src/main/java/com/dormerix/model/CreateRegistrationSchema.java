/*
 * Request body grouping existing entries under one driver for an event, written to JSON by the
 * client's Gson with nulls kept.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A registration to create: one driver's entries of an event.
 */
public class CreateRegistrationSchema {
    @SerializedName("event_id")
    private Long eventId;

    @SerializedName("driver_id")
    private Long driverId;

    /**
     * The list is held by reference, not copied: edits to it before buildCall serializes the body
     * appear in the request. Duplicate ids are sent as they are; an empty list goes out as [] and
     * null as null.
     */
    @SerializedName("entry_ids")
    private List<Long> entryIds;

    public CreateRegistrationSchema() {
    }

    public CreateRegistrationSchema eventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public CreateRegistrationSchema driverId(Long driverId) {
        this.driverId = driverId;
        return this;
    }

    public Long getDriverId() {
        return driverId;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public CreateRegistrationSchema entryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
        return this;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
    }
}
