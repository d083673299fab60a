/*
 * Wraps one penalty either in its saved form (GetPenaltySchema) or in its unsaved form
 * (CreatePenaltySchema), along with ID objects for the penalty itself, its run result and its
 * entry. Getters read the saved form first and fall back to the unsaved one, and most setters
 * write to whichever forms are set. toCreate and toUpdate turn the wrapper back into request
 * schemas, taking the entry and run result ids from the ID objects rather than the schemas. Static
 * helpers filter, search and format lists of penalties, and toReadable looks the entry up in an
 * EventState.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.model.UpdatePenaltySchema;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Durations;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UIPenalty {
    private GetPenaltySchema penalty;

    private CreatePenaltySchema unsavedPenalty;

    @NotNull
    private ID id;

    /**
     * The run result and entry references are kept as ID objects apart from the schemas; toCreate
     * and toUpdate read them, and updateFrom(UpdatePenaltySchema) replaces them when the schema's
     * value differs.
     */
    private ID runResultId;

    private ID entryId;

    private UIPenalty () {
        this.penalty = null;
        this.id = null;
        this.runResultId = null;
        this.unsavedPenalty = null;
        this.entryId = null;
    }

    public UIPenalty(GetPenaltySchema penalty) {
        this.penalty = penalty;
        this.unsavedPenalty = null;

        // The ID objects are built from the schema's values even when the entry or run result id
        // there is null.
        this.id = new ID(penalty.getId());
        this.runResultId = new ID(penalty.getRunResultId());
        this.entryId = new ID(penalty.getEntryId());
    }

    // Wraps a penalty that has not been saved yet.
    public UIPenalty(ID id, CreatePenaltySchema unsavedPenalty, ID runResultId, ID entryId) {
        this.penalty = null;
        this.unsavedPenalty = unsavedPenalty;

        this.id = id;
        this.runResultId = runResultId;
        this.entryId = entryId;
    }

    /**
     * Copies the other wrapper's schemas and its run result and entry references but keeps this
     * wrapper's own id. The schemas are shared, not copied, so later setters on either wrapper
     * change both.
     */
    public void updateFrom(UIPenalty penalty) {
        this.penalty = penalty.penalty;
        this.unsavedPenalty = penalty.unsavedPenalty;
        this.runResultId = penalty.runResultId;
        this.entryId = penalty.entryId;
    }
    /**
     * Applies the values to whichever schemas are present, then points the holders at the new IDs.
     */
    public void updateFrom(UpdatePenaltySchema schema) {
        if(this.penalty != null) {
            this.penalty.durationMs(schema.getDurationMs())
                .note(schema.getNote())
                .when(schema.getWhen())
                .type(schema.getType())
                .eventId(schema.getEventId())
                .entryId(schema.getEntryId())
                .runResultId(schema.getRunResultId());
        }

        if(this.unsavedPenalty != null) {
            this.unsavedPenalty.durationMs(schema.getDurationMs())
                .note(schema.getNote())
                .when(schema.getWhen())
                .type(schema.getType())
                .eventId(schema.getEventId())
                .entryId(schema.getEntryId())
                .runResultId(schema.getRunResultId());
        }

        // Make these references match. A holder whose id changes is replaced, not written in place,
        // because it may be the run's or the entry's own ID.

        if(runResultId == null || !Objects.equals(runResultId.id, schema.getRunResultId())) {
            // Example: the held object has 5 and the schema says 7, so a new object with 7 is made
            // and anything still holding the old one keeps 5; if the schema also says 5, the held
            // object is left as it is.
            runResultId = new ID(schema.getRunResultId());
        }

        if(entryId == null || !Objects.equals(entryId.id, schema.getEntryId())) {
            entryId = new ID(schema.getEntryId());
        }
    }

    /**
     * Builds a new saved-form schema with the given id and the create schema's field values; the
     * create schema itself is not changed.
     */
    public static GetPenaltySchema convertCreateToGet(long id, CreatePenaltySchema c) {
         return new GetPenaltySchema()
                .id(id)
                .durationMs(c.getDurationMs())
                .note(c.getNote())
                .when(c.getWhen())
                .type(c.getType())
                .eventId(c.getEventId())
                .entryId(c.getEntryId())
                .runResultId(c.getRunResultId());
    }

    /**
     * Field values come from the saved form when it is set, otherwise from the unsaved form, but
     * the entry and run result ids always come from the ID objects. A setEntryId change therefore
     * shows up here even for a saved penalty. Returns null when neither form is set.
     */
    public UpdatePenaltySchema toUpdate() {
        if(penalty != null) {
            return new UpdatePenaltySchema()
                    .durationMs(penalty.getDurationMs())
                    .note(penalty.getNote())
                    .when(penalty.getWhen())
                    .type(penalty.getType())
                    .eventId(penalty.getEventId())
                    .entryId(entryId != null ? entryId.id : null)
                    .runResultId(runResultId != null ? runResultId.id : null);
        }
        else if(unsavedPenalty != null) {
            return new UpdatePenaltySchema()
                    .durationMs(unsavedPenalty.getDurationMs())
                    .note(unsavedPenalty.getNote())
                    .when(unsavedPenalty.getWhen())
                    .type(unsavedPenalty.getType())
                    .eventId(unsavedPenalty.getEventId())
                    .entryId(entryId != null ? entryId.id : null)
                    .runResultId(runResultId != null ? runResultId.id : null);
        }
        else {
            return null;
        }
    }

    public CreatePenaltySchema toCreate() {
        if(penalty != null) {
            return new CreatePenaltySchema()
                    .durationMs(penalty.getDurationMs())
                    .note(penalty.getNote())
                    .when(penalty.getWhen())
                    .type(penalty.getType())
                    .eventId(penalty.getEventId())
                    .entryId(entryId != null ? entryId.id : null)
                    .runResultId(runResultId != null ? runResultId.id : null);
        }
        else if(unsavedPenalty != null) {

            // The held ids are written into the unsaved schema and that same object is returned,
            // not a copy, so later changes by the caller also change this wrapper. A null held id
            // leaves the schema's existing value.
            if(runResultId != null && runResultId.id != null) {
                unsavedPenalty.setRunResultId(runResultId.id);
            }

            if(entryId != null && entryId.id != null) {
                unsavedPenalty.setEntryId(entryId.id);
            }

            return unsavedPenalty;
        }
        else {
            return null;
        }
    }

    public ID getId() {
        return this.id;
    }

    public void setId(ID id) {
        this.id = id;
    }

    public ID getRunResultId() {
        return this.runResultId;
    }

    /**
     * When either form is set, runResultId must not be null, since its id is read to update them.
     */
    public void setRunResultId(ID runResultId) {
        this.runResultId = runResultId;

        if(penalty != null) {
            penalty.setRunResultId(this.runResultId.id);
        }

        if(unsavedPenalty != null) {
            unsavedPenalty.setRunResultId(this.runResultId.id);
        }
    }

    public ID getEntryId() {
        return this.entryId;
    }

    /**
     * Only the unsaved form receives the new entry id; the saved form keeps its own, while
     * toUpdate and toCreate read the held object instead. A null argument sets the unsaved form's
     * entry id to null.
     */
    public void setEntryId(ID entryId) {
        this.entryId = entryId;

        if(unsavedPenalty != null) {
            unsavedPenalty.setEntryId(entryId != null ? entryId.id : null);
        }
    }

    /**
     * Same lookup order as the other getters: saved form, then unsaved form, then null when
     * neither is set.
     */
    public Integer getDurationMS() {
        if(penalty != null) {
            return penalty.getDurationMs();
        }

        if(unsavedPenalty != null) {
            return unsavedPenalty.getDurationMs();
        }

        return null;
    }

    /**
     * With neither form set, the value is dropped.
     */
    public void setDurationMS(Integer d) {
        if(penalty != null) {
            penalty.setDurationMs(d);
        }

        if(unsavedPenalty != null) {
            unsavedPenalty.setDurationMs(d);
        }
    }

    public String getType() {
        if(penalty != null) {
            return penalty.getType();
        }

        if(unsavedPenalty != null) {
            return unsavedPenalty.getType();
        }

        return null;
    }

    public String getNote() {
        if(penalty != null) {
            return penalty.getNote();
        }

        if(unsavedPenalty != null) {
            return unsavedPenalty.getNote();
        }

        return null;
    }

    public  void setNote(String s) {
        if(penalty != null) {
            penalty.setNote(s);
        }

        if(unsavedPenalty != null) {
            unsavedPenalty.setNote(s);
        }
    }

    public String getWhen() {
        if(penalty != null) {
            return penalty.getWhen();
        }

        if(unsavedPenalty != null) {
            return unsavedPenalty.getWhen();
        }

        return null;
    }

    public  void setWhen(String s) {
        if(penalty != null) {
            penalty.setWhen(s);
        }

        if(unsavedPenalty != null) {
            unsavedPenalty.setWhen(s);
        }
    }

    /**
     * type must not be null; matching is exact and case-sensitive. The result is a new list in the
     * original order, empty when nothing matches.
     */
    public static List<UIPenalty> filterType(List<UIPenalty> list, String type) {
        var result = new ArrayList<UIPenalty>(0);

        for(var p : list) {
            if(type.equals(p.getType())) {
                result.add(p);
            }
        }

        return result;
    }

    /**
     * Returns the first match in list order, or null; type must not be null.
     */
    public static UIPenalty getOneByType(List<UIPenalty> list, String type) {
        for(var p : list) {
            if(type.equals(p.getType())) {
                return p;
            }
        }

        return null;
    }

    /**
     * Sums the durations, skipping nulls, and adds " DNF" once for each penalty of type "dnf",
     * then appends " +" and the formatted total only when the sum is positive; trim drops the
     * leading space. Example: a 2000 ms penalty plus a "dnf" penalty with no duration give "DNF +"
     * followed by the HMS form of 2000, and an empty list gives "".
     */
    public static String humanReadableFormat(List<UIPenalty> penalties) {
        int sumMs = 0;

        StringBuilder s = new StringBuilder();

        for(var p : penalties) {
            if(p.getDurationMS() != null) {
                sumMs += p.getDurationMS();
            }

            if("dnf".equals(p.getType())) {
                s.append(" DNF");
            }
        }

        if(sumMs > 0) {
            s.append(" +").append(Durations.humanReadableFormat(sumMs, Durations.Format.HMS));
        }

        return s.toString().trim();
    }

    public String toString() {
        // Be careful, this does something different (no DNF) than the static method.
        return readableDuration();
    }

    /** Formatted penalty duration. */
    public String readableDuration() {
        return Durations.humanReadableFormat(getDurationMS(), Durations.Format.HMS);
    }

    /**
     * Every element must have a non-null id, since equals is called on it; returns the first match
     * in list order, or null.
     */
    public static UIPenalty findMatchById(List<UIPenalty> haystack, ID needle) {
        for(var i : haystack) {
            if(i.getId().equals(needle)) {
                return i;
            }
        }

        return null;
    }

    /** Compares type, note and duration, but not the IDs. */
    public boolean equalsByValue(UIPenalty o) {
        // The time is not compared either; a null value matches only null, and o must not be null.
        return Objects.equals(getType(), o.getType()) &&
            Objects.equals(getNote(), o.getNote()) &&
            Objects.equals(getDurationMS(), o.getDurationMS());
    }

    /** Entry names and vehicle number, followed by the penalty duration. */
    public String toReadable(EventState state) {
        // If the entry is not found, the result is just a space and the duration. Names and the
        // "#" vehicle number are joined with no separator between them.
        var out = "";

        var entry = state.getEntry(getEntryId());

        if(entry != null) {
            out += entry.getNames(state);

            String vehicleNumber = entry.getVehicleNumberDisplay();

            if(vehicleNumber != null) {
                out += "#" + vehicleNumber;
            }
            else {
                out += "(no number)";
            }
        }

        out += " " + readableDuration();

        return out;
    }
}
