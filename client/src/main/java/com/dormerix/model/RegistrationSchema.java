/*
 * Maps a registration read from the server, linking one event and one driver to a list of entry
 * ids. It also holds a nested list of RegistrationAddOnSchema objects, which Gson builds from the
 * "add_ons" array. The fluent methods return this, so a registration can be assembled in one
 * chain.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A registration as stored by the server, with its add-ons.
 */
public class RegistrationSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("event_id")
    private Long eventId;

    @SerializedName("driver_id")
    private Long driverId;

    /**
     * entryIds and setEntryIds store the list as given, and getEntryIds hands back that same
     * object, so changes made through either reference show in both. An absent key leaves the
     * field null, not an empty list.
     */
    @SerializedName("entry_ids")
    private List<Long> entryIds;

    @SerializedName("add_ons")
    private List<RegistrationAddOnSchema> addOns;

    public RegistrationSchema() {
    }

    public RegistrationSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public RegistrationSchema eventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public RegistrationSchema driverId(Long driverId) {
        this.driverId = driverId;
        return this;
    }

    public Long getDriverId() {
        return driverId;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public RegistrationSchema entryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
        return this;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
    }

    public RegistrationSchema addOns(List<RegistrationAddOnSchema> addOns) {
        this.addOns = addOns;
        return this;
    }

    public List<RegistrationAddOnSchema> getAddOns() {
        return addOns;
    }

    public void setAddOns(List<RegistrationAddOnSchema> addOns) {
        this.addOns = addOns;
    }
}
