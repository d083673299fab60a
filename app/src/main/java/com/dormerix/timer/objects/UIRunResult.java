package com.dormerix.timer.objects;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.model.SplitTimeSchema;
import com.dormerix.model.UpdateRunResultSchema;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.Durations;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Wraps either a saved run or an unsaved one, like UIPenalty. The entry and class references are
 * ID holders, usually the very instances the entry and class hold, so an upload that fills in
 * their server ids is seen here too.
 */
public class UIRunResult {
    private GetRunResultSchema runResult;

    private CreateRunResultSchema unsavedRunResult;

    private ID id;

    private ID entryId;

    /** The run's own class; null means the entry's class applies. */
    private ID compClassId;

    /** Local only: a new run that has not been committed yet. */
    public boolean isPendingCommit;

    /** Local only: the run waits for a time from the timer. */
    public boolean isAutoTiming;

    /** Local only: position in the queue of cars waiting to start; the lowest goes first. */
    public Integer queueOrder;

    private UIRunResult() {
        this.runResult = null;
        this.unsavedRunResult = null;
        this.id = null;
        this.entryId = null;
        this.compClassId = null;
    }

    public UIRunResult(GetRunResultSchema runResult) {
        this.runResult = runResult;
        this.unsavedRunResult = null;

        this.id = new ID(runResult.getId());
        this.entryId = ID.holderFor(null, runResult.getEntryId());
        this.compClassId = ID.holderFor(null, runResult.getCompClassId());
    }

    // Wraps a run that has not been saved yet. Note the order: entry first, the run's own id last.
    public UIRunResult(ID entryId, CreateRunResultSchema unsavedRunResult, ID id) {
        this.runResult = null;
        this.unsavedRunResult = unsavedRunResult;

        this.id = id;
        this.entryId = entryId;
        this.compClassId = ID.holderFor(null, unsavedRunResult.getCompClassId());
    }

    /**
     * Builds the saved form of a run created elsewhere, as the tail delivers it.
     */
    public static GetRunResultSchema convertCreateToGet(long id, CreateRunResultSchema c) {
        return new GetRunResultSchema()
                .id(id)
                .eventId(c.getEventId())
                .entryId(c.getEntryId())
                .compClassId(c.getCompClassId())
                .runNumber(c.getRunNumber())
                .durationMs(c.getDurationMs())
                .state(c.getState())
                .when(c.getWhen())
                .note(c.getNote())
                .distance(c.getDistance())
                .distanceUnit(c.getDistanceUnit())
                .splitTimes(c.getSplitTimes())
                .pendingReRuns(c.getPendingReRuns());
    }

    /**
     * Applies a server update to whichever schemas are present. Entry and class holders are
     * replaced, never written in place, because they may be the entry's or the class's own ID.
     */
    public void updateFrom(UpdateRunResultSchema s) {
        set(GetRunResultSchema::setEventId, CreateRunResultSchema::setEventId, s.getEventId());
        set(GetRunResultSchema::setEntryId, CreateRunResultSchema::setEntryId, s.getEntryId());
        set(GetRunResultSchema::setCompClassId, CreateRunResultSchema::setCompClassId, s.getCompClassId());
        set(GetRunResultSchema::setRunNumber, CreateRunResultSchema::setRunNumber, s.getRunNumber());
        set(GetRunResultSchema::setDurationMs, CreateRunResultSchema::setDurationMs, s.getDurationMs());
        set(GetRunResultSchema::setState, CreateRunResultSchema::setState, s.getState());
        set(GetRunResultSchema::setWhen, CreateRunResultSchema::setWhen, s.getWhen());
        set(GetRunResultSchema::setNote, CreateRunResultSchema::setNote, s.getNote());
        set(GetRunResultSchema::setDistance, CreateRunResultSchema::setDistance, s.getDistance());
        set(GetRunResultSchema::setDistanceUnit, CreateRunResultSchema::setDistanceUnit, s.getDistanceUnit());
        set(GetRunResultSchema::setSplitTimes, CreateRunResultSchema::setSplitTimes, s.getSplitTimes());
        set(GetRunResultSchema::setPendingReRuns, CreateRunResultSchema::setPendingReRuns, s.getPendingReRuns());

        entryId = ID.holderFor(entryId, s.getEntryId());
        compClassId = ID.holderFor(compClassId, s.getCompClassId());
    }

