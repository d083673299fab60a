/*
 * Tests PenaltyManager as an editor of one run's penalties. It is built over the run's current
 * list, changed with addCone, removeCone, addPenalty or editPenalty, and written by apply.
 * addUndoableChanges then puts an undo on the state's timing stack; when that undo runs, it
 * restores the list taken before the change and passes it to a callback. Undos run newest first
 * through undoLastTimingAction. All edits run on the FX thread.
 */
package com.dormerix.timer.state;

import static com.dormerix.timer.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;

class PenaltyManagerTest {
    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dataDir);
    }

    static UIRunResult newRun(EventState state) {
        // The entry and run are added to the lists directly, so only the penalty changes count as
        // pending.
        UIEventEntry entry = new UIEventEntry(new GetEventEntrySchema().id(7L).eventId(state.eventId).vehicleNumber(12));
        state.entries.add(entry);
        UIRunResult run = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(state.eventId).durationMs(45000), ID.createLocal());
        state.runResults.add(run);
        return run;
    }

    /** The cone buttons' steps: a fresh manager, one change, apply, and an undo for it. */
    static void changeCones(EventState state, UIRunResult run, boolean add, List<List<UIPenalty>> restored) {
        // This list taken before the change is the one that the undo puts back.
        List<UIPenalty> before = run.getPenalties(state);
        PenaltyManager editor = new PenaltyManager(state, false, run.getEntryId(), run, before);
        if (add) {
            editor.addCone();
        } else {
            editor.removeCone();
        }
        editor.apply();
        // The callback gets the restored list and whether the undo happened. The lists are
        // collected so the test can check which undo ran first.
        PenaltyManager.addUndoableChanges(state, before, editor.getFinalPenalties(), (restore, undone) -> {
            assertTrue(undone);
            restored.add(restore);
        });
    }

    @Test
    void conesAreAddedAndRemovedAndEachChangeIsUndone() throws Exception {
        EventState state = FxTestSupport.newState(301);
        UIRunResult run = newRun(state);
        List<List<UIPenalty>> restored = new ArrayList<>();

        onFx(() -> {
            changeCones(state, run, true, restored);
            changeCones(state, run, true, restored);
            changeCones(state, run, false, restored);
            // Two cones added and one removed leave a single penalty of CONE_MS.
            assertEquals(List.of(PenaltyManager.CONE_MS), run.getPenalties(state).stream().map(UIPenalty::getDurationMS).toList());

            // Undoing the removal brings the second cone back as a new penalty.
            assertTrue(state.undoLastTimingAction());
            // The removal was the last change, so undoing it gives two cones again, and the first
            // restored list holds those two.
            assertEquals(2, run.getPenalties(state).size());
            assertEquals(2, restored.get(0).size());
            // Undoing both additions leaves none.
            assertTrue(state.undoLastTimingAction());
            // The two additions are undone newest first, which leaves the run with no penalty.
            assertTrue(state.undoLastTimingAction());
            assertTrue(run.getPenalties(state).isEmpty());
        });

        // 3 cone changes and 3 undos, each one penalty event.
        assertEquals(6, state.getUnsavedDataEventCount());
    }

    @Test
    void undoOfAnEditPutsTheOldValuesBack() throws Exception {
        EventState state = FxTestSupport.newState(302);
        UIRunResult run = newRun(state);

        onFx(() -> {
            PenaltyManager first = new PenaltyManager(state, false, run.getEntryId(), run, run.getPenalties(state));
            // A first penalty of 5000 ms with the note "gate" gives the edit something to change.
            first.addPenalty("time", 5000, "gate");
            first.apply();

            List<UIPenalty> before = run.getPenalties(state);
            PenaltyManager editor = new PenaltyManager(state, false, run.getEntryId(), run, before);
            // The penalty to edit is taken from the editor's own list, not from the run's.
            editor.editPenalty(editor.getFinalPenalties().get(0), 10000, "gate twice");
            editor.apply();
            UIPenalty edited = run.getPenalties(state).get(0);
            assertEquals(10000, edited.getDurationMS());
            // The edit replaced the penalty, so the list taken before still holds the old values.
            assertNotSame(before.get(0), edited);
            // The new object keeps the same ID, so it stands for the same penalty.
            assertEquals(before.get(0).getId(), edited.getId());
            // The callback does nothing, since only the restored values are checked here.
            PenaltyManager.addUndoableChanges(state, before, editor.getFinalPenalties(), (restore, undone) -> { });

            assertTrue(state.undoLastTimingAction());
            // The undo puts back 5000 ms and the note "gate" from the list taken before the edit.
            assertEquals(5000, run.getPenalties(state).get(0).getDurationMS());
            assertEquals("gate", run.getPenalties(state).get(0).getNote());
        });
    }
}
