package com.dormerix.timer.objects;

import com.dormerix.model.CreateEventEntrySchema;
import com.dormerix.model.EntryAttributeSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.UpdateEventEntrySchema;
import com.dormerix.timer.state.EventState;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * Wraps either a saved entry or an unsaved one, like UIPenalty. Driver, co-driver, class and
 * vehicle are ID holders (null when the entry has none), shared with the objects they name where
 * those were picked locally. Segments are server objects and are kept as plain ids in the schema.
 */
public class UIEventEntry {
    private GetEventEntrySchema entry;

    private CreateEventEntrySchema unsavedEntry;

    private ID id;

    private ID driverId;

    private ID coDriverId;

    private ID compClassId;

    private ID vehicleId;

    private UIEventEntry() {
        this.entry = null;
        this.unsavedEntry = null;
        this.id = null;
    }

    public UIEventEntry(GetEventEntrySchema entry) {
        this.entry = entry;
        this.unsavedEntry = null;

        this.id = new ID(entry.getId());
        this.driverId = ID.holderFor(null, entry.getDriverId());
        this.coDriverId = ID.holderFor(null, entry.getCoDriverId());
        this.compClassId = ID.holderFor(null, entry.getCompClassId());
        this.vehicleId = ID.holderFor(null, entry.getVehicleId());
    }

    /**
     * Wraps an entry that has not been saved yet. The vehicle holder may belong to a vehicle that
     * is itself still unsaved; null means no vehicle.
     */
    public UIEventEntry(ID id, CreateEventEntrySchema unsavedEntry, ID vehicleId) {
        this.entry = null;
        this.unsavedEntry = unsavedEntry;

        this.id = id;
        this.driverId = ID.holderFor(null, unsavedEntry.getDriverId());
        this.coDriverId = ID.holderFor(null, unsavedEntry.getCoDriverId());
        this.compClassId = ID.holderFor(null, unsavedEntry.getCompClassId());
        this.vehicleId = vehicleId != null ? vehicleId : ID.holderFor(null, unsavedEntry.getVehicleId());
    }

    /**
     * Builds the saved form of an entry created elsewhere, as the tail delivers it.
     */
    public static GetEventEntrySchema convertCreateToGet(long id, CreateEventEntrySchema c) {
        return new GetEventEntrySchema()
                .id(id)
                .eventId(c.getEventId())
                .driverId(c.getDriverId())
                .coDriverId(c.getCoDriverId())
                .driverName(c.getDriverName())
                .coDriverName(c.getCoDriverName())
                .compClassId(c.getCompClassId())
                .vehicleId(c.getVehicleId())
                .vehicleNumber(c.getVehicleNumber())
                .vehicleNumberDisplay(c.getVehicleNumberDisplay())
                .paymentOptionId(c.getPaymentOptionId())
                .paidFlag(c.getPaidFlag())
                .registeredAt(c.getRegisteredAt())
                .note(c.getNote())
                .inviteEmail(c.getInviteEmail())
                .segmentIds(c.getSegmentIds())
                .attributes(c.getAttributes());
    }

