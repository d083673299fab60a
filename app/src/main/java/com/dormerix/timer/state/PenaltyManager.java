package com.dormerix.timer.state;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.UpdatePenaltySchema;
import com.dormerix.timer.Callback2P;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Dates;

/**
 * An edit session for the penalties of one run, or of one entry when no run is given. Changes are
 * staged on copies and reach the state only through apply(), which records them as penalty
 * events. A penalty never changes in place: an edited one is replaced in the state by its edited
 * copy (same ID holder), so a list taken before the change still holds the old values and undo can
 * put them back.
 */
public class PenaltyManager {
    // Each cone adds two seconds.
    static public final int CONE_MS = 2000;

    private final EventState state;
    private final ID entryId;
    private final UIRunResult runResult;

    // The penalties as they are in the state, and the staged result.
    private List<UIPenalty> current;
    private List<UIPenalty> staged;

    /**
     * Every caller passes false for the flag; its meaning is not shown, and it changes nothing
     * here. runResult is null for the entry's own penalties. The run may be one not recorded yet,
     * whose penalties are then applied after it.
     */
    public PenaltyManager(EventState state, boolean unused, ID entryId, UIRunResult runResult, List<UIPenalty> currentPenalties) {
        this.state = state;
        this.entryId = entryId;
        this.runResult = runResult;
        this.current = new ArrayList<>(currentPenalties);
        this.staged = new ArrayList<>(currentPenalties);
    }

    /**
     * True when the event type scores cones.
     */
    public boolean isConesEnabled() {
        return state.event != null && state.event.getType() != null
                && Boolean.TRUE.equals(state.event.getType().getScoringEnableCones());
    }

    public void addCone() {
        staged.add(create("cone", CONE_MS, null));
    }

    /**
     * Takes away the last cone; nothing happens when there is none.
     */
    public void removeCone() {
        for (int i = staged.size() - 1; i >= 0; i--) {
            if ("cone".equals(staged.get(i).getType())) {
                staged.remove(i);
                return;
            }
        }
    }

    /**
     * A DNF carries no duration; scoring treats the run as not finished.
     */
    public void addDNF(String note) {
        staged.add(create("dnf", null, note));
    }

    public void addPenalty(String type, Integer durationMs, String note) {
        staged.add(create(type, durationMs, note));
    }

    public void removePenalty(UIPenalty penalty) {
        staged.remove(penalty);
    }

    /**
     * The staged penalty is swapped for a copy holding the new duration and note.
     */
    public void editPenalty(UIPenalty penalty, Integer durationMs, String note) {
        int index = staged.indexOf(penalty);
        if (index < 0) {
            return;
        }
        UIPenalty edited = copyOf(penalty);
        edited.setDurationMS(durationMs);
        edited.setNote(note);
        staged.set(index, edited);
    }

    /**
     * Drops the staged changes made since the given list was taken from getFinalPenalties().
     */
    public void revertTo(List<UIPenalty> penalties) {
        staged = new ArrayList<>(penalties);
    }

    /**
     * The staged penalties; after apply() they are the ones in the state.
     */
    public List<UIPenalty> getFinalPenalties() {
        return new ArrayList<>(staged);
    }

    /**
     * Records the staged changes: removed penalties are deleted, new ones added, and edited ones
     * replace their original in the state.
     */
    public void apply() {
        List<UIPenalty> result = new ArrayList<>(staged.size());
        for (UIPenalty original : current) {
            UIPenalty now = findById(staged, original.getId());
            if (now == null) {
                AppEvent.deletePenalty(state, original);
            } else if (now != original && !now.equalsByValue(original)) {
                replace(state, original, now);
                AppEvent.editPenalty(state, now);
            }
        }
        for (UIPenalty penalty : staged) {
            UIPenalty original = findById(current, penalty.getId());
            if (original == null) {
                AppEvent.newPenalty(state, penalty);
                result.add(penalty);
            } else {
                result.add(penalty.equalsByValue(original) ? original : penalty);
            }
        }
        current = result;
        staged = new ArrayList<>(result);
    }

    /**
     * Puts an undo on the state's undo stack that brings the penalties back from after to before:
     * penalties added since are deleted, edited ones get their old object back, and deleted ones
     * are added again. onChange then gets the restored list and true (the times table offers undo
     * only, so it is always an undo).
     */
    static public void addUndoableChanges(EventState state, List<UIPenalty> before, List<UIPenalty> after,
                                          Callback2P<List<UIPenalty>, Boolean> onChange) {
        List<UIPenalty> beforeCopy = new ArrayList<>(before);
        List<UIPenalty> afterCopy = new ArrayList<>(after);
        state.addUndoableTimingAction(() -> {
            for (UIPenalty added : afterCopy) {
                if (findById(beforeCopy, added.getId()) == null) {
                    UIPenalty inState = findById(state.penalties, added.getId());
                    if (inState != null) {
                        AppEvent.deletePenalty(state, inState, "undo");
                    }
                }
            }
            List<UIPenalty> restored = new ArrayList<>(beforeCopy.size());
            for (UIPenalty old : beforeCopy) {
                UIPenalty inState = findById(state.penalties, old.getId());
                if (inState == null) {
                    // Deleted since: the same penalty is added again, as the times table does
                    // with a deleted run, so an older undo still finds it by its ID.
                    AppEvent.newPenalty(state, old, "undo");
                } else if (inState != old) {
                    replace(state, inState, old);
                    AppEvent.editPenalty(state, old, "undo");
                }
                restored.add(old);
            }
            onChange.call(restored, true);
        });
    }

    private UIPenalty create(String type, Integer durationMs, String note) {
        ID runResultId = runResult != null ? runResult.getId() : new ID(null);
        CreatePenaltySchema schema = new CreatePenaltySchema()
                .type(type)
                .durationMs(durationMs)
                .note(note)
                .when(Dates.formatForServer(LocalDateTime.now()))
                .eventId(state.eventId)
                .entryId(entryId != null ? entryId.id : null)
                .runResultId(runResultId.id);
        return new UIPenalty(ID.createLocal(), schema, runResultId, entryId);
    }

    /**
     * A copy with its own schema and the same ID holders.
     */
    static private UIPenalty copyOf(UIPenalty penalty) {
        UpdatePenaltySchema values = penalty.toUpdate();
        CreatePenaltySchema schema = new CreatePenaltySchema()
                .type(values.getType())
                .durationMs(values.getDurationMs())
                .note(values.getNote())
                .when(values.getWhen())
                .eventId(values.getEventId())
                .entryId(values.getEntryId())
                .runResultId(values.getRunResultId());
        return new UIPenalty(penalty.getId(), schema, penalty.getRunResultId(), penalty.getEntryId());
    }

    static private void replace(EventState state, UIPenalty old, UIPenalty now) {
        int index = state.penalties.indexOf(old);
        if (index >= 0) {
            state.penalties.set(index, now);
        }
    }

    static private UIPenalty findById(List<UIPenalty> penalties, ID id) {
        return EventState.findById(penalties, id, UIPenalty::getId);
    }
}
