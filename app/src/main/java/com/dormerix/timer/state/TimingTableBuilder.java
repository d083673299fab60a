/*
 * Converts the app's in-memory event state into a TimingData snapshot for the timing library, and
 * can wrap that snapshot in a TimingTable. buildData copies the event type schema and classes into
 * an Event. It then filters the state's run results by scorability, an optional run-result id set,
 * the selected day, a cutoff time, a single class and per-class run numbers, and turns each run
 * that passes into a RunResult. Competitors, vehicles and penalties are always copied in full.
 * Entries are cut down to those referenced by included runs only when an id set is given. build
 * pairs the resulting data with a config.
 */
package com.dormerix.timer.state;

import com.dormerix.model.ClassModifierSchema;
import com.dormerix.model.EventTypeSchema;
import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.ui.DayFilterOption;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Distance;
import com.dormerix.timing_core.dto.DistanceUnit;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimingTableBuilder {
    /**
     * Same as buildData(state, null, null). The state's own run number filter still applies,
     * because it is read from state rather than from the ResultsFilter.
     */
    public static TimingData buildData(EventState state) {
        return buildData(state, null);
    }

    /**
     * Same as the three-argument form with no run-result id set, so every entry is kept.
     */
    public static TimingData buildData(EventState state, ResultsFilter resultsFilter) {
        return buildData(state, resultsFilter, null);
    }

    /**
     * Builds the timing data for TimingTable.
     *
     * @param state             The event state.
     * @param resultsFilter     Optional filter for day/class/time.
     * @param allowedRunResultIds If non-null, only include run results whose id is in this set.
     */
    public static TimingData buildData(EventState state, ResultsFilter resultsFilter, Set<ID> allowedRunResultIds) {

        // Track which entries were actually used by included run results
        Set<ID> usedEntryIds = allowedRunResultIds != null ? new HashSet<>() : null;
        TimingData data = new TimingData();
        EventType et = new EventType();
        EventTypeSchema eventTypeSchema = state.event.getType();

        // Classes
        List<CompClass> compClasses = new ArrayList<>(eventTypeSchema.getClasses().size());
        // Keyed by timing ID so each run result can be linked to its CompClass object later. The
        // schema's class count only sets the initial capacity; the loop fills the map from
        // state.compClasses.
        Map<ID, CompClass> compClassMap = new HashMap<>(eventTypeSchema.getClasses().size());
        for (UICompClass co : state.compClasses) {
            CompClass cco = new CompClass();
            cco.id = co.getId().toTimingID();
            cco.name_short = co.getNameShort();
            cco.name = co.getName();
            cco.alt_2wd_name = co.getAlt2wdName();
            compClasses.add(cco);
            compClassMap.put(cco.id, cco);
        }

        et.classes = compClasses;
        // With no schema modifiers, et.modifiers is left at whatever EventType sets by default.
        if (eventTypeSchema.getModifiers() == null) {
            // No modifiers etc so do nothing
        } else {
            List<CompClassModifier> cms = new ArrayList<>(eventTypeSchema.getModifiers().size());
            for (ClassModifierSchema cm : eventTypeSchema.getModifiers()) {
                // Each schema modifier becomes a CompClassModifier with the same type and class
                // id, and its amount converted to a double.
                CompClassModifier ccm = new CompClassModifier(cm.getType(), cm.getAmount().doubleValue(), cm.getCompClassId());
                cms.add(ccm);
            }
            et.modifiers = cms;

        }
        et.allows_co_driver = eventTypeSchema.getAllowsCoDriver();
        et.name_short = eventTypeSchema.getNameShort();
        et.name = eventTypeSchema.getName();
        et.run_result_format = eventTypeSchema.getRunResultFormat();
        et.run_time_format = eventTypeSchema.getRunTimeFormat();
        // These schema flags are Boolean objects that may be null. The != null check treats null
        // as false and avoids unboxing a null.
        et.no_time_means_slowest_in_class = eventTypeSchema.getNoTimeMeansSlowestInClass() != null && eventTypeSchema.getNoTimeMeansSlowestInClass();
        et.time_mod_ms_missing_time = eventTypeSchema.getTimeModMsMissingTime();
        et.scoring_dnf_penalty_seconds = eventTypeSchema.getScoringDnfPenaltySeconds();
        et.scoring_dnf_use_slowest_time_in_class = eventTypeSchema.getScoringDnfUseSlowestTimeInClass() != null && eventTypeSchema.getScoringDnfUseSlowestTimeInClass();
        et.scoring_type = eventTypeSchema.getScoringType();
        et.score_by_most_common_run_count = eventTypeSchema.getScoreByMostCommonRunCount() != null && eventTypeSchema.getScoreByMostCommonRunCount();
        et.enable_distance_scoring = eventTypeSchema.getEnableDistanceScoring() != null && eventTypeSchema.getEnableDistanceScoring();
        et.allow_collapse_2wd_in_results = eventTypeSchema.getAllowCollapse2wdInResults() != null && eventTypeSchema.getAllowCollapse2wdInResults();


        Event e = new Event();

        // The event's id is boxed into a Long and wrapped as a timing ID.
        e.id = new ID(Long.valueOf(state.event.getId()));
        e.type = et;
        e.registration_status = null; // TODO: fill in
        e.name = null; // not needed
        e.start_date = null; // not need
        e.end_date = null; // not needed
        e.location_name = null; // not needed
        e.address = null; // not needed
        e.max_entries = null; // not needed
        data.event = e;

        // First pull out the list of filtered runs

        List<RunResult> runs = new ArrayList<>(state.runResults.size());

        // A null resultsFilter turns off the day, cutoff and single-class filters; the run number
        // filter comes from state either way.
        DayFilterOption selectedDay = resultsFilter != null ? resultsFilter.getSelectedDayFilter() : null;
        Long cutoffMs = resultsFilter != null ? resultsFilter.getCutoffTimeMs() : null;
        com.dormerix.timer.objects.ID singleClassId = resultsFilter != null ? resultsFilter.getSingleClassIdFilter() : null;
        Map<com.dormerix.timer.objects.ID, Set<Integer>> runNumberFilter = state.runNumberFilter;

        for (UIRunResult r : state.runResults) {
            // Each check below drops the run with continue, so a run is kept only if it passes all
            // of them.
            if (!r.isScorable()) {
                continue; // not scorable
            }
            // The allowed set holds timing IDs, so the run's id is converted before the lookup.
            if (allowedRunResultIds != null && !allowedRunResultIds.contains(toTimingID(r.getId()))) {
                continue;
            }
            // A day option for all days skips day matching.
            if (selectedDay != null && !selectedDay.isForAll() && !selectedDay.matches(r)) {
                continue;
            }
            // The cutoff is inclusive. With a cutoff of 1000, a run at 1000 ms is kept and one at
            // 1001 ms is dropped.
            if (cutoffMs != null && r.getWhenMS() > cutoffMs) {
                continue;
            }

            // Resolve the class for this run result (run result may have competitor_class_id, else from entry)
            com.dormerix.timer.objects.ID resolvedClassId = r.getCompClassId();
            // If the run has no class of its own, the class falls back to the entry's class. If
            // neither exists the id stays null, and the single-class filter then drops the run.
            if (resolvedClassId == null) {
                UIEventEntry entry = r.getEntry(state);
                if (entry != null) {
                    resolvedClassId = entry.getCompClassId();
                }
            }
            if (singleClassId != null) {
                if (resolvedClassId == null || !resolvedClassId.equals(singleClassId)) {
                    continue;
                }
            }

            // Run number filter: if filter has required run numbers for this class, only include matching runs
            if (runNumberFilter != null && resolvedClassId != null) {
                // Classes missing from the map have no run-number limit. For a class that has a
                // set, runs with no run number are dropped. With {A: {2, 3}}, run 1 in A is
                // dropped while any run in class B is kept.
                Set<Integer> requiredRunNumbers = runNumberFilter.get(resolvedClassId);
                if (requiredRunNumbers != null) {
                    if (r.getRunNumber() == null || !requiredRunNumbers.contains(r.getRunNumber())) {
                        continue;
                    }
                }
            }

            // OK, add it in.
            RunResult rr = new RunResult();
            rr.id = toTimingID(r.getId());
            // run_number and duration_ms are set only when present; otherwise they keep the
            // RunResult defaults.
            if (r.getRunNumber() != null) {
                rr.run_number = r.getRunNumber();
            }
            rr.pending_re_runs = r.getPendingReRuns();
            if (r.getDurationMs() != null) {
                rr.duration_ms = r.getDurationMs();
            }
            rr.entry_id = toTimingID(r.getEntryId());
            // Records which entries the included runs use, so the entries pass can drop the rest
            // when an id set was given.
            if (usedEntryIds != null && rr.entry_id != null) {
                usedEntryIds.add(rr.entry_id);
            }
            rr.event_id = state.event.getId();
            // comp_class uses only the run's own class id, not the resolved one. A run whose class
            // came from its entry leaves comp_class unset, and an id missing from the map gives
            // null.
            com.dormerix.timer.objects.ID compClassId = r.getCompClassId();
            if (compClassId != null) {
                rr.comp_class = compClassMap.get(toTimingID(compClassId));
            }
            rr.note = r.getNote();
            rr.when = r.getWhen();
            // Distance is built only when both value and unit are present. The unit string is
            // mapped by convertToTimingDistanceUnit.
            if (r.getDistance() != null && r.getDistanceUnit() != null) {
                Distance dist = new Distance();
                dist.value = r.getDistance().doubleValue();
                dist.unit = convertToTimingDistanceUnit(r.getDistanceUnit());
                rr.distance = dist;
            }

            List<SplitTimeSchema> splitTimes = r.getSplitTimes();
            // split_times stays unset for a null or empty list; otherwise each split's ms, when
            // and t are copied in order.
            if (splitTimes != null && !splitTimes.isEmpty()) {
                rr.split_times = new ArrayList<>(splitTimes.size());
                for (SplitTimeSchema st : splitTimes) {
                    RunResult.SplitTime stDto = new RunResult.SplitTime();
                    stDto.ms = st.getMs();

                    stDto.when = st.getWhen();
                    stDto.t = st.getT();
                    rr.split_times.add(stDto);
                }
            }
            runs.add(rr);
        }
        data.runResults = runs;

        // Every competitor in the state is copied whatever the run filters are, and each one is
        // marked as claimed.
        List<Competitor> cmpts = new ArrayList<>(state.competitorsById.size());
        for (UICompetitor c : state.competitorsById.values()) {
            Competitor cmp = new Competitor();
            cmp.id = toTimingID(c.getId());
            cmp.name = c.getName();
            cmp.birth_date = null; // not needed
            cmp.email = null; // not needed
            cmp.displayed_country = null; // not needed
            cmp.is_claimed = true;
            cmpts.add(cmp);
        }
        data.competitors = cmpts;

        // Load vehicles as they have color
        List<UIVehicle> vehicles = state.getVehicles();
        // All vehicles are copied. competitor_id, year and number are set only when present.
        List<Vehicle> vehicleList = new ArrayList<>(vehicles.size());
        for (UIVehicle v : vehicles) {
            Vehicle vehicle = new Vehicle();
            vehicle.id = toTimingID(v.getId());
            vehicle.color = v.getColor();
            if (v.getCompetitorId() != null) {
                vehicle.competitor_id = toTimingID(v.getCompetitorId());
            }
            if (v.getYear() != null) {
                vehicle.year = v.getYear();
            }
            vehicle.make = v.getMake();
            vehicle.model = v.getModel();
            if (v.getNumber() != null) {
                vehicle.number = v.getNumber();
            }

            vehicleList.add(vehicle);
        }
        data.vehicles = vehicleList;

        // Load entries (filter to only those used by included run results when a run result id set is given)
        List<UIEventEntry> entries = state.entries;
        List<Entry> entryList = new ArrayList<>(entries.size());
        for (UIEventEntry e1 : entries) {
            ID timingEntryId = toTimingID(e1.getId());
            // When an id set was given, entries with no included run are skipped. Without one,
            // usedEntryIds is null and every entry is kept.
            if (usedEntryIds != null && !usedEntryIds.contains(timingEntryId)) {
                continue;
            }
            Entry entry = new Entry();
            entry.id = timingEntryId;
            entry.event_id = state.event.getId();
            // The entry's class is looked up through the state; when none is found, entry_class_id
            // stays unset.
            UICompClass compClass = e1.getCompClass(state);
            if (compClass != null) {
                entry.entry_class_id = toTimingID(compClass.getId());
            }
            entry.total_time = null; // not needed
            if (e1.getDriver(state) != null) {
                entry.driver_id = toTimingID(e1.getDriver(state).getId());
            }
            entry.driver_name = e1.getDriverName(state);
            if (e1.getCoDriver(state) != null) {
                entry.co_driver_id = toTimingID(e1.getCoDriver(state).getId());
            }
            entry.co_driver_name = e1.getCoDriverName(state);
            entry.vehicle_id = toTimingID(e1.getVehicleId());
            entry.vehicle_number = e1.getVehicleNumber();
            entry.vehicle_number_display = e1.getVehicleNumberDisplay();
            entryList.add(entry);
        }
        data.entries = entryList;

        // Load penalties
        List<UIPenalty> penalties = state.penalties;
        List<Penalty> penaltyList = new ArrayList<>(penalties.size());
        // Penalties are not filtered, so a penalty's run_result_id may point to a run that was
        // filtered out above.
        for (UIPenalty p : penalties) {
            Penalty p2 = new Penalty();
            p2.id = toTimingID(p.getId());

            p2.event_id = state.event.getId();
            p2.type = p.getType();
            p2.note = null; // not needed
            // The duration is narrowed to a long only when present.
            if (p.getDurationMS() != null) {
                p2.duration_ms = p.getDurationMS().longValue();
            }
            p2.event_id = state.event.getId();
            p2.entry_id = toTimingID(p.getEntryId());
            p2.run_result_id = toTimingID(p.getRunResultId());
            p2.when = p.getWhen();
            penaltyList.add(p2);
        }
        data.penalties = penaltyList;

        return data;
    }

    /**
     * Pairs a config with data, usually produced by buildData.
     */
    public static TimingTable build(TimingTableConfig config, TimingData data) {
        return new TimingTable(config, data);
    }

    /**
     * Null-safe conversion from the app's ID type to the timing ID type.
     */
    private static ID toTimingID(com.dormerix.timer.objects.ID id) {
        if (id == null)
            return null;
        return id.toTimingID();
    }

    private static DistanceUnit convertToTimingDistanceUnit(String dist) {
        if (dist == null)
            return null;

        // Matching ignores case because the string is lowercased first, so "MI" gives MILES. Any
        // unknown unit, such as "yards", falls back to METERS.
        switch (dist.toLowerCase()) {
            case "m":
                return DistanceUnit.METERS;
            case "km":
                return DistanceUnit.KILOMETERS;
            case "mi":
                return DistanceUnit.MILES;
            case "ft":
                return DistanceUnit.FEET;
            case "yd":
                return DistanceUnit.YARDS;
            default:
                // Default to meters if unknown
                return DistanceUnit.METERS;
        }
    }

}
