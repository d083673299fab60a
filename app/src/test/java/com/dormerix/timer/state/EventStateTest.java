/*
 * Tests how EventState records changes made through AppEvent. A recorded change is applied to the
 * state's lists, written as one line to the event's log file log-<id>.jsonl, sent on GlobalState's
 * event bus, and counted as pending until markUploaded is called. EventState.load rebuilds the
 * state and its pending changes from that log. The tests also check that changes marked
 * LocalNoSave are neither logged nor pending and are matched by server id, that a timing action is
 * undone only once, and that HistoryWindow reads an entry's history from the log. Each test uses
 * its own event id, so the log files in the shared directory stay apart.
 */
package com.dormerix.timer.state;

import static com.dormerix.timer.FxTestSupport.newState;
import static com.dormerix.timer.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.windows.HistoryWindow;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

class EventStateTest {
    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dataDir);
    }

    /**
     * The entry is added straight to the list, not through AppEvent, so it is neither logged nor
     * pending.
     */
    static UIEventEntry addEntry(EventState state, long id, int number) {
        UIEventEntry entry = new UIEventEntry(new GetEventEntrySchema().id(id).eventId(state.eventId)
                .driverName("Driver " + number).vehicleNumber(number).vehicleNumberDisplay(String.valueOf(number)));
        state.entries.add(entry);
        return entry;
    }

    static UIRunResult newRun(EventState state, UIEventEntry entry) {
        // The run gets a local ID with no server id and is not added to the state, so the AppEvent
        // call that records it decides how it is stored.
        return new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(state.eventId).durationMs(45000), ID.createLocal());
    }

    @Test
    void recordedChangeIsAppliedLoggedPendingAndSurvivesReload() throws Exception {
        EventState state = newState(101);
        UIEventEntry entry = addEntry(state, 7, 12);
        UIRunResult run = newRun(state, entry);
        // The penalty keeps the run's ID object itself, together with the entry's ID.
        UIPenalty cone = new UIPenalty(ID.createLocal(), new CreatePenaltySchema().type("cone").durationMs(2000), run.getId(), entry.getId());
        List<AppEvent> heard = new ArrayList<>();
        // The method reference is kept in one variable, so the same listener object is later
        // unsubscribed.
        Callback<AppEvent> listener = heard::add;

        onFx(() -> {
            GlobalState.getInstance().eventBus.subscribe(listener);
            // "from queued" is the reason saved with the change, and it comes back after the
            // reload.
            AppEvent.newRunResult(state, run, "from queued");
            AppEvent.newPenalty(state, cone);
            GlobalState.getInstance().eventBus.unsubscribe(listener);
        });

        assertEquals(List.of(run), state.runResults);
        assertEquals(2, state.getUnsavedDataEventCount());
        assertEquals(List.of(AppEvent.AppEventType.AddRunResult, AppEvent.AppEventType.AddPenalty), heard.stream().map(e -> e.type).toList());
        // Each recorded change is one JSON line, so two changes give two lines.
        assertEquals(2, Files.readAllLines(FileSystem.getFile("log-101.jsonl").toPath()).size());

        // load reads log-101.jsonl written above and rebuilds both the objects and the pending
        // changes.
        EventState loaded = EventState.load(101);
        assertEquals(2, loaded.getUnsavedDataEventCount());
        AppEvent pendingRun = loaded.getPendingEvents().get(0);
        assertEquals("from queued", pendingRun.reason);
        // The pending change points at the run in the state, and the penalty shares the run's
        // local ID, so a server id written in later reaches both.
        assertSame(loaded.runResults.get(0), pendingRun.uiRunResult);
        assertSame(loaded.runResults.get(0).getId(), loaded.penalties.get(0).getRunResultId());

        // Only the run's change is marked uploaded, so the penalty's change is still pending: the
        // count goes from 2 to 1.
        loaded.markUploaded(pendingRun);
        assertEquals(1, loaded.getUnsavedDataEventCount());
    }

    @Test
    void serverChangesAreNotPendingAndAnEchoIsNotAddedTwice() throws Exception {
        EventState state = newState(102);
        UIEventEntry entry = addEntry(state, 7, 12);
        UIRunResult run = newRun(state, entry);

        onFx(() -> {
            // Recorded locally: one pending change and one log line.
            AppEvent.newRunResult(state, run);
            // The upload gives the run its server id; the tail then brings the same run back.
            run.getId().id = 900L;
            // Id 900 matches the run already held and adds nothing. Id 901 is new and is added.
            // Neither call logs a change or makes one pending.
            AppEvent.newRunResultLocalNoSave(state, new UIRunResult(new GetRunResultSchema().id(900L).entryId(7L).eventId(102L)));
            AppEvent.newRunResultLocalNoSave(state, new UIRunResult(new GetRunResultSchema().id(901L).entryId(7L).eventId(102L)));
        });

        assertEquals(2, state.runResults.size());
        assertEquals(1, state.getUnsavedDataEventCount());
        assertEquals(1, Files.readAllLines(FileSystem.getFile("log-102.jsonl").toPath()).size());
    }

    @Test
    void undoRunsTheLastTimingActionOnce() throws Exception {
        EventState state = newState(103);
        UIEventEntry entry = addEntry(state, 7, 12);
        UIRunResult run = newRun(state, entry);

        onFx(() -> {
            AppEvent.newRunResult(state, run);
            // The toss is recorded as an edit, and the undo registered next records its own edit.
            run.setState("T");
            AppEvent.editRunResult(state, run, "Tossed");
            state.addUndoableTimingAction(() -> {
                run.setState(null);
                AppEvent.editRunResult(state, run, "Restored");
            });

            // The first undo runs the action. The second finds none left and returns false.
            assertTrue(state.undoLastTimingAction());
            assertFalse(state.undoLastTimingAction());
        });

        assertNull(run.getState());
        // The add, the toss and the restore make three pending changes.
        assertEquals(3, state.getUnsavedDataEventCount());
    }

    @Test
    void historyWindowListsTheEntrysEventsFromTheLog() throws Exception {
        EventState state = newState(104);
        UIEventEntry entry = addEntry(state, 7, 12);
        UIEventEntry other = addEntry(state, 8, 13);
        UIRunResult run = newRun(state, entry);

        onFx(() -> {
            AppEvent.newRunResult(state, run);
            AppEvent.newRunResult(state, newRun(state, other));
            // The note is set on the entry first, and editEventEntry then records it.
            entry.setNote("late");
            AppEvent.editEventEntry(state, entry);
            AppEvent.deleteRunResult(state, run, "wrong car");

            // Only the changes of this entry are listed, so the run of the other entry is left
            // out. The window is found among the open stages by its title.
            new HistoryWindow(state, "History of 12").showForEntry(entry);
            Stage stage = StageProvider.getOpenStages().stream()
                    .filter(s -> "History of 12".equals(s.getTitle())).findFirst().orElseThrow();
            TableView<?> table = (TableView<?>) stage.getScene().getRoot().lookup(".table-view");
            List<String> actions = table.getItems().stream().map(i -> ((HistoryWindow.HistoryEntry) i).getAction()).toList();
            // The actions come in log order. The reason given for the delete is added to its
            // details in parentheses.
            assertEquals(List.of("Add Time", "Edit Entry", "Delete Time"), actions);
            assertTrue(((HistoryWindow.HistoryEntry) table.getItems().get(2)).getDetails().endsWith("(wrong car)"));
            // The window is closed so that it does not stay open into later tests.
            stage.close();
        });
    }
}
