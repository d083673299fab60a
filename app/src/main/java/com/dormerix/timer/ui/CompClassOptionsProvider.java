package com.dormerix.timer.ui;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.EventState;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The choices of a class drop-down: the display text of each of the event's classes.
 */
public class CompClassOptionsProvider {
    private final EventState eventState;
    public final ObservableList<String> compClassesList = FXCollections.observableArrayList();

    public CompClassOptionsProvider(EventState eventState) {
        this.eventState = eventState;
        refresh();
    }

    /**
     * The class whose display text is the given text; if two classes read the same, the first in
     * list order. Null when none matches.
     */
    public ID getIdFromText(String text) {
        for (UICompClass compClass : eventState.compClasses) {
            if (compClass.toString().equals(text)) {
                return compClass.getId();
            }
        }
        return null;
    }

    /**
     * Rebuilds the choices from the state's current classes.
     */
    public void refresh() {
        compClassesList.setAll(eventState.compClasses.stream().map(UICompClass::toString).toList());
    }
}
