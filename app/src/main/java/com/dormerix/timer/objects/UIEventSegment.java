package com.dormerix.timer.objects;

import com.dormerix.model.EventSegmentSchema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Read-only view over an event segment (a day or a session). Segments come from the server.
 */
public class UIEventSegment {
    private EventSegmentSchema segment;

    private ID id;

    private UIEventSegment() {
        this.segment = null;
        this.id = null;
    }

    public UIEventSegment(EventSegmentSchema segment) {
        this.segment = segment;
        this.id = new ID(segment.getId());
    }

    /** A sorted copy in display order; segments without an order come last. */
    public static List<UIEventSegment> sortByOrder(List<UIEventSegment> segments) {
        var out = new ArrayList<>(segments);
        out.sort(Comparator.comparing((UIEventSegment s) -> s.segment.getOrder(),
                Comparator.nullsLast(Comparator.naturalOrder())));
        return out;
    }

    public ID getId() {
        return id;
    }

    public String getName() {
        return segment.getName();
    }

    /** Null or true: the segment covers whole days. */
    public Boolean getIsFullDay() {
        return segment.getIsFullDay();
    }

    /** ISO offset date-time, null when not set. */
    public String getStartTime() {
        return segment.getStartTime();
    }

    public String getEndTime() {
        return segment.getEndTime();
    }

    @Override
    public String toString() {
        return getName();
    }
}
