/*
 * Carries one timer diagnostic as a Gson-mapped object whose eleven fields each bind to a
 * snake_case JSON key through @SerializedName. Each field has a fluent method that sets it and
 * returns this, so a whole reading can be built in one chained expression, plus a plain getter and
 * setter. All fields are boxed types, so a key left out of the JSON, or a value never set, stays
 * null rather than zero or false. No field is checked or converted here; the when text and the raw
 * text pass through exactly as given.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * One diagnostic reading of a timer, as uploaded.
 */
public class CreateTimerDiagnosticSchema {
    /**
     * A Long, so an id beyond the int range still fits; null when the key is absent.
     */
    @SerializedName("event_id")
    private Long eventId;

    /**
     * Kept as text; nothing here parses or checks its format, so a malformed timestamp is stored
     * unchanged.
     */
    @SerializedName("when")
    private String when;

    @SerializedName("timer_type")
    private String timerType;

    /**
     * An Integer code passed through as is; this class gives its values no meaning and checks no
     * range.
     */
    @SerializedName("reset_reason")
    private Integer resetReason;

    @SerializedName("reset_count")
    private Integer resetCount;

    @SerializedName("storm_events")
    private Integer stormEvents;

    @SerializedName("display_faults")
    private Integer displayFaults;

    /**
     * A boxed Boolean with three states: true, false, or null when the key was not present.
     */
    @SerializedName("display_dead")
    private Boolean displayDead;

    @SerializedName("rejected_pulses")
    private Integer rejectedPulses;

    @SerializedName("clock_synced")
    private Boolean clockSynced;

    /**
     * Stored beside the counters above, but nothing here derives them from it or checks that they
     * agree.
     */
    @SerializedName("raw")
    private String raw;

    /**
     * Gson can call this no-arg constructor and then set each field directly from its JSON key.
     */
    public CreateTimerDiagnosticSchema() {
    }

    /**
     * Same effect as setEventId, but it returns this. For example, new
     * CreateTimerDiagnosticSchema().eventId(5L).resetCount(2) leaves both fields set on one
     * object.
     */
    public CreateTimerDiagnosticSchema eventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public CreateTimerDiagnosticSchema when(String when) {
        this.when = when;
        return this;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public CreateTimerDiagnosticSchema timerType(String timerType) {
        this.timerType = timerType;
        return this;
    }

    public String getTimerType() {
        return timerType;
    }

    public void setTimerType(String timerType) {
        this.timerType = timerType;
    }

    public CreateTimerDiagnosticSchema resetReason(Integer resetReason) {
        this.resetReason = resetReason;
        return this;
    }

    public Integer getResetReason() {
        return resetReason;
    }

    public void setResetReason(Integer resetReason) {
        this.resetReason = resetReason;
    }

    public CreateTimerDiagnosticSchema resetCount(Integer resetCount) {
        this.resetCount = resetCount;
        return this;
    }

    public Integer getResetCount() {
        return resetCount;
    }

    public void setResetCount(Integer resetCount) {
        this.resetCount = resetCount;
    }

    public CreateTimerDiagnosticSchema stormEvents(Integer stormEvents) {
        this.stormEvents = stormEvents;
        return this;
    }

    public Integer getStormEvents() {
        return stormEvents;
    }

    public void setStormEvents(Integer stormEvents) {
        this.stormEvents = stormEvents;
    }

    public CreateTimerDiagnosticSchema displayFaults(Integer displayFaults) {
        this.displayFaults = displayFaults;
        return this;
    }

    public Integer getDisplayFaults() {
        return displayFaults;
    }

    public void setDisplayFaults(Integer displayFaults) {
        this.displayFaults = displayFaults;
    }

    public CreateTimerDiagnosticSchema displayDead(Boolean displayDead) {
        this.displayDead = displayDead;
        return this;
    }

    public Boolean getDisplayDead() {
        return displayDead;
    }

    public void setDisplayDead(Boolean displayDead) {
        this.displayDead = displayDead;
    }

    public CreateTimerDiagnosticSchema rejectedPulses(Integer rejectedPulses) {
        this.rejectedPulses = rejectedPulses;
        return this;
    }

    public Integer getRejectedPulses() {
        return rejectedPulses;
    }

    public void setRejectedPulses(Integer rejectedPulses) {
        this.rejectedPulses = rejectedPulses;
    }

    public CreateTimerDiagnosticSchema clockSynced(Boolean clockSynced) {
        this.clockSynced = clockSynced;
        return this;
    }

    public Boolean getClockSynced() {
        return clockSynced;
    }

    public void setClockSynced(Boolean clockSynced) {
        this.clockSynced = clockSynced;
    }

    public CreateTimerDiagnosticSchema raw(String raw) {
        this.raw = raw;
        return this;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }
}
