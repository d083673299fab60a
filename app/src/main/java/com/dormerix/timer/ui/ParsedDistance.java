package com.dormerix.timer.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A distance typed by the user: a number followed by one of the units m, km, mi, ft or yd, for
 * example "12.5 ft". Call parse() before reading the result.
 */
public class ParsedDistance {
    private static final Pattern DISTANCE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(m|km|mi|ft|yd)");

    private final String text;
    private boolean valid;
    private Double primaryDistance;
    private String primaryUnit;

    public ParsedDistance(String text) {
        this.text = text;
    }

    /**
     * Units are read in any case and kept in lower case. A number without a unit is invalid.
     */
    public ParsedDistance parse() {
        valid = false;
        primaryDistance = null;
        primaryUnit = null;
        if (text == null) {
            return this;
        }
        Matcher m = DISTANCE.matcher(text.trim().toLowerCase());
        if (m.matches()) {
            primaryDistance = Double.valueOf(m.group(1));
            primaryUnit = m.group(2);
            valid = true;
        }
        return this;
    }

    public boolean isValid() {
        return valid;
    }

    public Number getPrimaryDistance() {
        return primaryDistance;
    }

    public String getPrimaryUnit() {
        return primaryUnit;
    }
}
