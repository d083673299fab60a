package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.RunResult;

/**
 * One run scored with its penalties (see RunResult.toSummary). Times are in ms.
 */
public class RunResultSummary {
    public Entry entry;
    public RunResult run;
    public int penalties_ms;
    public int raw_time_ms;
    public int time_with_penalties_ms;
    public String raw_with_penalties;
    public int scorable_time_ms;
    public String scorable_display;
    public PenaltySummary penaltySummary;
}
