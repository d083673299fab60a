package com.dormerix.timer.auto_timing;

/**
 * What was done with a single timing pulse from the timer device.
 * One disposition per pulse.
 *
 * <ul>
 *     <li>{@link #APPLIED_AS_START}  — applied as a start.</li>
 *     <li>{@link #APPLIED_AS_FINISH} — applied as a finish.</li>
 *     <li>{@link #APPLIED_AS_SPLIT}  — applied as a split.</li>
 *     <li>{@link #IGNORED_NO_CAR}    — START/FINISH arrived but no car was waiting.
 *         Orphan.</li>
 *     <li>{@link #DEBOUNCED_DUPLICATE} — duplicate START/FINISH inside the
 *         debounce window.</li>
 *     <li>{@link #WRONG_EVENT}       — belongs to a different event.</li>
 *     <li>{@link #DIAGNOSTIC}        — report from the timer device (reset reasons,
 *         storm counters, etc.), not a pulse.</li>
 * </ul>
 */
public enum RawTimeEventDisposition {

    /** Pulse applied as a start. */
    APPLIED_AS_START("Applied - Start", Bucket.APPLIED),

    /** Pulse applied as a finish. */
    APPLIED_AS_FINISH("Applied - Finish", Bucket.APPLIED),

    /** Pulse applied as a split. */
    APPLIED_AS_SPLIT("Applied - Split", Bucket.APPLIED),

    /** "Orphan" START/FINISH — no car was waiting. */
    IGNORED_NO_CAR("Ignored - no car waiting", Bucket.ORPHAN),

    /** Duplicate START/FINISH inside the debounce window — dropped. */
    DEBOUNCED_DUPLICATE("Duplicate (debounced)", Bucket.DEBOUNCED),

    /** Pulse for a different event — dropped. */
    WRONG_EVENT("Different event", Bucket.DEBOUNCED),

    /** Diagnostic report from the device. */
    DIAGNOSTIC("Device report", Bucket.INFO);

    /** Coarse UI grouping. */
    public enum Bucket { APPLIED, ORPHAN, DEBOUNCED, INFO }

    /**
     * UI text for the row. It is not an identifier, so it can change without affecting the bucket.
     */
    private final String label;
    /**
     * Buckets are shared between dispositions: WRONG_EVENT sits in DEBOUNCED, so only
     * IGNORED_NO_CAR makes isOrphan() return true.
     */
    private final Bucket bucket;

    RawTimeEventDisposition(String label, Bucket bucket) {
        this.label  = label;
        this.bucket = bucket;
    }

    /**
     * Both values are fixed per constant at class load.
     */
    public String getLabel()  { return label; }
    public Bucket getBucket() { return bucket; }

    /** The loud bucket — worth a second look during debugging. */
    public boolean isOrphan() { return bucket == Bucket.ORPHAN; }
}
