/*
 * Builds TimingData by hand, scores it through TimingTable and checks the resulting cells, places,
 * row order, sortable values, per-day tables, HTML output and FunStats. Each test first changes
 * the shared fields type, data and config, then calls table() or constructs TimingTable, so every
 * setting must be in place before scoring. The helpers append to the lists in data. Cell lookups
 * find a column by its heading type and read the cell at the same index in the driver's row.
 * JUnit's default lifecycle gives each test a fresh instance, so these changes do not carry over
 * between tests.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Scoring through TimingTable/Table on TimingData built by hand. Classes A (id 1) and B (id 2).
 */
class TableTest {
    /**
     * Entry and run ids share this counter, so no entry id equals a run id. It starts at 1000,
     * above the class ids 1 to 4 and competitor ids 100 to 102 the tests use.
     */
    private long nextId = 1000;
    private final TimingData data = new TimingData();
    private final EventType type = new EventType();
    private final TimingTableConfig config = new TimingTableConfig();

    /**
     * The lists are empty mutable ArrayLists because the helpers add to them and one test adds
     * classes. showPlace is on for every test, since cell() throws AssertionError when no
     * PLACE_CLASS heading exists.
     */
    TableTest() {
        type.classes = new ArrayList<>(List.of(compClass(1, "A", null), compClass(2, "B", null)));
        // The expected "Run 2" heading in the cumulative test comes from this format with the run
        // number filled in.
        type.run_result_format = "Run [number]";
        data.event = new Event();
        data.event.type = type;
        data.entries = new ArrayList<>();
        data.runResults = new ArrayList<>();
        data.penalties = new ArrayList<>();
        data.competitors = new ArrayList<>();
        data.vehicles = new ArrayList<>();
        config.showPlace = true;
    }

    /**
     * A null alt2wd gives the class no shared 2WD name. The collapse test gives two classes the
     * same one.
     */
    private static CompClass compClass(long id, String name, String alt2wd) {
        CompClass cc = new CompClass();
        cc.id = new ID(id);
        cc.name_short = name;
        cc.alt_2wd_name = alt2wd;
        return cc;
    }

    /**
     * Registers the entry in data.entries as well as returning it, so tests only keep a reference
     * when they need it later.
     */
    private Entry entry(long classId, String driver) {
        Entry e = new Entry();
        e.id = new ID(nextId++);
        e.entry_class_id = new ID(classId);
        e.driver_name = driver;
        data.entries.add(e);
        return e;
    }

    private RunResult run(Entry e, Integer ms) {
        return run(e, ms, null);
    }

    /**
     * run_number counts this entry's existing runs plus one, so numbering follows call order per
     * entry; Ann's second call gets 2. A null ms is a run with no time, and a null when leaves the
     * run undated.
     */
    private RunResult run(Entry e, Integer ms, String when) {
        RunResult r = new RunResult();
        r.id = new ID(nextId++);
        r.entry_id = e.id;
        r.run_number = (int) data.runResults.stream().filter(x -> x.entry_id.equals(e.id)).count() + 1;
        r.duration_ms = ms;
        r.when = when;
        data.runResults.add(r);
        return r;
    }

    /**
     * A null r makes an entry-level penalty with no run_result_id. The penalty is returned so a
     * test can set note or when.
     */
    private Penalty penalty(Entry e, RunResult r, String type, Long ms) {
        Penalty p = new Penalty();
        p.entry_id = e.id;
        p.run_result_id = r != null ? r.id : null;
        p.type = type;
        p.duration_ms = ms;
        data.penalties.add(p);
        return p;
    }

    /**
     * A new TimingTable is built on each call, so config changes made between calls take effect,
     * as the collapse test relies on. Only the first table is returned.
     */
    private Table table() {
        return new TimingTable(config, data).tables.get(0);
    }

    /**
     * orElseThrow() throws NoSuchElementException when the driver is absent, so drivers removed by
     * a filter cannot be looked up here.
     */
    private static Row row(Table t, String driver) {
        return t.rows.stream().filter(r -> driver.equals(r.entry.driver_name)).findFirst().orElseThrow();
    }

