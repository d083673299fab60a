/*
 * Pure unit tests with no FX or cloud setup. ParsedTime reads typed text into milliseconds,
 * Durations writes milliseconds back out in two styles, and Dates converts between LocalDateTime
 * values and server date-time strings.
 */
package com.dormerix.timer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

/**
 * Typed run times, duration texts and server date-times, on good and bad input.
 */
class TextFormatsTest {
    /**
     * Parses and returns the milliseconds, which is null when the text is not a valid time, as the
     * loop below checks.
     */
    private static Integer ms(String text) {
        return new ParsedTime(text).parse().getTimeMS();
    }

    @Test
    void parsedTimeReadsTheTypedForms() {
        // A bare number is read as seconds, the same as with an explicit s: 100 becomes 100,000
        // ms.
        assertEquals(100_000, ms("100"));
        assertEquals(100_000, ms("100s"));
        assertEquals(90_000, ms("1m30s"));
        // 1h is 3,600,000, 2m is 120,000 and 3.5s is 3,500, for 3,723,500 ms. Spaces between the
        // parts are accepted.
        assertEquals(3_723_500, ms("1h 2m 3.5s"));
        // The times table sorts by reading its own text back.
        assertEquals(61_500, ms(Durations.humanReadableFormat(61_500, Durations.Format.SingleNumber)));

        ParsedTime dnf = new ParsedTime("dnf").parse();
        assertTrue(dnf.isDNF());
        assertFalse(dnf.isValid());
        // Empty text, letters, an unknown unit, a unit with no number, and a number whose digits
        // alone exceed the Integer range must all be invalid with null milliseconds.
        for (String bad : new String[] {"", "abc", "1x", "s", "99999999999"}) {
            ParsedTime parsed = new ParsedTime(bad).parse();
            assertFalse(parsed.isValid(), bad);
            assertNull(parsed.getTimeMS(), bad);
        }
    }

    @Test
    void durationsFormatRunTimesAndPenalties() {
        // SingleNumber gives seconds with a decimal part and no unit letters: 61,500 ms becomes
        // 61.5.
        assertEquals("61.5", Durations.humanReadableFormat(61_500, Durations.Format.SingleNumber));
        assertEquals("5s", Durations.humanReadableFormat(5_000, Durations.Format.HMS));
        // HMS leaves out zero parts: 90,250 ms becomes 1m and 30.25s, and the next line gives just
        // 1h for an exact hour.
        assertEquals("1m30.25s", Durations.humanReadableFormat(90_250, Durations.Format.HMS));
        assertEquals("1h", Durations.humanReadableFormat(3_600_000, Durations.Format.HMS));
        // A null duration gives empty text instead of an exception.
        assertEquals("", Durations.humanReadableFormat(null, Durations.Format.HMS));
    }

    @Test
    void datesConvertServerDateTimes() {
        // The wall-clock value is written unchanged with a Z suffix, so 07:30 stays 07:30.
        assertEquals("2024-05-04T07:30:00Z", Dates.formatAsServerFormat(LocalDateTime.of(2024, 5, 4, 7, 30)));
        // 09:30 at +02:00 is 07:30 UTC, the same instant that the offset-free string on the next
        // assertion must give.
        assertEquals(1_714_807_800_000L, Dates.serverToMS("2024-05-04T09:30:00+02:00"));
        // Without an offset the server means UTC.
        assertEquals(1_714_807_800_000L, Dates.serverToMS("2024-05-04T07:30:00"));

        LocalDateTime local = LocalDateTime.of(2024, 5, 4, 12, 0, 0, 250_000_000);
        // formatForServer reads the local value in the system zone. The expected value uses the
        // same zone, so the round trip, including the 250 ms fraction, holds in any zone.
        assertEquals(local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), Dates.serverToMS(Dates.formatForServer(local)));

        // Unreadable text throws rather than falling back to a default value.
        assertThrows(DateTimeParseException.class, () -> Dates.serverToMS("yesterday"));
    }
}
