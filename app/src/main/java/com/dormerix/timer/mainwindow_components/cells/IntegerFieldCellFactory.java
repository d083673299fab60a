/*
 * Typed text becomes an Integer through a converter that returns null for unreadable input;
 * commitEdit then cancels on null, or else commits and passes the row and the number to the
 * handler.
 */
package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.Callback2P;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

/**
 * An editable whole-number cell. Text that is not a whole number cancels the edit and the handler
 * is not called.
 */
public class IntegerFieldCellFactory<T> extends TextFieldTableCell<T, Integer> {
    private final Callback2P<T, Integer> onCommit;

    public IntegerFieldCellFactory(Callback2P<T, Integer> onCommit) {
        super(new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                return value == null ? "" : value.toString();
            }

            @Override
            public Integer fromString(String text) {
                try {
                    // Trimming lets " 12 " give 12; empty text, "1.5" or a value beyond int range
                    // such as "3000000000" throws and yields null.
                    return Integer.valueOf(text.trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        });
        this.onCommit = onCommit;
    }

    @Override
    public void commitEdit(Integer newValue) {
        // A commit outside an active edit is dropped, so the handler runs only for a live edit.
        if (!isEditing()) {
            return;
        }
        if (newValue == null) {
            cancelEdit();
            return;
        }
        // Read before the commit, which may hand this cell to another row.
        T row = getTableRow().getItem();
        super.commitEdit(newValue);
        if (row != null) {
            onCommit.call(row, newValue);
        }
    }
}
