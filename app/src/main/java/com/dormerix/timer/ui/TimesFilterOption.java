package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timing_core.lib.TimingDateFilter;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Represents a single option in the times filter, by date or by run state
 */
public class TimesFilterOption {
    private final TimingDateFilter dateFilter;
    private final String stateFilter;
    private final String stateFilterNotEquals;
    public final String display;
    
    /**
     * Used only for the non-date options, so dateFilter stays null.
     */
    private TimesFilterOption(String display, String stateFilter, String stateFilterNotEquals) {
        this.dateFilter = null;
        this.stateFilter = stateFilter;
        this.stateFilterNotEquals = stateFilterNotEquals;
        this.display = display;
    }
    
    // Creates a TimesFilterOption that filters by a specific date
    public TimesFilterOption(OffsetDateTime date, String stateFilter, String stateFilterNotEquals) {
        // Keeps only the calendar fields: a month from 1 to 12 and the day of the month. The time
        // and offset are dropped, and the display is the ISO local date text.
        this.dateFilter = new TimingDateFilter();
        this.dateFilter.filterYear = date.getYear();
        this.dateFilter.filterMonth = date.getMonthValue();
        this.dateFilter.filterDay = date.getDayOfMonth();
        this.display = date.toLocalDate().toString();
        this.stateFilter = stateFilter;
        this.stateFilterNotEquals = stateFilterNotEquals;
    }
    
    // Creates a TimesFilterOption that matches times which should be used by default
    public static TimesFilterOption createDefaultFilter() {
        // Excludes runs whose state is "T". A run with a null state is kept.
        return new TimesFilterOption("Default View", null, "T");
    }

    // Creates a TimesFilterOption that matches all times
    public static TimesFilterOption createAllFilter() {
        return new TimesFilterOption("All Times", null, null);
    }
    
    // Creates a TimesFilterOption that matches tossed out times
    public static TimesFilterOption createTossedOutFilter() {
        // Matches only runs whose state is exactly "T".
        return new TimesFilterOption("Tossed Out", "T", null);
    }
    
    public boolean isForAll() {
        // Only the All Times option returns true; Default View still filters.
        return dateFilter == null && stateFilter == null && stateFilterNotEquals == null;
    }
    
    public boolean matches(UIRunResult run) {
        // Order is important here. A date option may also carry state filters,
        // so the dateFilter is checked first.
        if (dateFilter != null && !dateFilter.matches(run.getWhen())) {
            // A run on this date still goes through the state filters below.
            return false;
        }

        // When both state filters are set, only the equality filter is applied.
        if (stateFilter != null) {
            return Objects.equals(stateFilter, run.getState());
        }

        if (stateFilterNotEquals != null) {
            return !Objects.equals(stateFilterNotEquals, run.getState());
        }

        return true;
    }

    public TimingDateFilter getDateFilter() {
        return dateFilter;
    }
    
    @Override
    public String toString() {
        return display;
    }
}
