/*
 * A combo-box entry that either stands for all days or holds a year, month and day
 * TimingDateFilter taken from a timestamp. ResultsFilter builds one per event day and copies its
 * filter into the config. equals and hashCode compare the all-days flag and the three date fields,
 * so entries built from different times on the same date are equal.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingSegmentFilter;

import java.time.OffsetDateTime;
import java.util.Objects;

public class DayFilterOption implements FilterOption {
    private final TimingDateFilter dateFilter;
    private final boolean isAll;
    public final String display;

    /**
     * Only createAllDaysFilter uses this constructor, so an all-days option never has a date
     * filter.
     */
    private DayFilterOption(final String name, final boolean isAll) {
        this.dateFilter = null;
        this.isAll = isAll;
        this.display = name;
    }

    public DayFilterOption(final OffsetDateTime when) {
        this.dateFilter = new TimingDateFilter();
        // The date fields come from the timestamp in its own offset, not converted to any other
        // zone.
        dateFilter.filterYear = when.getYear();
        dateFilter.filterMonth = when.getMonthValue();
        dateFilter.filterDay = when.getDayOfMonth();
        // toLocalDate gives an ISO-8601 date string, which toString also returns for the combo box
        // to show.
        this.display = when.toLocalDate().toString();
        this.isAll = false;
    }

    public static DayFilterOption createAllDaysFilter() {
        return new DayFilterOption("All Days", true);
    }

    public boolean isForAll() {
        return isAll;
    }

    public boolean matches(final UIRunResult rr) {
        // The all-days option does not pass everything: it rejects results whose state is the
        // string "T".
        if (isAll) {
            return !"T".equals(rr.getState());
        }

        if (dateFilter != null) {
            return dateFilter.matches(rr.getWhen());
        }

        return true;
    }

    public TimingDateFilter getDateFilter() {
        return dateFilter;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * A day option never filters by segment.
     */
    public TimingSegmentFilter getSegmentFilter() {
        return null;
    }

    @Override
    public String toString() {
        return display;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final DayFilterOption that = (DayFilterOption) o;
        if (this.isAll != that.isAll) return false;
        if (this.dateFilter == null && that.dateFilter == null) return true;
        if (this.dateFilter == null || that.dateFilter == null) return false;
        return this.dateFilter.filterYear == that.dateFilter.filterYear && this.dateFilter.filterMonth == that.dateFilter.filterMonth && this.dateFilter.filterDay == that.dateFilter.filterDay;
    }

    @Override
    public int hashCode() {
        // All all-days options share one hash, consistent with equals treating them as equal.
        if (isAll) {
            return Objects.hash(this.isAll);
        } else if (this.dateFilter != null) {
            return Objects.hash(this.dateFilter.filterYear, this.dateFilter.filterMonth, this.dateFilter.filterDay);
        } else {
            return 0;
        }
    }
}
