/*
 * Drives the JavaFX times, entries and results views and their windows over a two-day event that
 * is rebuilt before every test. The first day has one kept run and one tossed run for the first
 * entry, and the second day has one run for the other entry. The same event also serves the
 * helpers beside those views: TimesFilterOption, UIEventEntryWithDisplay and ShortcutManager. UI
 * work runs on the FX thread through onFx. Tests act through table edits, direct commit handlers,
 * synthetic key and window events, drop-down choices and alert buttons, then check the
 * EventState's runs, pending events and undo. GlobalState's event bus,
 * AppStateUploadRequest.observers and StageProvider outlive each test, so tests that count them
 * compare against a count taken when they start.
 */
package com.dormerix.timer.mainwindow_components;

import static com.dormerix.timer.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.model.EventSchema;
import com.dormerix.model.EventSegmentSchema;
import com.dormerix.model.EventTypeSchema;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ResultsDisplayBuilder;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.TimesFilterOption;
import com.dormerix.timer.ui.UIEventEntryWithDisplay;
import com.dormerix.timer.windows.AddTimeWindow;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timer.windows.ResultsWindow;
import com.dormerix.timer.windows.TimesListWindow;
import com.dormerix.timing_core.lib.ColType;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.TimingTableConfig;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TextField;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * The times and results views over an event of two days: Ann drives on the first day (one run
 * kept, one tossed out), Bob on the second.
 */
class MainViewsTest {
    /**
     * Static so the static BeforeAll can pass it to FxTestSupport.start; one data directory serves
     * every test.
     */
    @TempDir
    static Path dataDir;

