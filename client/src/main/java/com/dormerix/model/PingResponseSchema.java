/*
 * Holds the single status string of a ping reply. Gson fills it from the "status" key, and it
 * stays null when that key is absent.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the availability probe.
 */
public class PingResponseSchema {
    @SerializedName("status")
    private String status;

    public PingResponseSchema() {
    }

    public PingResponseSchema status(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
