/*
 * Scores the state through TimingTableBuilder, then turns each scored table into a fixed-height
 * TableView with its title labels above it, all stacked in one scrollable box. Two maps tie the
 * parts together: runsById leads from a cell's timing_core run ID back to the UI run, for
 * double-clicks and live cells, and liveCells is filled while the table views are built and is
 * later ticked through ResultsTables. The sort policy of each view writes the user's sort into the
 * shared config, and a later build reads it back.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Durations;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.lib.Cell;
import com.dormerix.timing_core.lib.HTMLRenderer;
import com.dormerix.timing_core.lib.HeadingCell;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.SortConfig;
import com.dormerix.timing_core.lib.SortDir;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * Builds the results view of an event: the state is scored by timing_core (TimingTableBuilder)
 * and each scored table (one per day when scoring by day) is shown as a TableView under its
 * title. Columns sort by the cells' sortable values, and the chosen sort is kept in the config's
 * sorts, so a rebuilt view sorts the same way. Double-clicking a run cell shows that run in the
 * main window's times table.
 */
public class ResultsDisplayBuilder {
    /**
     * Used both as the fixed row height and to work out each view's height, so the two always
     * agree.
     */
    private static final double ROW_HEIGHT = 26;

    /**
     * The built view. Results can span several table views, and all of them are exported together.
     */
    public static class ResultsTables {
        public final Node ui;
        public final List<TableView<Row>> tableViews;
        /**
         * The live text property of each running cell, paired with its run, whose time stamp is
         * the start.
         */
        private final Map<StringProperty, UIRunResult> liveCells;

        private ResultsTables(Node ui, List<TableView<Row>> tableViews, Map<StringProperty, UIRunResult> liveCells) {
            this.ui = ui;
            this.tableViews = tableViews;
            this.liveCells = liveCells;
        }

        /**
         * Live cells belong to started cars still waiting for a finish; they show the time since
         * the start, taken from the run's time stamp.
         */
        public void tickLiveCells() {
            long now = System.currentTimeMillis();
            for (Map.Entry<StringProperty, UIRunResult> liveCell : liveCells.entrySet()) {
                liveCell.getKey().set(liveText(liveCell.getValue(), now));
            }
        }
    }

    /**
     * The filter and the allowed run IDs only reach TimingTableBuilder.buildData; the view shows
     * whatever it scores.
     */
    static public ResultsTables build(MainWindow mainWindow, EventState state, TimingTableConfig config, ResultsFilter resultsFilter, Set<ID> allowedRunResultIds) {
        TimingData data = TimingTableBuilder.buildData(state, resultsFilter, allowedRunResultIds);
        TimingTable timingTable = TimingTableBuilder.build(config, data);

        // Cells refer to runs by timing_core ID, so the UI IDs are converted with toTimingID to
        // match them.
        Map<ID, UIRunResult> runsById = new HashMap<>();
        for (UIRunResult run : state.runResults) {
            runsById.put(run.getId().toTimingID(), run);
        }

        VBox box = new VBox(10);
        List<TableView<Row>> tableViews = new ArrayList<>(timingTable.tables.size());
        // Keyed by identity: each cell gets its own property object, and ticking sets that same
        // object.
        Map<StringProperty, UIRunResult> liveCells = new IdentityHashMap<>();
        for (Table table : timingTable.tables) {
            // A table can have several titles; each gets its own bold label above the table's
            // view.
            for (String title : table.titles) {
                Label titleLabel = new Label(title);
                titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
                box.getChildren().add(titleLabel);
            }
            TableView<Row> tableView = buildTableView(mainWindow, table, config, runsById, liveCells);
            tableViews.add(tableView);
            box.getChildren().add(tableView);
        }

        ScrollPane scrollPane = new ScrollPane(box);
        scrollPane.setFitToWidth(true);
        ResultsTables resultsTables = new ResultsTables(scrollPane, tableViews, liveCells);
        // Ticked once here, so running cells show a time from the start rather than staying empty
        // until the first outside tick.
        resultsTables.tickLiveCells();
        return resultsTables;
    }

