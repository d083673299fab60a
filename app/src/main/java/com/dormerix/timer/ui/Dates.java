package com.dormerix.timer.ui;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Converts to and from the server's date-time format, an ISO date-time with its offset, for
 * example "2024-05-04T09:30:12.5+02:00".
 */
public class Dates {
    /**
     * The local date-time is taken in this machine's time zone.
     */
    static public String formatForServer(LocalDateTime localNow) {
        return localNow.atZone(ZoneId.systemDefault()).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * The date-time is a UTC wall-clock value, so "2024-05-04T07:30" gives "2024-05-04T07:30:00Z".
     */
    static public String formatAsServerFormat(LocalDateTime utcDateTime) {
        return utcDateTime.atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Epoch milliseconds of a server date-time; one without an offset is UTC, the way the server
     * writes them. Text that is not a date-time throws DateTimeParseException.
     */
    static public long serverToMS(String serverDateTime) {
        try {
            return OffsetDateTime.parse(serverDateTime).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(serverDateTime).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
    }
}
