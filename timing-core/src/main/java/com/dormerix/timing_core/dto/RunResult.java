package com.dormerix.timing_core.dto;

import com.dormerix.timing_core.lib.PenaltySummary;
import com.dormerix.timing_core.lib.RunResultSummary;
import com.dormerix.timing_core.lib.TimeFormat;
import com.dormerix.timing_core.lib.TimingData;

import java.util.List;
import java.util.Objects;

/**
 * One timed run of an entry. It is scored into a RunResultSummary together with the penalties
 * charged to it.
 */
public class RunResult
{
    public ID id;                   // primary key
    public ID entry_id;             // maps to Entry.id
    public CompClass comp_class;

    public long event_id;
    public String when;
    public int run_number;
    public Integer scorable_run_number;
    public Integer duration_ms;     // ms
    public String note;             // random notes
    public boolean isScorable;          // whether to count this as an actual run
    public Integer pending_re_runs;
    public Distance distance;
    public List<SplitTime> split_times; // split marks of the run, in order

    /**
     * A split mark: ms from the start, its time and which trigger made it.
     */
    public static class SplitTime
    {
        public Integer ms;
        public String when;
        public String t;
    }

    public RunResult()
    {

    }

    /**
     * Looks up this run's entry to get its class, then asks for the slowest time in that class at
     * this run's scorable run number. The entry's own id is passed along too. The result may be
     * null, and is null for a run that is not scorable, as it has no scorable run number.
     */
    public Integer getSlowestTimeInClassPreferOtherRuns(String scoringKey, TimingData timingData)
    {
        if (scorable_run_number == null)
        {
            return null;
        }
        Entry entryInQuestion = timingData.getEntryByIdCached(entry_id);
        return timingData.getSlowestTimeInClassSameRunNumber(scoringKey, entryInQuestion.entry_class_id, entryInQuestion.id, scorable_run_number);
    }


    // get data about the penalties for this run
    // plus, optionally, tell us if the time should be overridden due to a DNF
    public PenaltySummary getPenaltySummary(String scoringKey, TimingData timingData, boolean doDnf)
    {
        PenaltySummary retval = new PenaltySummary();

        List<Penalty> allPenaltiesForEntry = timingData.getPenaltiesForEntryCached(entry_id);
        if (allPenaltiesForEntry != null)
        {
            for (Penalty penalty : allPenaltiesForEntry)
            {
                // Penalties are fetched for the whole entry, so only those whose run_result_id
                // matches this run's id apply. This call requires id to be non-null.
                if (!id.equals(penalty.run_result_id))
                {
                    // a penalty for another run
                    continue;
                }

                // Every matching penalty is counted and its duration added, whatever its type, a
                // DNF included.
                retval.incCount(penalty.type);
                if (penalty.duration_ms != null)
                {
                    retval.ms += penalty.duration_ms;
                }

                if (Objects.equals(penalty.type, "cone"))
                {
                    retval.cones++;
                }
                else if (Objects.equals(penalty.type, "dnf"))
                {
                    retval.dnf = true;
                    // With doDnf false, a DNF still sets the flag and the count but changes
                    // neither override_ms nor ms.
                    if (doDnf)
                    {
                        // DNF found; figure out what to do with the time
                        if (timingData.event.type.scoring_dnf_use_slowest_time_in_class)
                        {
                            Integer slowestInClass = getSlowestTimeInClassPreferOtherRuns(scoringKey, timingData);
                            if (slowestInClass != null)
                            {
                                // set override for scorable time
                                retval.override_ms = slowestInClass;
                            }
                        }
                        // The event's DNF penalty is added only when the DNF penalty carries no
                        // duration of its own, so a DNF is never charged both.
                        if ((penalty.duration_ms == null || penalty.duration_ms == 0) && timingData.event.type.scoring_dnf_penalty_seconds != null)
                        {
                            // DNF penalty defined in this event, and the DNF itself carries no duration
                            retval.ms += timingData.event.type.scoring_dnf_penalty_seconds * 1000;
                        }
                    }
                }
            }
        }

        return retval;
    }

    public RunResultSummary toSummary(String scoringKey, Entry entry, TimingData timingData, boolean doDnf, Double timeMultiplier)
    {
        RunResultSummary retval = new RunResultSummary();
        retval.entry = entry;
        retval.run = this;

        PenaltySummary penaltySummary = getPenaltySummary(scoringKey, timingData, doDnf);
        retval.penalties_ms = penaltySummary.ms;

        if (duration_ms != null)
        {
            if (timeMultiplier != null)
            {
                // The cast truncates toward zero: 0.9 * 45001 = 40500.9 becomes 40500.
                retval.raw_time_ms = (int) (timeMultiplier * duration_ms);
            }
            else
            {
                retval.raw_time_ms = duration_ms;
            }
        }

        retval.time_with_penalties_ms = retval.raw_time_ms + retval.penalties_ms;
        // The raw display passes no penalty counts; the scorable display below does.
        retval.raw_with_penalties = TimeFormat.formatWithPenalty(retval.raw_time_ms, retval.penalties_ms, null);
        // An override replaces the raw time, but penalties still apply and the override is not
        // scaled by timeMultiplier. An override of 60000 with 2000 ms of penalties scores 62000.
        retval.scorable_time_ms = (penaltySummary.override_ms != null) ? (penaltySummary.override_ms + penaltySummary.ms) : retval.time_with_penalties_ms;
        retval.scorable_display = TimeFormat.formatWithPenalty(
                (penaltySummary.override_ms != null) ? penaltySummary.override_ms : retval.raw_time_ms,
                penaltySummary.ms, penaltySummary.penaltyCounts);

        retval.penaltySummary = penaltySummary;

        return retval;
    }


}
