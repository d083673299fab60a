package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.Callback2P;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.DefaultStringConverter;

/**
 * An editable text cell. Every commit hands the row and the typed text to the handler, even when
 * the text is unchanged; the handler changes the row and records the edit.
 */
public class TextCellFactory<T> extends TextFieldTableCell<T, String> {
    private final Callback2P<T, String> onCommit;

    public TextCellFactory(Callback2P<T, String> onCommit) {
        super(new DefaultStringConverter());
        this.onCommit = onCommit;
    }

    @Override
    public void commitEdit(String newValue) {
        if (!isEditing()) {
            return;
        }
        // The row is read before the commit, which may hand this cell to another row.
        T row = getTableRow().getItem();
        super.commitEdit(newValue);
        if (row != null) {
            onCommit.call(row, newValue);
        }
    }
}