    /**
     * The create body. Entry and class ids are read from the holders, so ids filled in by earlier
     * uploads are sent. An unsaved run returns its held schema.
     */
    public CreateRunResultSchema toCreate() {
        var c = unsavedRunResult != null ? unsavedRunResult : new CreateRunResultSchema()
                .eventId(runResult.getEventId())
                .runNumber(runResult.getRunNumber())
                .durationMs(runResult.getDurationMs())
                .state(runResult.getState())
                .when(runResult.getWhen())
                .note(runResult.getNote())
                .distance(runResult.getDistance())
                .distanceUnit(runResult.getDistanceUnit())
                .splitTimes(runResult.getSplitTimes())
                .pendingReRuns(runResult.getPendingReRuns());

        return c.entryId(entryId != null ? entryId.id : null)
                .compClassId(compClassId != null ? compClassId.id : null);
    }

    /** The update body, with entry and class ids read from the holders. */
    public UpdateRunResultSchema toUpdate() {
        var c = toCreate();

        return new UpdateRunResultSchema()
                .eventId(c.getEventId())
                .entryId(c.getEntryId())
                .compClassId(c.getCompClassId())
                .runNumber(c.getRunNumber())
                .durationMs(c.getDurationMs())
                .state(c.getState())
                .when(c.getWhen())
                .note(c.getNote())
                .distance(c.getDistance())
                .distanceUnit(c.getDistanceUnit())
                .splitTimes(c.getSplitTimes())
                .pendingReRuns(c.getPendingReRuns());
    }

    /** Sets one value on whichever schemas are present. */
    private <V> void set(BiConsumer<GetRunResultSchema, V> saved, BiConsumer<CreateRunResultSchema, V> unsaved, V value) {
        if (runResult != null) {
            saved.accept(runResult, value);
        }

        if (unsavedRunResult != null) {
            unsaved.accept(unsavedRunResult, value);
        }
    }

    /**
     * Renumbers the runs of one entry 1, 2, 3… per day in the order they were taken. Tossed runs
     * keep their number and are not counted, so a re-run takes the tossed run's place.
     */
    public static void recalculateRunNumbers(List<UIRunResult> runsOfOneEntry) {
        var sorted = new ArrayList<>(runsOfOneEntry);
        sorted.sort(Comparator.comparingLong(UIRunResult::getWhenMS));

        Map<LocalDate, Integer> countByDay = new HashMap<>();

        for (var r : sorted) {
            if (r.isTossed()) {
                continue;
            }

            int next = countByDay.merge(r.getDay(), 1, Integer::sum);
            r.setRunNumber(next);
        }
    }

    public boolean isAutoTiming() {
        return isAutoTiming;
    }

    public Integer getQueueOrder() {
        return queueOrder;
    }

    public void setQueueOrder(Integer queueOrder) {
        this.queueOrder = queueOrder;
    }

    public ID getId() {
        return id;
    }

    public ID getEntryId() {
        return entryId;
    }

    public void setEntryId(ID entryId) {
        this.entryId = entryId;

        Long value = entryId != null ? entryId.id : null;

        set(GetRunResultSchema::setEntryId, CreateRunResultSchema::setEntryId, value);
    }

    /** Null when the run has no entry or the entry is not held locally. */
    public UIEventEntry getEntry(EventState state) {
        if (entryId == null) {
            return null;
        }

        return state.getEntry(entryId);
    }

    public ID getCompClassId() {
        return compClassId;
    }

    public void setCompClassId(ID compClassId) {
        this.compClassId = compClassId;

        Long value = compClassId != null ? compClassId.id : null;

        set(GetRunResultSchema::setCompClassId, CreateRunResultSchema::setCompClassId, value);
    }

    public Integer getRunNumber() {
        return runResult != null ? runResult.getRunNumber() : unsavedRunResult.getRunNumber();
    }

    public void setRunNumber(Integer runNumber) {
        set(GetRunResultSchema::setRunNumber, CreateRunResultSchema::setRunNumber, runNumber);
    }

