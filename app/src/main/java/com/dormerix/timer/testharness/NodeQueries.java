/*
 * Answers named queries against an element located by NodeFinder and returns plain values
 * (strings, booleans, ints, lists, maps) that a test harness can report. execute sends menu items
 * to a small switch and everything else to executeOnNode. For each query, that switch checks the
 * node's control type and throws IllegalArgumentException when the query does not fit the type or
 * is unknown. Table queries read each column's cell observable value for each row item and turn it
 * into a string or null. The class holds no state, and all of its methods are static.
 */
package com.dormerix.timer.testharness;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * All node query logic: extracting properties, table data, items from controls.
 */
public final class NodeQueries {
    /**
     * The private constructor stops instances of this static-only class from being created.
     */
    private NodeQueries() {}

    /**
     * Execute a query on a found element.
     * @param found the element to query (Node or MenuItem)
     * @param query the query name (text, visible, disabled, focused, selected, etc.)
     * @param rowIndex optional row index for 'row' query
     * @return the result value (String, boolean, int, List, Map, etc.)
     */
    public static Object execute(NodeFinder.FoundElement found, String query, Integer rowIndex) {
        // A MenuItem is not a Node, so it is checked first and never reaches the Node switch.
        if (found.isMenuItem()) {
            return executeOnMenuItem(found.getMenuItem(), query);
        }
        // rowIndex matters only for the 'row' query; every other query ignores it.
        return executeOnNode(found.getNode(), query, rowIndex);
    }

    /**
     * Only text, disabled and visible are supported here; any other query, such as 'selected',
     * throws.
     */
    private static Object executeOnMenuItem(MenuItem mi, String query) {
        switch (query) {
            case "text": return mi.getText();
            case "disabled": return mi.isDisable();
            case "visible": return mi.isVisible();
            default:
                throw new IllegalArgumentException("Unsupported query '" + query + "' for MenuItem");
        }
    }

    private static Object executeOnNode(Node node, String query, Integer rowIndex) {
        switch (query) {
            case "text":
                return NodeFinder.getNodeText(node);
            case "visible":
                // A node with its visible flag set still reports false when it is detached from
                // any scene.
                return node.isVisible() && node.getScene() != null;
            case "disabled":
                return node.isDisabled();
            case "focused":
                return node.isFocused();
            case "selected":
                // Only CheckBox and RadioButton qualify; any other node, for example a plain
                // ToggleButton, falls through to the exception.
                if (node instanceof CheckBox cb) return cb.isSelected();
                if (node instanceof RadioButton rb) return rb.isSelected();
                throw new IllegalArgumentException(
                    "Cannot query 'selected' on " + node.getClass().getSimpleName());
            case "selectedItem":
                if (node instanceof ComboBox<?> combo) {
                    Object item = combo.getSelectionModel().getSelectedItem();
                    // The selected item is reported through toString, or as null when nothing is
                    // selected.
                    return item != null ? item.toString() : null;
                }
                if (node instanceof ListView<?> listView) {
                    Object item = listView.getSelectionModel().getSelectedItem();
                    return item != null ? item.toString() : null;
                }
                throw new IllegalArgumentException(
                    "Cannot query 'selectedItem' on " + node.getClass().getSimpleName());
            case "selectedIndex":
                // The JavaFX selection models return -1 when nothing is selected, so callers get
                // -1 rather than an error.
                if (node instanceof ComboBox<?> combo)
                    return combo.getSelectionModel().getSelectedIndex();
                if (node instanceof ListView<?> listView)
                    return listView.getSelectionModel().getSelectedIndex();
                if (node instanceof TableView<?> table)
                    return table.getSelectionModel().getSelectedIndex();
                throw new IllegalArgumentException(
                    "Cannot query 'selectedIndex' on " + node.getClass().getSimpleName());
            case "rowCount":
                // This counts the items backing the table, not the rows currently rendered on
                // screen.
                if (node instanceof TableView<?> table)
                    return table.getItems().size();
                throw new IllegalArgumentException(
                    "Cannot query 'rowCount' on " + node.getClass().getSimpleName());
            case "rows":
                if (node instanceof TableView<?> table)
                    return getTableData((TableView<Object>) table);
                throw new IllegalArgumentException(
                    "Cannot query 'rows' on " + node.getClass().getSimpleName());
            case "row":
                if (node instanceof TableView<?> table) {
                    // rowIndex is boxed, so without this check a null would fail while unboxing
                    // for getTableRow instead of giving a clear message.
                    if (rowIndex == null)
                        throw new IllegalArgumentException("'row' query requires rowIndex");
                    return getTableRow((TableView<Object>) table, rowIndex);
                }
                throw new IllegalArgumentException(
                    "Cannot query 'row' on " + node.getClass().getSimpleName());
            case "items":
                if (node instanceof ComboBox<?> combo) {
                    List<String> items = new ArrayList<>();
                    for (Object item : combo.getItems()) {
                        // Null items are kept as null entries, so the list length and positions
                        // match the control's items.
                        items.add(item != null ? item.toString() : null);
                    }
                    return items;
                }
                if (node instanceof ListView<?> listView) {
                    List<String> items = new ArrayList<>();
                    for (Object item : listView.getItems()) {
                        items.add(item != null ? item.toString() : null);
                    }
                    return items;
                }
                throw new IllegalArgumentException(
                    "Cannot query 'items' on " + node.getClass().getSimpleName());
            case "focusOwner":
                // This query reports whichever node owns focus in the queried node's scene, not
                // necessarily the node itself; it is null when the node is detached or nothing has
                // focus.
                if (node.getScene() == null) return null;
                Node focused = node.getScene().getFocusOwner();
                if (focused == null) return null;
                // Return info about the focused node
                Map<String, Object> focusInfo = new LinkedHashMap<>();
                focusInfo.put("type", focused.getClass().getSimpleName());
                focusInfo.put("text", NodeFinder.getNodeText(focused));
                // Walk up to find a containing TableCell for table context
                Node tableCell = focused;
                // The walk starts at the focused node itself and climbs parents until it reaches a
                // TableCell or runs out; for instance, a text field editing inside a cell resolves
                // to that cell.
                while (tableCell != null && !(tableCell instanceof TableCell)) {
                    tableCell = tableCell.getParent();
                }
                if (tableCell instanceof TableCell<?, ?> cell) {
                    focusInfo.put("column", cell.getTableColumn() != null
                        ? cell.getTableColumn().getText() : null);
                    // rowIndex and rowItem are added only when the cell has a table row; column is
                    // null when the cell has no column.
                    if (cell.getTableRow() != null) {
                        focusInfo.put("rowIndex", cell.getTableRow().getIndex());
                        Object rowItem = cell.getTableRow().getItem();
                        focusInfo.put("rowItem", rowItem != null ? rowItem.toString() : null);
                    }
                }
                return focusInfo;
            case "children":
                if (node instanceof Parent parent) {
                    List<TestHarnessModels.NodeInfo> children = new ArrayList<>();
                    // Only direct children are listed; their visible flag is the raw property,
                    // without the scene check the 'visible' query applies.
                    for (Node child : parent.getChildrenUnmodifiable()) {
                        TestHarnessModels.NodeInfo info = new TestHarnessModels.NodeInfo();
                        info.type = child.getClass().getSimpleName();
                        info.text = NodeFinder.getNodeText(child);
                        info.visible = child.isVisible();
                        info.disabled = child.isDisabled();
                        children.add(info);
                    }
                    return children;
                }
                throw new IllegalArgumentException(
                    "Cannot query 'children' on " + node.getClass().getSimpleName());
            default:
                // Unrecognised query names land here; known names used on the wrong control type
                // throw the more specific 'Cannot query' messages above.
                throw new IllegalArgumentException("Unknown query: " + query);
        }
    }

