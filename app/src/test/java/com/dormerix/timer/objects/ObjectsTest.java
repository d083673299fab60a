/*
 * Checks ID, the mutable holder these objects share for ids, and how UIEventEntry, UIRunResult and
 * UIPenalty take in server tail updates. A local ID gets a negative timing id, and it keeps
 * working as a map key and in equality once its server id is written in. Objects built here often
 * share ID instances with one another. Updates from the tail must then give an object a new ID
 * rather than write into a holder it shares. Tail JSON is decoded with Gson into the generated
 * schemas, turned into UI objects through convertCreateToGet and applied with updateFrom.
 */
package com.dormerix.timer.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.GetEventUpdateSchema;
import com.dormerix.model.UpdatePenaltySchema;
import com.google.gson.Gson;

class ObjectsTest {
    @Test
    void localIdStaysAKeyWhenItsServerIdArrives() {
        // Two local IDs stay distinct both as IDs and as timing IDs.
        ID local = ID.createLocal();
        ID otherLocal = ID.createLocal();
        Map<ID, String> byId = new HashMap<>();
        byId.put(local, "class");

        assertNotEquals(local, otherLocal);
        assertNotEquals(local.toTimingID(), otherLocal.toTimingID());
        // Local IDs map to negative timing ids.
        assertTrue(local.toTimingID().id < 0);

        // The upload writes the server id into the shared holder.
        local.id = 77L;

        // Found after the id changed, so a local ID's hash must not depend on the id written in.
        assertEquals("class", byId.get(local));
        // Once it has a server id, the local ID equals a plain ID of that value and not of any
        // other.
        assertEquals(new ID(77L), local);
        assertEquals(77L, local.toTimingID().id);
        assertNotEquals(new ID(78L), local);
    }

    /**
     * A cone made here holds its run's and entry's own IDs (as PenaltyManager and TimesTable make
     * it). Another station moving it to entry 7 must not renumber entry 5 itself.
     */
    @Test
    void tailUpdateMovingAPenaltyLeavesTheEntryItSharedAnIdWith() {
        ID entry = new ID(5L);
        ID run = new ID(100L);
        // The cone holds the very run and entry holders passed in.
        UIPenalty cone = new UIPenalty(new ID(200L), new CreatePenaltySchema().type("cone").durationMs(2000), run, entry);

        cone.updateFrom(new UpdatePenaltySchema().type("cone").durationMs(2000).runResultId(100L).entryId(7L));

        // The shared entry holder keeps 5, while the cone now has its own ID of 7.
        assertEquals(5L, entry.id);
        assertEquals(7L, cone.getEntryId().id);
        // The update's run id is unchanged, so the cone keeps the same run holder.
        assertSame(run, cone.getRunResultId());
    }

    /** Tail JSON as the server sends it, applied through convertCreateToGet and updateFrom. */
    @Test
    void tailCreateAndUpdateOfEntryAndRun() {
        Gson gson = new Gson();
        GetEventUpdateSchema created = gson.fromJson("{\"id\": 1, \"type\": \"ENTRY_CREATED\", \"object_id\": 5,"
                + " \"data\": {\"entry_create\": {\"id\": 5, \"event_id\": 3, \"driver_name\": \"Ann Lee\","
                + " \"comp_class_id\": 11, \"vehicle_number\": 7, \"vehicle_number_display\": \"007\"}}}",
                GetEventUpdateSchema.class);
        assertEquals(GetEventUpdateSchema.TypeEnum.ENTRY_CREATED, created.getType());

        // The object id from the update envelope becomes the entry's id.
        UIEventEntry entry = new UIEventEntry(UIEventEntry.convertCreateToGet(
                created.getObjectId().longValue(), created.getData().getEntryCreate()));
        assertEquals(5L, entry.getId().id);
        assertEquals(new ID(11L), entry.getCompClassId());
        assertEquals("007", entry.getVehicleNumberDisplay());
        // The create JSON has no driver id, so it stays null.
        assertNull(entry.getDriverId());

        GetEventUpdateSchema updated = gson.fromJson("{\"id\": 2, \"type\": \"ENTRY_UPDATED\", \"object_id\": 5,"
                + " \"data\": {\"entry_update\": {\"id\": 5, \"event_id\": 3, \"driver_name\": \"Ann Lee\","
                + " \"comp_class_id\": 12, \"vehicle_number\": 8, \"paid_flag\": true}}}",
                GetEventUpdateSchema.class);
        entry.updateFrom(updated.getData().getEntryUpdate());
        assertEquals(new ID(12L), entry.getCompClassId());
        assertEquals(8, entry.getVehicleNumber());
        assertTrue(entry.isPaid());
        // toUpdate reads the updated class id back out.
        assertEquals(12L, entry.toUpdate().getCompClassId());

        // A run created here holds the entry's own ID; its create body follows the holder.
        UIRunResult run = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(3L), ID.createLocal());
        run.setDuration(61500);
        // toCreate reads the entry id from that holder when it is called, giving 5.
        assertEquals(5L, run.toCreate().getEntryId());

        // The same run as another station created it, then moved to another entry by the tail.
        GetEventUpdateSchema runCreated = gson.fromJson("{\"id\": 3, \"type\": \"RUN_RESULT_CREATED\", \"object_id\": 40,"
                + " \"data\": {\"run_result_create\": {\"event_id\": 3, \"entry_id\": 5, \"run_number\": 1,"
                + " \"duration_ms\": 61500, \"split_times\": [{\"ms\": 30000, \"t\": \"SPLIT_1\"}]}}}",
                GetEventUpdateSchema.class);
        UIRunResult tailed = new UIRunResult(UIRunResult.convertCreateToGet(
                runCreated.getObjectId().longValue(), runCreated.getData().getRunResultCreate()));
        // The tailed run's entry ID is a different holder but equal by value, 5.
        assertEquals(entry.getId(), tailed.getEntryId());
        assertEquals(30000, tailed.getSplitTimes().get(0).getMs());

        // The tailed run is made to share the entry's holder. The update below then moves it to
        // entry 9, which must leave the entry at 5.
        tailed.setEntryId(entry.getId());
        GetEventUpdateSchema runUpdated = gson.fromJson("{\"id\": 4, \"type\": \"RUN_RESULT_UPDATED\", \"object_id\": 40,"
                + " \"data\": {\"run_result_update\": {\"event_id\": 3, \"entry_id\": 9, \"run_number\": 1,"
                + " \"duration_ms\": 60100, \"state\": \"T\"}}}",
                GetEventUpdateSchema.class);
        tailed.updateFrom(runUpdated.getData().getRunResultUpdate());
        assertEquals(9L, tailed.getEntryId().id);
        assertEquals(5L, entry.getId().id);
        assertEquals(60100, tailed.getDurationMs());
        // State T marks the run tossed.
        assertTrue(tailed.isTossed());
        assertEquals(9L, tailed.toUpdate().getEntryId());
    }
}
