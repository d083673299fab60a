package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a UIEventEntry together with a display string.
 * 
 * This class uses caching to avoid re-computing wrappers when the eventState
 * hasn't changed.
 */
public class UIEventEntryWithDisplay {
    
    public UIEventEntry eventEntry;
    public String display;

    /**
     * These statics form one cache, kept for the EventState it was built from and keyed on its
     * changeCounter value.
     */
    private static EventState cachedEventState;
    private static int eventStateChangeCounter = 0;
    private static List<UIEventEntryWithDisplay> entries;

    public UIEventEntryWithDisplay(UIEventEntry eventEntry, String display) {
        this.eventEntry = eventEntry;
        this.display = display;
    }

    public static List<UIEventEntryWithDisplay> getDisplayItems(EventState eventState) {
        // The same list instance is returned until the EventState or its changeCounter changes. A
        // null list forces the first build even when the counter is 0.
        if (entries != null && cachedEventState == eventState && eventStateChangeCounter == eventState.changeCounter) {
            return entries;
        }

        String lastDisplay = "";
        int numberInARow = 0;

        List<UIEventEntryWithDisplay> newEntries = new ArrayList<>(eventState.entries.size());
        List<UIEventEntry> sortedEntries = eventState.getEntriesSortedByNumber();
        for (UIEventEntry eventEntry : sortedEntries) {
            String display = eventEntry.toReadable(eventState);
            String finalDisplay;
            // Only consecutive equal displays in number order are numbered. For example, A, A, A
            // becomes A, A (1), A (2). A repeat after a different display starts again without a
            // suffix.
            if (display.equals(lastDisplay)) {
                finalDisplay = String.format("%s (%d)", display, ++numberInARow);
                lastDisplay = display;
            } else {
                numberInARow = 0;
                finalDisplay = lastDisplay = display;
            }
            newEntries.add(new UIEventEntryWithDisplay(eventEntry, finalDisplay));
        }

        // Cache the entries so far
        entries = newEntries;
        cachedEventState = eventState;
        eventStateChangeCounter = eventState.changeCounter;
        return newEntries;
    }
}
