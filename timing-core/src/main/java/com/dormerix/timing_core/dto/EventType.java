package com.dormerix.timing_core.dto;

import java.util.List;

/**
 * The scoring rules of an event and its classes.
 */
public class EventType
{
    public List<CompClass> classes;
    public List<CompClassModifier> modifiers;
    public boolean allows_co_driver;
    public String name_short;
    public String name;
    public String run_result_format;        // run column heading, "[number]" is replaced by the run number
    public String run_time_format;
    public boolean no_time_means_slowest_in_class;
    public Integer time_mod_ms_missing_time;
    public Integer scoring_dnf_penalty_seconds;
    public boolean scoring_dnf_use_slowest_time_in_class;
    public String scoring_type;             // null or "CM" sums the runs, anything else takes the best run
    public boolean score_by_most_common_run_count;
    public boolean enable_distance_scoring;
    public boolean allow_collapse_2wd_in_results;

    /**
     * Null when no class has that id.
     */
    public CompClass getCompClassByID(ID id)
    {
        if (classes == null) { return null; }
        for (CompClass cc : classes)
        {
            if (cc.id != null && cc.id.equals(id))
            {
                return cc;
            }
        }
        return null;
    }
}