    /** Raw time in ms, null while there is no time yet. */
    public Integer getDurationMs() {
        return runResult != null ? runResult.getDurationMs() : unsavedRunResult.getDurationMs();
    }

    public void setDuration(Integer ms) {
        set(GetRunResultSchema::setDurationMs, CreateRunResultSchema::setDurationMs, ms);
    }

    /** "Q" queued, "S" started, "T" tossed, null a normal run. */
    public String getState() {
        return runResult != null ? runResult.getState() : unsavedRunResult.getState();
    }

    public void setState(String state) {
        set(GetRunResultSchema::setState, CreateRunResultSchema::setState, state);
    }

    public boolean isTossed() {
        return "T".equals(getState());
    }

    /** Tossed runs and cars still queued are not scored; started cars are, for their live time. */
    public boolean isScorable() {
        return !isTossed() && !"Q".equals(getState());
    }

    public String getWhen() {
        return runResult != null ? runResult.getWhen() : unsavedRunResult.getWhen();
    }

    public void setWhen(String when) {
        set(GetRunResultSchema::setWhen, CreateRunResultSchema::setWhen, when);
    }

    /** Epoch ms of when; 0 when the run has no time stamp. */
    public long getWhenMS() {
        var when = getWhen();
        return when != null ? Dates.serverToMS(when) : 0;
    }

    /** The local calendar day the run was taken on. */
    LocalDate getDay() {
        return Instant.ofEpochMilli(getWhenMS()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public String getNote() {
        return runResult != null ? runResult.getNote() : unsavedRunResult.getNote();
    }

    public void setNote(String note) {
        set(GetRunResultSchema::setNote, CreateRunResultSchema::setNote, note);
    }

    public BigDecimal getDistance() {
        return runResult != null ? runResult.getDistance() : unsavedRunResult.getDistance();
    }

    public void setDistance(BigDecimal distance) {
        set(GetRunResultSchema::setDistance, CreateRunResultSchema::setDistance, distance);
    }

    /** "m", "km", "mi", "ft" or "yd". */
    public String getDistanceUnit() {
        return runResult != null ? runResult.getDistanceUnit() : unsavedRunResult.getDistanceUnit();
    }

    public void setDistanceUnit(String distanceUnit) {
        set(GetRunResultSchema::setDistanceUnit, CreateRunResultSchema::setDistanceUnit, distanceUnit);
    }

    /** The held list itself; null when the run has no splits. */
    public List<SplitTimeSchema> getSplitTimes() {
        return runResult != null ? runResult.getSplitTimes() : unsavedRunResult.getSplitTimes();
    }

    public void setSplitTimes(List<SplitTimeSchema> splitTimes) {
        set(GetRunResultSchema::setSplitTimes, CreateRunResultSchema::setSplitTimes, splitTimes);
    }

    public Integer getPendingReRuns() {
        return runResult != null ? runResult.getPendingReRuns() : unsavedRunResult.getPendingReRuns();
    }

    /** The penalties tied to this run, in state order. */
    public List<UIPenalty> getPenalties(EventState state) {
        var out = new ArrayList<UIPenalty>(0);

        for (var p : state.penalties) {
            if (id.equals(p.getRunResultId())) {
                out.add(p);
            }
        }

        return out;
    }

    /**
     * The run time in the given format, with the run's penalties appended when asked. No time
     * gives an empty text.
     */
    public String humanReadableDuration(EventState state, boolean withPenalties, Durations.Format format) {
        var out = getDurationMs() != null ? Durations.humanReadableFormat(getDurationMs(), format) : "";

        if (withPenalties) {
            out += " " + UIPenalty.humanReadableFormat(getPenalties(state));
        }

        return out.trim();
    }

    /** One line for messages: the entry, the run number and the time. */
    public String toReadable(EventState state) {
        var entry = getEntry(state);
        var out = entry != null ? entry.toReadable(state) : "(no entry)";

        if (getRunNumber() != null) {
            out += " run " + getRunNumber();
        }

        var time = humanReadableDuration(state, true, Durations.Format.SingleNumber);

        if (!time.isEmpty()) {
            out += " " + time;
        }

        if (isTossed()) {
            out += " (tossed)";
        }

        return out;
    }
}