    /** Content of the row's first cell under a heading of this type. */
    private static String cell(Table t, String driver, ColType colType) {
        return cellOf(t, driver, colType).content;
    }

    /**
     * Only the first heading of the given type is used, and its index is applied to the row's
     * cells.
     */
    private static Cell cellOf(Table t, String driver, ColType colType) {
        for (int i = 0; i < t.heading.cells.size(); i++) {
            if (t.heading.cells.get(i).colType == colType) {
                return row(t, driver).cells.get(i);
            }
        }
        throw new AssertionError("no column " + colType);
    }

    /**
     * Drivers are listed in the table's row order, which is what the sorting and filter tests
     * compare.
     */
    private static List<String> drivers(Table t) {
        return t.rows.stream().map(r -> r.entry.driver_name).toList();
    }

    @Test
    void cumulativeScoringRanksSortsAndRendersAsHtml() {
        Entry ann = entry(1, "Ann");
        Entry bob = entry(1, "Bob");
        Entry cid = entry(2, "Cid");
        run(ann, 45000);
        penalty(ann, run(ann, 46000), "cone", 2000L);
        run(bob, 47000);
        run(bob, 47500);
        run(cid, 49000);
        run(cid, 51000);
        // Entry-level penalties are shown in the total but do not change the ranking.
        penalty(bob, null, "late", 3000L).note = "Late to grid";
        config.showPlaceDiff = true;
        config.showOverallPlace = true;
        config.doSorting = true;
        config.fastestTimeBackgroundColor = "gold";

        TimingTable timingTable = new TimingTable(config, data);
        Table t = timingTable.tables.get(0);

        // Ann's raw total is 45000 + 46000 = 91.0s with her 2.0s cone shown apart. Bob's is 47000
        // + 47500 = 94.5s. His gap of +1.5 is 94.5 − 91.0, without his 3.0s late penalty. Cid is
        // alone in class B, so he places 1 in class but 3 overall on 100.0s.
        assertEquals("91.0s +2.0s", cell(t, "Ann", ColType.TOTAL_TIME));
        assertEquals("94.5s +3.0s", cell(t, "Bob", ColType.TOTAL_TIME));
        assertEquals(List.of("Late to grid"), cellOf(t, "Bob", ColType.TOTAL_TIME).info);
        assertEquals("1", cell(t, "Ann", ColType.PLACE_CLASS));
        assertEquals("2", cell(t, "Bob", ColType.PLACE_CLASS));
        assertEquals("+1.5", cell(t, "Bob", ColType.DIFF_PLACE));
        assertEquals("1", cell(t, "Cid", ColType.PLACE_CLASS));
        assertEquals("3", cell(t, "Cid", ColType.PLACE_OVERALL));
        assertEquals("gold", cellOf(t, "Ann", ColType.TOTAL_TIME).background);
        // The last heading is the column for the second run.
        assertEquals("Run 2", t.heading.cells.get(t.heading.cells.size() - 1).content);
        // Default order: class descending, then class place.
        assertEquals(List.of("Cid", "Ann", "Bob"), drivers(t));

        // The two trailing arguments are passed as null. The check is only that entry, time and
        // column type reach the markup.
        String html = HTMLRenderer.createTable(data, timingTable, config, null, null).render();
        assertTrue(html.contains("<td>Ann</td>"), html);
        assertTrue(html.contains("91.0s +2.0s"), html);
        assertTrue(html.contains("data-type=\"PLACE_OVERALL\""), html);
    }

    @Test
    void bestScoringPlacesByBestRunAndShowsItsDnfState() {
        // Bob's 60000 run carries a dnf penalty, so his 45000 run is his best and beats Ann's
        // 50000. It also earns the fastest-time background.
        type.scoring_type = "BEST";
        Entry ann = entry(1, "Ann");
        Entry bob = entry(1, "Bob");
        run(ann, 50000);
        run(ann, 50000);
        penalty(bob, run(bob, 60000), "dnf", 0L);
        run(bob, 45000);
        config.fastestTimeBackgroundColor = "gold";

        Table t = table();

        assertEquals("45.0s", cell(t, "Bob", ColType.BEST_TIME));
        assertEquals("1", cell(t, "Bob", ColType.PLACE_CLASS));
        assertEquals("2", cell(t, "Ann", ColType.PLACE_CLASS));
        assertEquals("gold", cellOf(t, "Bob", ColType.BEST_TIME).background);
    }

