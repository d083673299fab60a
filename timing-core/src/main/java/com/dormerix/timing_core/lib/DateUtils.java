package com.dormerix.timing_core.lib;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

/**
 * Reads the server's ISO date-time strings. A string without an offset is taken as UTC, the way
 * the server writes them. Days are the calendar days of this machine's time zone, which is the
 * event's when timing on site.
 */
public class DateUtils {

    public static class ParsedDate {
        public int year;
        public int month;   // 1-12
        public int day;

        /**
         * The start of this day in this machine's time zone.
         */
        public long toEpochMillis() {
            return LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
    }

    /**
     * @throws DateTimeParseException when the string is not an ISO date-time
     */
    public static ParsedDate parseISODateTimeString(String isoDateTimeString) {
        return toParsedDate(toLocalDateTime(isoDateTimeString).toLocalDate());
    }

    /**
     * The day key of a date-time, for example "2024-05-04". parseDateTimeString reads it back.
     */
    public static String isoDateTimeToDayString(String isoDateTimeString) {
        return toLocalDateTime(isoDateTimeString).toLocalDate().toString();
    }

    /**
     * Reads a day key ("2024-05-04") or a full ISO date-time.
     */
    public static ParsedDate parseDateTimeString(String dateTimeString) {
        if (dateTimeString.indexOf('T') == -1) {
            return toParsedDate(LocalDate.parse(dateTimeString));
        }
        return parseISODateTimeString(dateTimeString);
    }

    /**
     * The moment of an ISO date-time, in this machine's time zone.
     */
    static ZonedDateTime toLocalDateTime(String isoDateTimeString) {
        OffsetDateTime when;
        try {
            when = OffsetDateTime.parse(isoDateTimeString);
        } catch (DateTimeParseException e) {
            when = LocalDateTime.parse(isoDateTimeString).atOffset(ZoneOffset.UTC);
        }
        return when.atZoneSameInstant(ZoneId.systemDefault());
    }

    private static ParsedDate toParsedDate(LocalDate date) {
        ParsedDate result = new ParsedDate();
        result.year = date.getYear();
        result.month = date.getMonthValue();
        result.day = date.getDayOfMonth();
        return result;
    }
}
