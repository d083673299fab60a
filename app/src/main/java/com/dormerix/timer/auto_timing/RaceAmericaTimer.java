package com.dormerix.timer.auto_timing;

/**
 * A RaceAmerica timer on a serial port; it reports finish times (see SerialLineTimer for the assumed
 * line format).
 */
public class RaceAmericaTimer extends SerialLineTimer {
    public RaceAmericaTimer(AutoTimingConfig config) {
        super(config);
    }
}
