/*
 * Forms the body for changing a registration: the driver id and the list of entry ids, written
 * under driver_id and entry_ids. The entry id list is kept by reference as passed, and both fields
 * stay null until set.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The editable fields of a registration.
 */
public class UpdateRegistrationSchema {
    @SerializedName("driver_id")
    private Long driverId;

    @SerializedName("entry_ids")
    private List<Long> entryIds;

    public UpdateRegistrationSchema() {
    }

    public UpdateRegistrationSchema driverId(Long driverId) {
        this.driverId = driverId;
        return this;
    }

    public Long getDriverId() {
        return driverId;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public UpdateRegistrationSchema entryIds(List<Long> entryIds) {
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
