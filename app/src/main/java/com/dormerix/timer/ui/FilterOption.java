package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingSegmentFilter;

/**
 * One choice of the results filter's day/segment combo: all days, one day or one segment. Its
 * toString() is the combo text.
 */
public interface FilterOption {
    String getDisplay();

    boolean isForAll();

    boolean matches(UIRunResult result);

    /**
     * Null unless the option is a single day.
     */
    TimingDateFilter getDateFilter();

    /**
     * Null unless the option is a segment.
     */
    TimingSegmentFilter getSegmentFilter();
}
