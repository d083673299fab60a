/*
 * Builds display statistics from a table's run summaries in the constructor: one pass over every
 * scorable run gathers the lowest positive scorable time overall, the lowest positive time per
 * entry class and total cones per entry, keeping lists so ties survive. A second phase picks the
 * entries with the most cones, formats names joined by commas and a final "and", and adds an
 * "Overall Stats" category only when it holds a stat. A "Fastest Run Per Class" category follows,
 * built from the classes the event type can resolve. The stats list is complete once the
 * constructor returns.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.ID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunStats
{
    /**
     * Filled only by the constructor, with at most two categories: overall first, then per class.
     */
    public final List<FunStatCategory> stats;

    public FunStats(Table table, TimingData timingData)
    {
        stats = new ArrayList<>();

        RunResultSummary fastestRun = null;
        // Holds every run tied at fastestRun's time and is reset when a strictly faster run
        // appears, so fastestRun is always its first element.
        List<RunResultSummary> topTimesOfDay = new ArrayList<>();
        // key by class ID; unsorted value is a list because of ties
        Map<ID, List<RunResultSummary>> fastestPerClass = new HashMap<>();

        // Keyed by Entry as its equals and hashCode define it; only entries with at least one cone
        // are ever put in, so every value is 1 or more.
        Map<Entry, Integer> conesPerEntry = new HashMap<>();

        // loop to be ready for all display purposes and class stats
        if (table.runResultSummaries != null)
        {
            for (RunResultSummary currentRun : table.runResultSummaries.values())
            {
                // Non-scorable runs are left out of every stat, cones included.
                if (!currentRun.run.isScorable) { continue; }

                // fastest time of day logic
                if (currentRun.scorable_time_ms > 0)
                {
                    // Only positive scorable times compete, so a time of zero or less never
                    // becomes fastest. Example: times 60000, 58000, 58000 leave fastestRun as the
                    // first 58000 run and topTimesOfDay holding both 58000 runs.
                    if (fastestRun == null || currentRun.scorable_time_ms < fastestRun.scorable_time_ms)
                    {
                        fastestRun = currentRun;
                        topTimesOfDay.clear();
                        topTimesOfDay.add(currentRun);
                    }
                    else if (currentRun.scorable_time_ms == fastestRun.scorable_time_ms)
                    {
                        topTimesOfDay.add(currentRun);
                    }
                    // else discard run because slower
                }

                // cone logic
                if (currentRun.penaltySummary != null && currentRun.penaltySummary.cones > 0)
                {
                    // Cones are counted before the positive-time check below, so a run with no
                    // positive time still adds its cones to the entry's total.
                    Integer prevConeCount = conesPerEntry.get(currentRun.entry);
                    if (prevConeCount == null)
                    {
                        conesPerEntry.put(currentRun.entry, currentRun.penaltySummary.cones);
                    }
                    else
                    {
                        conesPerEntry.put(currentRun.entry, prevConeCount + currentRun.penaltySummary.cones);
                    }
                }

                // fastest per class logic; as for the overall stat, a run without a positive time
                // is left out
                if (currentRun.scorable_time_ms <= 0)
                {
                    // Skips only the per-class step, since the overall and cone steps for this run
                    // are already done.
                    continue;
                }
                // computeIfAbsent gives a new class an empty list, which the isEmpty branch then
                // treats as its first and fastest run.
                List<RunResultSummary> fastestInClass = fastestPerClass.computeIfAbsent(currentRun.entry.entry_class_id, key -> new ArrayList<>());
                if (fastestInClass.isEmpty())
                {
                    // new class key; this is the first and fastest time
                    fastestInClass.add(currentRun);
                }
                else if (currentRun.scorable_time_ms < fastestInClass.get(0).scorable_time_ms)
                {
                    // faster in class
                    fastestInClass.clear();
                    fastestInClass.add(currentRun);
                }
                else if (currentRun.scorable_time_ms == fastestInClass.get(0).scorable_time_ms)
                {
                    // tied for first in class
                    fastestInClass.add(currentRun);
                }
                // else slower in class, do nothing
            }
        }

        // loop to create stats objects

        // find cone killer
        List<Entry> coneKillers = new ArrayList<>();
        // Starting at 0 with a strict comparison lets the first map entry always take the lead, as
        // every count is at least 1; equal counts are then appended. Example: {A:3, B:5, C:5}
        // yields B and C with 5, in HashMap iteration order.
        int maxConesInSingleEvent = 0;
        for (Map.Entry<Entry, Integer> conesPerEntryEntry : conesPerEntry.entrySet())
        {
            if (conesPerEntryEntry.getValue() > maxConesInSingleEvent)
            {
                // found new cone killer
                coneKillers.clear();
                coneKillers.add(conesPerEntryEntry.getKey());
                maxConesInSingleEvent = conesPerEntryEntry.getValue();
            }
            else if (conesPerEntryEntry.getValue() == maxConesInSingleEvent)
            {
                coneKillers.add(conesPerEntryEntry.getKey());
            }
        }

        List<FunStat> overallStatsStats = new ArrayList<>(2);

        // do Cone Killer stats
        if (!coneKillers.isEmpty())
        {
            if (coneKillers.size() == 1)
            {
                overallStatsStats.add(new FunStat("Cone Killer",
                        coneKillers.get(0).driver_name + " with " + maxConesInSingleEvent + " cones."));
            }
            else
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < coneKillers.size(); i++)
                {
                    // Two names give "A and B"; three give "A, B and C".
                    if (i > 0) { sb.append((i == coneKillers.size() - 1) ? " and " : ", "); }
                    sb.append(coneKillers.get(i).driver_name);
                }
                overallStatsStats.add(new FunStat("Cone Killer (Tie)",
                        sb.toString() + " with " + maxConesInSingleEvent + " cones."));
            }
        }

        // do fastest time of day stats
        if (fastestRun != null)
        {
            // Size is 1 here whenever there is no tie, as fastestRun is always in the list once
            // set.
            if (topTimesOfDay.size() <= 1)
            {
                // scorable_display is the override time, if any, with penalties, as built by
                // RunResult.toSummary.
                overallStatsStats.add(new FunStat("Fastest Time of Day", fastestRun.entry.driver_name + " with " + fastestRun.scorable_display + "."));
            }
            else
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < topTimesOfDay.size(); i++)
                {
                    RunResultSummary tied = topTimesOfDay.get(i);
                    if (i > 0)
                    {
                        sb.append((i == topTimesOfDay.size() - 1) ? " and " : ", ");
                    }
                    sb.append(tied.entry.driver_name);
                }
                overallStatsStats.add(new FunStat("Fastest Time of Day (Tie)",
                        sb.toString() + " with " + fastestRun.scorable_display + "."));
            }
        }

        // the overall stats were generated
        if (!overallStatsStats.isEmpty())
        {
            FunStatCategory overallStats = new FunStatCategory("Overall Stats", overallStatsStats);
            stats.add(overallStats);
        }

        // fastest per class
        {
            List<FunStat> fastestInClassStats = new ArrayList<>();
            for (Map.Entry<ID, List<RunResultSummary>> fastestInClassEntry : fastestPerClass.entrySet())
            {
                ID classID = fastestInClassEntry.getKey();
                List<RunResultSummary> topRuns = fastestInClassEntry.getValue();
                // Cannot be true in practice, since a class key is only added right before a run
                // is put in its list.
                if (topRuns.isEmpty()) { continue; }

                // Classes the event type cannot resolve by ID are dropped without a stat.
                CompClass compClass = timingData.event.type.getCompClassByID(classID);
                if (compClass == null) { continue; }
                RunResultSummary topRunInClass = topRuns.get(0);

                if (topRuns.size() == 1)
                {
                    // single fastest in class
                    fastestInClassStats.add(new FunStat(compClass.name_short, topRunInClass.entry.driver_name + " with " + topRunInClass.scorable_display + "."));
                }
                else
                {
                    // there was a tie for fastest in class
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < topRuns.size(); i++)
                    {
                        RunResultSummary tied = topRuns.get(i);
                        if (i > 0)
                        {
                            sb.append((i == topRuns.size() - 1) ? " and " : ", ");
                        }
                        sb.append(tied.entry.driver_name);
                    }
                    // Every tied run has the same scorable time, so the first run's display stands
                    // for all of them.
                    fastestInClassStats.add(new FunStat(compClass.name_short + " (Tie)",
                            sb.toString() + " with " + topRunInClass.scorable_display + "."));
                }
            }
            // The category is added only when at least one class produced a stat.
            if (!fastestInClassStats.isEmpty())
            {
                FunStatCategory fastestInClassCategory = new FunStatCategory("Fastest Run Per Class", fastestInClassStats);
                stats.add(fastestInClassCategory);
            }
        }
    }
}
