package com.dormerix.timer.auto_timing;

/**
 * A DIAG: line reported by a timer.
 *
 * Provides a human-readable summary of the reported state
 * (see {@link #toReadable()} and {@link #summarize}).
 *
 * Line format:
 *   DIAG:<type>:rst=<n>,rc=<n>,st=<n>,df=<n>,dd=<0|1>,sync=<0|1>,rej=<n>
 */
public class TimerDiagnostic {
	private static final String PREFIX = "DIAG:";

	public final String timerType;
	public final Integer resetReason;    // reset reason code (1=power on)
	public final Integer resetCount;     // unexpected restarts
	public final Integer stormEvents;    // signal storms contained
	public final Integer displayFaults;  // display errors recovered
	public final boolean displayDead;    // display stopped responding
	public final Integer rejectedPulses; // noise pulses rejected
	public final boolean clockSynced;    // clock sync established
	public final String raw;

	private TimerDiagnostic(String timerType, Integer resetReason,
			Integer resetCount, Integer stormEvents, Integer displayFaults,
			boolean displayDead, Integer rejectedPulses, boolean clockSynced,
			String raw) {
		this.timerType = timerType;
		this.resetReason = resetReason;
		this.resetCount = resetCount;
		this.stormEvents = stormEvents;
		this.displayFaults = displayFaults;
		this.displayDead = displayDead;
		this.rejectedPulses = rejectedPulses;
		this.clockSynced = clockSynced;
		this.raw = raw;
	}

	/**
	 * Returns null if the line isn't a DIAG line or has no timer type.
	 * Unrecognised fields and non-numeric values are ignored.
	 */
	public static TimerDiagnostic parse(String line) {
		if (line == null || !line.startsWith(PREFIX)) {
			return null;
		}
		String body = line.substring(PREFIX.length());
		int colon = body.indexOf(':');
		// The type is the text between "DIAG:" and the next colon. With no colon the whole rest is
		// the type and no fields are read, e.g. "DIAG:base" gives type "base".
		String type = (colon >= 0 ? body.substring(0, colon) : body).trim();
		if (type.isEmpty()) {
			return null;
		}

		Integer resetReason = null;
		Integer resetCount = null;
		Integer stormEvents = null;
		Integer displayFaults = null;
		// Absent fields keep these defaults. sync defaults to true, so a line without it never
		// reports "no clock sync yet".
		boolean displayDead = false;
		Integer rejectedPulses = null;
		boolean clockSynced = true;

		if (colon >= 0) {
			String kv = body.substring(colon + 1);
			for (String pair : kv.split(",")) {
				int eq = pair.indexOf('=');
				// Skips pairs with no '=' and pairs with an empty key such as "=5".
				if (eq <= 0) {
					continue;
				}
				String key = pair.substring(0, eq).trim();
				Integer value = parseIntOrNull(pair.substring(eq + 1).trim());
				// A non-numeric value leaves any earlier value for that key. A repeated key
				// overwrites the earlier one.
				if (value == null) {
					continue;
				}
				switch (key) {
					case "rst":
						resetReason = value;
						break;
					case "rc":
						resetCount = value;
						break;
					case "st":
						stormEvents = value;
						break;
					case "df":
						displayFaults = value;
						break;
					case "dd":
						// Any non-zero value counts as set, e.g. dd=2 is dead.
						displayDead = value != 0;
						break;
					case "rej":
						rejectedPulses = value;
						break;
					case "sync":
						clockSynced = value != 0;
						break;
					default:
						break;
				}
			}
		}

		return new TimerDiagnostic(type, resetReason, resetCount, stormEvents,
				displayFaults, displayDead, rejectedPulses, clockSynced, line);
	}

	private static Integer parseIntOrNull(String string) {
		try {
			return Integer.valueOf(string);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Plain-English summary of a raw DIAG line, or an empty string if the
	 * line isn't a DIAG line.
	 */
	public static String summarize(String line) {
		TimerDiagnostic parsed = parse(line);
		return parsed == null ? "" : parsed.toReadable();
	}

	public String toReadable() {
		StringBuilder sbPrefix = new StringBuilder();
		String which = timerType != null ? timerType : "Timer";
		sbPrefix.append(which).append(" unit");

		StringBuilder sbDetails = new StringBuilder();
		if (resetReason != null && resetReason != RESET_POWERON && resetReason != RESET_UNKNOWN) {
			// power-on (1) and unknown (0) count as a normal start
			append(sbDetails, "restarted (" + resetReasonLabel(resetReason) + ")");
		} else if (resetReason != null) {
			append(sbDetails, "started up");
		}
		if (resetCount != null && resetCount > 0) {
			append(sbDetails, resetCount + (resetCount == 1 ? " unexpected restart" : " unexpected restarts"));
		}
		if (stormEvents != null && stormEvents > 0) {
			append(sbDetails, stormEvents + (stormEvents == 1 ? " signal storm" : " signal storms") + " contained");
		}
		// A dead display hides the recovered-fault count.
		if (displayDead) {
			append(sbDetails, "display stopped responding");
		} else if (displayFaults != null && displayFaults > 0) {
			append(sbDetails, "display recovered " + displayFaults + (displayFaults == 1 ? " time" : " times"));
		}
		if (rejectedPulses != null && rejectedPulses > 0) {
			append(sbDetails, "at least " + rejectedPulses + " noise " + (rejectedPulses == 1 ? "pulse" : "pulses") + " rejected");
		}
		// The all-clear text is added before the sync note, so a clean but unsynced unit reads "X
		// unit: reported in, all clear, no clock sync yet".
		if (sbDetails.length() == 0) {
			append(sbDetails, "reported in, all clear");
		}
		// Missing clock sync is reported even when everything else is clear.
		if (!clockSynced) {
			append(sbDetails, "no clock sync yet");
		}
		return sbPrefix.append(": ").append(sbDetails).toString();
	}

	private static void append(StringBuilder sb, String part) {
		if (sb.length() > 0) {
			sb.append(", ");
		}
		sb.append(part);
	}

	// reset reason codes -> display names
	private static final int RESET_UNKNOWN = 0;
	private static final int RESET_POWERON = 1;
	/**
	 * The array index is the reset code, so these entries must stay in code order.
	 */
	private static final String[] RESET_REASON_NAMES = {
		"UNKNOWN", "POWER ON", "EXT PIN", "SOFTWARE", "PANIC",
		"INT WDT", "TASK WDT", "OTHER WDT", "DEEPSLEEP",
		"BROWNOUT", "SDIO", "USB", "JTAG", "EFUSE", "POWER GLITCH", "CPU LOCKUP"
	};

	public String resetReasonLabel() {
		return resetReasonLabel(resetReason);
	}

	public static String resetReasonLabel(Integer resetReason) {
		if (resetReason == null) {
			return "";
		}
		// Out-of-range codes fall back to a number, e.g. 9 gives "BROWNOUT", while 16 and -1 give
		// "code 16" and "code -1".
		if (resetReason >= 0 && resetReason < RESET_REASON_NAMES.length) {
			return RESET_REASON_NAMES[resetReason];
		}
		return "code " + resetReason;
	}
}
