/*
 * Tests DNFFiller.fill on a cumulative-scoring event. With true it only previews which entries
 * lack runs, and with false it adds the missing runs, each with a "dnf" penalty. On day one, Ann
 * and Bob each have three runs, Cid has one and Dan has two kept runs plus a tossed run. The
 * expected shortfalls, 2 for Cid and 1 for Dan, match a count of three runs that day, with the
 * tossed run not counted. On day two, only Ann runs, once, and no entry is reported. check runs on
 * the FX thread through onFx.
 */
package com.dormerix.timer.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.model.EventSchema;
import com.dormerix.model.EventTypeSchema;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Dates;

/**
 * Finalizing a cumulative event of two days in one class. Day one: Ann and Bob have three runs,
 * Cid one, Dan two plus one tossed out. Day two: only Ann runs, once.
 */
class DNFFillerTest {
    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dataDir);
    }

    @Test
    void previewChangesNothingAndFillAddsDNFRunsUpToTheClassCount() throws Exception {
        FxTestSupport.onFx(this::check);
    }

    private void check() {
        // Scoring type "CM" is what makes isScoringCumulative true below.
        EventTypeSchema type = new EventTypeSchema().name("Time Trial").scoringType("CM")
                .classes(List.of(new GetCompClassSchema().id(1L).name("Street").nameShort("ST")));
        EventState state = new EventState(new UIEvent(new EventSchema().id(9L).name("Finale").type(type)
                .startDate("2024-05-04T08:00:00Z").endDate("2024-05-05T18:00:00Z")));
        // The state's class list is filled from the classes of the event type.
        state.compClasses.addAll(state.event.getCompClasses());
        assertTrue(state.isScoringCumulative());

        entry(state, 11L, 1, "Ann");
        entry(state, 12L, 2, "Bob");
        UIEventEntry cid = entry(state, 13L, 3, "Cid");
        UIEventEntry dan = entry(state, 14L, 4, "Dan");
        long id = 100;
        for (int n = 1; n <= 3; n++) {
            // Minute n keeps each driver's runs in order, and the ids count up from 100.
            run(state, id++, 11L, n, at(4, 10, n));
            run(state, id++, 12L, n, at(4, 11, n));
        }
        run(state, id++, 13L, 1, at(4, 12, 0));
        // State "T" marks Dan's first run as tossed, and he reruns run 1 two minutes later.
        run(state, id++, 14L, 1, at(4, 12, 1)).setState("T");
        run(state, id++, 14L, 1, at(4, 12, 2));
        // This is the latest run of day one (12:59). The added runs must take its time.
        UIRunResult last = run(state, id++, 14L, 2, at(4, 12, 59));
        run(state, id++, 11L, 1, at(5, 10, 0));

        List<DNFFiller.DNFSummary> preview = DNFFiller.fill(state, true);
        assertEquals(List.of(cid, dan), preview.stream().map(s -> s.entry).toList());
        assertEquals(List.of(2, 1), preview.stream().map(DNFFiller.DNFSummary::getMissingRunCount).toList());
        // 6 runs for Ann and Bob, 1 for Cid, 3 for Dan and 1 on day two make 11. The preview has
        // added nothing.
        assertEquals(11, state.runResults.size());
        assertEquals(0, state.penalties.size());
        // The preview also records nothing for upload.
        assertEquals(0, state.getUnsavedDataEventCount());

        List<DNFFiller.DNFSummary> filled = DNFFiller.fill(state, false);
        assertEquals(2, filled.size());
        List<UIRunResult> added = state.runResults.subList(11, state.runResults.size());
        assertEquals(List.of(cid.getId(), cid.getId(), dan.getId()), added.stream().map(UIRunResult::getEntryId).toList());
        // The numbering continues each entry's own runs: Cid gets runs 2 and 3, and Dan gets run
        // 3.
        assertEquals(List.of(2, 3, 3), added.stream().map(UIRunResult::getRunNumber).toList());
        // Dated at the class's last run that day, so they count for day one.
        assertEquals(last.getWhenMS(), added.get(0).getWhenMS());
        for (UIRunResult run : added) {
            List<UIPenalty> penalties = run.getPenalties(state);
            assertEquals(1, penalties.size());
            assertEquals("dnf", penalties.get(0).getType());
        }
        // Each run and its penalty are recorded for upload.
        assertEquals(6, state.getUnsavedDataEventCount());
        // Each entry now has three runs on day one, so a second preview finds nothing.
        assertEquals(List.of(), DNFFiller.fill(state, true));
    }

    /** A local time on May 4 or 5, 2024, as the server writes it. */
    private static String at(int day, int hour, int minute) {
        // The date is always in May 2024, and formatForServer turns the local time into the string
        // that run times use.
        return Dates.formatForServer(LocalDateTime.of(2024, 5, day, hour, minute));
    }

    private static UIEventEntry entry(EventState state, long id, int number, String driver) {
        UIEventEntry entry = new UIEventEntry(new GetEventEntrySchema().id(id).eventId(state.eventId).driverName(driver)
                .compClassId(1L).vehicleNumber(number).vehicleNumberDisplay(String.valueOf(number)));
        state.entries.add(entry);
        return entry;
    }

    private static UIRunResult run(EventState state, long id, long entryId, int number, String when) {
        UIRunResult run = new UIRunResult(new GetRunResultSchema().id(id).eventId(state.eventId).entryId(entryId)
                .runNumber(number).durationMs(60_000).when(when));
        state.runResults.add(run);
        return run;
    }
}
