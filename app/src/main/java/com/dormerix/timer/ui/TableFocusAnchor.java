package com.dormerix.timer.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.VirtualFlow;

/**
 * Keeps keyboard focus anchored to a logical row when a TableView re-creates its
 * cells mid-edit. The row item, column and child path of the focused control are
 * remembered; when focus is dropped or lands on another row, focus is put back on
 * the control at the same path in the anchored row's cell, if that row is visible.
 *
 * <p>Anything else — the anchored row is gone or not visible, or the path no longer
 * resolves — parks focus on the table so the next Tab always lands somewhere real.</p>
 *
 * <p>Recovery runs from a post-layout pulse listener on the scene.</p>
 */
public final class TableFocusAnchor {

    private final TableView<?> tableView;
    private final Runnable pulseListener = this::onPulse;
    private final ChangeListener<Node> focusListener = (_, _, n) -> onFocusOwnerChanged(n);
    private Scene registeredScene;

    private Object anchoredItem;
    private TableColumn<?, ?> anchoredColumn;
    private List<Integer> anchoredPath;
    private Node anchoredNode;

    public TableFocusAnchor(TableView<?> tableView) {
        this.tableView = tableView;
        // The table may move between scenes. The listeners always follow the current scene, and
        // the old scene has them removed.
        tableView.sceneProperty().addListener((_, _, s) -> registerOn(s));
        registerOn(tableView.getScene());
    }

    @SuppressWarnings("ConstantConditions")
    private void registerOn(Scene newScene) {
        // The same scene is already wired, so returning here stops the listeners from being added
        // twice.
        if (registeredScene == newScene) return;
        if (registeredScene != null) {
            registeredScene.removePostLayoutPulseListener(pulseListener);
            registeredScene.focusOwnerProperty().removeListener(focusListener);
        }
        registeredScene = newScene;
        if (newScene != null) {
            newScene.addPostLayoutPulseListener(pulseListener);
            newScene.focusOwnerProperty().addListener(focusListener);
        }
    }

    private void onFocusOwnerChanged(Node newOwner) {
        TableCell<?, ?> cell = enclosingCell(newOwner);
        if (cell != null) {
            // Focus in a cell of an empty row clears the anchor. Only rows holding an item can be
            // anchored.
            Object item = cell.getTableRow() != null ? cell.getTableRow().getItem() : null;
            if (item != null) {
                anchoredItem = item;
                anchoredColumn = cell.getTableColumn();
                anchoredPath = pathFromCell(cell, newOwner);
                anchoredNode = newOwner;
            } else {
                clear();
            }
            return;
        }

        // Recovery is attempted only when focus was dropped and the anchored node has left the
        // scene, which is what cell re-creation does. Any other move out of the table clears the
        // anchor.
        if (focusWasDropped(newOwner) && anchoredNode != null && anchoredNode.getScene() == null) {
            // Anchored node got orphaned by a cell re-creation. Seed a pulse so
            // onPulse gets a chance to recover.
            Platform.requestNextPulse();
        } else {
            clear();
        }
    }

    private boolean focusWasDropped(Node newOwner) {
        // Focus landing on the scene root counts as dropped, the same as no focus owner.
        return newOwner == null || (registeredScene != null && newOwner == registeredScene.getRoot());
    }

    private void clear() {
        anchoredItem = null;
        anchoredColumn = null;
        anchoredPath = null;
        anchoredNode = null;
    }

    private void onPulse() {
        if (anchoredItem == null || registeredScene == null) return;

        Node focusOwner = registeredScene.getFocusOwner();
        TableCell<?, ?> cell = enclosingCell(focusOwner);
        if (cell != null) {
            Object item = cell.getTableRow() != null ? cell.getTableRow().getItem() : null;
            // Rows are matched with equals(), so an equal item at a new index still counts as the
            // anchored row.
            if (Objects.equals(item, anchoredItem)) {
                // Focus settled on the anchored row (possibly at a different index
                // than before). Update cached node.
                anchoredNode = focusOwner;
            } else {
                // Focus landed in another row's cell; put it back on the anchored row.
                restore();
            }
            return;
        }

        if (focusWasDropped(focusOwner)) {
            restore();
        }
        // Any other owner (popup windows, other panes) always wins.
    }

