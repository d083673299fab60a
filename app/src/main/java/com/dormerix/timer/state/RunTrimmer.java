package com.dormerix.timer.state;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Trims each entry's runs to a maximum number per day (Tools > Trim Runs). The first runs by run
 * number are kept; later ones are deleted with the penalties tied to them.
 */
public class RunTrimmer {
    /**
     * What trimming deletes on one day.
     */
    public static class TrimSummary {
        public LocalDate date;
        public List<TrimSummaryForEntry> entrySummaries = new ArrayList<>();

        public int getTotalRunsToDelete() {
            int total = 0;
            for (TrimSummaryForEntry s : entrySummaries) {
                total += s.runsToDelete.size();
            }
            return total;
        }

        public int getTotalPenaltiesToDelete() {
            int total = 0;
            for (TrimSummaryForEntry s : entrySummaries) {
                total += s.penaltiesToDelete.size();
            }
            return total;
        }
    }

    /**
     * What trimming deletes for one entry on one day.
     */
    public static class TrimSummaryForEntry {
        public UIEventEntry entry;
        public List<UIRunResult> runsToDelete = new ArrayList<>();
        public List<UIPenalty> penaltiesToDelete = new ArrayList<>();
    }

    /**
     * One summary per day that has something to delete, earliest day first; nothing is changed.
     * A null classIds means all classes; an entry's class decides.
     */
    static public List<TrimSummary> analyze(EventState state, int maxRunsPerDay, Set<ID> classIds) {
        Map<LocalDate, TrimSummary> byDay = new TreeMap<>();

        for (UIEventEntry entry : state.getEntriesSortedByNumber()) {
            if (classIds != null && !classIds.contains(entry.getCompClassId())) {
                continue;
            }

            // The entry's runs by day, each day in run number order (runs without a number last,
            // ties by time).
            Map<LocalDate, List<UIRunResult>> runsByDay = new TreeMap<>();
            for (UIRunResult run : state.runResults) {
                if (entry.getId().equals(run.getEntryId())) {
                    runsByDay.computeIfAbsent(getDay(run), d -> new ArrayList<>()).add(run);
                }
            }

            for (var day : runsByDay.entrySet()) {
                List<UIRunResult> runs = day.getValue();
                if (runs.size() <= maxRunsPerDay) {
                    continue;
                }
                runs.sort(Comparator.comparing(UIRunResult::getRunNumber, Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparingLong(UIRunResult::getWhenMS));

                TrimSummaryForEntry forEntry = new TrimSummaryForEntry();
                forEntry.entry = entry;
                forEntry.runsToDelete.addAll(runs.subList(maxRunsPerDay, runs.size()));
                for (UIRunResult run : forEntry.runsToDelete) {
                    forEntry.penaltiesToDelete.addAll(run.getPenalties(state));
                }

                TrimSummary summary = byDay.computeIfAbsent(day.getKey(), d -> {
                    TrimSummary s = new TrimSummary();
                    s.date = d;
                    return s;
                });
                summary.entrySummaries.add(forEntry);
            }
        }

        return new ArrayList<>(byDay.values());
    }

    /**
     * Deletes the listed penalties and runs through AppEvent, so each deletion is logged and
     * uploaded.
     */
    static public void applyTrim(EventState state, List<TrimSummary> summaries) {
        for (TrimSummary summary : summaries) {
            for (TrimSummaryForEntry forEntry : summary.entrySummaries) {
                for (UIPenalty penalty : forEntry.penaltiesToDelete) {
                    AppEvent.deletePenalty(state, penalty, "trimmed");
                }
                for (UIRunResult run : forEntry.runsToDelete) {
                    AppEvent.deleteRunResult(state, run, "trimmed");
                }
            }
        }
    }

    static private LocalDate getDay(UIRunResult run) {
        return Instant.ofEpochMilli(run.getWhenMS()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
