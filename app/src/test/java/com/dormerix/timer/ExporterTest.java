package com.dormerix.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.windows.MainWindow;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

class ExporterTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dir);
    }

    @Test
    void writesHeadersAndRowsOfEachTable() throws Exception {
        Path file = dir.resolve("results.csv");
        FxTestSupport.onFx(() -> Exporter.writeCsv(file.toFile(), List.of(table(new String[][]{{"Ann, Jr.", "61.2"}, {"Bob \"B\"", null}}), table(new String[][]{{"Cid", "70.0"}}))));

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
        FxTestSupport.onFx(() -> {
            EventState state = FxTestSupport.newState(1);
            state.event.getType().runResultFormat("Run [number]").defaultQuestions(List.of());
            MainWindow window = new MainWindow(state);
            window.start();
            Scene scene = StageProvider.getOwnerStage().getScene();
            try {
                try {
                    ((MenuBar) scene.lookup(".menu-bar")).getMenus().get(1).getItems().get(1).fire();
                } catch (UnsupportedOperationException headlessHasNoFileChooser) {
                    // The table is built before the file chooser opens.
                }
                Node root = scene.getRoot();
                root.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.CONTROL, false, true, false, false));
                root.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.F, false, true, false, false));
                for (Node label : window.getTimesTableForTesting().getToolbar().lookupAll(".label")) {
                    assertEquals(-1, ((Label) label).getText().indexOf("No timing device"));
                }
            } finally {
                StageCloseManager.close(StageProvider.getOwnerStage());
                List.copyOf(Window.getWindows()).forEach(Window::hide);
            }
        });
    }

    /** A table with a Driver and a Time column, plus a hidden Note column that is left out. */
    private static TableView<String[]> table(String[][] rows) {
        TableView<String[]> table = new TableView<>();
        String[] names = {"Driver", "Time", "Note"};
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            TableColumn<String[], String> column = new TableColumn<>(names[i]);
            column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(index < data.getValue().length ? data.getValue()[index] : "x"));
            column.setVisible(i < 2);
            table.getColumns().add(column);
        }
        table.getItems().addAll(rows);
        return table;
    }
}
