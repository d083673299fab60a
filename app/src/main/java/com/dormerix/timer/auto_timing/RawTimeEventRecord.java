package com.dormerix.timer.auto_timing;

import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;

import java.time.LocalDateTime;

/**
 * One row in the Raw Time Events log.
 *
 * A record captures a single pulse from the timer device, what was
 * done with it (disposition), and denormalized snapshots of what it was
 * applied to (or the diagnostic payload for DIAGNOSTIC rows).
 */
public class RawTimeEventRecord {
    // --- Working references (not persisted; used during construction) ---
    private transient EventState     eventState;
    /**
     * build() reads these fields. The pulse path dereferences event, so build() has to run on a
     * record made by the pulse constructor or forDiagnostic, not on one filled in only from
     * persisted fields.
     */
    private transient TimingEvent    event;
    private transient UIRunResult    appliedTo;
    private transient TimerDiagnostic diag;
    private transient String         diagSummary;

    // --- Persisted fields ---

    /** Ordinal insertion sequence. */
    public int seq;

    /** When the record was produced (Dates.formatForServer). */
    public String when;

    // Pulse payload -------------------------------------------------------
    public TimingEvent.TimingEventType type;     // START / FINISH / SPLIT / DIAG
    public String  splitId;
    public Integer rawMs;                         // TimingEvent.ms
    public Long    remoteId;
    public Long    eventId;

    // Disposition ---------------------------------------------------------
    public RawTimeEventDisposition disposition;

    // Applied-to snapshot (only set when applied to a run result) ---------
    public Long    appliedToRunResultId;
    public Integer runNumber;
    public Long    entryId;
    public Integer vehicleNumber;
    public String  vehicleNumberDisplay;   // fallback when vehicleNumber == null
    public String  driverName;
    public String  className;
    public Integer appliedValueMs;

    // Diagnostic-only snapshot (only set when disposition == DIAGNOSTIC) --
    public String  timerType;
    public Integer resetReason;
    public Integer resetCount;
    public Integer stormEvents;
    public Integer displayFaults;
    public Boolean displayDead;
    public Integer rejectedPulses;
    /** Whether the timer's clock has been synced from the base station. */
    public Boolean clockSynced;

    /** Original message (diagnostics only). */
    public String diagRaw;

    /** Empty record; populated entirely from fields. */
    private RawTimeEventRecord() { }

    /** Build a pulse record. */
    public RawTimeEventRecord(EventState eventState,
                              TimingEvent event,
                              RawTimeEventDisposition disposition,
                              UIRunResult appliedTo) {
        this.eventState  = eventState;
        this.event       = event;
        this.disposition = disposition;
        this.appliedTo   = appliedTo;
    }

    /** Build a diagnostic record. */
    static public RawTimeEventRecord forDiagnostic(TimerDiagnostic diag) {
        // Goes through the private constructor, so event stays null and build() takes the
        // diagnostic branch.
        var record = new RawTimeEventRecord();
        record.diag        = diag;
        record.disposition = RawTimeEventDisposition.DIAGNOSTIC;

        return record;
    }


    // ────────────────────────────────────────────────────────────────────
    // UI helpers
    // ────────────────────────────────────────────────────────────────────

    /** Short diagnostic line for the UI. */
    public String diagSummary() {
        // diagRaw is only set by build() or by persisted data, so this returns null before then.
        // The summary is computed once and cached.
        if (diagSummary == null && diagRaw != null)
            diagSummary = TimerDiagnostic.summarize(diagRaw);

        return diagSummary;
    }

    // ────────────────────────────────────────────────────────────────────
    // Internal
    // ────────────────────────────────────────────────────────────────────

    /** Populate the persisted fields from live objects. */
    public void build() {
        // Stamped when build() runs, not when the pulse occurred; the pulse time lives in the
        // event.
        this.when = Dates.formatForServer(LocalDateTime.now());

        // Checked first because a diagnostic record has no event. Returning here keeps the pulse
        // and applied-to fields null.
        if (diag != null) {
            this.type            = TimingEvent.TimingEventType.DIAG;
            this.timerType       = diag.timerType;
            this.resetReason     = diag.resetReason;
            this.resetCount      = diag.resetCount;
            this.stormEvents     = diag.stormEvents;
            this.displayFaults   = diag.displayFaults;
            this.displayDead     = diag.displayDead;
            this.rejectedPulses  = diag.rejectedPulses;
            this.clockSynced     = diag.clockSynced;
            this.diagRaw         = diag.raw;

            return;
        }

        this.type    = event.type;
        this.splitId = event.splitId;
        this.rawMs   = event.ms;
        this.remoteId = event.remoteId;
        this.eventId  = event.eventId;

        // Without a run result, every applied-to field stays null.
        if (appliedTo != null) {
            // A missing id wrapper leaves the field null rather than failing.
            this.appliedToRunResultId = appliedTo.getId() != null ? appliedTo.getId().id : null;
            this.entryId              = appliedTo.getEntryId() != null ? appliedTo.getEntryId().id : null;
            this.runNumber            = appliedTo.getRunNumber();
            // The run's duration as of build time, distinct from rawMs, which is the pulse's own
            // value.
            this.appliedValueMs       = appliedTo.getDurationMs();

            UIEventEntry entry = appliedTo.getEntry(eventState);
            // With no entry, the run fields above are set while the vehicle, driver and class
            // fields stay null.
            if (entry != null) {
                this.vehicleNumber        = entry.getVehicleNumber();
                this.vehicleNumberDisplay = entry.getVehicleNumberDisplay();
                this.driverName           = entry.getDriverName(eventState);

                UICompClass compClass = entry.getCompClass(eventState);
                if (compClass != null)
                    this.className = compClass.getNameShort();
            }
        }
    }
}