    /**
     * Applies a server update to whichever schemas are present. Holders are replaced, never
     * written in place, because they may be another object's own ID.
     */
    public void updateFrom(UpdateEventEntrySchema s) {
        set(GetEventEntrySchema::setEventId, CreateEventEntrySchema::setEventId, s.getEventId());
        set(GetEventEntrySchema::setDriverId, CreateEventEntrySchema::setDriverId, s.getDriverId());
        set(GetEventEntrySchema::setCoDriverId, CreateEventEntrySchema::setCoDriverId, s.getCoDriverId());
        set(GetEventEntrySchema::setDriverName, CreateEventEntrySchema::setDriverName, s.getDriverName());
        set(GetEventEntrySchema::setCoDriverName, CreateEventEntrySchema::setCoDriverName, s.getCoDriverName());
        set(GetEventEntrySchema::setCompClassId, CreateEventEntrySchema::setCompClassId, s.getCompClassId());
        set(GetEventEntrySchema::setVehicleId, CreateEventEntrySchema::setVehicleId, s.getVehicleId());
        set(GetEventEntrySchema::setVehicleNumber, CreateEventEntrySchema::setVehicleNumber, s.getVehicleNumber());
        set(GetEventEntrySchema::setVehicleNumberDisplay, CreateEventEntrySchema::setVehicleNumberDisplay, s.getVehicleNumberDisplay());
        set(GetEventEntrySchema::setPaymentOptionId, CreateEventEntrySchema::setPaymentOptionId, s.getPaymentOptionId());
        set(GetEventEntrySchema::setPaidFlag, CreateEventEntrySchema::setPaidFlag, s.getPaidFlag());
        set(GetEventEntrySchema::setRegisteredAt, CreateEventEntrySchema::setRegisteredAt, s.getRegisteredAt());
        set(GetEventEntrySchema::setNote, CreateEventEntrySchema::setNote, s.getNote());
        set(GetEventEntrySchema::setInviteEmail, CreateEventEntrySchema::setInviteEmail, s.getInviteEmail());
        set(GetEventEntrySchema::setSegmentIds, CreateEventEntrySchema::setSegmentIds, s.getSegmentIds());
        set(GetEventEntrySchema::setAttributes, CreateEventEntrySchema::setAttributes, s.getAttributes());

        driverId = ID.holderFor(driverId, s.getDriverId());
        coDriverId = ID.holderFor(coDriverId, s.getCoDriverId());
        compClassId = ID.holderFor(compClassId, s.getCompClassId());
        vehicleId = ID.holderFor(vehicleId, s.getVehicleId());
    }

    /**
     * The create body, with driver, class and vehicle ids read from the holders. An unsaved entry
     * returns its held schema.
     */
    public CreateEventEntrySchema toCreate() {
        var c = unsavedEntry != null ? unsavedEntry : new CreateEventEntrySchema()
                .eventId(entry.getEventId())
                .driverName(entry.getDriverName())
                .coDriverName(entry.getCoDriverName())
                .vehicleNumber(entry.getVehicleNumber())
                .vehicleNumberDisplay(entry.getVehicleNumberDisplay())
                .paymentOptionId(entry.getPaymentOptionId())
                .paidFlag(entry.getPaidFlag())
                .registeredAt(entry.getRegisteredAt())
                .note(entry.getNote())
                .inviteEmail(entry.getInviteEmail())
                .segmentIds(entry.getSegmentIds())
                .attributes(entry.getAttributes());

        return c.driverId(driverId != null ? driverId.id : null)
                .coDriverId(coDriverId != null ? coDriverId.id : null)
                .compClassId(compClassId != null ? compClassId.id : null)
                .vehicleId(vehicleId != null ? vehicleId.id : null);
    }

    /** The update body, with ids read from the holders. */
    public UpdateEventEntrySchema toUpdate() {
        var c = toCreate();

        return new UpdateEventEntrySchema()
                .eventId(c.getEventId())
                .driverId(c.getDriverId())
                .coDriverId(c.getCoDriverId())
                .driverName(c.getDriverName())
                .coDriverName(c.getCoDriverName())
                .compClassId(c.getCompClassId())
                .vehicleId(c.getVehicleId())
                .vehicleNumber(c.getVehicleNumber())
                .vehicleNumberDisplay(c.getVehicleNumberDisplay())
                .paymentOptionId(c.getPaymentOptionId())
                .paidFlag(c.getPaidFlag())
                .registeredAt(c.getRegisteredAt())
                .note(c.getNote())
                .inviteEmail(c.getInviteEmail())
                .segmentIds(c.getSegmentIds())
                .attributes(c.getAttributes());
    }

