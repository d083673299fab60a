/*
 * Tests an ISO date-time string against an optional year, month and day; each null field matches
 * anything, so with all three null every parseable string matches. A string whose parse throws
 * DateTimeParseException is logged and rejected.
 */
package com.dormerix.timing_core.lib;

import java.time.format.DateTimeParseException;

public class TimingDateFilter {
    public Integer filterYear;
    public Integer filterMonth;
    public Integer filterDay;

    public boolean matches(String isoDateTimeString) {
        if(isoDateTimeString == null) {
            // A null string never matches
            return false;
        }
        // Checks year, then month, then day, returning false at the first mismatch.
        try {
            DateUtils.ParsedDate date = DateUtils.parseISODateTimeString(isoDateTimeString);
            if(filterYear != null) {
                if(filterYear.intValue() != date.year) {
                    return false;
                }
            }
            if(filterMonth != null) {
                if(filterMonth.intValue() != date.month) {
                    return false;
                }
            }
            if(filterDay != null) {
                if(filterDay.intValue() != date.day) {
                    return false;
                }
            }

            return true;
        } catch (DateTimeParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String toString() {
        // Prints day-month-year, with an unset field shown as null.
        return String.format("%s-%s-%s", filterDay, filterMonth, filterYear);
    }
}
