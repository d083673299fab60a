package com.dormerix.timing_core.dto;

/**
 * A penalty of an entry: on one run when run_result_id is set, otherwise on the whole entry.
 */
public class Penalty
{
    public ID id;
    public long event_id;
    public String type;             // "cone", "dnf", ...
    public String note;
    public Long duration_ms;
    public ID entry_id;
    public ID run_result_id;
    public String when;
}