    /** Sets one value on whichever schemas are present. */
    private <V> void set(BiConsumer<GetEventEntrySchema, V> saved, BiConsumer<CreateEventEntrySchema, V> unsaved, V value) {
        if (entry != null) {
            saved.accept(entry, value);
        }

        if (unsavedEntry != null) {
            unsaved.accept(unsavedEntry, value);
        }
    }

    /** The entries with this vehicle number, in state order. */
    public static List<UIEventEntry> getAllByVehicleNumber(EventState state, Integer number) {
        var out = new ArrayList<UIEventEntry>();

        for (var e : state.entries) {
            if (Objects.equals(e.getVehicleNumber(), number)) {
                out.add(e);
            }
        }

        return out;
    }

    public ID getId() {
        return id;
    }

    public ID getDriverId() {
        return driverId;
    }

    public ID getCoDriverId() {
        return coDriverId;
    }

    /** Null when the entry has no linked driver or the competitor is not held locally. */
    public UICompetitor getDriver(EventState state) {
        return driverId != null ? state.competitorsById.get(driverId) : null;
    }

    public UICompetitor getCoDriver(EventState state) {
        return coDriverId != null ? state.competitorsById.get(coDriverId) : null;
    }

    /** The name typed on the entry, otherwise the linked competitor's name. */
    public String getDriverName(EventState state) {
        var raw = getRawDriverName();

        if (raw != null && !raw.isBlank()) {
            return raw;
        }

        var driver = getDriver(state);
        return driver != null ? driver.getName() : null;
    }

    public String getCoDriverName(EventState state) {
        var raw = getRawCoDriverName();

        if (raw != null && !raw.isBlank()) {
            return raw;
        }

        var coDriver = getCoDriver(state);
        return coDriver != null ? coDriver.getName() : null;
    }

    /** The free-text name on the entry, used when no competitor is linked. */
    public String getRawDriverName() {
        return entry != null ? entry.getDriverName() : unsavedEntry.getDriverName();
    }

    public String getRawCoDriverName() {
        return entry != null ? entry.getCoDriverName() : unsavedEntry.getCoDriverName();
    }

    public void setDriverName(String name) {
        set(GetEventEntrySchema::setDriverName, CreateEventEntrySchema::setDriverName, name);
    }

    public void setCoDriverName(String name) {
        set(GetEventEntrySchema::setCoDriverName, CreateEventEntrySchema::setCoDriverName, name);
    }

    /** Driver and co-driver names followed by a space, e.g. "Ann Lee / Bo Lee ". */
    public String getNames(EventState state) {
        var out = Objects.requireNonNullElse(getDriverName(state), "");
        var coDriver = getCoDriverName(state);

        if (coDriver != null && !coDriver.isBlank()) {
            out += " / " + coDriver;
        }

        return out + " ";
    }

    public ID getCompClassId() {
        return compClassId;
    }

    public void setCompClassId(ID compClassId) {
        this.compClassId = compClassId;

        Long value = compClassId != null ? compClassId.id : null;

        set(GetEventEntrySchema::setCompClassId, CreateEventEntrySchema::setCompClassId, value);
    }

    /** Null when the entry has no class or the class no longer resolves. */
    public UICompClass getCompClass(EventState state) {
        return compClassId != null ? state.getCompClass(compClassId) : null;
    }

    public ID getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(ID vehicleId) {
        this.vehicleId = vehicleId;

        Long value = vehicleId != null ? vehicleId.id : null;

        set(GetEventEntrySchema::setVehicleId, CreateEventEntrySchema::setVehicleId, value);
    }

    public UIVehicle getVehicle(EventState state) {
        return vehicleId != null ? state.getVehicle(null, vehicleId) : null;
    }

    /** The vehicle's text, empty when there is none. */
    public String getDisplayVehicle(EventState state) {
        var vehicle = getVehicle(state);
        return vehicle != null ? vehicle.toString() : "";
    }

