/*
 * Pairs a device's Long id with its name, each bound by @SerializedName to the JSON keys id and
 * name. Fluent setters return this for chaining, and the fields stay null when a key is absent.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * One timing device (phone) of the account.
 */
public class DeviceSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("name")
    private String name;

    public DeviceSchema() {
    }

    public DeviceSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DeviceSchema name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
