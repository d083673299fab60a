package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;

import javafx.util.StringConverter;

/**
 * Shows an entry in a drop-down by its readable text; the null choice reads "Unassigned". Text is
 * never turned back into an entry.
 */
public class UIEventEntryStringConverter extends StringConverter<UIEventEntry> {
    private final EventState eventState;

    public UIEventEntryStringConverter(EventState eventState) {
        this.eventState = eventState;
    }

    @Override
    public String toString(UIEventEntry entry) {
        if (entry == null) {
            return "Unassigned";
        }
        return entry.toReadable(eventState);
    }

    @Override
    public UIEventEntry fromString(String text) {
        return null;
    }
}
