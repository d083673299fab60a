package com.dormerix.timer.auto_timing;

/**
 * A MicroGate RT Pro timer on a serial port; it reports finish times (see SerialLineTimer for the assumed
 * line format).
 */
public class MicroGateRTPro extends SerialLineTimer {
    public MicroGateRTPro(AutoTimingConfig config) {
        super(config);
    }
}
