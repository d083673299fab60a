/*
 * Tests the CSV export. One test calls Exporter.writeCsv on hand-built tables. The others fire a
 * MainWindow's export menu items and check the times and entries tables they build. The menu tests
 * run the whole window inside one FxTestSupport.onFx task and close and hide every window in a
 * finally block, so the next test starts with none. They also catch the
 * UnsupportedOperationException the headless toolkit throws when the file chooser would open,
 * since the tables exist by then.
 */
package com.dormerix.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.windows.MainWindow;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

class ExporterTest {
    /**
     * Shared by every test in the class. FxTestSupport.start points the data folder property at
     * it, but it starts the toolkit only once per JVM, so a toolkit started earlier keeps running.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dir);
    }

    @Test
    void writesHeadersAndRowsOfEachTable() throws Exception {
        Path file = dir.resolve("results.csv");
        // Two tables go to one file. The first holds a value with a comma, one with quotes and a
        // null time; the Note column is hidden in both.
        FxTestSupport.onFx(() -> Exporter.writeCsv(file.toFile(), List.of(table(new String[][]{{"Ann, Jr.", "61.2"}, {"Bob \"B\"", null}}), table(new String[][]{{"Cid", "70.0"}}))));

        // Only the visible Driver and Time headers are written, with CRLF line ends. A field with
        // a comma or a quote is wrapped in quotes with inner quotes doubled, so Bob "B" becomes
        // "Bob ""B""". The null time is written as nothing after its comma, and one empty line
        // separates the two tables.
        assertEquals("Driver,Time\r\n\"Ann, Jr.\",61.2\r\n\"Bob \"\"B\"\"\",\r\n\r\nDriver,Time\r\nCid,70.0\r\n",
                Files.readString(file, StandardCharsets.UTF_8));
    }

    /**
     * Export Times builds the times table that was never shown; Ctrl+F on the entries view is then
     * Find only, not also the hidden table's Trigger Finish.
     */
    @Test
    void timesTableBuiltForExportKeepsItsShortcutsOff() throws Exception {
        // No timing device: a Trigger Finish would only say so in the times table.
        GlobalState.getInstance().autoTimingConfig = null;
        // Building the window, exporting, pressing keys and closing all happen in one FX task, so
        // no other FX work runs in between.
        FxTestSupport.onFx(() -> {
            EventState state = FxTestSupport.newState(1);
            state.event.getType().runResultFormat("Run [number]").defaultQuestions(List.of());
            MainWindow window = new MainWindow(state);
            window.start();
            // The main window's scene is the owner stage's, where the menu bar is looked up and
            // the key events are fired.
            Scene scene = StageProvider.getOwnerStage().getScene();
            try {
                try {
                    ((MenuBar) scene.lookup(".menu-bar")).getMenus().get(1).getItems().get(1).fire();
                } catch (UnsupportedOperationException headlessHasNoFileChooser) {
                    // The table is built before the file chooser opens.
                }
                Node root = scene.getRoot();
                // Ctrl+F is sent as a Control press and then an F release with the control flag
                // set, which is the sixth constructor argument.
                root.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.CONTROL, false, true, false, false));
                root.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.F, false, true, false, false));
                // With no timing device configured, a Trigger Finish from the hidden times table
                // would leave a label saying so in its toolbar. No label may contain that text.
                for (Node label : window.getTimesTableForTesting().getToolbar().lookupAll(".label")) {
                    assertEquals(-1, ((Label) label).getText().indexOf("No timing device"));
                }
            } finally {
                // Closing through StageCloseManager and then hiding the rest leaves no window for
                // the next test. The hide runs over a copy because hiding changes the live window
                // list.
                StageCloseManager.close(StageProvider.getOwnerStage());
                List.copyOf(Window.getWindows()).forEach(Window::hide);
            }
        });
    }

    /**
     * Export Times and Export Entries write a run's and an entry's penalties as their tables show
     * them, though the penalties cells show their text in a label beside the edit buttons.
     */
    @Test
    void penaltiesAreWrittenAsTheTablesShowThem() throws Exception {
        GlobalState.getInstance().autoTimingConfig = null;
        // This file is written by the test itself, because the menu items stop at the file
        // chooser.
        Path file = dir.resolve("times.csv");
        FxTestSupport.onFx(() -> {
            EventState state = FxTestSupport.newState(2);
            state.event.getType().runResultFormat("Run [number]").defaultQuestions(List.of());
            // One entry (id 11) and one run of it (id 21, 60000 ms). Three penalties follow: a DNF
            // and a 2000 ms cone tied to the run, and a 2000 ms cone tied only to the entry.
            UIEventEntry ann = new UIEventEntry(new GetEventEntrySchema().id(11L).eventId(2L).driverName("Ann").vehicleNumber(5).vehicleNumberDisplay("5"));
            state.entries.add(ann);
            UIRunResult run = new UIRunResult(new GetRunResultSchema().id(21L).eventId(2L).entryId(11L).runNumber(1).durationMs(60_000).when("2026-04-18T12:00:00-04:00"));
            state.runResults.add(run);
            state.penalties.add(new UIPenalty(ID.createLocal(), new CreatePenaltySchema().type("dnf"), run.getId(), ann.getId()));
            state.penalties.add(new UIPenalty(ID.createLocal(), new CreatePenaltySchema().type("cone").durationMs(2000), run.getId(), ann.getId()));
            state.penalties.add(new UIPenalty(ID.createLocal(), new CreatePenaltySchema().type("cone").durationMs(2000), null, ann.getId()));
            MainWindow window = new MainWindow(state);
            window.start();
            try {
                List<MenuItem> exports = ((MenuBar) StageProvider.getOwnerStage().getScene().lookup(".menu-bar")).getMenus().get(1).getItems();
                // Fires the first two export items so that both tables are built before they are
                // read back.
                for (MenuItem export : exports.subList(0, 2)) {
                    try {
                        export.fire();
                    } catch (UnsupportedOperationException headlessHasNoFileChooser) {
                        // The table is built before the file chooser opens.
                    }
                }
                Exporter.writeCsv(file.toFile(), List.of(window.getTimesTableForTesting().tableView, window.getEntriesTableForTesting().tableView));
            } finally {
                StageCloseManager.close(StageProvider.getOwnerStage());
                List.copyOf(Window.getWindows()).forEach(Window::hide);
            }
        });

        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        // The Penalties column is found by name in each header. The run's row expects DNF +2s from
        // the two penalties tied to run 21, and Ann's entry row expects +2s, a single cone.
        assertEquals("DNF +2s", lines.get(1).split(",")[List.of(lines.get(0).split(",")).indexOf("Penalties")]);
        assertEquals("+2s", lines.get(4).split(",")[List.of(lines.get(3).split(",")).indexOf("Penalties")]);
    }

    /** A table with a Driver and a Time column, plus a hidden Note column that is left out. */
    private static TableView<String[]> table(String[][] rows) {
        TableView<String[]> table = new TableView<>();
        String[] names = {"Driver", "Time", "Note"};
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            TableColumn<String[], String> column = new TableColumn<>(names[i]);
            // A row shorter than the columns gives x. It never reaches the expected output,
            // because the only column past the two-cell rows, Note, is hidden.
            column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(index < data.getValue().length ? data.getValue()[index] : "x"));
            column.setVisible(i < 2);
            table.getColumns().add(column);
        }
        table.getItems().addAll(rows);
        return table;
    }
}