    @Test
    void bestScoringKeepsTheBestWhileALaterRunHasNoTime() {
        // Ann's middle run has no time. Her best stays 45000, which still beats Bob's 47000.
        type.scoring_type = "BEST";
        Entry ann = entry(1, "Ann");
        Entry bob = entry(1, "Bob");
        run(ann, 45000);
        run(ann, null);
        run(ann, 50000);
        run(bob, 47000);

        Table t = table();

        assertEquals("45.0s", cell(t, "Ann", ColType.BEST_TIME));
        assertEquals("1", cell(t, "Ann", ColType.PLACE_CLASS));
    }

    @Test
    void dnfTakesSlowestInClassAndEventPenaltyOnlyWithoutOwnDuration() {
        // Ann's dnf has no duration, so her run takes the slowest time in class, Bob's 52000, plus
        // the 10 s event penalty, giving 62000. Cid's dnf brings its own 5000, so the event
        // penalty is not added: 51000 + 5000 = 57000.
        type.scoring_dnf_use_slowest_time_in_class = true;
        type.scoring_dnf_penalty_seconds = 10;
        Entry ann = entry(1, "Ann");
        Entry bob = entry(1, "Bob");
        Entry cid = entry(1, "Cid");
        penalty(ann, run(ann, 40000), "dnf", null);
        run(bob, 52000);
        penalty(cid, run(cid, 51000), "dnf", 5000L);

        Table t = table();

        Cell annRun = cellOf(t, "Ann", ColType.RUN);
        assertEquals("DNF +10.0s", annRun.content);
        assertEquals(62000, annRun.sortableValue);
        assertEquals(57000, cellOf(t, "Cid", ColType.RUN).sortableValue);
        assertEquals("DNF +10.0s", cell(t, "Ann", ColType.TOTAL_TIME));
    }

    @Test
    void mostCommonRunCountLimitsScorableRunsAndDnfOnExtraRunDoesNotThrow() {
        // Ann and Bob run twice, Cid three times and Dan once, so two runs are scored. Cid's third
        // run, the dnf, still shows "DNF" but stays out of his 40000 + 41000 = 81.0s total.
        type.score_by_most_common_run_count = true;
        type.scoring_dnf_use_slowest_time_in_class = true;
        Entry ann = entry(1, "Ann");
        Entry bob = entry(1, "Bob");
        Entry cid = entry(1, "Cid");
        Entry dan = entry(1, "Dan");
        for (Entry e : List.of(ann, bob, cid)) {
            run(e, 40000);
            run(e, 41000);
        }
        penalty(cid, run(cid, 39000), "dnf", null);
        run(dan, 30000);

        Table t = table();

        assertEquals("81.0s", cell(t, "Cid", ColType.TOTAL_TIME));
        List<Cell> cidCells = row(t, "Cid").cells;
        assertEquals("DNF", cidCells.get(cidCells.size() - 1).content);
        // Dan ran fewer than the most common count, so he takes no class place.
        assertNull(cell(t, "Dan", ColType.PLACE_CLASS));
        assertEquals("1", cell(t, "Ann", ColType.PLACE_CLASS));
    }

    @Test
    void classModifierScalesRawTimeButNotPenalties() {
        // Only Ann, in class 1, is scaled. 45001 × 0.9 = 40500.9 counts as 40500, and the unscaled
        // 2000 cone brings her to 42500. Bob in class 2 keeps 45001.
        type.modifiers = new ArrayList<>(List.of(new CompClassModifier("PAX", 0.9, 1L)));
        config.useModifierType = "PAX";
        Entry ann = entry(1, "Ann");
        Entry bob = entry(2, "Bob");
        penalty(ann, run(ann, 45001), "cone", 2000L);
        run(bob, 45001);

        Table t = table();

        assertEquals("40.5s +2.0s", cell(t, "Ann", ColType.TOTAL_TIME));
        assertEquals(42500, row(t, "Ann").total_scorable_time);
        assertEquals(45001, row(t, "Bob").total_scorable_time);
    }

