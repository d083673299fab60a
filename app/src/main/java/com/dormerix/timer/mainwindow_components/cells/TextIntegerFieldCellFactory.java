package com.dormerix.timer.mainwindow_components.cells;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.DefaultStringConverter;

/**
 * An editable number cell whose text may hold more than the number, such as the car number "12A".
 * A commit hands over the text and the number read from it (null when the text holds none).
 */
public class TextIntegerFieldCellFactory<T> extends TextFieldTableCell<T, String> {
    private static final Pattern DIGITS = Pattern.compile("\\d{1,9}");

    public interface OnCommit<T> {
        void call(T row, String text, Integer number);
    }

    private final OnCommit<T> onCommit;

    public TextIntegerFieldCellFactory(OnCommit<T> onCommit) {
        super(new DefaultStringConverter());
        this.onCommit = onCommit;
    }

    @Override
    public void commitEdit(String newValue) {
        if (!isEditing()) {
            return;
        }
        T row = getTableRow().getItem();
        super.commitEdit(newValue);
        if (row != null) {
            String text = newValue.trim();
            onCommit.call(row, text, readNumber(text));
        }
    }

    /**
     * The first run of digits in the text, so "12A" and "A12" give 12; 0 when there is none.
     */
    static public int parse(String text) {
        Integer number = readNumber(text);
        return number != null ? number : 0;
    }

    static private Integer readNumber(String text) {
        Matcher m = DIGITS.matcher(text);
        return m.find() ? Integer.valueOf(m.group()) : null;
    }
}
