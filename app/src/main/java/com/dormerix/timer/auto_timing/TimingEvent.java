/*
 * Holds one timing event (start, finish, split or diagnostic) with an optional elapsed time in ms,
 * optional ids and, for splits, a split name. Factories build start and split events, toReadable
 * renders a short label, and createLocalId hands out negative ids from one static counter. Only
 * appliedToRunResult and whenMs can change after construction.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Durations;

public class TimingEvent {
	public final Long remoteId; // null for events created locally
	public final Integer ms;
	public final Long eventId;
	public final TimingEventType type;
	public final String splitId; // e.g. split name for SPLIT events

	public UIRunResult appliedToRunResult;
	public long whenMs;

    public static enum TimingEventType {START, FINISH, SPLIT, DIAG}

	
	/**
	 * Always builds a FINISH event with no remote id, event id or split name.
	 */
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
	
	// start event
	private TimingEvent(TimingEventType type) {
		// A START event carries no ms, ids or split name.
		this(null, null, null, type);
	}
	
	// split event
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
		return new TimingEvent(Integer.valueOf(ms), splitId);
	}
	
	/**
	 * For example, a SPLIT with splitId "lap1" and a non-null ms gives "Split (lap1) " followed by
	 * the formatted time, while a DIAG gives just "Diag".
	 */
	public String toReadable() {
		String readable = "";
		switch (type) {
			case START:
				readable += "Start";
				break;
			case FINISH:
				readable += "Finish";
				// A FINISH from the USB timers carries no ms, only whenMs.
				if (this.ms != null) {
					readable += " " + Durations.humanReadableFormat(this.ms.intValue(), Durations.Format.SingleNumber);
				}
				break;
			case SPLIT:
				readable += "Split";
				if (this.splitId != null) {
					readable += " (" + this.splitId + ")";
				}
				if (this.ms != null) {
					readable += " " + Durations.humanReadableFormat(this.ms.intValue(), Durations.Format.SingleNumber);
				}
				break;
			case DIAG:
				readable += "Diag";
				break;
		}
		return readable;
	}
	
	
	/**
	 * Pre-decremented and shared by all events, so the first id handed out is -2, then -3, and so
	 * on.
	 */
	private static transient long idCounter = -1;
	public static long createLocalId() {
		return --idCounter;
	}
}