    @Test
    void classModifierLeavesAnEntryWithoutClassUnscaled() {
        // Clearing the class leaves no modifier to apply, so the raw 45.0s stands.
        type.modifiers = new ArrayList<>(List.of(new CompClassModifier("PAX", 0.9, 1L)));
        config.useModifierType = "PAX";
        Entry ann = entry(1, "Ann");
        ann.entry_class_id = null;
        run(ann, 45000);

        assertEquals("45.0s", cell(table(), "Ann", ColType.TOTAL_TIME));
    }

    @Test
    void scoreByDayMakesOneTablePerDayWithPenaltiesFollowingTheirRun() {
        // Runs split into one table per calendar day, ordered by day, although Ann's later-day run
        // is added first. Bob's cone follows his run onto the earlier day. His 44000 + 2000 =
        // 46000 places behind Ann's 45000.
        config.shouldScoreByDay = true;
        Entry ann = entry(1, "Ann");
        Entry bob = entry(1, "Bob");
        run(ann, 47000, "2024-05-05T12:00:00Z");
        run(ann, 45000, "2024-05-04T12:00:00Z");
        penalty(bob, run(bob, 44000, "2024-05-04T12:30:00Z"), "cone", 2000L);

        List<Table> tables = new TimingTable(config, data).tables;

        assertEquals(2, tables.size());
        assertEquals(List.of("Results For 2024-05-04"), tables.get(0).titles);
        assertEquals("1", cell(tables.get(0), "Ann", ColType.PLACE_CLASS));
        assertEquals("44.0s +2.0s", cell(tables.get(0), "Bob", ColType.TOTAL_TIME));
        assertEquals(List.of("Results For 2024-05-05"), tables.get(1).titles);
        assertEquals("47.0s", cell(tables.get(1), "Ann", ColType.TOTAL_TIME));
    }

    @Test
    void classAndMembershipFiltersKeepTheUnionWithinTheClasses() {
        // The class filter keeps Ann, Bob and Dan. Competitor 102 is Bob's co-driver and Cid's
        // driver, and the entry filter names Dan. Only Bob and Dan pass both the class filter and
        // one of the other two. Ann's faster 30000 is gone, so Dan's 40000 places first. Cid's
        // three runs add no columns.
        Entry ann = entry(1, "Ann");
        ann.driver_id = new ID(100L);
        Entry bob = entry(1, "Bob");
        bob.driver_id = new ID(101L);
        bob.co_driver_id = new ID(102L);
        Entry cid = entry(2, "Cid");
        cid.driver_id = new ID(102L);
        Entry dan = entry(1, "Dan");
        run(ann, 30000);
        run(bob, 45000);
        run(dan, 40000);
        for (int i = 0; i < 3; i++) {
            run(cid, 35000);
        }
        config.classIdFilter = List.of(new ID(1L));
        config.competitorIdFilter = List.of(new ID(102L));
        config.entryIdFilter = List.of(dan.id);

        Table t = table();

        assertEquals(List.of("Bob", "Dan"), drivers(t));
        assertEquals("1", cell(t, "Dan", ColType.PLACE_CLASS));
        assertEquals(1, t.heading.cells.stream().filter(h -> h.colType == ColType.RUN).count());
    }

    @Test
    void segmentFilterKeepsRunsAndEntryPenaltiesInsideTheSegment() {
        // The segment runs from 08:00 to 12:00. The 09:00 run is inside it, while the 14:00 run
        // and the 14:05 late penalty fall outside, leaving 45.0s.
        Entry ann = entry(1, "Ann");
        run(ann, 45000, "2024-05-04T09:00:00Z");
        run(ann, 47000, "2024-05-04T14:00:00Z");
        penalty(ann, null, "late", 3000L).when = "2024-05-04T14:05:00Z";
        config.segmentFilter = new TimingSegmentFilter(7L, "Morning", "2024-05-04T08:00:00Z", "2024-05-04T12:00:00Z");

        assertEquals("45.0s", cell(table(), "Ann", ColType.TOTAL_TIME));
    }

