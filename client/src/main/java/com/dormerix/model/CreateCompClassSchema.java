/*
 * Request body for creating a competition class: a caller fills it with the chained methods, and
 * the client's Gson writes it as JSON. That Gson serializes nulls, so any field left unset, such
 * as alt2wdName, is still sent with the value null rather than left out.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * A competition class to create.
 */
public class CreateCompClassSchema {
    @SerializedName("event_id")
    private Long eventId;

    @SerializedName("name")
    private String name;

    /**
     * nameShort and name are independent strings; nothing here derives one from the other or
     * checks their length.
     */
    @SerializedName("name_short")
    private String nameShort;

    @SerializedName("alt_2wd_name")
    private String alt2wdName;

    public CreateCompClassSchema() {
    }

    public CreateCompClassSchema eventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public CreateCompClassSchema name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CreateCompClassSchema nameShort(String nameShort) {
        this.nameShort = nameShort;
        return this;
    }

    public String getNameShort() {
        return nameShort;
    }

    public void setNameShort(String nameShort) {
        this.nameShort = nameShort;
    }

    public CreateCompClassSchema alt2wdName(String alt2wdName) {
        this.alt2wdName = alt2wdName;
        return this;
    }

    public String getAlt2wdName() {
        return alt2wdName;
    }

    public void setAlt2wdName(String alt2wdName) {
        this.alt2wdName = alt2wdName;
    }
}
