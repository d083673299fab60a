/*
 * Builds a results table for one event from TimingData under a TimingTableConfig, all inside the
 * constructor. It picks heading columns from the config and event type, groups the date- and
 * segment-filtered runs by entry, and marks which runs are scorable. It then makes one row per
 * shown entry, with cells laid out in heading order and run cells appended. Rows are ranked by
 * total time, or by best run when the event scores by best, within each class (2WD classes
 * optionally merged) and optionally overall, filling the place and diff cells kept on each row.
 * Finally the fastest cell is coloured, run headings are added and rows are sorted; toString
 * prints the result as plain text.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The public fields hold the finished table; the constructor fills them, so callers just read them
 * after construction.
 */
public class Table {
    public List<String> titles = new ArrayList<>(1);
    public HeadingRow heading = new HeadingRow();
    public List<Row> rows = new ArrayList<>();
    /**
     * Keyed by run result id. It stays null unless populateRunResultSummariesByID (or
     * setupPreReqsForFunStats) is set. It then holds a summary for each run of each shown entry,
     * including rows later dropped by ignoreNoTime.
     */
    public Map<ID, RunResultSummary> runResultSummaries;

    /**
     * Order matters: fixed heading cells come first, so the per-row switch lays cells out in
     * heading order. Run headings are added last, after the rows are built, to match the run cells
     * appended to each row.
     */
    public Table(TimingTableConfig config, TimingData data) {
        if (data.title != null) {
            this.titles.add(data.title);
        }
        this.heading.cells.add(new HeadingCell("Class #", ColType.CLASS));
        this.heading.cells.add(new HeadingCell("#", ColType.ENTRY_NUMBER));
        this.heading.cells.add(new HeadingCell("Driver", ColType.DRIVER_NAME));
        if (data.event.type.allows_co_driver) {
            this.heading.cells.add(new HeadingCell("Co-Driver", ColType.CO_DRIVER_NAME));
        }
        if (config.showVehicle) {
            this.heading.cells.add(new HeadingCell("Vehicle", ColType.VEHICLE));
        }
        // A null scoring type or "CM" ranks by the sum of scorable run times; any other value
        // ranks by the single best scorable run.
        boolean scoreByTotal = data.event.type.scoring_type == null || data.event.type.scoring_type.equals("CM");

        if (config.showPlace) {
            this.heading.cells.add(new HeadingCell("Place", ColType.PLACE_CLASS));
        }

        if (config.showPlaceDiff) {
            this.heading.cells.add(new HeadingCell("Diff", ColType.DIFF_PLACE));
        }

        if (config.showOverallPlace) {
            this.heading.cells.add(new HeadingCell("Place Overall", ColType.PLACE_OVERALL));
        }
        if (config.showOverallDiff) {
            this.heading.cells.add(new HeadingCell("Diff (Overall)", ColType.DIFF_OVERALL));
        }

        if (scoreByTotal) {

            this.heading.cells.add(new HeadingCell("Total", ColType.TOTAL_TIME));
        } else {
            this.heading.cells.add(new HeadingCell("Best", ColType.BEST_TIME));
        }
        // With no modifier type configured, the event type's modifier list is cleared on the
        // passed-in data itself, so it stays cleared for later users of that object.
        if (config.useModifierType == null && data.event.type.modifiers != null) {
            data.event.type.modifiers = null;
        }

        // With 2WD classes collapsed, classes sharing an alt_2wd_name are ranked as one class,
        // under the id of the first of them, and shown by that name.
        Map<String, ID> collapsedClassIds = new HashMap<>();
        Map<ID, CompClass> classesById = new HashMap<>();
        for (CompClass cc : data.event.type.classes) {
            classesById.put(cc.id, cc);
            // Classes with a null or empty alt_2wd_name never join a group, and nothing is merged
            // unless collapse2wdClasses is set.
            if (config.collapse2wdClasses && cc.alt_2wd_name != null && !cc.alt_2wd_name.isEmpty()) {
                collapsedClassIds.putIfAbsent(cc.alt_2wd_name, cc.id);
            }
        }

        Map<ID, Competitor> competitorsById = new HashMap<>();
        for (Competitor comp : data.competitors) {
            competitorsById.put(comp.id, comp);
        }

        Map<ID, Vehicle> vehiclesById = new HashMap<>();
        for (Vehicle vehicle : data.vehicles) {
            vehiclesById.put(vehicle.id, vehicle);
        }

        // Runs outside the date or segment filter are dropped before counting. maxRuns is
        // therefore the largest filtered run count of any shown entry, and it sets how many run
        // columns every row gets.
        Map<ID, List<RunResult>> resultsByEntry = new HashMap<>();
        int maxRuns = 0;
        // Runs are gathered per entry in input order here; they are sorted by run number in the
        // next pass.
        for (RunResult rr : data.runResults) {
            if (config.dateFilter != null && !config.dateFilter.matches(rr.when)) {
                continue;
            }
            if (config.segmentFilter != null && !config.segmentFilter.matches(rr.when)) {
                continue;
            }
            List<RunResult> entrysRunResults = resultsByEntry.get(rr.entry_id);
            if (entrysRunResults == null) {
                entrysRunResults = new ArrayList<>();
                entrysRunResults.add(rr);
                resultsByEntry.put(rr.entry_id, entrysRunResults);
            } else {
                entrysRunResults.add(rr);
            }

            // A run whose entry lookup returns null still counts toward maxRuns.
            Entry runEntry = data.getEntryByIdCached(rr.entry_id);
            if (entrysRunResults.size() > maxRuns && (runEntry == null || isEntryShown(config, runEntry))) {
                maxRuns = entrysRunResults.size();
            }
        }

        // Fun stats need per-run summaries, so this flag forces them on by writing back to the
        // config.
        if (config.setupPreReqsForFunStats) {
            config.populateRunResultSummariesByID = true;
        }

        if (config.populateRunResultSummariesByID) {
            // Sized to all runs, including filtered ones.
            runResultSummaries = new HashMap<>(data.runResults.size());
        }

        // These track the single cell to highlight across all kept rows.
        int fastest = Integer.MAX_VALUE;
        Cell winnerTotal = null;

        // Rows grouped by ranking class id, which is the shared id for merged 2WD classes; only
        // rows with a scorable run are added.
        Map<ID, List<Row>> classRowsToSort = new HashMap<>(10);

        // This pass covers every entry, shown or not, and finishes before any row is built.
        // isRunScorable is given the whole resultsByEntry map, and each row later reads
        // isScorable.
        for (Entry entry : data.entries) {

            List<RunResult> runResults = resultsByEntry.get(entry.id);
            if (runResults == null) {
                continue;
            }

            // sort RunResults by run number
            Collections.sort(runResults, (o1, o2) -> Integer.compare(o1.run_number, o2.run_number));

            {
                // Populate isScorable values
                int runRank = 1;
                int scorableRanks = 1;
                for (RunResult run : runResults) {
                    // runRank is the 1-based position in run-number order. scorable_run_number
                    // counts only scorable runs, so for runs 1, 2 and 3 where run 2 is unscorable,
                    // the others get scorable numbers 1 and 2.
                    run.isScorable = data.isRunScorable(resultsByEntry, entry.entry_class_id, runRank);
                    if (run.isScorable) {
                        run.scorable_run_number = scorableRanks;
                        scorableRanks++;
                    }
                    runRank++;
                }
            }
        }

        for (Entry entry : data.entries) {
            // Filtered out entries get no row and take no place.
            if (!isEntryShown(config, entry)) {
                continue;
            }

            // The modifier for the entry's class under the configured type; it is passed into each
            // run's summary.
            Double entryModifier = data.getClassModifierCached(config.useModifierType, entry.entry_class_id);

            Row row = new Row();
            row.entry = entry;
            CompClass entryClass = entry.entry_class_id != null ? classesById.get(entry.entry_class_id) : null;
            boolean collapsedClass = entryClass != null && collapsedClassIds.containsKey(entryClass.alt_2wd_name);
            // Two classes sharing one 2WD name both rank under the id stored for that name, so
            // their entries compete for the same places.
            ID rankClassId = collapsedClass ? collapsedClassIds.get(entryClass.alt_2wd_name) : entry.entry_class_id;
            Vehicle vehicle = entry.vehicle_id != null ? vehiclesById.get(entry.vehicle_id) : null;
            int best = 0;
            int bestRaw = 0;
            int bestPenalty = 0;
            int bestDnf = 0;

            int totalTime = 0;
            int totalRaw = 0;
            int totalPenalty = 0;
            int totalDnfs = 0;

            boolean hasDbEntryTotalTime = false;

            // A positive stored total replaces the run sums. Runs still get cells, but none of
            // them add to the total, best or penalties, and cumulative penalties are skipped, so
            // best stays 0.
            if (entry.total_time != null && entry.total_time > 0) {
                totalTime = entry.total_time;
                totalRaw = entry.total_time;
                hasDbEntryTotalTime = true;
            }

            List<RunResult> runResults = resultsByEntry.get(entry.id);
            int scorableRuns = 0;
            List<Penalty> penaltiesForEntry = data.getPenaltiesForEntryCached(entry.id);

            // Only one of the two cells exists, matching whichever of the Total or Best headings
            // was added.
            Cell totalCell = scoreByTotal ? new Cell() : null;
            Cell bestCell = scoreByTotal ? null : new Cell();
            List<Cell> runResultCells = new ArrayList<>();

            if (runResults != null) {
                for (RunResult rr : runResults) {
                    if (rr.isScorable) {
                        scorableRuns++;
                    }
                    Cell runResultCell = new Cell();
                    runResultCell.runResult = rr;
                    // The summary supplies the run's scorable time (used for display, sorting and
                    // scoring), raw time, penalty time and DNF flag.
                    RunResultSummary sum = rr.toSummary(config.useModifierType, entry, data, true, entryModifier);
                    runResultCell.content = config.showRawScoreValues ? TimeFormat.toSeconds(sum.scorable_time_ms) : sum.scorable_display;
                    // Split text follows the time in the same cell, separated by a space.
                    if (config.showSplits && rr.split_times != null && !rr.split_times.isEmpty()) {
                        runResultCell.content += " " + getSplitsText(rr);
                    }
                    runResultCell.sortableValue = sum.scorable_time_ms;
                    if (config.populateRunResultSummariesByID) {
                        runResultSummaries.put(rr.id, sum);
                    }
                    if (!hasDbEntryTotalTime && rr.isScorable) {
                        // Strictly smaller keeps the earlier run on a tie. A run without a time
                        // (0, such as a queued car's) never replaces a best.
                        if (best == 0 || (sum.scorable_time_ms > 0 && best > sum.scorable_time_ms)) {
                            best = sum.scorable_time_ms;
                            bestRaw = sum.raw_time_ms;
                            bestPenalty = sum.penalties_ms;
                            bestDnf = sum.penaltySummary.dnf ? 1 : 0;
                        }
                        // The sums include every scorable run, DNF runs too. A non-zero totalDnfs
                        // makes the total cell read "DNF" instead of a time, for example "DNF
                        // (x2)" for two.
                        totalRaw += sum.raw_time_ms;
                        totalPenalty += sum.penalties_ms;
                        totalTime += sum.scorable_time_ms;

                        if (sum.penaltySummary.dnf) {
                            totalDnfs++;
                        }
                    }
                    runResultCells.add(runResultCell);
                }

                // Cumulative penalties (those with no run id) are only looked at when the entry
                // has runs within the filter and no stored total. They add to totalPenalty, which
                // feeds only the total cell's text; ranking uses totalTime.
                if (penaltiesForEntry != null && !hasDbEntryTotalTime) {
                    for (Penalty penalty : penaltiesForEntry) {
                        if (penalty.run_result_id == null) {
                            // this is a cumulative penalty
                            if ((config.dateFilter == null || config.dateFilter.matches(penalty.when))
                                    && (config.segmentFilter == null || config.segmentFilter.matches(penalty.when))) {
                                if (penalty.duration_ms != null) {
                                    totalPenalty += penalty.duration_ms;
                                }
                                if (penalty.note != null && !penalty.note.isEmpty()) {
                                    // cumulative penalties that have a note are added as an extra line of info in the
                                    // total or best cell
                                    if (bestCell != null) {
                                        bestCell.addInfo(penalty.note);
                                    }
                                    if (totalCell != null) {
                                        totalCell.addInfo(penalty.note);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The row is skipped before it is added or ranked, so it takes no place and cannot be
            // the fastest; its run summaries are already recorded.
            if (config.ignoreNoTime && totalTime == 0) {
                continue;
            }

            // Pads so rows with fewer runs line up: with maxRuns 4, an entry with 2 runs gets 2
            // empty cells.
            while (runResultCells.size() < maxRuns) {
                runResultCells.add(new Cell());
            }

            // Rows are ranked by the total, or by the best run when scoring by best.
            row.total_scorable_time = scoreByTotal ? totalTime : best;

            if (totalCell != null) {
                // The text shows raw time and penalties separately, e.g. totalRaw 120000 and
                // totalPenalty 2000 give "120.0s +2.0s", while sorting uses totalTime.
                totalCell.content(config.showRawScoreValues ? TimeFormat.toSeconds(totalTime) : TimeFormat.formatWithPenalty(totalRaw, totalPenalty, totalDnfs));
                totalCell.sortable(totalTime);
            }
            if (bestCell != null) {
                bestCell.content(config.showRawScoreValues ? TimeFormat.toSeconds(best) : TimeFormat.formatWithPenalty(bestRaw, bestPenalty, bestDnf));
                bestCell.sortable(best);
            }

            // The lowest positive ranking time across kept rows is highlighted at the end. The
            // strict < leaves the first such entry on a tie. In best-time mode the best cell is the
            // one marked.
            if (row.total_scorable_time > 0 && row.total_scorable_time < fastest) {
                fastest = row.total_scorable_time;
                if (totalCell != null) {
                    winnerTotal = totalCell;
                } else {
                    winnerTotal = bestCell;
                }
            }

            // Cells follow heading order. Place and diff cells start empty and are kept on the row
            // so the ranking passes can fill them. RUN headings don't exist yet, so the run cells
            // are appended separately after this loop.
            for (HeadingCell headingCell : this.heading.cells) {
                switch (headingCell.colType) {
                    case BEST_TIME:
                        row.cells.add(bestCell);
                        break;
                    case TOTAL_TIME:
                        row.cells.add(totalCell);
                        break;
                    case ENTRY_NUMBER:
                        row.cells.add(new Cell().content(entry.getDisplayVehicleNumber()).sortable(entry.vehicle_number));
                        break;
                    case CLASS:
                        // A merged 2WD class shows the shared alt_2wd_name; an entry whose class
                        // isn't found shows "N/A".
                        String className = entryClass != null ? (collapsedClass ? entryClass.alt_2wd_name : entryClass.getReadable()) : "N/A";
                        row.cells.add(new Cell().content(className).sortable(className));
                        break;
                    case DRIVER_NAME:
                        String driverName = entry.getReadableDriverName(competitorsById);
                        row.cells.add(new Cell().content(driverName).sortable(driverName));
                        break;
                    case CO_DRIVER_NAME:
                        String coDriverName = data.event.type.allows_co_driver ? entry.getReadableCoDriverName(competitorsById) : null;
                        row.cells.add(new Cell().content(coDriverName).sortable(coDriverName));
                        break;
                    case VEHICLE:
                        String vehicleReadable = vehicle != null ? vehicle.getReadable() : "N/A";
                        row.cells.add(new Cell().content(vehicleReadable).sortable(vehicleReadable));
                        break;
                    case PLACE_CLASS:
                        Cell placeCell = new Cell();
                        row.placeClassCell = placeCell;
                        row.cells.add(placeCell);
                        break;
                    case PLACE_OVERALL:
                        Cell placeOverallCell = new Cell();
                        row.placeOverallCell = placeOverallCell;
                        row.cells.add(placeOverallCell);
                        break;
                    case DIFF_PLACE:
                        Cell diffCell = new Cell();
                        row.diffCell = diffCell;
                        row.cells.add(diffCell);
                        break;
                    case DIFF_OVERALL:
                        Cell diffOverallCell = new Cell();
                        row.diffOverallCell = diffOverallCell;
                        row.cells.add(diffOverallCell);
                        break;

                    default:
                        break;
                }
            }

            row.cells.addAll(runResultCells);

            this.rows.add(row);

            // Rows with no scorable run, or excluded by the run-count rule, are still shown but
            // are never ranked in class, so their class place and diff cells are never filled.
            if (scorableRuns > 0) {
                if (data.event.type.score_by_most_common_run_count) {
                    // only add entrants with the most common number of scorable runs as a total
                    if (scorableRuns < data.getMostCommonRunCountForClassCached(resultsByEntry, entry.entry_class_id)) {
                        continue;
                    }
                }

                // Keyed by rankClassId, so merged classes share one list.
                List<Row> classRows = classRowsToSort.get(rankClassId);
                if (classRows == null) {
                    classRows = new ArrayList<>(4);
                    classRows.add(row);
                    classRowsToSort.put(rankClassId, classRows);
                } else {
                    classRows.add(row);
                }
            }
        }

        // The sort is stable, so tied times keep entry order and get consecutive places. Diff is
        // the gap to the row just above, not to the leader: times 50000, 52500 and 53000 give
        // "0.0", "+2.5" and "+0.5". The first timed row gets "0.0" because last starts at -1.
        for (List<Row> classRows : classRowsToSort.values()) {
            Collections.sort(classRows, (o1, o2) -> Integer.compare(o1.total_scorable_time, o2.total_scorable_time));
            int placeInClass = 0;
            int last = -1;
            for (int i = 0; i < classRows.size(); i++) {
                placeInClass++;
                Row row = classRows.get(i);
                if (row.total_scorable_time > 0) {
                    if (row.placeClassCell != null) {
                        row.placeClassCell.content("" + placeInClass);
                        row.placeClassCell.sortable(placeInClass);
                    }
                    if (row.diffCell != null) {
                        int diff = 0;
                        if (last > -1) {
                            diff = row.total_scorable_time - last;
                        }
                        String diffStr = TimeFormat.toSeconds(diff);
                        if (diff > 0) {
                            diffStr = "+" + diffStr;
                        }
                        row.diffCell.content(diffStr);
                        row.diffCell.sortable(diff);
                    }
                    last = row.total_scorable_time;
                } else {
                    if (row.placeClassCell != null) {
                        row.placeClassCell.content("");
                        // all unscored things get a sort that makes them go to the end of the column
                        row.placeClassCell.sortable(Integer.MAX_VALUE);
                    }
                }
            }
        }

        // Overall ranking covers every kept row, including those left out of class ranking. Only
        // rows with a positive time take a place or set the previous time for the next diff; the
        // others get an empty place cell.
        if (config.showOverallPlace) {
            List<Row> sortedRows = new ArrayList<>(this.rows);
            Collections.sort(sortedRows, (o1, o2) -> Integer.compare(o1.total_scorable_time, o2.total_scorable_time));

            int placeInOverall = 0;
            int last = -1;
            for (int i = 0; i < sortedRows.size(); i++) {
                Row row = sortedRows.get(i);
                if (row.total_scorable_time > 0) {
                    placeInOverall++;

                    if (row.placeOverallCell != null) {
                        row.placeOverallCell.content("" + placeInOverall);
                        row.placeOverallCell.sortable(placeInOverall);
                    }
                    if (row.diffOverallCell != null) {
                        int diff = 0;
                        if (last > -1) {
                            diff = row.total_scorable_time - last;
                        }
                        String diffStr = TimeFormat.toSeconds(diff);
                        if (diff > 0) {
                            diffStr = "+" + diffStr;
                        }
                        row.diffOverallCell.content(diffStr);
                        row.diffOverallCell.sortable(diff);
                    }
                    last = row.total_scorable_time;

                } else {
                    if (row.placeOverallCell != null) {
                        row.placeOverallCell.content("");
                        // all unscored things get a sort that makes them go to the end of the column
                        row.placeOverallCell.sortable(Integer.MAX_VALUE);
                    }
                }
            }
        }

        // Only the one cell found earlier is coloured, and each colour is applied only when it is
        // configured.
        if (winnerTotal != null) {
            if (config.fastestTimeBackgroundColor != null) {
                winnerTotal.background = config.fastestTimeBackgroundColor;
            }
            if (config.fastestTimeTextColor != null) {
                winnerTotal.color = config.fastestTimeTextColor;
            }
        }

        for (int i = 0; i < maxRuns; i++) {
            // The 1-based column index replaces "[number]": a format of "Run [number]" gives "Run
            // 1" to "Run 4" when maxRuns is 4.
            this.heading.cells.add(new HeadingCell(data.event.type.run_result_format.replace("[number]", String.valueOf(i + 1)), ColType.RUN));
        }

        if (config.doSorting) {
            // With no sorts configured, the default (class descending, then class place ascending)
            // is stored into the config, so later uses of the same config reuse it. An empty list
            // turns sorting off.
            if (config.sorts == null) {
                config.sorts = new ArrayList<>(2);
                config.sorts.add(new SortConfig(ColType.CLASS, SortDir.DESC));
                config.sorts.add(new SortConfig(ColType.PLACE_CLASS, SortDir.ASC));
            }

            if (!config.sorts.isEmpty()) {
                this.rows.sort(Row.getComparator(this.heading, config.sorts));
            }
        }

    }

    /**
     * The class filter keeps entries of the listed classes. The competitor and entry filters are a
     * union: an entry stays when its driver or co-driver is in competitorIdFilter or its id is in
     * entryIdFilter. A null list filters nothing; a null id is in no list.
     */
    private static boolean isEntryShown(TimingTableConfig config, Entry entry) {
        if (config.classIdFilter != null && !isIn(config.classIdFilter, entry.entry_class_id)) {
            return false;
        }
        if (config.competitorIdFilter == null && config.entryIdFilter == null) {
            return true;
        }
        return isIn(config.competitorIdFilter, entry.driver_id) || isIn(config.competitorIdFilter, entry.co_driver_id)
                || isIn(config.entryIdFilter, entry.id);
    }

    private static boolean isIn(List<ID> ids, ID id) {
        return ids != null && id != null && ids.contains(id);
    }

    /**
     * The gaps between a run's split marks, then from the last mark to the finish: marks at 10000
     * and 25000 ms in a 40000 ms run give "(S1 10.0, S2 15.0, To Finish 15.0)".
     */
    private static String getSplitsText(RunResult rr) {
        StringBuilder sb = new StringBuilder("(");
        int lastMs = 0;
        // A null mark is skipped, but later marks keep their S index and the next gap is measured
        // from the last non-null mark: marks 10000, null and 25000 give "S1 10.0" and "S3 15.0".
        for (int i = 0; i < rr.split_times.size(); i++) {
            Integer ms = rr.split_times.get(i).ms;
            if (ms == null) {
                continue;
            }
            // Anything longer than the opening "(" means a part was already written and needs a
            // separator.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append("S").append(i + 1).append(" ").append(TimeFormat.toSeconds(ms - lastMs));
            lastMs = ms;
        }
        // With no duration there is no "To Finish" part; with neither marks nor a duration the
        // result is "()".
        if (rr.duration_ms != null) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append("To Finish ").append(TimeFormat.toSeconds(rr.duration_ms - lastMs));
        }
        return sb.append(")").toString();
    }

    @Override
    public String toString() {
        // Titles come one per line, then the heading contents and each row's cell contents on
        // their own lines, separated by single spaces with no column padding.
        StringBuilder sb = new StringBuilder();
        for (String t : titles) {
            sb.append(t).append("\n");
        }
        for (int i = 0; i < heading.cells.size(); i++) {
            boolean isLast = heading.cells.size() - 1 == i;
            sb.append(heading.cells.get(i).content);
            if (!isLast)
                sb.append(" ");
        }
        sb.append("\n");
        for (Row row : rows) {
            for (int i = 0; i < row.cells.size(); i++) {
                boolean isLast = row.cells.size() - 1 == i;
                sb.append(row.cells.get(i).content);
                if (!isLast)
                    sb.append(" ");
            }
            sb.append("\n");
        }
        return sb.toString();

    }
}