    public Integer getVehicleNumber() {
        return entry != null ? entry.getVehicleNumber() : unsavedEntry.getVehicleNumber();
    }

    /** The number as typed (e.g. "007"), else the number itself; null when there is none. */
    public String getVehicleNumberDisplay() {
        var display = entry != null ? entry.getVehicleNumberDisplay() : unsavedEntry.getVehicleNumberDisplay();

        if (display == null && getVehicleNumber() != null) {
            return getVehicleNumber().toString();
        }

        return display;
    }

    public void setVehicleNumber(String display, Integer number) {
        set(GetEventEntrySchema::setVehicleNumberDisplay, CreateEventEntrySchema::setVehicleNumberDisplay, display);
        set(GetEventEntrySchema::setVehicleNumber, CreateEventEntrySchema::setVehicleNumber, number);
    }

    public Long getPaymentOptionId() {
        return entry != null ? entry.getPaymentOptionId() : unsavedEntry.getPaymentOptionId();
    }

    public void setPaymentOptionId(Long paymentOptionId) {
        set(GetEventEntrySchema::setPaymentOptionId, CreateEventEntrySchema::setPaymentOptionId, paymentOptionId);
    }

    public boolean isPaid() {
        return Boolean.TRUE.equals(entry != null ? entry.getPaidFlag() : unsavedEntry.getPaidFlag());
    }

    public void setIsPaid(boolean paid) {
        set(GetEventEntrySchema::setPaidFlag, CreateEventEntrySchema::setPaidFlag, paid);
    }

    public String getRegisteredAt() {
        return entry != null ? entry.getRegisteredAt() : unsavedEntry.getRegisteredAt();
    }

    public void setRegisteredAt(String registeredAt) {
        set(GetEventEntrySchema::setRegisteredAt, CreateEventEntrySchema::setRegisteredAt, registeredAt);
    }

    public String getNote() {
        return entry != null ? entry.getNote() : unsavedEntry.getNote();
    }

    public void setNote(String note) {
        set(GetEventEntrySchema::setNote, CreateEventEntrySchema::setNote, note);
    }

    public String getInviteEmail() {
        return entry != null ? entry.getInviteEmail() : unsavedEntry.getInviteEmail();
    }

    /** The answers to the event type's questions; may be null. */
    public List<EntryAttributeSchema> getAttributes() {
        return entry != null ? entry.getAttributes() : unsavedEntry.getAttributes();
    }

    public void setAttributes(List<EntryAttributeSchema> attributes) {
        set(GetEventEntrySchema::setAttributes, CreateEventEntrySchema::setAttributes, attributes);
    }

    private List<Long> segmentIds() {
        return entry != null ? entry.getSegmentIds() : unsavedEntry.getSegmentIds();
    }

    /** The event's segments this entry is in, in event order. */
    public List<UIEventSegment> getSegments(EventState state) {
        var ids = segmentIds();
        var out = new ArrayList<UIEventSegment>();

        if (ids == null) {
            return out;
        }

        for (var segment : state.segments) {
            if (ids.contains(segment.getId().id)) {
                out.add(segment);
            }
        }

        return out;
    }

    public void setSegmentIds(List<ID> segmentIds) {
        var ids = new ArrayList<Long>(segmentIds.size());

        for (var s : segmentIds) {
            ids.add(s.id);
        }

        set(GetEventEntrySchema::setSegmentIds, CreateEventEntrySchema::setSegmentIds, ids);
    }

    public boolean hasSegment(ID segmentId) {
        var ids = segmentIds();
        return ids != null && ids.contains(segmentId.id);
    }

    public void addSegment(ID segmentId) {
        if (hasSegment(segmentId)) {
            return;
        }

        var ids = segmentIds() != null ? new ArrayList<>(segmentIds()) : new ArrayList<Long>();
        ids.add(segmentId.id);

        set(GetEventEntrySchema::setSegmentIds, CreateEventEntrySchema::setSegmentIds, ids);
    }

