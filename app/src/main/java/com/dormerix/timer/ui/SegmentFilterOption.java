/*
 * Wraps a TimingSegmentFilter built from a segment's ID, name, and start and end time strings, and
 * serves it as a non-all option labelled with the segment name. A run result matches when that
 * filter accepts the run's time. Two options are equal when their segment IDs match, and hashCode
 * follows the same rule. Two static helpers work on whole segment lists: one builds an option per
 * segment, and the other collects the days covered by full-day segments.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingSegmentFilter;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a segment filter that matches times based on their time during the day
 */
public class SegmentFilterOption implements FilterOption {
    private final TimingSegmentFilter segmentFilter;
    public final String display;
    
    /**
     * The time strings are passed through unchanged, and the name becomes both the display label
     * and the toString result.
     */
    public SegmentFilterOption(Long segmentId, String name, String startTime, String endTime) {
        this.segmentFilter = new TimingSegmentFilter(segmentId, name, startTime, endTime);
        
        this.display = name;
    }

    /**
     * One option per segment, in the segments' display order.
     */
    public static List<SegmentFilterOption> fromSegments(List<UIEventSegment> segments) {
        List<SegmentFilterOption> options = new ArrayList<>(segments.size());
        for (UIEventSegment segment : UIEventSegment.sortByOrder(segments)) {
            options.add(new SegmentFilterOption(segment.getId().id, segment.getName(), segment.getStartTime(), segment.getEndTime()));
        }
        return options;
    }

    /**
     * The calendar days covered by full-day segments (a null flag counts as full day), in each
     * segment's own offset, from its start day to its end day. An end at midnight leaves that day
     * out, and a segment without a start covers no day.
     */
    public static Set<LocalDate> getFullDaySegmentDates(List<UIEventSegment> segments) {
        Set<LocalDate> dates = new HashSet<>();
        for (UIEventSegment segment : segments) {
            if (Boolean.FALSE.equals(segment.getIsFullDay()) || segment.getStartTime() == null) {
                continue;
            }
            // Times must be ISO offset date-time text or OffsetDateTime.parse throws; the day is
            // taken in the time's own offset without converting it.
            LocalDate day = OffsetDateTime.parse(segment.getStartTime()).toLocalDate();
            LocalDate lastDay = day;
            if (segment.getEndTime() != null) {
                OffsetDateTime end = OffsetDateTime.parse(segment.getEndTime());
                // A midnight end belongs to the previous day: 08:00 on one day to 00:00 two days
                // later covers the first two days only, and a start and end at the same midnight
                // cover none.
                lastDay = end.toLocalTime().equals(LocalTime.MIDNIGHT) ? end.toLocalDate().minusDays(1) : end.toLocalDate();
            }
            while (!day.isAfter(lastDay)) {
                dates.add(day);
                day = day.plusDays(1);
            }
        }
        return dates;
    }
    
    @Override
    public String getDisplay() {
        return display;
    }
    
    @Override
    public boolean isForAll() {
        return false;
    }
    
    @Override
    public boolean matches(UIRunResult result) {
        if (segmentFilter != null) {
            // Matching depends only on the run's time, as judged by the segment filter.
            return segmentFilter.matches(result.getWhen());
        }
        return true;
    }
    
    @Override
    public TimingDateFilter getDateFilter() {
        return null;
    }
    
    @Override
    public TimingSegmentFilter getSegmentFilter() {
        return segmentFilter;
    }
    
    @Override
    public String toString() {
        return display;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SegmentFilterOption that = (SegmentFilterOption) obj;
        
        // Equality ignores name and times, so options for one segment ID are equal and hash alike.
        if (segmentFilter == null && that.segmentFilter == null) return true;
        if (segmentFilter == null || that.segmentFilter == null) return false;
        return Objects.equals(segmentFilter.segmentId, that.segmentFilter.segmentId);
    }
    
    @Override
    public int hashCode() {
        return segmentFilter == null ? 0 : Objects.hash(segmentFilter.segmentId);
    }
}
