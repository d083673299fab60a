/*
 * Copies a timer's diagnostic readings, together with an event id and a time, into a create schema
 * for saving, and summarizes the raw data for display.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateTimerDiagnosticSchema;
import com.dormerix.timer.auto_timing.TimerDiagnostic;
import com.dormerix.timer.state.EventState;

public class UITimerDiagnostic {
    private CreateTimerDiagnosticSchema unsavedDiagnostic;

    private UITimerDiagnostic() {
        this.unsavedDiagnostic = null;
    }

    /**
     * t's fields are read only here, so reassigning them on t later does not change the schema.
     */
    public UITimerDiagnostic(long eventId, String when, TimerDiagnostic t) {
        this.unsavedDiagnostic = new CreateTimerDiagnosticSchema()
            .eventId(eventId)
            .when(when)
            .timerType(t.timerType)
            .resetReason(t.resetReason)
            .resetCount(t.resetCount)
            .stormEvents(t.stormEvents)
            .displayFaults(t.displayFaults)
            .displayDead(t.displayDead)
            .rejectedPulses(t.rejectedPulses)
            .clockSynced(t.clockSynced)
            .raw(t.raw);
    }

    public CreateTimerDiagnosticSchema toCreate() {
        // Returns the held schema itself, not a copy.
        return this.unsavedDiagnostic;
    }

    /** Summary of the raw diagnostic data. */
    public String toReadable(EventState state) {
        // The state argument is not used; the empty string is returned only when no schema is
        // held, which only the private constructor leaves.
        if(unsavedDiagnostic == null) {
            return "";
        }

        return TimerDiagnostic.summarize(unsavedDiagnostic.getRaw());
    }
}
