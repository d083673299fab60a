package com.dormerix.timer.ui;

import java.util.function.IntSupplier;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * Owns "where the scroll should be" intent for a single TableView. Callers
 * express intent once ({@link #scrollToItem} or {@link #scrollToBottom}); the
 * anchor supersedes any earlier intent and retries until the target is fully
 * visible or the retry budget is exhausted. User input that signals "I want to
 * look somewhere else" — mouse wheel and presses on the vertical scroll bar —
 * cancels the active intent.
 */
public final class TableScrollAnchor {

    /**
     * Maximum number of scrollTo re-issues per intent.
     */
    private static final int MAX_ATTEMPTS = 20;

    private final TableView<?> tableView;
    private final Runnable pulseListener = this::onPulse;
    private Scene registeredScene;

    private IntSupplier targetIndex;
    private int attemptsLeft;

    public TableScrollAnchor(TableView<?> tableView) {
        this.tableView = tableView;
        // Any wheel scroll cancels the intent; the event is left unconsumed so the
        // table still scrolls.
        tableView.addEventFilter(ScrollEvent.SCROLL, _ -> cancel());
        // A press anywhere on the vertical scroll bar cancels the intent.
        tableView.addEventFilter(MouseEvent.MOUSE_PRESSED, me -> {
            // Only the vertical bar cancels. Presses on the horizontal bar or on cells leave the
            // intent active.
            if (me.getTarget() instanceof Node target && isInVerticalScrollBar(target)) {
                cancel();
            }
        });

        tableView.sceneProperty().addListener((_, _, newScene) -> registerOn(newScene));
        registerOn(tableView.getScene());
    }

    @SuppressWarnings("ConstantConditions")
    private void registerOn(Scene newScene) {
        if (registeredScene == newScene) return;
        if (registeredScene != null) {
            registeredScene.removePostLayoutPulseListener(pulseListener);
        }
        registeredScene = newScene;
        if (newScene != null) {
            newScene.addPostLayoutPulseListener(pulseListener);
            // A pending intent needs a pulse in the new scene to resume, even if nothing else
            // triggers layout.
            if (targetIndex != null) {
                Platform.requestNextPulse();
            }
        }
    }

    /** Scroll to the given item, wherever it currently sits in the items list. */
    public void scrollToItem(Object item) {
        // The index is looked up on every pulse, so the target follows the item through sorts and
        // inserts. A removed item gives -1 and ends the intent.
        setTarget(() -> tableView.getItems().indexOf(item));
    }

    /** Scroll to the last row in the table. */
    public void scrollToBottom() {
        // An empty table gives -1, which ends the intent on the next pulse.
        setTarget(() -> tableView.getItems().size() - 1);
    }

    /** Drop any active intent. Subsequent scrollTo calls still work. */
    public void cancel() {
        targetIndex = null;
    }

    /**
     * True when the last visible cell of the virtual flow is the last row.
     */
    public boolean isBottomShowing() {
        // An empty table reports false.
        int last = tableView.getItems().size() - 1;
        if (last < 0) return false;
        VirtualFlow<?> vf = (VirtualFlow<?>) tableView.lookup("VirtualFlow");
        if (vf == null) return false;
        IndexedCell<?> cell = vf.getLastVisibleCell();
        return cell != null && cell.getIndex() >= last;
    }

    private void setTarget(IntSupplier target) {
        this.targetIndex = target;
        this.attemptsLeft = MAX_ATTEMPTS;
        // Forces a pulse so onPulse runs even when nothing else is changing.
        Platform.requestNextPulse();
    }

    private void onPulse() {
        if (targetIndex == null) return;

        int idx = targetIndex.getAsInt();
        if (idx < 0 || idx >= tableView.getItems().size()) {
            targetIndex = null;
            return;
        }

        if (isRowFullyVisible(idx)) {
            targetIndex = null;
            return;
        }

        // Post-decrement: starting from 20, scrollTo is issued at most 20 times, and the 21st
        // unsatisfied pulse drops the intent.
        if (attemptsLeft-- <= 0) {
            targetIndex = null;
            return;
        }

        // Re-issue scrollTo; the index is recomputed on every pulse.
        tableView.scrollTo(idx);
    }

    /**
     * Checks whether the target index is fully inside the viewport. Rows strictly
     * between the first and last visible cells count as fully visible; a row at
     * either edge is checked against the flow's bounds.
     */
    private boolean isRowFullyVisible(int idx) {
        VirtualFlow<?> vf = (VirtualFlow<?>) tableView.lookup("VirtualFlow");
        if (vf == null) return false;
        IndexedCell<?> first = vf.getFirstVisibleCell();
        IndexedCell<?> last = vf.getLastVisibleCell();
        if (first == null || last == null) return false;

        int firstIdx = first.getIndex();
        int lastIdx = last.getIndex();
        if (idx < firstIdx || idx > lastIdx) return false;
        // Rows strictly between the edge cells need no bounds check.
        if (idx > firstIdx && idx < lastIdx) return true;

        IndexedCell<?> edgeCell = (idx == firstIdx) ? first : last;
        return isCellFullyVisible(edgeCell, vf);
    }

    private static boolean isCellFullyVisible(IndexedCell<?> cell, VirtualFlow<?> vf) {
        Bounds cb = cell.localToScene(cell.getBoundsInLocal());
        Bounds vb = vf.localToScene(vf.getBoundsInLocal());
        if (cb == null || vb == null) return true; // defensive

        // A row at least as tall as the viewport can never fit inside it, so it
        // counts as visible once it covers the whole viewport; otherwise the anchor
        // would never be satisfied and retry until the budget runs out.
        if (cb.getHeight() >= vb.getHeight()) {
            // The 0.5 px tolerance absorbs fractional layout. For example, a row spanning
            // 24.3–48.3 in a viewport spanning 0–48 still counts, because 48.3 ≤ 48.5.
            return cb.getMinY() <= vb.getMinY() + 0.5
                    && cb.getMaxY() >= vb.getMaxY() - 0.5;
        }
        return cb.getMinY() >= vb.getMinY() - 0.5
                && cb.getMaxY() <= vb.getMaxY() + 0.5;
    }

    private boolean isInVerticalScrollBar(Node node) {
        Node n = node;
        // The walk stops at the table, so scroll bars of enclosing containers never count.
        while (n != null && n != tableView) {
            if (n instanceof ScrollBar sb && sb.getOrientation() == Orientation.VERTICAL) {
                return true;
            }
            n = n.getParent();
        }
        return false;
    }
}
