package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.EventState;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The choices of a segment picker: the event's segments in display order.
 */
public class SegmentOptionsProvider {
    public final ObservableList<UIEventSegment> segmentOptionsList;

    public SegmentOptionsProvider(EventState eventState) {
        this.segmentOptionsList = FXCollections.observableArrayList(UIEventSegment.sortByOrder(eventState.segments));
    }
}
