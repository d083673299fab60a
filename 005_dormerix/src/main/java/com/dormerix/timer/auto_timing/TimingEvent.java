/*
 * Describes one timing occurrence and can render it as a short label. It is a start, a finish with
 * elapsed milliseconds, or a split with elapsed milliseconds and the split timer id. The public
 * one-argument constructor yields a finish, while createStarted and createSplit make the other
 * kinds. createLocalId hands out negative ids for events made locally.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Durations;

public class TimingEvent {
    public enum TimingEventType {
        START,
        FINISH,
        SPLIT
    };

    public final Long remoteId;
    public final Integer ms;
    public final Long eventId;
    public final TimingEventType type;
    public final String splitId; // split timer ID (e.g. "SPLIT_1") that produced this split, null for non-split events

    // The run result this event was applied to
    public UIRunResult appliedToRunResult;

    public TimingEvent(Integer ms) {
        this.remoteId = null;
        this.ms = ms;
        this.eventId = null;
        this.type = TimingEventType.FINISH;
        this.splitId = null;
    }

    public TimingEvent(Long remoteId, Integer ms, Long eventId, TimingEventType type) {
        this.remoteId = remoteId;
        this.ms = ms;
        this.eventId = eventId;
        this.type = type;
        this.splitId = null;
    }

    private TimingEvent(TimingEventType type) {
        // Starts carry no time, so ms and both ids stay null.
        this(null, null, null, type);
    }

    private TimingEvent(Integer ms, String splitId) {
        this.remoteId = null;
        this.ms = ms;
        this.eventId = null;
        this.type = TimingEventType.SPLIT;
        this.splitId = splitId;
    }

    public static TimingEvent createStarted() {
        return new TimingEvent(TimingEventType.START);
    }

    public static TimingEvent createSplit(int ms, String splitId) {
        return new TimingEvent(ms, splitId);
    }

    /**
     * Yields labels such as Start, or Split (SPLIT_1) followed by the formatted time; a split with
     * null ms leaves the time out.
     */
    public String toReadable() {
        String str = "";
        switch (type) {
            case START -> str += "Start";
            case FINISH -> {
                str += "Finish";
                str += " " + Durations.humanReadableFormat(this.ms, Durations.Format.SingleNumber);
            }
            case SPLIT -> {
                str += "Split";
                if (splitId != null) {
                    str += " (" + splitId + ")";
                }
                if (this.ms != null) {
                    str += " " + Durations.humanReadableFormat(this.ms, Durations.Format.SingleNumber);
                }
            }
        }
        return str;
    }

    // Generates a negative id for local events.
    // Decrements by one on each call.
    private static transient long idCounter = -1;
    /**
     * idCounter starts at -1 and is decremented before it is returned, so the first call gives -2
     * and the next -3.
     */
    public static long createLocalId() {
        return --idCounter;
    }
}
