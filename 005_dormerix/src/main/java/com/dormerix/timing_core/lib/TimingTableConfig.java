/*
 * Plain holder of public, mutable settings with no defaults set. The renderer reads several of
 * them to pre-check its form checkboxes, to select the matching day or segment option and to mark
 * sorted columns in headings.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.ID;

import java.util.List;

/**
 * Configuration for the HTML renderer
 */
public class TimingTableConfig {
    public String fastestTimeBackgroundColor;
    public String fastestTimeTextColor;
    public String fastestTimeInGroupBackgroundColor;
    public String fastestTimeInGroupTextColor;
    public boolean doSorting;
    /**
     * A null list leaves every heading's sort indicator unmarked; for each column only the first
     * entry with that column type counts.
     */
    public List<SortConfig> sorts;
    public boolean shouldScoreByDay;
    public boolean ignoreNoTime;

    /**
     * When this and segmentFilter are both null, the renderer pre-selects the "All Days" option.
     */
    public TimingDateFilter dateFilter;
    public TimingSegmentFilter segmentFilter;
    public boolean populateRunResultSummariesByID;
    public boolean showRawScoreValues;
    public boolean showVehicle;
    /**
     * Compared with each modifier type to decide which "Use ..." checkbox starts checked.
     */
    public String useModifierType;
    public boolean showPlace;
    public boolean showOverallPlace;
    public boolean showPlaceDiff;
    public boolean showOverallDiff;
    public boolean setupPreReqsForFunStats;
    public boolean mobileMode;
    public Integer limitRunCount;
    public boolean disableExtraCellInfo;
    public List<ID> classIdFilter;
    public boolean disableMostCommonRunCountScoring;
    public Integer scoreRunCount;
    public boolean collapse2wdClasses;
    public boolean showSplits;
    
}
