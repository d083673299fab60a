package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Logger;

import java.util.regex.Pattern;

/**
 * A RaceAmerica T-Link on a serial port; it reports starts and finishes. Assumed format (see
 * SerialLineTimer): a line with the word START or FINISH is that event, timed at its arrival.
 */
public class RaceAmericaTLinkTimer extends SerialLineTimer {
    static private final Pattern START = Pattern.compile("\\bSTART\\b");
    static private final Pattern FINISH = Pattern.compile("\\bFINISH\\b");

    public RaceAmericaTLinkTimer(AutoTimingConfig config) {
        super(config);
    }

    @Override
    void handleLine(String line) {
        TimingEvent event;
        if (START.matcher(line).find()) {
            event = TimingEvent.createStarted();
        } else if (FINISH.matcher(line).find()) {
            // Like the USB timers' finish: no duration, only when it happened.
            event = new TimingEvent((Integer) null);
        } else {
            Logger.log("RaceAmericaTLinkTimer", "Unknown line: " + line);
            return;
        }
        event.whenMs = System.currentTimeMillis();
        handleNewTimingEvent(event);
    }
}