    static private TableView<Row> buildTableView(MainWindow mainWindow, Table table, TimingTableConfig config, Map<ID, UIRunResult> runsById, Map<StringProperty, UIRunResult> liveCells) {
        TableView<Row> tableView = new TableView<>(FXCollections.observableArrayList(table.rows));
        // Every row is shown; the surrounding scroll pane scrolls when the tables are taller than
        // the window.
        tableView.setFixedCellSize(ROW_HEIGHT);
        // The rows plus one for the heading, plus 30; for 10 rows that is 26 * 11 + 30 = 316. The
        // min height equals it, so the box does not squeeze the view.
        tableView.setPrefHeight(ROW_HEIGHT * (table.rows.size() + 1) + 30);
        tableView.setMinHeight(tableView.getPrefHeight());

        // A cell is live only when its run has state "S" and no duration yet. The same property
        // goes into liveTexts for the column and into liveCells for ticking.
        Map<Cell, StringProperty> liveTexts = new IdentityHashMap<>();
        for (Row row : table.rows) {
            for (Cell cell : row.cells) {
                // Cells can be null, and so can their run reference; either way the cell is not
                // live.
                UIRunResult run = cell != null && cell.runResult != null ? runsById.get(cell.runResult.id) : null;
                if (run != null && "S".equals(run.getState()) && run.getDurationMs() == null) {
                    StringProperty text = new SimpleStringProperty();
                    liveTexts.put(cell, text);
                    liveCells.put(text, run);
                }
            }
        }

        for (int i = 0; i < table.heading.cells.size(); i++) {
            final int index = i;
            TableColumn<Row, String> column = new TableColumn<>(table.heading.cells.get(i).content);
            // The heading index stays with the column when the user drags it elsewhere.
            column.setUserData(index);
            // A live cell returns its shared property, so each tick redraws it. Any other cell
            // gets a fixed wrapper holding its text.
            column.setCellValueFactory(cellData -> {
                Cell cell = cellAt(cellData.getValue(), index);
                StringProperty live = liveTexts.get(cell);
                return live != null ? live : new ReadOnlyStringWrapper(cellText(cell));
            });
            column.setCellFactory(c -> new TableCell<>() {
                {
                    // Set once per table cell. The row is read at click time because a table cell
                    // is reused for other rows while scrolling.
                    setOnMouseClicked(event -> {
                        Cell cell = getTableRow() != null ? cellAt(getTableRow().getItem(), index) : null;
                        if (event.getClickCount() == 2 && cell != null && cell.runResult != null) {
                            UIRunResult run = runsById.get(cell.runResult.id);
                            if (run != null) {
                                mainWindow.switchToRunResultSelected(run);
                            }
                        }
                    });
                }

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty cells are styled as null, and the style falls back to "", so a reused
                    // cell drops the colors of the row it showed before.
                    Cell cell = empty || getTableRow() == null ? null : cellAt(getTableRow().getItem(), index);
                    setText(empty ? null : item);
                    String style = cell != null ? HTMLRenderer.getCellStyles(cell, "-fx-background-color", "-fx-text-fill") : null;
                    setStyle(style != null ? style : "");
                }
            });
            tableView.getColumns().add(column);
        }

        // Builds one comparator from the columns in sort order, the first column deciding before
        // the later ones. It replaces config.sorts each time, which gives an empty list when no
        // column is sorted. Returning true reports the sort as done.
        tableView.setSortPolicy(tv -> {
            List<SortConfig> sorts = new ArrayList<>(tv.getSortOrder().size());
            Comparator<Row> comparator = null;
            for (TableColumn<Row, ?> column : tv.getSortOrder()) {
                // The heading index put there when the column was made, so a moved column still
                // sorts by its own data.
                int index = (Integer) column.getUserData();
                boolean descending = column.getSortType() == TableColumn.SortType.DESCENDING;
                sorts.add(new SortConfig(table.heading.cells.get(index).colType, descending ? SortDir.DESC : SortDir.ASC));
                Comparator<Row> byColumn = (a, b) -> compareSortable(sortableAt(a, index), sortableAt(b, index), descending);
                comparator = comparator == null ? byColumn : comparator.thenComparing(byColumn);
            }
            config.sorts = sorts;
            if (comparator != null) {
                FXCollections.sort(tv.getItems(), comparator);
            }
            return true;
        });

        // The kept sort is put back on the first column of each sorted type.
        if (config.sorts != null) {
            List<TableColumn<Row, ?>> sortOrder = new ArrayList<>();
            for (SortConfig sort : new ArrayList<>(config.sorts)) {
                // Columns were added in heading order and none has been moved yet, so heading
                // index i is also column i. A kept sort whose type has no column in this table is
                // skipped.
                for (int i = 0; i < table.heading.cells.size(); i++) {
                    HeadingCell headingCell = table.heading.cells.get(i);
                    if (headingCell.colType == sort.type) {
                        TableColumn<Row, ?> column = tableView.getColumns().get(i);
                        column.setSortType(sort.dir == SortDir.DESC ? TableColumn.SortType.DESCENDING : TableColumn.SortType.ASCENDING);
                        sortOrder.add(column);
                        break;
                    }
                }
            }
            tableView.getSortOrder().setAll(sortOrder);
        }
        return tableView;
    }

    static private Cell cellAt(Row row, int index) {
        // A row shorter than the heading gives null for the missing columns.
        return row != null && index < row.cells.size() ? row.cells.get(index) : null;
    }

    static private Object sortableAt(Row row, int index) {
        Cell cell = cellAt(row, index);
        return cell != null ? cell.sortableValue : null;
    }

    /**
     * Missing values go last in either direction. Values of different kinds compare as text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static private int compareSortable(Object a, Object b, boolean descending) {
        if (a == null || b == null) {
            // The null case returns before the sign flip below, which keeps missing values last
            // even when descending. A null against 5 gives 1, and 5 against a null gives -1.
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        // Two Integers 9 and 10 compare as numbers, giving -1. An Integer 9 against the String
        // "10" compares "9" with "10" as text, so 9 comes after.
        int result = a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
        return descending ? -result : result;
    }

    /**
     * The cell's text followed by its extra lines (such as entry penalty notes) in brackets, since
     * rows are one line high.
     */
    static private String cellText(Cell cell) {
        if (cell == null || cell.content == null) {
            return "";
        }
        // For example, content "45.120" with the info "cone" and "late" gives "45.120 (cone,
        // late)".
        return cell.info == null ? cell.content : cell.content + " (" + String.join(", ", cell.info) + ")";
    }

    static private String liveText(UIRunResult run, long now) {
        // The elapsed time is cut down to whole tenths of a second before formatting: 12,345 ms
        // becomes 12,300.
        long elapsed = now - run.getWhenMS();
        return Durations.humanReadableFormat((int) (elapsed - elapsed % 100), Durations.Format.SingleNumber);
    }
}