    private EventState state;
    private UIRunResult annRun;
    private UIRunResult bobRun;
    private UIRunResult annTossed;
    /**
     * Set by tests that open a window so closeStage can close it; it stays null otherwise.
     */
    private Stage stage;

    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dataDir);
    }

    @BeforeEach
    void seed() {
        // An event type with one class, id 1, which every seeded entry points at.
        EventTypeSchema type = new EventTypeSchema().name("Autocross").runResultFormat("Run [number]").scoringType("CM").allowsCoDriver(false).defaultQuestions(List.of())
                .classes(List.of(new GetCompClassSchema().id(1L).name("Street").nameShort("ST")));
        // The event's start and end fall on two days, the two days that the filter and results
        // tests choose between.
        state = new EventState(new UIEvent(new EventSchema().id(7L).name("Spring Sprint").type(type)
                .startDate("2024-05-04T08:00:00Z").endDate("2024-05-05T18:00:00Z").paymentOptions(List.of())));
        state.compClasses.addAll(state.event.getCompClasses());
        state.entries.add(new UIEventEntry(new GetEventEntrySchema().id(11L).eventId(7L).driverName("Ann").compClassId(1L).vehicleNumber(5).vehicleNumberDisplay("5")));
        state.entries.add(new UIEventEntry(new GetEventEntrySchema().id(12L).eventId(7L).driverName("Bob").compClassId(1L).vehicleNumber(6).vehicleNumberDisplay("6")));
        // The first entry's two runs are five minutes apart on the first day. The second of them
        // is marked T, tossed, and is left out of the default times view.
        annRun = run(21L, 11L, 1, 60_000, "2024-05-04T12:00:00Z");
        annTossed = run(22L, 11L, 2, 59_000, "2024-05-04T12:05:00Z");
        annTossed.setState("T");
        // The second entry's only run is on the second day, 2000 ms slower than the kept first-day
        // run.
        bobRun = run(23L, 12L, 1, 62_000, "2024-05-05T12:00:00Z");
    }

    /**
     * Builds a run in the shape the server sends, with a server id, and adds it to the state
     * before any view is built from it.
     */
    private UIRunResult run(long id, long entryId, int number, int ms, String when) {
        UIRunResult run = new UIRunResult(new GetRunResultSchema().id(id).eventId(7L).entryId(entryId).runNumber(number).durationMs(ms).when(when));
        state.runResults.add(run);
        return run;
    }

    @AfterEach
    void closeStage() throws Exception {
        onFx(() -> {
            // Tests that never open a window leave stage null.
            if (stage != null) {
                stage.close();
            }
        });
    }

    /**
     * Builds the table on the FX thread with its own TimingManager, fills it from the state
     * through update and shows it in a stage kept for closeStage. The AtomicReference carries the
     * table out of the lambda.
     */
    private TimesTable showTimesTable() throws Exception {
        AtomicReference<TimesTable> table = new AtomicReference<>();
        onFx(() -> {
            Scene scene = new Scene(new StackPane(), 900, 500);
            TimesTable timesTable = new TimesTable(new TimingManager(state), scene, state);
            scene.setRoot(timesTable);
            timesTable.update(state);
            stage = new Stage();
            stage.setScene(scene);
            stage.show();
            table.set(timesTable);
        });
        return table.get();
    }

    /**
     * The table is built with the given state and then updated with the current one.
     */
    private TableView<UIEventEntry> showEntriesTable(EventState builtWith) throws Exception {
        AtomicReference<TableView<UIEventEntry>> table = new AtomicReference<>();
        onFx(() -> {
            Scene scene = new Scene(new StackPane(), 1200, 500);
            // Built with builtWith but updated with the state field, so a test can pass an older
            // state and check that update moves the table onto the current one.
            EntriesTable entriesTable = new EntriesTable(scene, builtWith);
            scene.setRoot(entriesTable);
            entriesTable.update(state);
            stage = new Stage();
            stage.setScene(scene);
            stage.show();
            table.set(entriesTable.tableView);
        });
        return table.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> ComboBox<T> comboWithChoice(Parent parent, String choice) {
        // Scans every node styled as a combo box and returns the first one with an item whose
        // string form equals choice. Items of any type are matched by their toString text, and the
        // test fails if no drop-down offers the choice.
        for (Node node : parent.lookupAll(".combo-box")) {
            ComboBox<T> combo = (ComboBox<T>) node;
            if (combo.getItems().stream().anyMatch(item -> choice.equals(String.valueOf(item)))) {
                return combo;
            }
        }
        throw new AssertionError("no drop-down offers " + choice);
    }

    private static <T> void choose(ComboBox<T> combo, String choice) {
        // Selects the first item with that string form; orElseThrow fails the test if no item
        // matches.
        combo.getSelectionModel().select(combo.getItems().stream().filter(item -> choice.equals(String.valueOf(item))).findFirst().orElseThrow());
    }

    @Test
    void typedRawTimeIsRecordedAndCanBeUndone() throws Exception {
        TimesTable timesTable = showTimesTable();
        TableView<UIRunResult> tableView = timesTable.tableView;
        // Columns are found by their header text, so renaming a header breaks these lookups.
        TableColumn<UIRunResult, ?> rawTime = tableView.getColumns().stream().filter(c -> "Raw Time".equals(c.getText())).findFirst().orElseThrow();
        // Starts editing the raw time cell of the kept first-day run, found by its index among the
        // shown rows.
        onFx(() -> tableView.edit(tableView.getItems().indexOf(annRun), rawTime));
        onFx(() -> {
            // The editing cell is the TextCellFactory whose isEditing is true. Committing 61.5
            // seconds stores 61500 ms.
            TextCellFactory<?> cell = (TextCellFactory<?>) tableView.lookupAll(".table-cell").stream()
                    .filter(n -> n instanceof TextCellFactory<?> c && c.isEditing()).findFirst().orElseThrow();
            cell.commitEdit("61.5");
        });

        List<AppEvent> pending = state.getPendingEvents();
        // The commit's pending event is the last in the list and carries the same run object as
        // the row.
        AppEvent edit = pending.get(pending.size() - 1);
        assertEquals(61_500, annRun.getDurationMs());
        assertEquals(AppEvent.AppEventType.EditRunResult, edit.type);
        assertSame(annRun, edit.uiRunResult);

        // undoLastTimingAction returns true when it had something to undo, and the duration goes
        // back to the seeded 60000.
        onFx(() -> assertTrue(state.undoLastTimingAction()));
        assertEquals(60_000, annRun.getDurationMs());
        assertEquals(pending.size() + 1, state.getUnsavedDataEventCount());
    }

    @Test
    void aSegmentTickedInPresentSegmentsReachesTheEntry() throws Exception {
        UIEventSegment saturday = new UIEventSegment(new EventSegmentSchema().id(31L).name("Saturday"));
        // Added before the table is built, so the Present Segments drop-down lists it as its first
        // item.
        state.segments.add(saturday);
        UIEventEntry ann = state.entries.get(0);
        TableView<UIEventEntry> tableView = showEntriesTable(state);
        TableColumn<UIEventEntry, ?> segments = tableView.getColumns().stream().filter(c -> "Present Segments".equals(c.getText())).findFirst().orElseThrow();
        // As for a double-click on a settled window, no pulse is due when the edit starts.
        Thread.sleep(300);
        onFx(() -> tableView.edit(tableView.getItems().indexOf(ann), segments));
        // The drop-down opens by itself within a few pulses.
        Thread.sleep(300);
        onFx(() -> {
            // The cell's editor is a MenuButton, and the showing ContextMenu window is its opened
            // drop-down.
            MenuButton dropDown = (MenuButton) tableView.lookup(".table-cell .menu-button");
            assertTrue(Window.getWindows().stream().anyMatch(w -> w instanceof ContextMenu && w.isShowing()));
            ((CheckBox) ((CustomMenuItem) dropDown.getItems().get(0)).getContent()).setSelected(true);
            dropDown.hide();
        });

        // getSegments resolves through the state and finds the ticked segment, and the change is
        // queued as an EditEntry event.
        assertEquals(List.of(saturday), ann.getSegments(state));
        List<AppEvent> pending = state.getPendingEvents();
        assertEquals(AppEvent.AppEventType.EditEntry, pending.get(pending.size() - 1).type);
    }

    @Test
    void timesFilterShowsOneDay() throws Exception {
        TimesTable timesTable = showTimesTable();
        // The default view leaves out tossed runs.
        assertEquals(List.of(annRun, bobRun), timesTable.tableView.getItems().sorted((a, b) -> a.getWhen().compareTo(b.getWhen())));

        // Picks the second day in whichever drop-down offers it, which leaves only the second
        // entry's run.
        onFx(() -> choose(comboWithChoice(timesTable, "2024-05-05"), "2024-05-05"));
        assertEquals(List.of(bobRun), List.copyOf(timesTable.tableView.getItems()));
    }

    @Test
    void restoredTimesWindowKeepsItsSavedPlace() throws Exception {
        // A saved place and size that differ from where a new window would land.
        WindowState.WindowInfo info = new WindowState.WindowInfo();
        info.x = 100;
        info.y = 120;
        info.width = 700;
        info.height = 500;
        onFx(() -> {
            new TimesListWindow(new TimingManager(state), state, info);
            // The new window's stage is taken as the last of StageProvider's open stages, read
            // from a copy.
            stage = List.copyOf(StageProvider.getOpenStages()).get(StageProvider.getOpenStages().size() - 1);
        });
        // A centring would run on the next pulse.
        onFx(() -> {
            assertEquals(100, stage.getX());
            assertEquals(120, stage.getY());
            // Width is checked too, so the saved size is kept along with the position.
            assertEquals(700, stage.getWidth());
        });
    }

    @Test
    void timeRestoredByUndoIsListedOnceInTheTimesWindow() throws Exception {
        onFx(() -> stage = new TimesListWindow(new TimingManager(state), state).getStage());
        // The times table is the centre of the window's BorderPane root.
        TimesTable timesTable = (TimesTable) ((BorderPane) stage.getScene().getRoot()).getCenter();
        onFx(() -> {
            // The selected row is the run that the D key deletes.
            timesTable.tableView.getSelectionModel().select(annRun);
            // Answers the delete's confirm alert from within its wait.
            Platform.runLater(() -> List.copyOf(Window.getWindows()).stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .forEach(w -> ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire()));
            // Releasing D asks to delete the selected run. The confirm it opens is answered with
            // OK by the task queued just above, which can only run once this task is waiting
            // inside that alert.
            stage.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.D, false, false, false, false));
        });
        // The tossed run is hidden by the default view, so only the second day's run remains.
        assertEquals(List.of(bobRun), List.copyOf(timesTable.tableView.getItems()));

        onFx(() -> assertTrue(state.undoLastTimingAction()));
        // Undo brings the deleted run back exactly once, beside the second day's run.
        onFx(() -> assertEquals(2, timesTable.tableView.getItems().size()));
    }

    @Test
    void liveWindowsClosedWithTheirXStopFollowingTheEvent() throws Exception {
        // Taken first because the bus is global and other tests may have left subscribers on it.
        int subscribers = GlobalState.getInstance().eventBus.size();
        onFx(() -> {
            new TimesListWindow(new TimingManager(state), state);
            new ResultsWindow(null, state);
        });
        // Each live window adds one subscriber.
        assertEquals(subscribers + 2, GlobalState.getInstance().eventBus.size());

        onFx(() -> {
            // Iterates over a copy, in case hiding a stage changes the list being walked.
            for (Stage open : List.copyOf(StageProvider.getOpenStages())) {
                // A close request followed by hide, the two steps the title bar X takes; both
                // windows must then drop their subscriptions.
                open.fireEvent(new WindowEvent(open, WindowEvent.WINDOW_CLOSE_REQUEST));
                open.hide();
            }
        });
        assertEquals(subscribers, GlobalState.getInstance().eventBus.size());
    }

    @Test
    void resultsSortByAColumnDraggedElsewhere() throws Exception {
        TimingTableConfig config = new TimingTableConfig();
        AtomicReference<TableView<Row>> table = new AtomicReference<>();
        onFx(() -> {
            // The results builder is given only the state and a fresh config; its first table is
            // used.
            TableView<Row> tableView = ResultsDisplayBuilder.build(null, state, config, null, null).tableViews.get(0);
            TableColumn<Row, ?> total = tableView.getColumns().stream().filter(c -> "Total".equals(c.getText())).findFirst().orElseThrow();
            // Removing Total and adding it back at index 0 mimics dragging the column elsewhere.
            tableView.getColumns().remove(total);
            tableView.getColumns().add(0, total);
            total.setSortType(TableColumn.SortType.DESCENDING);
            // Sorting descending by Total puts the second entry's row above the first entry's row.
            tableView.getSortOrder().setAll(List.of(total));
            table.set(tableView);
        });

        assertEquals(List.of("Bob", "Ann"), table.get().getItems().stream().map(r -> r.entry.driver_name).toList());
        // The config records the sort by column type, TOTAL_TIME, not by the position the column
        // was dragged to.
        assertEquals(ColType.TOTAL_TIME, config.sorts.get(0).type);
    }

    @Test
    void resultsDayChoiceRecomputesTheTable() throws Exception {
        AtomicReference<ResultsTable> results = new AtomicReference<>();
        onFx(() -> {
            ResultsTable resultsTable = new ResultsTable(null);
            resultsTable.update(state);
            results.set(resultsTable);
        });
        // Scored by day: one table per day.
        assertEquals(2, results.get().getTableViews().size());

        // Choosing one day leaves one table holding the second entry's single row; column index 2
        // holds the driver name.
        onFx(() -> choose(comboWithChoice(results.get(), "2024-05-05"), "2024-05-05"));
        List<TableView<?>> tables = results.get().getTableViews();
        assertEquals(1, tables.size());
        assertEquals(1, tables.get(0).getItems().size());
        assertEquals("Bob", tables.get(0).getColumns().get(2).getCellData(0));
    }

    @Test
    void aClosedMainWindowLeavesTheBusAndTheUploadObserversToTheOthers() throws Exception {
        int subscribers = GlobalState.getInstance().eventBus.size();
        // Both registries are static and shared, so the counts are taken before anything is
        // opened.
        int observers = AppStateUploadRequest.observers.size();
        // Kept because each MainWindow.start changes what getOwnerStage returns; the finally block
        // puts it back.
        Stage owner = StageProvider.getOwnerStage();
        List<Stage> mains = new ArrayList<>();
        onFx(() -> {
            for (int i = 0; i < 2; i++) {
                // Each start leaves its own stage as the owner stage, which is how the two stages
                // are collected.
                new MainWindow(state).start();
                mains.add(StageProvider.getOwnerStage());
            }
        });
        try {
            onFx(() -> StageCloseManager.close(mains.get(0)));
            // Closing one main window removes only its own subscriber and observer; the other
            // window's stay.
            assertEquals(subscribers + 1, GlobalState.getInstance().eventBus.size());
            assertEquals(observers + 1, AppStateUploadRequest.observers.size());
        } finally {
            // Runs even when an assert fails, so the second window is closed and the owner stage
            // is restored for later tests.
            onFx(() -> {
                StageCloseManager.close(mains.get(1));
                StageProvider.setPrimaryStage(owner);
            });
        }
        // With both windows closed, the bus is back at its starting count.
        assertEquals(subscribers, GlobalState.getInstance().eventBus.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void runMovedOffAnEntryWithAHiddenTossedRunIsRecordedAndCanBeUndone() throws Exception {
        TimesTable timesTable = showTimesTable();
        TableView<UIRunResult> tableView = timesTable.tableView;
        // Cast because the Entry column's value type is needed to build its edit event.
        TableColumn<UIRunResult, UIEventEntry> entry = (TableColumn<UIRunResult, UIEventEntry>) tableView.getColumns().stream().filter(c -> "Entry".equals(c.getText())).findFirst().orElseThrow();
        UIEventEntry bob = state.entries.get(1);
        // Ann's tossed run, left out of the default view, is among the runs renumbered.
        onFx(() -> entry.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(tableView, new TablePosition<>(tableView, tableView.getItems().indexOf(annRun), entry), TableColumn.editCommitEvent(), bob)));
        // The run now points at the second entry's ID.
        assertEquals(bob.getId(), annRun.getEntryId());

        onFx(() -> assertTrue(state.undoLastTimingAction()));
        // Undo puts the run back on the first entry.
        assertEquals(state.entries.get(0).getId(), annRun.getEntryId());
    }

    @Test
    void vehicleMadeFromTheCellAfterAnUpdateIsInTheStateTheEntryUses() throws Exception {
        // The first state is kept while seed builds a new one with new entry objects. The table is
        // built with the old state and updated with the new one.
        EventState first = state;
        seed();
        UIEventEntry ann = state.entries.get(0);
        TableView<UIEventEntry> tableView = showEntriesTable(first);
        TableColumn<UIEventEntry, ?> vehicle = tableView.getColumns().stream().filter(c -> "Vehicle".equals(c.getText())).findFirst().orElseThrow();
        onFx(() -> tableView.edit(tableView.getItems().indexOf(ann), vehicle));
        // The vehicle cell's editor offers a New Vehicle button that opens a form window.
        onFx(() -> tableView.lookupAll(".button").stream().filter(n -> n instanceof Button b && "New Vehicle".equals(b.getText())).map(Button.class::cast).findFirst().orElseThrow().fire());
        onFx(() -> {
            // The form is the newest open stage, and its fields are found by id.
            Scene form = List.copyOf(StageProvider.getOpenStages()).get(StageProvider.getOpenStages().size() - 1).getScene();
            ((TextField) form.lookup("#vehicle-make")).setText("Miata");
            ((Button) form.lookup("#vehicle-create-button")).fire();
        });

        // The vehicle made from the form is found through the current state, not through the state
        // the table was built with.
        assertEquals("Miata", ann.getVehicle(state).getMake());
    }

    @Test
    void resultsWindowClosedWithItsXEndsItsAutoHideTimer() throws Exception {
        // Threads alive before the window opens, so the new one can be picked out.
        var before = Thread.getAllStackTraces().keySet();
        onFx(() -> stage = new ResultsWindow(null, state).getStage());
        // The new thread is picked out by the Timer- prefix that java.util.Timer gives its threads
        // by default.
        Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().orElseThrow();

        // Only the close request is fired, with no hide, so the request alone must end the timer.
        onFx(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        // Waits up to 2000 ms for the timer thread to finish.
        timer.join(2000);
        assertFalse(timer.isAlive());
    }

    @Test
    void aDayOptionAlsoAppliesItsStateFilter() {
        // A first-day option given the tossed state code T. Only runs on that day that are not in
        // state T match, so the kept run passes while the tossed run and the second-day run do
        // not.
        TimesFilterOption firstDay = new TimesFilterOption(OffsetDateTime.parse("2024-05-04T08:00:00Z"), null, "T");
        assertTrue(firstDay.matches(annRun));
        assertFalse(firstDay.matches(annTossed));
        assertFalse(firstDay.matches(bobRun));
    }

    @Test
    void entryDisplaysAreThoseOfTheEventStateAskedFor() {
        // A second state on the same event, with a different entry list.
        EventState other = new EventState(state.event);
        other.entries.add(new UIEventEntry(new GetEventEntrySchema().id(13L).eventId(7L).driverName("Cid").compClassId(1L).vehicleNumber(7).vehicleNumberDisplay("7")));
        // Asking for the first state's items first means the next call must build from the other
        // state rather than return these.
        UIEventEntryWithDisplay.getDisplayItems(state);
        assertEquals(other.entries, UIEventEntryWithDisplay.getDisplayItems(other).stream().map(e -> e.eventEntry).toList());
    }

    @Test
    void shortcutsFireOnlyForTheirOwnKeyAndHeldModifiers() throws Exception {
        List<String> fired = new ArrayList<>();
        onFx(() -> {
            StackPane root = new StackPane();
            ShortcutManager shortcuts = new ShortcutManager(new Scene(root));
            // Three shortcuts: a character combination, a bare key, and a key that needs Ctrl
            // held.
            shortcuts.add(new ShortcutManager.Shortcut(new KeyCharacterCombination("+"), "Plus", () -> fired.add("+")));
            shortcuts.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.D), "Delete", () -> fired.add("D")));
            shortcuts.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN), "Add Time", () -> fired.add("Ctrl+T")));
            // D alone fires Delete.
            root.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.D, false, false, false, false));
            // Ctrl is let go while the shortcuts are off (another view is shown), then T alone.
            root.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.CONTROL, false, true, false, false));
            shortcuts.setEnabled(false);
            // Ctrl's release arrives while the shortcuts are off, and the manager must still see
            // that Ctrl is no longer held.
            root.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.CONTROL, false, false, false, false));
            shortcuts.setEnabled(true);
            // T alone must not fire Add Time, and nothing fires Plus, so D stays the only entry.
            root.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.T, false, false, false, false));
        });
        assertEquals(List.of("D"), fired);
    }

    @Test
    void addTimeWithAnInvalidTimeStaysOpenWithWhatWasTyped() throws Exception {
        List<UIRunResult> saved = new ArrayList<>();
        AtomicReference<TextField> time = new AtomicReference<>();
        AtomicReference<Button> save = new AtomicReference<>();
        onFx(() -> {
            // Opened for the first entry, with saved::add receiving the saved run.
            new AddTimeWindow(state, state.entries.get(0), null, saved::add);
            // The window is found among all windows by its title prefix.
            stage = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage s && s.getTitle().startsWith("Add Time")).findFirst().orElseThrow();
            // The editable text field is the time field.
            time.set((TextField) stage.getScene().getRoot().lookupAll(".text-field").stream().filter(n -> ((TextField) n).isEditable()).findFirst().orElseThrow());
            // The Save button is the one whose text ends with ] Save.
            save.set((Button) stage.getScene().getRoot().lookupAll(".button").stream().filter(n -> ((Button) n).getText().endsWith("] Save")).findFirst().orElseThrow());
            time.get().setText("abc");
            // Answers the error alert from within its wait.
            Platform.runLater(() -> List.copyOf(Window.getWindows()).stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .forEach(w -> ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire()));
            // Saving abc raises the error alert, which the task queued above answers. The window
            // stays open with the text kept and nothing saved.
            save.get().fire();
            assertTrue(stage.isShowing());
            assertEquals("abc", time.get().getText());
            assertTrue(saved.isEmpty());

            // 61.5 seconds is accepted as 61500 ms and handed to the callback, and the window
            // closes.
            time.get().setText("61.5");
            save.get().fire();
            assertEquals(61_500, saved.get(0).getDurationMs());
            assertTrue(!stage.isShowing());
        });
    }
}
