package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;

import java.util.List;

/**
 * Opens the penalties window for a run of a table. Callers record undo themselves.
 */
public class PenaltyWindowManager {
    public PenaltyWindowManager() {
    }

    /**
     * On Save the changes are applied and onClose gets the run's penalties; closing without saving
     * gives null.
     */
    public void open(EventState state, UIRunResult runResult, Callback<List<UIPenalty>> onClose) {
        PenaltyManager penaltyManager = new PenaltyManager(state, false, runResult.getEntryId(), runResult, runResult.getPenalties(state));
        new PenaltiesWindow(penaltyManager, saved -> {
            if (saved) {
                penaltyManager.apply();
                onClose.call(penaltyManager.getFinalPenalties());
            } else {
                onClose.call(null);
            }
        });
    }
}
