/*
 * Holds the options for scoring timing results and for which columns and highlight colours a
 * results table shows; TimingTable reads shouldScoreByDay to decide whether to split the data by
 * day, then passes the whole config to each Table.
 */
package com.dormerix.timing_core.lib;

import java.util.List;

public class TimingTableConfig {
    // Config
    public boolean doSorting;

    public List<SortConfig> sorts;

    public String useModifierType;
    public boolean ignoreNoTime;
    public boolean populateRunResultSummariesByID;
    public boolean setupPreReqsForFunStats;
    public boolean shouldScoreByDay;
    public TimingDateFilter dateFilter;

    // Column configs
    public boolean showVehicle;
    public boolean showRawScoreValues;
    public boolean showPlace;
    public boolean showOverallPlace;
    public boolean showPlaceDiff;
    public boolean showOverallDiff;

    public String fastestTimeBackgroundColor;
    public String fastestTimeTextColor;
    public String fastestTimeInGroupBackgroundColor;
    public String fastestTimeInGroupTextColor;
}