    @SuppressWarnings("unchecked")
    private static TestHarnessModels.TableData getTableData(TableView<Object> table) {
        List<String> columns = new ArrayList<>();
        // getColumns gives the top-level columns in order; the raw cast lets
        // getCellObservableValue be called on each without wildcard capture errors.
        List<TableColumn<Object, ?>> cols = (List) table.getColumns();
        for (TableColumn<?, ?> col : cols) {
            columns.add(col.getText());
        }

        List<List<String>> rows = new ArrayList<>();
        for (Object item : table.getItems()) {
            List<String> row = new ArrayList<>();
            for (TableColumn col : cols) {
                // A column with no observable value and one whose value is null both give a null
                // entry, so every row has one entry per column; for example, 3 columns and 2 items
                // give 2 lists of 3.
                ObservableValue cellValue = col.getCellObservableValue(item);
                if (cellValue != null && cellValue.getValue() != null) {
                    row.add(cellValue.getValue().toString());
                } else {
                    row.add(null);
                }
            }
            rows.add(row);
        }
        return new TestHarnessModels.TableData(columns, rows);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> getTableRow(TableView<Object> table, int rowIndex) {
        // Valid indices run from 0 to size minus 1, so rowIndex 5 on a 5-row table fails here with
        // the size in the message.
        if (rowIndex < 0 || rowIndex >= table.getItems().size())
            throw new IllegalArgumentException(
                "Row index " + rowIndex + " out of bounds (table has "
                + table.getItems().size() + " rows)");

        Object item = table.getItems().get(rowIndex);
        List<TableColumn<Object, ?>> cols = (List) table.getColumns();
        // The LinkedHashMap keeps column order; if two columns share header text, the later value
        // replaces the earlier one under the first key's position.
        Map<String, String> row = new LinkedHashMap<>();
        for (TableColumn col : cols) {
            ObservableValue cellValue = col.getCellObservableValue(item);
            if (cellValue != null && cellValue.getValue() != null) {
                row.put(col.getText(), cellValue.getValue().toString());
            } else {
                row.put(col.getText(), null);
            }
        }
        return row;
    }
}
