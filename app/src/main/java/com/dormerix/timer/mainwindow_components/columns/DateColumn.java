package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.ui.Dates;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.Objects;

import javafx.beans.value.ObservableValueBase;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

/**
 * A column for a server date-time of the row. It shows and edits the date-time in this machine's
 * time zone as "yyyy-MM-dd HH:mm:ss" and sorts chronologically. The cell value does not notify on
 * change, so setModelValue re-renders the row itself.
 */
public abstract class DateColumn<T> extends TableColumn<T, String> {
    private static final DateTimeFormatter READABLE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public DateColumn(String title) {
        super(title);
        setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return getModelValue(cellData.getValue());
            }
        });
        setCellFactory(column -> new TextFieldTableCell<>(new StringConverter<>() {
            @Override
            public String toString(String serverValue) {
                return toReadable(serverValue);
            }

            @Override
            public String fromString(String text) {
                try {
                    return Dates.formatForServer(LocalDateTime.parse(text.trim(), READABLE));
                } catch (DateTimeParseException e) {
                    return null;
                }
            }
        }));
        // Text that is no date-time, or that reads the same as the stored value, changes nothing.
        setOnEditCommit(event -> {
            String newValue = event.getNewValue();
            if (newValue != null && !Objects.equals(toReadable(newValue), toReadable(event.getOldValue()))) {
                setModelValue(event.getRowValue(), newValue);
            }
        });
        setComparator(Comparator.nullsFirst(Comparator.comparingLong(Dates::serverToMS)));
    }

    /**
     * The row's server date-time; null when it has none.
     */
    public abstract String getModelValue(T model);

    public abstract void setModelValue(T model, String value);

    static private String toReadable(String serverValue) {
        if (serverValue == null) {
            return "";
        }
        return Instant.ofEpochMilli(Dates.serverToMS(serverValue)).atZone(ZoneId.systemDefault()).format(READABLE);
    }
}
