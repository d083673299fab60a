package com.dormerix.timer.state;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Dates;

/**
 * Finalizes the results of a cumulative event by adding missing DNFs based on the most common run
 * count per class. Runs are counted per day, the way results are scored: within one class on one
 * day, the run count most entries that ran that day have is the full count (the higher one on a
 * tie), and every entry that ran fewer times gets DNF runs up to it. Entries that did not run that
 * day get nothing. Tossed and queued runs do not count. Call on the FX thread.
 */
public class DNFFiller {
    /**
     * One entry short of its class's run count on one day.
     */
    static public class DNFSummary {
        public final LocalDate day;
        public final UIEventEntry entry;
        // Null when the entry has no class.
        public final UICompClass compClass;
        public final int runCount;
        public final int expectedRunCount;
        // Time stamp for the added runs: the class's last run that day.
        private final long lastWhenMS;

        DNFSummary(LocalDate day, UIEventEntry entry, UICompClass compClass, int runCount, int expectedRunCount, long lastWhenMS) {
            this.day = day;
            this.entry = entry;
            this.compClass = compClass;
            this.runCount = runCount;
            this.expectedRunCount = expectedRunCount;
            this.lastWhenMS = lastWhenMS;
        }

        public int getMissingRunCount() {
            return expectedRunCount - runCount;
        }
    }

    /**
     * The entries missing runs, by day, class and vehicle number. With previewOnly nothing changes;
     * otherwise each missing run is added as a new run with a DNF penalty, recorded like a
     * change made by hand, and the returned list is what was added. An empty list means nothing is
     * missing.
     */
    static public List<DNFSummary> fill(EventState state, boolean previewOnly) {
        List<DNFSummary> summaries = findMissing(state);
        if (!previewOnly) {
            for (DNFSummary summary : summaries) {
                addDNFs(state, summary);
            }
        }
        return summaries;
    }

    static private List<DNFSummary> findMissing(EventState state) {
        // Day -> class id -> entry -> runs; entries ordered by vehicle number.
        Map<LocalDate, Map<ID, Map<UIEventEntry, Integer>>> counts = new TreeMap<>();
        Map<LocalDate, Map<ID, Long>> lastWhen = new HashMap<>();
        Map<UIEventEntry, Integer> order = new HashMap<>();
        List<UIEventEntry> sortedEntries = state.getEntriesSortedByNumber();
        for (int i = 0; i < sortedEntries.size(); i++) {
            order.put(sortedEntries.get(i), i);
        }

        List<UIRunResult> runs = new ArrayList<>(state.runResults);
        runs.sort((a, b) -> Integer.compare(order.getOrDefault(a.getEntry(state), -1), order.getOrDefault(b.getEntry(state), -1)));
        for (UIRunResult run : runs) {
            UIEventEntry entry = run.getEntry(state);
            if (entry == null || !run.isScorable()) {
                continue;
            }
            LocalDate day = dayOf(run.getWhenMS());
            ID classId = entry.getCompClassId();
            counts.computeIfAbsent(day, d -> new LinkedHashMap<>())
                    .computeIfAbsent(classId, c -> new LinkedHashMap<>())
                    .merge(entry, 1, Integer::sum);
            lastWhen.computeIfAbsent(day, d -> new HashMap<>()).merge(classId, run.getWhenMS(), Math::max);
        }

        List<DNFSummary> summaries = new ArrayList<>();
        for (var byDay : counts.entrySet()) {
            for (var byClass : byDay.getValue().entrySet()) {
                int expected = mostCommon(byClass.getValue().values());
                UICompClass compClass = state.getCompClass(byClass.getKey());
                long when = lastWhen.get(byDay.getKey()).get(byClass.getKey());
                for (var byEntry : byClass.getValue().entrySet()) {
                    if (byEntry.getValue() < expected) {
                        summaries.add(new DNFSummary(byDay.getKey(), byEntry.getKey(), compClass, byEntry.getValue(), expected, when));
                    }
                }
            }
        }
        return summaries;
    }

    /**
     * The most frequent count; the higher count wins a tie.
     */
    static private int mostCommon(Iterable<Integer> runCounts) {
        Map<Integer, Integer> frequency = new HashMap<>();
        for (Integer count : runCounts) {
            frequency.merge(count, 1, Integer::sum);
        }
        int best = 0;
        int bestFrequency = 0;
        for (var e : frequency.entrySet()) {
            if (e.getValue() > bestFrequency || (e.getValue() == bestFrequency && e.getKey() > best)) {
                best = e.getKey();
                bestFrequency = e.getValue();
            }
        }
        return best;
    }

    static private LocalDate dayOf(long whenMS) {
        return Instant.ofEpochMilli(whenMS).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Each added run follows the entry's runs that day in number and carries one DNF penalty.
     */
    static private void addDNFs(EventState state, DNFSummary summary) {
        String when = Dates.formatForServer(LocalDateTime.ofInstant(Instant.ofEpochMilli(summary.lastWhenMS), ZoneId.systemDefault()));
        for (int runNumber = summary.runCount + 1; runNumber <= summary.expectedRunCount; runNumber++) {
            UIRunResult run = new UIRunResult(summary.entry.getId(), new CreateRunResultSchema().eventId(state.eventId), ID.createLocal());
            run.setRunNumber(runNumber);
            run.setWhen(when);
            AppEvent.newRunResult(state, run, "Finalize results");

            PenaltyManager penaltyManager = new PenaltyManager(state, false, summary.entry.getId(), run, new ArrayList<>(0));
            penaltyManager.addDNF("Missing run at finalization");
            penaltyManager.apply();
        }
    }
}
