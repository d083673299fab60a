package com.dormerix.timer.auto_timing;

/**
 * A JA Circuits timer on a serial port; it reports finish times (see SerialLineTimer for the assumed
 * line format).
 */
public class JACircuits extends SerialLineTimer {
    public JACircuits(AutoTimingConfig config) {
        super(config);
    }
}
