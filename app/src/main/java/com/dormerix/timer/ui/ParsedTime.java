package com.dormerix.timer.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A run time typed by the user: seconds as a bare number ("61.5"), or with h/m/s parts ("100s",
 * "1m30s", "1h2m3.5s"), or the word DNF. Call parse() before reading the result.
 */
public class ParsedTime {
    private static final Pattern TIME = Pattern.compile("(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+(?:\\.\\d+)?)s?)?");

    private final String text;
    private boolean valid;
    private boolean dnf;
    private Integer timeMS;

    public ParsedTime(String text) {
        this.text = text;
    }

    /**
     * DNF (in any case) sets isDNF and leaves the time invalid. Empty or unreadable text is
     * invalid and has no time.
     */
    public ParsedTime parse() {
        valid = false;
        dnf = false;
        timeMS = null;
        if (text == null) {
            return this;
        }
        String compact = text.replaceAll("\\s", "").toLowerCase();
        if (compact.equals("dnf")) {
            dnf = true;
            return this;
        }
        Matcher m = TIME.matcher(compact);
        if (compact.isEmpty() || !m.matches()) {
            return this;
        }
        BigDecimal seconds = BigDecimal.ZERO;
        if (m.group(1) != null) {
            seconds = seconds.add(new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(3600)));
        }
        if (m.group(2) != null) {
            seconds = seconds.add(new BigDecimal(m.group(2)).multiply(BigDecimal.valueOf(60)));
        }
        if (m.group(3) != null) {
            seconds = seconds.add(new BigDecimal(m.group(3)));
        }
        try {
            timeMS = seconds.movePointRight(3).setScale(0, RoundingMode.HALF_UP).intValueExact();
            valid = true;
        } catch (ArithmeticException e) {
            // Too long to hold in milliseconds: invalid.
        }
        return this;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isDNF() {
        return dnf;
    }

    /**
     * Null unless the text is a valid time.
     */
    public Integer getTimeMS() {
        return timeMS;
    }
}
