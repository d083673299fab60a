/*
 * Exercises the Tools menu helpers against in-memory event states: run trimming by day and class,
 * finding duplicate entries, recovering deleted records, and bulk queueing by vehicle number, plus
 * one pass through the trim window itself. Each test builds its state with the entry, run and cone
 * helpers, which add records straight to the state's lists. It then calls the helper's static
 * analysis method and applies the changes on the JavaFX thread through onFx. JavaFX support and
 * the data directory are started once for the class, and each test uses its own event id (601 to
 * 605); the recovery test reads its state back by that id.
 */
package com.dormerix.timer.windows;

import static com.dormerix.timer.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.RunTrimmer;
import com.dormerix.timer.ui.Dates;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;

/**
 * The Tools menu's helpers: trim runs, clean duplicates, recover deleted data, bulk queue.
 */
class ToolsTest {
    /**
     * One temporary directory for the whole class, since it is static; every test shares it
     * through FxTestSupport.start.
     */
    @TempDir
    static Path dataDir;

    /**
     * Runs once before any test, so the FX support is started a single time for all of them.
     */
    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dataDir);
    }

    /**
     * Builds an entry in the given class, with its vehicle number also used as the display text,
     * and adds it directly to state.entries.
     */
    static UIEventEntry entry(EventState state, long id, String driver, long classId, int number) {
        UIEventEntry entry = new UIEventEntry(new GetEventEntrySchema().id(id).eventId(state.eventId)
                .driverName(driver).compClassId(classId).vehicleNumber(number).vehicleNumberDisplay(String.valueOf(number)));
        state.entries.add(entry);
        return entry;
    }

    /**
     * Duration is 45 000 ms plus the run number, so a run can later be recognised by its duration:
     * run number 1 gives 45 001. The tests use the date in when to place the run on a day.
     */
    static UIRunResult run(EventState state, long id, UIEventEntry entry, int number, String when) {
        UIRunResult run = new UIRunResult(new GetRunResultSchema().id(id).eventId(state.eventId)
                .entryId(entry.getId().id).runNumber(number).durationMs(45_000 + number).when(when));
        state.runResults.add(run);
        return run;
    }

    /**
     * A 2 s cone penalty with a local ID, tied to the run's and the entry's IDs and only added to
     * state.penalties.
     */
    static UIPenalty cone(EventState state, UIRunResult run, UIEventEntry entry) {
        UIPenalty penalty = new UIPenalty(ID.createLocal(), new CreatePenaltySchema().type("cone").durationMs(2000), run.getId(), entry.getId());
        state.penalties.add(penalty);
        return penalty;
    }

    @Test
    void trimKeepsTheFirstRunsPerDayInTheChosenClasses() throws Exception {
        EventState state = FxTestSupport.newState(601);
        state.compClasses.add(new UICompClass(new GetCompClassSchema().id(1L).name("Street")));
        UIEventEntry ann = entry(state, 11, "Ann", 1, 5);
        UIEventEntry bob = entry(state, 12, "Bob", 2, 6);
        run(state, 21, ann, 1, "2024-05-04T12:00:00Z");
        run(state, 22, ann, 2, "2024-05-04T12:10:00Z");
        run(state, 23, ann, 1, "2024-05-05T12:00:00Z");
        UIRunResult annThird = run(state, 24, ann, 3, "2024-05-05T12:20:00Z");
        run(state, 25, ann, 2, "2024-05-05T12:10:00Z");
        UIPenalty annCone = cone(state, annThird, ann);
        for (int i = 1; i <= 3; i++) {
            run(state, 30 + i, bob, i, "2024-05-05T13:0" + i + ":00Z");
        }

        // Ann has two runs on May 4 and three on May 5 (run numbers 1, 3, 2, the third at 12:20).
        // Bob has three on May 5 in class 2. With a limit of 2 and only Ann's class chosen, only
        // May 5 goes over, and only run 24 with its cone is to be removed.
        List<RunTrimmer.TrimSummary> summaries = RunTrimmer.analyze(state, 2, Set.of(ann.getCompClassId()));

        assertEquals(1, summaries.size());
        assertEquals(LocalDate.of(2024, 5, 5), summaries.get(0).date);
        RunTrimmer.TrimSummaryForEntry forAnn = summaries.get(0).entrySummaries.get(0);
        assertSame(ann, forAnn.entry);
        assertEquals(List.of(annThird), forAnn.runsToDelete);
        assertEquals(List.of(annCone), forAnn.penaltiesToDelete);
        // A null class set takes every class, so Ann's third run plus Bob's third give 2; a limit
        // of 3 leaves nobody over, so no summary is returned at all.
        assertEquals(2, RunTrimmer.analyze(state, 2, null).get(0).getTotalRunsToDelete());
        assertTrue(RunTrimmer.analyze(state, 3, null).isEmpty());

        onFx(() -> RunTrimmer.applyTrim(state, summaries));

        // Eight runs less the trimmed one; the two expected unsaved events match the removed run
        // and its penalty.
        assertEquals(7, state.runResults.size());
        assertTrue(!state.runResults.contains(annThird) && state.penalties.isEmpty());
        assertEquals(2, state.getUnsavedDataEventCount());
    }

    @Test
    void duplicatesShareDriverNameAndClass() {
        EventState state = FxTestSupport.newState(602);
        UIEventEntry ann = entry(state, 11, "Ann Lee", 1, 5);
        // The leading space, the case and the vehicle number all differ, yet the name matches. The
        // same name in class 2 and Bob stay out, and only groups of two or more are returned.
        UIEventEntry annAgain = entry(state, 12, " ann lee", 1, 55);
        entry(state, 13, "Ann Lee", 2, 5);
        entry(state, 14, "Bob", 1, 6);

        assertEquals(List.of(List.of(ann, annAgain)), CleanDuplicateEntriesWindow.findDuplicates(state));
    }

    @Test
    void recoveryRestoresADeletedRunWithItsPenalty() throws Exception {
        EventState state = FxTestSupport.newState(603);
        UIEventEntry ann = entry(state, 11, "Ann", 1, 5);
        UIRunResult annRun = run(state, 21, ann, 1, "2024-05-04T12:00:00Z");
        UIPenalty annCone = cone(state, annRun, ann);
        UIEventEntry bob = entry(state, 12, "Bob", 1, 6);

        // Deleted in this order so the next assertion can check that findDeleted lists them in the
        // same order.
        onFx(() -> {
            AppEvent.deletePenalty(state, annCone);
            AppEvent.deleteRunResult(state, annRun);
            AppEvent.deleteEventEntry(state, bob);
        });
        List<AppEvent> deleted = RecoveryWizardWindow.findDeleted(state);
        assertEquals(List.of(AppEvent.AppEventType.DeletePenalty, AppEvent.AppEventType.DeleteRunResult, AppEvent.AppEventType.DeleteEntry), deleted.stream().map(e -> e.type).toList());

        onFx(() -> RecoveryWizardWindow.restore(state, deleted));

        // The restored run gets a new ID with no server id and keeps Ann's ID object. The restored
        // penalty points at the restored run, and AddPenalty as the newest pending event shows the
        // penalty is re-added after its run.
        UIRunResult restored = state.runResults.get(0);
        assertEquals(45_001, restored.getDurationMs());
        assertNull(restored.getId().id);
        assertSame(ann.getId(), restored.getEntryId());
        assertSame(restored.getId(), state.penalties.get(0).getRunResultId());
        assertEquals(AppEvent.AppEventType.AddPenalty, state.getPendingEvents().get(state.getUnsavedDataEventCount() - 1).type);
        // Restored records are no longer offered, also once the state is read back after a restart.
        assertTrue(RecoveryWizardWindow.findDeleted(EventState.load(603)).isEmpty());
    }

    @Test
    void bulkQueueNumbersQueuePositionsAndRunsInTypedOrder() throws Exception {
        EventState state = FxTestSupport.newState(604);
        UIEventEntry ann = entry(state, 11, "Ann", 1, 5);
        UIEventEntry bob = entry(state, 12, "Bob", 1, 6);
        entry(state, 13, "Cid", 1, 7);
        UIEventEntry dee = entry(state, 14, "Dee", 1, 7);
        // Bob already has a run dated now with queue order 4, so new queue positions continue from
        // 5 and Bob's next run number is 2.
        run(state, 21, bob, 1, Dates.formatForServer(LocalDateTime.now())).setQueueOrder(4);

        List<String> problems = new ArrayList<>();
        // Numbers may be split by commas, spaces or newlines, and repeats are kept: 5 appears
        // twice, giving Ann twice. #7 fails because Cid and Dee share it, #9 matches no entry, and
        // x is not a number; each problem text starts with that token before a colon.
        List<UIEventEntry> entries = BulkQueueWindow.resolve(state, "5, 6 5\n7 9 x", problems);
        assertEquals(List.of(ann, bob, ann), entries);
        assertEquals(List.of("#7", "#9", "x"), problems.stream().map(p -> p.split(":")[0]).toList());
        // Remembering Dee as the pick for 7 settles the shared number.
        state.lastSelectedByNumber.put(7, dee);
        assertEquals(List.of(dee), BulkQueueWindow.resolve(state, "7", problems));

        List<UIRunResult> queued = new ArrayList<>();
        // Queued on the FX thread in resolve order: Ann gets run 1, Bob run 2 after his existing
        // run, and Ann's second queueing run 2; queue orders go 5, 6, 7.
        onFx(() -> entries.forEach(e -> queued.add(BulkQueueWindow.queueEntry(state, e))));

        assertEquals(List.of(5, 6, 7), queued.stream().map(UIRunResult::getQueueOrder).toList());
        assertEquals(List.of(1, 2, 2), queued.stream().map(UIRunResult::getRunNumber).toList());
        assertTrue(queued.stream().allMatch(r -> "Q".equals(r.getState()) && r.isPendingCommit));
    }

    private static void fire(Node view, String text) {
        // Fires the first button in view's subtree whose text equals text; orElseThrow fails the
        // test when there is none.
        view.lookupAll(".button").stream().map(Button.class::cast).filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire();
    }

    @SuppressWarnings("unchecked")
    @Test
    void trimPreviewAfterBackCoversTheClassesTheFormShows() throws Exception {
        EventState state = FxTestSupport.newState(605);
        state.compClasses.add(new UICompClass(new GetCompClassSchema().id(1L).name("Street")));
        UIEventEntry ann = entry(state, 11, "Ann", 1, 5);
        UIEventEntry bob = entry(state, 12, "Bob", 2, 6);
        // Ann (class 1) and Bob (class 2) each get two runs on May 4, so a limit of 1 leaves one
        // run each to trim.
        for (int i = 1; i <= 2; i++) {
            run(state, 20 + i, ann, i, "2024-05-04T12:0" + i + ":00Z");
            run(state, 30 + i, bob, i, "2024-05-04T13:0" + i + ":00Z");
        }
        onFx(() -> {
            new TrimRunsWindow(state).showWindow();
            // The trim window's stage is taken as the last of the open stages.
            Stage stage = List.copyOf(StageProvider.getOpenStages()).get(StageProvider.getOpenStages().size() - 1);
            BorderPane root = (BorderPane) stage.getScene().getRoot();
            // Checks the first class, the only one in state.compClasses, so the first preview
            // covers Ann alone.
            root.getCenter().lookupAll("*").stream().filter(n -> n instanceof CheckComboBox).map(n -> (CheckComboBox<UICompClass>) n).findFirst().orElseThrow().getCheckModel().check(0);
            ((Spinner<Integer>) root.getCenter().lookup(".spinner")).getValueFactory().setValue(1);
            fire(root.getCenter(), "Preview Changes");
            // After a preview the center is a ScrollPane, so Back is looked up in its content.
            fire(((ScrollPane) root.getCenter()).getContent(), "Back");
            // The rebuilt form shows no class checked, that is all classes.
            ((Spinner<Integer>) root.getCenter().lookup(".spinner")).getValueFactory().setValue(1);
            fire(root.getCenter(), "Preview Changes");
            // Two items show the second preview covers both classes, not the class checked before
            // Back.
            assertEquals(2, ((TableView<?>) ((ScrollPane) root.getCenter()).getContent().lookup(".table-view")).getItems().size());
            stage.close();
        });
    }
}