    private void restore() {
        // Returns -1 when the anchored item is no longer in the list.
        int newIndex = tableView.getItems().indexOf(anchoredItem);
        if (newIndex < 0) {
            parkOnTable();
            return;
        }

        TableCell<?, ?> targetCell = visibleCellFor(newIndex);
        if (targetCell == null) {
            parkOnTable();
            return;
        }

        Node target = resolvePath(targetCell, anchoredPath);
        if (target != null) {
            target.requestFocus();
        } else {
            parkOnTable();
        }
    }

    // If the anchored column's new control can't be focused, park focus on the
    // table so the next Tab/Shift-Tab has a valid starting point.
    private void parkOnTable() {
        clear();
        tableView.requestFocus();
    }

    /**
     * Walks up from {@code focused} to find the enclosing TableCell, but only
     * accepts cells belonging to this TableView. Stops at the first cell
     * encountered so we don't accidentally cross into unrelated nested tables.
     */
    private TableCell<?, ?> enclosingCell(Node focused) {
        Node n = focused;
        while (n != null) {
            if (n instanceof TableCell<?, ?> tc) {
                // Only the nearest cell counts. A cell of another table nested inside this one
                // yields null instead of continuing upward.
                return tc.getTableView() == tableView ? tc : null;
            }
            n = n.getParent();
        }
        return null;
    }

    private TableCell<?, ?> visibleCellFor(int rowIndex) {
        // Null until the table's skin has created its flow.
        VirtualFlow<?> vf = (VirtualFlow<?>) tableView.lookup("VirtualFlow");
        if (vf == null) return null;
        IndexedCell<?> first = vf.getFirstVisibleCell();
        IndexedCell<?> last = vf.getLastVisibleCell();
        if (first == null || last == null) return null;
        // A row scrolled out of view is never scrolled back. Focus is parked on the table instead.
        if (rowIndex < first.getIndex() || rowIndex > last.getIndex()) return null;

        IndexedCell<?> row = vf.getCell(rowIndex);
        if (row == null) return null;

        return findCellForColumn(row, anchoredColumn);
    }

    private TableCell<?, ?> findCellForColumn(Node node, TableColumn<?, ?> column) {
        // Columns are matched by identity, not by equality.
        if (node instanceof TableCell<?, ?> tc && tc.getTableColumn() == column) {
            return tc;
        }
        if (node instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                TableCell<?, ?> found = findCellForColumn(child, column);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The path holds child indices from the cell down to the focused node. For example, [0, 2]
     * means the cell's first child, then that child's third child. It is null when the node is not
     * inside the cell or loses its parent partway up.
     */
    private static List<Integer> pathFromCell(TableCell<?, ?> cell, Node currentFocus) {
        List<Integer> path = new ArrayList<>(4);
        Node cur = currentFocus;
        while (cur != null && cur != cell) {
            Parent parent = cur.getParent();
            if (parent == null) return null;
            path.addFirst(parent.getChildrenUnmodifiable().indexOf(cur));
            cur = parent;
        }
        return cur == cell ? path : null;
    }

    /**
     * Needs the new cell to have the same child structure as the old one. Any index out of range
     * or a non-Parent along the way gives null.
     */
    private static Node resolvePath(TableCell<?, ?> cell, List<Integer> path) {
        if (path == null) return null;
        Node cur = cell;
        for (int idx : path) {
            if (!(cur instanceof Parent p)) return null;
            ObservableList<Node> children = p.getChildrenUnmodifiable();
            if (idx < 0 || idx >= children.size()) return null;
            cur = children.get(idx);
        }
        return cur;
    }
}
