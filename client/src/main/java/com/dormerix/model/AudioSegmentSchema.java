/*
 * Carries one audio segment record between the client and the API as JSON. Gson maps each
 * snake_case key named in @SerializedName onto a private field, and the chained methods and the
 * plain setters both write those same fields. No field is checked or computed here, and a key
 * missing from the server's answer leaves its field null.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * An uploaded audio recording segment.
 */
public class AudioSegmentSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("event_id")
    private Long eventId;

    /**
     * Kept as the raw text the server sent; nothing here parses it into a date or time.
     */
    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("filename")
    private String filename;

    public AudioSegmentSchema() {
    }

    public AudioSegmentSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AudioSegmentSchema eventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public AudioSegmentSchema createdAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public AudioSegmentSchema filename(String filename) {
        this.filename = filename;
        return this;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
