package com.dormerix.timer.auto_timing;

/**
 * A FarmTek Polaris timer on a serial port; it reports finish times (see SerialLineTimer for the assumed
 * line format).
 */
public class FarmTekPolaris extends SerialLineTimer {
    public FarmTekPolaris(AutoTimingConfig config) {
        super(config);
    }
}
