package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.ID;

import java.util.List;

/**
 * Holds the options for building a timing table as public mutable fields, with no logic of its
 * own. Callers set only the fields they need, and the rest keep Java defaults of false or null.
 */
public class TimingTableConfig {
	public String fastestTimeBackgroundColor;
	public String fastestTimeTextColor;
	public String fastestTimeInGroupBackgroundColor;
	public String fastestTimeInGroupTextColor;
	public boolean doSorting;
	public List<SortConfig> sorts;
	public boolean shouldScoreByDay;
	public boolean ignoreNoTime;
	public TimingDateFilter dateFilter;
	public TimingSegmentFilter segmentFilter;
	public boolean populateRunResultSummariesByID;
	public boolean showRawScoreValues;
	public boolean showVehicle;
	public String useModifierType;
	public boolean showPlace;
	public boolean showOverallPlace;
	public boolean showPlaceDiff;
	public boolean showOverallDiff;
	public boolean setupPreReqsForFunStats;
	public boolean mobileMode;
	/**
	 * Boxed, so null, meaning not set, is different from 0; the same holds for scoreRunCount.
	 */
	public Integer limitRunCount;
	public boolean disableExtraCellInfo;
	public List<ID> classIdFilter;
	public List<ID> competitorIdFilter;
	public List<ID> entryIdFilter;
	public List<String> membershipTypes;
	public boolean excludeDnfFromScoring;
	public boolean disableMostCommonRunCountScoring;
	public Integer scoreRunCount;
	public boolean collapse2wdClasses;
	public boolean showSplits;
}
