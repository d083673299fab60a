package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * The id of an event's newest update, null when it has none.
 */
public class LatestEventUpdateSchema {
    @SerializedName("latest_id")
    private Long latestId;

    public LatestEventUpdateSchema() {
    }

    public LatestEventUpdateSchema latestId(Long latestId) {
        this.latestId = latestId;
        return this;
    }

    public Long getLatestId() {
        return latestId;
    }

    public void setLatestId(Long latestId) {
        this.latestId = latestId;
    }
}
