/*
 * Holds one event's raw results (runs, penalties, entries, competitors, vehicles) and derives
 * lookup maps from them on first use, keeping each map in a field so later calls reuse it. The
 * helpers build on one another: the entry-by-id map feeds the runs-by-class map, which, with the
 * class modifier map, drives the slowest-time search, while the run-count map decides which runs
 * are scorable. splitByDay produces one new instance per day that shares the entity lists but
 * starts with empty caches. Nothing here clears a cache, so the lists must be complete before the
 * first lookup.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TimingData {
    public String title;
    public long dateMS;

    public Event event;
    public List<RunResult> runResults;
    public List<Penalty> penalties;

    public List<Competitor> competitors;
    public List<Entry> entries;
    public List<Vehicle> vehicles;

    // Lazily built caches
    public Map<ID, List<RunResult>> runsByClass;
    public Map<Long, Double> classModifiers;
    public Map<ID, Entry> entriesById;
    public Map<ID, List<Penalty>> penaltiesByEntry;

    /**
     * Groups penalties by entry_id, keeping their order from penalties; penalties must already be
     * set when this is first called, since the loop reads it.
     */
    public Map<ID, List<Penalty>> getPenaltiesByEntryCached() {
        if(penaltiesByEntry != null) {
            return penaltiesByEntry;
        }

        penaltiesByEntry = new HashMap<>();
        for(Penalty penalty: penalties) {
            List<Penalty> penaltyList = penaltiesByEntry.get(penalty.entry_id);
            if(penaltyList == null) {
                penaltyList = new ArrayList<Penalty>();
                penaltyList.add(penalty);
                penaltiesByEntry.put(penalty.entry_id, penaltyList);
            } else {
                penaltyList.add(penalty);
            }
        }
        return penaltiesByEntry;
    }

    /**
     * Returns null, not an empty list, when the entry has no penalties.
     */
    public List<Penalty> getPenaltiesForEntryCached(ID entryId) {
        return getPenaltiesByEntryCached().get(entryId);
    }

    public Map<ID, Entry> getEntriesByIdCached() {
        if(entriesById != null) {
            return entriesById;
        }

        // Sized to the entry count; if two entries share an id, the later one replaces the
        // earlier.
        entriesById = new HashMap<>(entries.size());

        for(Entry entry: entries) {
            entriesById.put(entry.id, entry);
        }

        return entriesById;
    }

    public Entry getEntryByIdCached(ID entryId) {
        return getEntriesByIdCached().get(entryId);
    }

    /**
     * Buckets runs by their entry's class, keeping runResults order within each class; a run whose
     * entry_id matches no entry is left out of every bucket.
     */
    public Map<ID, List<RunResult>> getRunsByClassCached() {
        if(runsByClass != null) {
            return runsByClass;
        }

        runsByClass = new HashMap<>();
        for(RunResult runResult: this.runResults) {
            Entry entry = getEntryByIdCached(runResult.entry_id);
            if(entry == null) {
                // TODO: handle missing entry; odd state
                continue;
            }

            List<RunResult> runs = runsByClass.get(entry.entry_class_id);
            if(runs == null) {
                runs = new ArrayList<RunResult>(6);
                runs.add(runResult);
                runsByClass.put(entry.entry_class_id, runs);
            } else {
                runs.add(runResult);
            }
        }

        return runsByClass;
    }

    /**
     * Maps compClassId to amount for the modifiers of the given type. The map from the first call
     * that builds it is returned on every later call, whatever type is passed. When the event type
     * has no modifiers, this returns null and caches nothing, so the check repeats on each call.
     */
    public Map<Long, Double> getClassModifiersCached(String type) {
        if(classModifiers != null) {
            // Assume there's only ever one
            return classModifiers;
        }

        if(this.event.type.modifiers == null || this.event.type.modifiers.isEmpty()) {
            // No modifiers at all
            return classModifiers;
        }

        // Classes with no modifier of this type get no key, so lookups for them return null.
        classModifiers = new HashMap<>(this.event.type.classes.size());
        for(CompClassModifier mod: this.event.type.modifiers) {
            if(Objects.equals(type, mod.type)) {
                // Only applies to this type
                classModifiers.put(mod.compClassId, mod.amount);
            }
        }

        return classModifiers;
    }

    /**
     * A class with no runs gets a fresh empty list, so callers can loop without a null check; for
     * a known class the cached list itself is returned, so changes to it alter the cache.
     */
    public List<RunResult> getRunsForClassCached(ID classId) {
        List<RunResult> runs = this.getRunsByClassCached().get(classId);
        if(runs == null) {
            return new ArrayList<>(0);
        }

        return runs;
    }

    /**
     * Returns null both when the event has no modifiers and when this class has none.
     */
    public Double getClassModifierCached(String modifierType, ID classId) {
        Map<Long, Double> modifiers = this.getClassModifiersCached(modifierType);
        if(modifiers == null) {
            return null;
        }

        // The map is keyed by Long, so look up by the numeric id rather than the ID object. An
        // entry without a class has no modifier.
        return classId != null ? modifiers.get(classId.id) : null;
    }

    /**
     * Finds the largest non-zero raw_time_ms among the class's runs with the given scorable run
     * number, skipping ignoreEntryId and runs without a known entry; each time comes from a
     * summary built with the entry's class modifier. Example: for run 2 with A at 45000 and B at
     * 47000, ignoring B gives 45000; if B made the only run 2, the first pass finds nothing and
     * the retry returns 47000.
     */
    public Integer getSlowestTimeInClassSameRunNumber(String modifierType, ID classId,
                                                      ID ignoreEntryId, int wantedRunNumber) {
        Integer slowestTime = null;
        for(RunResult run: this.getRunsForClassCached(classId)) {
            if(!Objects.equals(run.scorable_run_number, wantedRunNumber)) {
                continue;
            }

            if(ignoreEntryId != null && ignoreEntryId.equals(run.entry_id)) {
                continue;
            }

            Entry entry = this.getEntryByIdCached(run.entry_id);
            if(entry == null) {
                // TODO: handle missing entry; odd state
                continue;
            }

            RunResultSummary summary = run.toSummary(modifierType, entry, this, false,
                                                     getClassModifierCached(modifierType, entry.entry_class_id));
            // A zero raw time is treated as no time and never counts as slowest.
            if(summary.raw_time_ms == 0) {
                continue;
            }

            // Only a strictly larger time replaces the current one, so the first of equal times is
            // kept.
            if(slowestTime != null && slowestTime >= summary.raw_time_ms) {
                continue;
            }

            slowestTime = summary.raw_time_ms;
        }

        // Check to make sure that there was at least _one_ run with the same number. If this is the only run for that number,
        // then it's the slowest.
        if(slowestTime == null && ignoreEntryId != null) {
            // The retry passes a null ignoreEntryId, so this recurses at most once, and it still
            // returns null when the class has no matching timed run.
            return getSlowestTimeInClassSameRunNumber(modifierType, classId, null, wantedRunNumber);
        } else {
            return slowestTime;
        }
    }

    private Map<ID, Integer> mostCommonClassRunCounts;
    /**
     * The map is built once, on the first call, from that call's runsByEntryId; later calls ignore
     * their map argument. An entry's run count is the size of its list, and entries that are
     * unknown or have no class are not counted.
     */
    public Integer getMostCommonRunCountForClassCached(Map<ID, List<RunResult>> runsByEntryId, ID classID) {
        if(mostCommonClassRunCounts == null) {
            // Classid -> # of runs -> times that number of runs were given out in that class
            Map<ID, Map<Integer, Integer>> runCountsByClass = new HashMap<>(8);

            // For each entry, see how many runs they have finished, and keep a map of how many times
            // we have seen that number of runs
            for (Map.Entry<ID, List<RunResult>> runsByEntry : runsByEntryId.entrySet()) {
                Entry entry = getEntryByIdCached(runsByEntry.getKey());
                if(entry == null || entry.entry_class_id == null) {
                    // TODO: this is an odd state
                    continue;
                }

                Map<Integer, Integer> countsForClass = runCountsByClass.get(entry.entry_class_id);
                Integer runSize = runsByEntry.getValue().size();

                // The first entry seen for a class creates its tally map with that run count
                // recorded once.
                if(countsForClass == null) {
                    countsForClass = new HashMap<>(3);
                    countsForClass.put(runSize, 1);
                    runCountsByClass.put(entry.entry_class_id, countsForClass);
                    continue;
                }


                Integer runCount = countsForClass.get(runSize);
                if(runCount == null) {
                    countsForClass.put(runSize, 1);
                } else {
                    countsForClass.put(runSize, runCount + 1);
                }
            }

            // Constrain the map to who had the most number of run counts
            mostCommonClassRunCounts = new HashMap<>(runCountsByClass.size());
            for(Map.Entry<ID, Map<Integer, Integer>> classRunCountsByClass: runCountsByClass.entrySet()) {
                Integer mostCommonRunCount = null;
                Integer mostCommonRunCountCount = null;
                // Picks the run count held by the most entries; on a tie, the count the HashMap
                // yields first wins, since an equal tally does not replace it. Example: entries
                // with 3, 3 and 2 runs give {3: 2, 2: 1}, so the class gets 3.
                for(Map.Entry<Integer, Integer> runCountsForClassEntry: classRunCountsByClass.getValue().entrySet()) {
                    Integer actualRunCount = runCountsForClassEntry.getKey();
                    Integer runCountCount = runCountsForClassEntry.getValue();

                    if(mostCommonRunCountCount != null && mostCommonRunCountCount >= runCountCount) {
                        // No change
                        continue;
                    } else {
                        mostCommonRunCount = actualRunCount;
                        mostCommonRunCountCount = runCountCount;
                    }
                }

                this.mostCommonClassRunCounts.put(classRunCountsByClass.getKey(), mostCommonRunCount);
            }
        }

        // Null for a class that had no counted entries in the first call's map.
        return this.mostCommonClassRunCounts.get(classID);
    }

    /**
     * Every run is scorable unless the event type scores by the most common run count and the
     * class has such a count; then, with a count of 3, values up to 3 pass and 4 fails.
     */
    public boolean isRunScorable(Map<ID, List<RunResult>> runsByEntryId, ID classID, int runsForEntryId) {
        if(!this.event.type.score_by_most_common_run_count) {
            return true;
        }

        Integer mostCommonRunCountForClass = getMostCommonRunCountForClassCached(runsByEntryId, classID);

        if(mostCommonRunCountForClass == null) {
            return true;
        } else {
            // Have to have run at least as many run as the most common run count to be scorable.
            // Do equal to, since we're zero-indexed. If the most common run count is 3, then you
            // should have run 3 runs (indices 0, 1, 2). If you've only run 2 runs (what the function
            // receives), then that run is scorable.
            return runsForEntryId <= mostCommonRunCountForClass;
        }
    }

    /**
     * Builds one TimingData per day key derived from run times, sorted by dateMS ascending. Runs
     * with no when are dropped, and a day that has penalties but no runs produces no entry, so the
     * result is empty when no run has a time.
     */
    public List<TimingData> splitByDay() {
        Map<String, List<RunResult>> runsByDay = new HashMap<>(2);
        Map<String, List<Penalty>> penaltiesByDay = new HashMap<>(2);
        Map<ID, List<Penalty>> penaltiesByRun = new HashMap<>();

        // Penalties without a run_result_id are placed by their own when; those tied to a run wait
        // in penaltiesByRun and follow that run's day in the next loop.
        for(Penalty penalty: this.penalties) {
            if(penalty.run_result_id == null) {
                if(penalty.when == null) {
                    // Idk I guess we can't place this one by day
                    continue;
                }

                String dayKey = DateUtils.isoDateTimeToDayString(penalty.when);

                List<Penalty> penaltiesThisDay = penaltiesByDay.get(dayKey);
                if(penaltiesThisDay != null) {
                    penaltiesThisDay.add(penalty);
                } else {
                    penaltiesThisDay = new ArrayList<>(1);
                    penaltiesThisDay.add(penalty);
                    penaltiesByDay.put(dayKey, penaltiesThisDay);
                }
            } else {
                List<Penalty> penaltiesThisRun = penaltiesByRun.get(penalty.run_result_id);
                if(penaltiesThisRun != null) {
                    penaltiesThisRun.add(penalty);
                } else {
                    penaltiesThisRun = new ArrayList<>(1);
                    penaltiesThisRun.add(penalty);
                    penaltiesByRun.put(penalty.run_result_id, penaltiesThisRun);
                }
            }
        }

        for(RunResult run: this.runResults) {
            if(run.when == null) {
                continue;
            }

            String dayKey = DateUtils.isoDateTimeToDayString(run.when);
            List<RunResult> runsForDay = runsByDay.get(dayKey);
            if(runsForDay != null) {
                runsForDay.add(run);
            } else {
                runsForDay = new ArrayList<>();
                runsForDay.add(run);
                runsByDay.put(dayKey, runsForDay);
            }

            // A run-linked penalty lands on its run's day; if its run is absent from runResults or
            // has no when, it is never placed.
            List<Penalty> penaltiesForRun = penaltiesByRun.get(run.id);
            if(penaltiesForRun != null) {
                List<Penalty> penaltiesForDay = penaltiesByDay.get(dayKey);
                if(penaltiesForDay != null) {
                    penaltiesForDay.addAll(penaltiesForRun);
                } else {
                    // Copied so that later additions to the day's list do not also change the
                    // per-run list.
                    penaltiesByDay.put(dayKey, new ArrayList<>(penaltiesForRun));
                }
            }
        }

        List<TimingData> result = new ArrayList<>(runsByDay.size());
        for(Map.Entry<String, List<RunResult>> entry: runsByDay.entrySet()) {
            String dayKey = entry.getKey();
            DateUtils.ParsedDate day = DateUtils.parseDateTimeString(dayKey);
            List<RunResult> resultsForDay = entry.getValue();
            List<Penalty> penaltiesForDay = penaltiesByDay.get(dayKey);

            // Each day shares the event, competitor, entry and vehicle references with this
            // instance but has its own runs and penalties and empty caches.
            TimingData dayData = new TimingData();
            dayData.title = "Results For " + dayKey;
            dayData.dateMS = day.toEpochMillis();
            dayData.event = this.event;
            dayData.competitors = this.competitors;
            dayData.entries = this.entries;
            dayData.vehicles = this.vehicles;
            // A day with no penalties gets an empty list, so the penalty cache can iterate it.
            dayData.penalties = penaltiesForDay != null ? penaltiesForDay : new ArrayList<Penalty>(0);
            dayData.runResults = resultsForDay;

            result.add(dayData);
        }

        if(result.size() > 1) {
            Collections.sort(result, (o1, o2) -> {
                return Long.compare(o1.dateMS, o2.dateMS);
            });
        }

        return result;
    }
}
