/*
 * Request body for a new penalty, tied to an event and an entry and optionally to one run through
 * runResultId. A caller builds it with the chained methods, and the client's Gson writes every
 * field, null ones included, so an entry-level penalty goes out with "run_result_id": null rather
 * than without the key.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * A penalty to create. No run result id means an entry-level penalty.
 */
public class CreatePenaltySchema {
    @SerializedName("event_id")
    private Long eventId;

    @SerializedName("entry_id")
    private Long entryId;

    @SerializedName("run_result_id")
    private Long runResultId;

    /**
     * type is a free string; this class does not limit it to any set of values.
     */
    @SerializedName("type")
    private String type;

    /**
     * Milliseconds as an Integer: 2000 means two seconds, and the largest value, 2147483647, is
     * about 24.8 days. Null sends duration_ms as null.
     */
    @SerializedName("duration_ms")
    private Integer durationMs;

    @SerializedName("note")
    private String note;

    /**
     * when is text sent as given; no clock is read and no format is applied here.
     */
    @SerializedName("when")
    private String when;

    public CreatePenaltySchema() {
    }

    public CreatePenaltySchema eventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public CreatePenaltySchema entryId(Long entryId) {
        this.entryId = entryId;
        return this;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public CreatePenaltySchema runResultId(Long runResultId) {
        this.runResultId = runResultId;
        return this;
    }

    public Long getRunResultId() {
        return runResultId;
    }

    public void setRunResultId(Long runResultId) {
        this.runResultId = runResultId;
    }

    public CreatePenaltySchema type(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public CreatePenaltySchema durationMs(Integer durationMs) {
        this.durationMs = durationMs;
        return this;
    }

    public Integer getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(Integer durationMs) {
        this.durationMs = durationMs;
    }

    public CreatePenaltySchema note(String note) {
        this.note = note;
        return this;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public CreatePenaltySchema when(String when) {
        this.when = when;
        return this;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }
}
