package com.dormerix.timing_core.lib;

import java.time.Instant;
import java.time.format.DateTimeParseException;

/**
 * Keeps the times that fall in one event segment, from its start (included) to its end (not
 * included). Start and end are ISO date-times; a missing bound leaves that side open.
 */
public class TimingSegmentFilter {
    public Long segmentId;
    public String name;
    public String startTime;
    public String endTime;

    public TimingSegmentFilter(Long segmentId, String name, String startTime, String endTime) {
        this.segmentId = segmentId;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public boolean matches(String isoDateTimeString) {
        if (isoDateTimeString == null) {
            // A null string never matches, as in TimingDateFilter
            return false;
        }
        try {
            Instant when = toInstant(isoDateTimeString);
            if (startTime != null && when.isBefore(toInstant(startTime))) {
                return false;
            }
            return endTime == null || when.isBefore(toInstant(endTime));
        } catch (DateTimeParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static Instant toInstant(String isoDateTimeString) {
        return DateUtils.toLocalDateTime(isoDateTimeString).toInstant();
    }
}
