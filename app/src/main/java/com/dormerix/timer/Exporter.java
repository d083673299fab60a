package com.dormerix.timer;

import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.ErrorDialog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Writes table views to a CSV file the user picks. Each table is written as a header line of its
 * column titles followed by one line per row, in the order the table shows them; several tables
 * are separated by an empty line. A cell holds the text the table shows in it. Call on the FX
 * thread.
 */
public class Exporter {
    private Exporter() {
    }

    /**
     * Nothing is written when the user cancels the file chooser. A write failure is shown in an
     * error dialog.
     */
    static public void doExport(Stage owner, String dialogTitle, String initialFileName, EventState state, List<? extends TableView<?>> tables) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(dialogTitle);
        // The event's name and dates ("4/18/2026") may hold characters a file name can't.
        fileChooser.setInitialFileName(initialFileName.replaceAll("[\\\\/:*?\"<>|]", "-"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        File file = fileChooser.showSaveDialog(owner);
        if (file == null) {
            return;
        }

        try {
            writeCsv(file, tables);
            Logger.log("Exporter", "Exported " + file);
        } catch (IOException e) {
            Logger.log("Exporter", "Export to " + file + " failed: " + e.getMessage());
            ErrorDialog.showAndWait("Export Failed", "Export Failed", "Could not write " + file + ": " + e.getMessage());
        }
    }

    static void writeCsv(File file, List<? extends TableView<?>> tables) throws IOException {
        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8)) {
            boolean first = true;
            for (TableView<?> table : tables) {
                if (!first) {
                    writer.print("\r\n");
                }
                first = false;
                writeTable(writer, table);
            }
            if (writer.checkError()) {
                throw new IOException("write error");
            }
        }
    }

    static private <S> void writeTable(PrintWriter writer, TableView<S> table) {
        List<TableColumn<S, ?>> columns = table.getVisibleLeafColumns();

        List<String> cells = new ArrayList<>();
        for (TableColumn<S, ?> column : columns) {
            cells.add(column.getText());
        }
        writeLine(writer, cells);

        for (int index = 0; index < table.getItems().size(); index++) {
            cells.clear();
            for (TableColumn<S, ?> column : columns) {
                cells.add(cellText(table, column, index));
            }
            writeLine(writer, cells);
        }
    }

    /**
     * The text the column's cell shows for the row; a cell that shows it in a label of its graphic
     * (penalties) gives that label's text. A cell that shows no text (a check box, a link) or
     * cannot be made outside the table gives the text of the value instead.
     */
    static private <S, T> String cellText(TableView<S> table, TableColumn<S, T> column, int index) {
        String text = null;
        try {
            TableCell<S, T> cell = column.getCellFactory().call(column);
            cell.updateTableView(table);
            cell.updateTableColumn(column);
            cell.updateIndex(index);
            text = cell.getText();
            if (text == null && cell.getGraphic() != null && cell.getGraphic().lookup(".label") instanceof Label label) {
                text = label.getText();
            }
        } catch (RuntimeException e) {
            // The value's text below.
        }
        if (text == null) {
            T value = column.getCellData(index);
            text = value != null ? value.toString() : "";
        }
        return text;
    }

    /**
     * A field holding a comma, quote or line break is quoted, with its quotes doubled.
     */
    static private void writeLine(PrintWriter writer, List<String> cells) {
        List<String> fields = new ArrayList<>(cells.size());
        for (String cell : cells) {
            String text = cell != null ? cell : "";
            if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
                text = "\"" + text.replace("\"", "\"\"") + "\"";
            }
            fields.add(text);
        }
        writer.print(String.join(",", fields));
        writer.print("\r\n");
    }
}