    @Test
    void collapsed2wdClassesAreRankedAsOneClass() {
        // Both classes share the alternative name S2WD. Apart, each entry is alone and places 1.
        // Collapsed, Bob's 44000 beats Ann's 45000, and the class cell shows the shared name.
        type.classes.add(compClass(3, "SF", "S2WD"));
        type.classes.add(compClass(4, "SR", "S2WD"));
        Entry ann = entry(3, "Ann");
        Entry bob = entry(4, "Bob");
        run(ann, 45000);
        run(bob, 44000);

        assertEquals("1", cell(table(), "Ann", ColType.PLACE_CLASS));

        config.collapse2wdClasses = true;
        Table t = table();
        assertEquals("2", cell(t, "Ann", ColType.PLACE_CLASS));
        assertEquals("1", cell(t, "Bob", ColType.PLACE_CLASS));
        assertEquals("S2WD", cell(t, "Ann", ColType.CLASS));
    }

    @Test
    void showSplitsAddsTheGapsBetweenSplitMarks() {
        // With split marks at 10000 and 25000 in a 40000 run, the gaps are 10.0, 25 − 10 = 15.0
        // and 40 − 25 = 15.0 to the finish.
        RunResult r = run(entry(1, "Ann"), 40000);
        r.split_times = new ArrayList<>();
        for (int ms : new int[]{10000, 25000}) {
            RunResult.SplitTime st = new RunResult.SplitTime();
            st.ms = ms;
            r.split_times.add(st);
        }
        config.showSplits = true;

        assertEquals("40.0s (S1 10.0, S2 15.0, To Finish 15.0)", cell(table(), "Ann", ColType.RUN));
    }

    @Test
    void funStatsFindConeKillersFastestOfDayAndPerClass() {
        // Ann collects 2 + 1 = 3 cones over two runs and Bob 3 on one run, a tie whose name order
        // is not fixed, hence the regex. For fastest per class, Ann's runs and Bob's 47.0s all
        // carry cones. The class A result is Bob's clean 47.5s.
        Entry ann = entry(1, "Ann");
        Entry bob = entry(1, "Bob");
        Entry cid = entry(2, "Cid");
        RunResult a1 = run(ann, 45000);
        penalty(ann, a1, "cone", 2000L);
        penalty(ann, a1, "cone", 2000L);
        penalty(ann, run(ann, 46000), "cone", 2000L);
        RunResult b1 = run(bob, 47000);
        for (int i = 0; i < 3; i++) {
            penalty(bob, b1, "cone", 2000L);
        }
        run(bob, 47500);
        run(cid, 44000);
        // Set before table() builds the table handed to FunStats.
        config.setupPreReqsForFunStats = true;

        List<FunStatCategory> stats = new FunStats(table(), data).stats;

        assertEquals(List.of("Overall Stats", "Fastest Run Per Class"), stats.stream().map(c -> c.title).toList());
        FunStat coneKiller = stats.get(0).stats.get(0);
        assertEquals("Cone Killer (Tie)", coneKiller.title);
        assertTrue(coneKiller.text.matches("(Ann and Bob|Bob and Ann) with 3 cones\\."), coneKiller.text);
        assertEquals("Cid with 44.0s.", stats.get(0).stats.get(1).text);
        List<String> perClass = stats.get(1).stats.stream().map(s -> s.title + ": " + s.text).sorted().toList();
        assertEquals(List.of("A: Bob with 47.5s.", "B: Cid with 44.0s."), perClass);
    }

    @Test
    void funStatsPerClassLeaveOutARunWithoutTime() {
        // Ann's only run has no time, so the class stat falls to Bob's 47.0s.
        run(entry(1, "Ann"), null);
        run(entry(1, "Bob"), 47000);
        config.setupPreReqsForFunStats = true;

        List<FunStatCategory> stats = new FunStats(table(), data).stats;

        assertEquals("Bob with 47.0s.", stats.get(1).stats.get(0).text);
    }
}
