/*
 * Forms the body for changing one run. It holds the event, entry and class the run belongs to, its
 * run number, a duration in milliseconds, a state, a "when" string, a note, a distance with its
 * unit, the split times and a count of pending re-runs. Gson writes each private field under its
 * snake_case key. Every field is boxed, so one left unset stays null, and the fluent methods
 * return this for chaining.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

/**
 * The editable fields of a run.
 */
public class UpdateRunResultSchema {
    @SerializedName("event_id")
    private Long eventId;

    @SerializedName("entry_id")
    private Long entryId;

    @SerializedName("comp_class_id")
    private Long compClassId;

    /**
     * run_number is an Integer supplied by the caller, and this class does not derive it.
     */
    @SerializedName("run_number")
    private Integer runNumber;

    /**
     * Milliseconds as an Integer: a run of 1 minute 5.250 seconds is 65,250, and the type tops out
     * at 2,147,483,647.
     */
    @SerializedName("duration_ms")
    private Integer durationMs;

    /**
     * state is a free string, with no allowed set enforced here.
     */
    @SerializedName("state")
    private String state;

    @SerializedName("when")
    private String when;

    @SerializedName("note")
    private String note;

    /**
     * BigDecimal keeps the distance as an exact decimal, so 0.1 stays 0.1 rather than becoming a
     * nearby binary double. The unit travels separately in distance_unit, and nothing here
     * converts between units.
     */
    @SerializedName("distance")
    private BigDecimal distance;

    @SerializedName("distance_unit")
    private String distanceUnit;

    /**
     * Each SplitTimeSchema holds its own ms offset from the start of the run. The list is stored
     * as passed, in whatever order the caller gives, with no sorting and no check against
     * duration_ms.
     */
    @SerializedName("split_times")
    private List<SplitTimeSchema> splitTimes;

    /**
     * This count is an Integer separate from run_number, and it is null when not sent.
     */
    @SerializedName("pending_re_runs")
    private Integer pendingReRuns;

    public UpdateRunResultSchema() {
    }

    public UpdateRunResultSchema eventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public UpdateRunResultSchema entryId(Long entryId) {
        this.entryId = entryId;
        return this;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public UpdateRunResultSchema compClassId(Long compClassId) {
        this.compClassId = compClassId;
        return this;
    }

    public Long getCompClassId() {
        return compClassId;
    }

    public void setCompClassId(Long compClassId) {
        this.compClassId = compClassId;
    }

    public UpdateRunResultSchema runNumber(Integer runNumber) {
        this.runNumber = runNumber;
        return this;
    }

    public Integer getRunNumber() {
        return runNumber;
    }

    public void setRunNumber(Integer runNumber) {
        this.runNumber = runNumber;
    }

    public UpdateRunResultSchema durationMs(Integer durationMs) {
        this.durationMs = durationMs;
        return this;
    }

    public Integer getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(Integer durationMs) {
        this.durationMs = durationMs;
    }

    public UpdateRunResultSchema state(String state) {
        this.state = state;
        return this;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public UpdateRunResultSchema when(String when) {
        this.when = when;
        return this;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public UpdateRunResultSchema note(String note) {
        this.note = note;
        return this;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public UpdateRunResultSchema distance(BigDecimal distance) {
        this.distance = distance;
        return this;
    }

    public BigDecimal getDistance() {
        return distance;
    }

    public void setDistance(BigDecimal distance) {
        this.distance = distance;
    }

    public UpdateRunResultSchema distanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
        return this;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public UpdateRunResultSchema splitTimes(List<SplitTimeSchema> splitTimes) {
        this.splitTimes = splitTimes;
        return this;
    }

    public List<SplitTimeSchema> getSplitTimes() {
        return splitTimes;
    }

    public void setSplitTimes(List<SplitTimeSchema> splitTimes) {
        this.splitTimes = splitTimes;
    }

    public UpdateRunResultSchema pendingReRuns(Integer pendingReRuns) {
        this.pendingReRuns = pendingReRuns;
        return this;
    }

    public Integer getPendingReRuns() {
        return pendingReRuns;
    }

    public void setPendingReRuns(Integer pendingReRuns) {
        this.pendingReRuns = pendingReRuns;
    }
}