    public void removeSegment(ID segmentId) {
        if (!hasSegment(segmentId)) {
            return;
        }

        var ids = new ArrayList<>(segmentIds());
        ids.remove(segmentId.id);

        set(GetEventEntrySchema::setSegmentIds, CreateEventEntrySchema::setSegmentIds, ids);
    }

    /** The entry's deferred payment, null when it has none. */
    public UIDeferredPayment getDeferredPayment(EventState state) {
        for (var dp : state.deferredPayments) {
            if (id.equals(dp.getEntryId())) {
                return dp;
            }
        }

        return null;
    }

    /**
     * The entry's penalties. With entryLevelOnly, only those tied to no run (the cumulative
     * penalties the entries table edits).
     */
    public List<UIPenalty> getPenalties(EventState state, boolean entryLevelOnly) {
        var out = new ArrayList<UIPenalty>(0);

        for (var p : state.penalties) {
            if (!id.equals(p.getEntryId())) {
                continue;
            }

            if (entryLevelOnly && p.getRunResultId() != null && p.getRunResultId().toTimingID() != null) {
                continue;
            }

            out.add(p);
        }

        return out;
    }

    /** Runs of this entry that are not tossed. */
    public int getRunCount(EventState state) {
        return getRunCount(state, null);
    }

    /** As getRunCount(state), counting only runs taken on the given local day (null: all days). */
    public int getRunCount(EventState state, LocalDate day) {
        int count = 0;

        for (var r : state.runResults) {
            if (!id.equals(r.getEntryId()) || r.isTossed()) {
                continue;
            }

            if (day != null && !day.equals(r.getDay())) {
                continue;
            }

            count++;
        }

        return count;
    }

    /** Set by the server when something about the entry still needs the organiser's attention. */
    public boolean hasActionItems() {
        return entry != null && entry.getActionItems() != null && !entry.getActionItems().isEmpty();
    }

    /**
     * How well the query matches: each word of the query that equals the vehicle number counts
     * 2, each word found in the names, the class or the vehicle counts 1. 0 means no match.
     */
    public int matchesSearchQuery(EventState state, String query) {
        var number = getVehicleNumberDisplay();
        var compClass = getCompClass(state);
        var haystack = (getNames(state) + " " + getDisplayVehicle(state) + " "
                + (compClass != null ? compClass.getNameShort() + " " + compClass.getName() : ""))
                .toLowerCase(Locale.ROOT);

        int score = 0;

        for (var word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }

            if (word.equals(number) || (getVehicleNumber() != null && word.equals(getVehicleNumber().toString()))) {
                score += 2;
            }
            else if (haystack.contains(word)) {
                score += 1;
            }
        }

        return score;
    }

    public String toReadable(EventState state) {
        return toReadable(state, true);
    }

    public String toReadable(EventState state, boolean withClass) {
        return toReadable(state, withClass, false, null);
    }

    /**
     * "#12 Ann Lee / Bo Lee", then the class in brackets, the vehicle, and the number of runs on
     * the given day, each when asked for.
     */
    public String toReadable(EventState state, boolean withClass, boolean withVehicle, LocalDate runsOnDay) {
        var number = getVehicleNumberDisplay();
        var out = (number != null ? "#" + number : "(no number)") + " " + getNames(state).trim();

        if (withClass) {
            var compClass = getCompClass(state);

            if (compClass != null) {
                out += " [" + compClass.getNameShort() + "]";
            }
        }

        if (withVehicle) {
            var vehicle = getDisplayVehicle(state);

            if (!vehicle.isEmpty()) {
                out += " " + vehicle;
            }
        }

        if (runsOnDay != null) {
            int runs = getRunCount(state, runsOnDay);
            out += " (" + runs + (runs == 1 ? " run)" : " runs)");
        }

        return out;
    }
}
