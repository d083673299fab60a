package com.dormerix.timing_core.dto;

import com.dormerix.timing_core.lib.PenaltySummary;
import com.dormerix.timing_core.lib.RunResultSummary;
import com.dormerix.timing_core.lib.TimeFormat;
import com.dormerix.timing_core.lib.TimingData;

import java.util.List;
import java.util.Objects;

public class RunResult {
    public ID id;

    public ID entry_id;
    public long event_id;
    public String when;
    public int run_number; // Raw number, maybe not correct with scoring counts.
    public Integer scorable_run_number; // Actual displayed number, may differ due to scorable rules.
    public Integer duration_ms;
    public String note;

    public boolean isScorable;

    /**
     * Looks up this run's entry and asks for the slowest time in its class at the same scorable
     * run number. The entry must exist in the leaderboard. A null result means the caller sets no
     * override; it is null for a run that is not scorable, as it has no scorable run number.
     */
    public Integer getSlowestTimeInClassPreferOtherRuns(String useModifierType, TimingData leaderboard) {
        if (scorable_run_number == null) {
            return null;
        }
        Entry entry = leaderboard.getEntryByIdCached(entry_id);
        return leaderboard.getSlowestTimeInClassSameRunNumber(useModifierType, entry.entry_class_id, entry.id, scorable_run_number);
    }

    /**
     * Only penalties whose run_result_id equals this run's id are counted. Each one adds to the
     * per-type count and to ms, and cones are tallied separately.
     */
    public PenaltySummary getPenaltySummary(String useModifierType, TimingData leaderboard, boolean applyDnfRules) {
        PenaltySummary ps = new PenaltySummary();
        List<Penalty> penalties = leaderboard.getPenaltiesForEntryCached(entry_id);
        if (penalties == null) { // Not all results have penalties.
            return ps;
        }
        for (Penalty penalty : penalties) {
            if (this.id.equals(penalty.run_result_id)) {

                ps.incCount(penalty.type);
                if (penalty.duration_ms != null) {
                    ps.ms += penalty.duration_ms;
                }
                if (Objects.equals(penalty.type, "cone")) {
                    ps.cones += 1;
                } else if (Objects.equals(penalty.type, "dnf")) {
                    ps.dnf = true;
                    if (applyDnfRules) {
                        if (leaderboard.event.type.scoring_dnf_use_slowest_time_in_class) {
                            Integer ms = getSlowestTimeInClassPreferOtherRuns(useModifierType, leaderboard);
                            if (ms != null) {
                                ps.override_ms = ms;
                            }
                        }
                        // A nonzero DNF duration was already added to ms above, so the event
                        // default is skipped to avoid counting it twice. Nothing is added when no
                        // default is configured.
                        if (
                                (penalty.duration_ms != null && penalty.duration_ms != 0) || // Explicit DNF penalty takes precedence.
                                (leaderboard.event.type.scoring_dnf_penalty_seconds == null)
                        ) {
                            continue;
                        }
                        ps.ms += leaderboard.event.type.scoring_dnf_penalty_seconds * 1000;
                    }

                }
            }
        }
        return ps;
    }

    public RunResultSummary toSummary(String useModifierType, Entry entry, TimingData leaderboard, boolean applyDnfRules, Double classModifier) {
        RunResultSummary ps = new RunResultSummary();
        ps.entry = entry;
        ps.run = this;
        PenaltySummary penalty_s = getPenaltySummary(useModifierType, leaderboard, applyDnfRules);

        ps.penalties_ms = penalty_s.ms;

        if (duration_ms != null) {
            if (classModifier != null) {
                // The cast truncates toward zero. For example, 0.95 * 61234 = 58172.3 becomes
                // 58172.
                ps.raw_time_ms = (int)(classModifier * (double)duration_ms);
            } else {
                ps.raw_time_ms = duration_ms;
            }
        } else {
            // A run with no duration counts as 0 raw time, so its time is just its penalties.
            ps.raw_time_ms = 0;
        }

        ps.time_with_penalties_ms = ps.raw_time_ms + ps.penalties_ms;

        ps.raw_with_penalties = TimeFormat.formatWithPenalty(ps.raw_time_ms, ps.penalties_ms, null);
        if (penalty_s.override_ms != null) {
            // The override replaces the raw time, but this run's penalties are still added. For
            // example, 70000 + 2000 = 72000.
            ps.scorable_time_ms = penalty_s.override_ms + penalty_s.ms;
        } else {
            ps.scorable_time_ms = ps.time_with_penalties_ms;
        }
        ps.scorable_display = TimeFormat.formatWithPenalty(penalty_s.override_ms != null ? penalty_s.override_ms : ps.raw_time_ms, penalty_s.ms, penalty_s.penaltyCounts);
        ps.penaltySummary = penalty_s;

        return ps;
    }
}
