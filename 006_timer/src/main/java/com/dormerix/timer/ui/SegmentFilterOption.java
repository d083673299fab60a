package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingSegmentFilter;

import java.util.Objects;

/**
 * Represents a segment filter that matches times based on their time during the day
 */
public class SegmentFilterOption implements FilterOption {
    private final TimingSegmentFilter segmentFilter;
    public final String display;
    
    /**
     * The start and end times are passed through as text. The segment filter is always created
     * here and is never null.
     */
    public SegmentFilterOption(Long segmentId, String name, String startTime, String endTime) {
        this.segmentFilter = new TimingSegmentFilter(segmentId, name, startTime, endTime);
        
        this.display = name;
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
        
        if (segmentFilter == null && that.segmentFilter == null) return true;
        if (segmentFilter == null || that.segmentFilter == null) return false;
        return Objects.equals(segmentFilter.segmentId, that.segmentFilter.segmentId);
    }
    
    @Override
    public int hashCode() {
        return segmentFilter == null ? 0 : Objects.hash(segmentFilter.segmentId);
    }
}
