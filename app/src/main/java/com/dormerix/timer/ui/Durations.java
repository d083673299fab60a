package com.dormerix.timer.ui;

import java.math.BigDecimal;

/**
 * Formats durations given in milliseconds. A null duration gives an empty text.
 */
public class Durations {
    public enum Format {
        /** Seconds as one number, for example "61.5"; ParsedTime reads it back. */
        SingleNumber,
        /** Hours, minutes and seconds, for example "1m1.5s"; zero parts are left out. */
        HMS
    }

    static public String humanReadableFormat(Integer ms, Format format) {
        if (ms == null) {
            return "";
        }
        if (format == Format.SingleNumber) {
            return seconds(ms);
        }
        int hours = ms / 3_600_000;
        int minutes = (ms % 3_600_000) / 60_000;
        int secondsMs = ms % 60_000;
        StringBuilder sb = new StringBuilder();
        if (hours != 0) {
            sb.append(hours).append('h');
        }
        if (minutes != 0) {
            sb.append(minutes).append('m');
        }
        // Whole minutes or hours show no seconds part; zero shows as "0s".
        if (secondsMs != 0 || sb.length() == 0) {
            sb.append(seconds(secondsMs)).append('s');
        }
        return sb.toString();
    }

    /**
     * Exact to the millisecond with trailing zeros dropped: 61500 gives "61.5", 45000 gives "45".
     */
    static private String seconds(int ms) {
        return BigDecimal.valueOf(ms, 3).stripTrailingZeros().toPlainString();
    }
}
