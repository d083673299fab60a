/*
 * Tests uploading, downloading and tailing an event against the cloud API started in start(). The
 * tests go through the same windows and request classes that the program uses. start launches FX
 * with a temporary directory, starts the cloud, keeps API.instance as cloudApi so it can be put
 * back after a test points the API elsewhere, and signs in as "sync-test"; stop shuts the cloud
 * down after all tests. The upload and download helpers turn the asynchronous calls into futures
 * that end within 20 s and give true on success. Events 1 and 2 come from the cloud with data,
 * while the cloud has no event 5, so creates for event 5 fail.
 */
package com.dormerix.timer.state;

import static com.dormerix.timer.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;

import com.dormerix.api.DefaultApi;
import com.dormerix.model.CreateEventEntrySchema;
import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.stubs.cloud.CloudStandIn;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.windows.DownloadWindow;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timer.windows.UploadWindow;

/**
 * Upload, download and tail against the cloud stand-in.
 */
class SyncTest {
    @TempDir
    static Path dataDir;
    /**
     * Shared by all tests and stopped in stop().
     */
    static CloudStandIn cloud;
    /**
     * Kept so that a test that points API.instance at another port can put it back.
     */
    static DefaultApi cloudApi;

    @BeforeAll
    static void start() throws Exception {
        FxTestSupport.start(dataDir);
        cloud = FxTestSupport.startCloud();
        cloudApi = API.instance;
        FxTestSupport.signIn("sync-test");
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    /**
     * Uploads through the upload window, as MainWindow does, and waits for the end by joining that
     * upload; true when it succeeded.
     */
    static boolean upload(EventState state, List<String> messages) throws Exception {
        // The future is completed only by the listener below, with true on success and false on
        // failure.
        CompletableFuture<Boolean> ended = new CompletableFuture<>();
        AppRequestCallback listener = new AppRequestCallback() {
            @Override
            public void sendMessage(String message) {
                messages.add(message);
            }

            @Override
            public void failed() {
                ended.complete(false);
            }

            @Override
            public void success() {
                ended.complete(true);
            }
        };
        // The window's upload is started first, with closing as its end action, and the listener
        // is then attached through AppStateUploadRequest.upload.
        onFx(() -> {
            UploadWindow window = new UploadWindow(state);
            window.upload("Upload Success - Close", window::close);
            AppStateUploadRequest.upload(state, listener);
        });
        // If the upload does not end within 20 s, get throws a timeout and the test fails.
        return ended.get(20, TimeUnit.SECONDS);
    }

    static boolean download(EventState state) throws Exception {
        CompletableFuture<Boolean> ended = new CompletableFuture<>();
        // The download completes the future with its result, true on success.
        onFx(() -> new DownloadWindow(state).download(ended::complete, true));
        return ended.get(20, TimeUnit.SECONDS);
    }

    /** A new local entry with one run, and a cone on that run, recorded as local changes. */
    static UIPenalty addEntryRunAndCone(EventState state, String driver, int number) {
        // Each object starts with a local ID. The run refers to the entry's ID and the cone to
        // both IDs, so the server ids written in by an upload reach every reference. Three changes
        // are recorded.
        UIEventEntry entry = new UIEventEntry(ID.createLocal(),
                new CreateEventEntrySchema().driverName(driver).vehicleNumber(number).vehicleNumberDisplay(String.valueOf(number)), null);
        AppEvent.newEventEntry(state, entry);
        UIRunResult run = new UIRunResult(entry.getId(),
                new CreateRunResultSchema().runNumber(1).durationMs(51234).when("2026-04-18T10:00:00-04:00"), ID.createLocal());
        AppEvent.newRunResult(state, run);
        UIPenalty cone = new UIPenalty(ID.createLocal(), new CreatePenaltySchema().type("cone").durationMs(2000), run.getId(), entry.getId());
        AppEvent.newPenalty(state, cone);
        return cone;
    }

    @Test
    void newEntryWithRunAndPenaltyUploadsAndComesBackOnDownloadWithServerIds() throws Exception {
        EventState state = FxTestSupport.newState(1);
        AtomicReference<UIPenalty> cone = new AtomicReference<>();
        // The AtomicReference carries the cone out of the FX lambda.
        onFx(() -> cone.set(addEntryRunAndCone(state, "Dana Cole", 77)));
        UIEventEntry entry = state.entries.get(0);
        UIRunResult run = state.runResults.get(0);

        // A download before the upload keeps the three pending objects.
        assertTrue(download(state));
        // The same local objects stay in the lists after the download, still with three changes
        // pending.
        assertTrue(state.entries.contains(entry) && state.runResults.contains(run) && state.penalties.contains(cone.get()));
        assertEquals(3, state.getUnsavedDataEventCount());

        assertTrue(upload(state, new CopyOnWriteArrayList<>()));
        // After the upload, nothing is pending and the entry, run and cone all have server ids.
        assertEquals(0, state.getUnsavedDataEventCount());
        Long entryId = entry.getId().id;
        Long runId = run.getId().id;
        assertNotNull(entryId);
        assertNotNull(runId);
        assertNotNull(cone.get().getId().id);

        // A second state for event 1 downloads from the cloud. The objects are found by server id,
        // and their links must point at the server ids, not the local ones.
        EventState other = FxTestSupport.newState(1);
        assertTrue(download(other));
        UIEventEntry entryThere = EventState.findById(other.entries, new ID(entryId), UIEventEntry::getId);
        assertEquals("Dana Cole", entryThere.getRawDriverName());
        UIRunResult runThere = EventState.findById(other.runResults, new ID(runId), UIRunResult::getId);
        assertEquals(entryId, runThere.getEntryId().id);
        // The cone's ID object now holds its server id, so it can be used to look the cone up
        // directly.
        UIPenalty coneThere = EventState.findById(other.penalties, cone.get().getId(), UIPenalty::getId);
        assertEquals(runId, coneThere.getRunResultId().id);
        assertEquals(entryId, coneThere.getEntryId().id);
        // The download also sets the point from which the tail goes on.
        assertNotNull(other.lastTailedId);
    }

    @Test
    void deleteUploads() throws Exception {
        EventState state = FxTestSupport.newState(1);
        assertTrue(download(state));
        UIEventEntry entry = state.entries.get(0);
        Long id = entry.getId().id;
        // The first downloaded entry is deleted locally, and the delete is recorded as a pending
        // change.
        onFx(() -> AppEvent.deleteEventEntry(state, entry));

        assertTrue(upload(state, new CopyOnWriteArrayList<>()));
        assertEquals(0, state.getUnsavedDataEventCount());
        // The entry list read from the cloud for event 1 must no longer hold the deleted id.
        assertTrue(cloudApi.dormerixApiEntryApiListEventEntries(GlobalState.getInstance().deviceCode,
                GlobalState.getInstance().token, 1L).stream().noneMatch(e -> e.getId().equals(id)));
    }

    /**
     * An entry added and deleted again, then the program restarted: while its create does not go
     * through (the stand-in has no event 5), the delete stays pending with it rather than being
     * dropped, so the create is never sent alone later.
     */
    @Test
    void deleteAfterARestartWaitsForTheFailedCreateOfItsObject() throws Exception {
        // The create and the delete are recorded in event 5's log, and load then rebuilds both as
        // pending changes.
        EventState before = FxTestSupport.newState(5);
        onFx(() -> {
            UIEventEntry entry = new UIEventEntry(ID.createLocal(), new CreateEventEntrySchema().driverName("Wrong Car").vehicleNumber(5), null);
            AppEvent.newEventEntry(before, entry);
            AppEvent.deleteEventEntry(before, entry);
        });
        EventState restarted = EventState.load(5);

        // The create fails because the cloud has no event 5, so the upload fails and both changes
        // stay pending.
        assertFalse(upload(restarted, new CopyOnWriteArrayList<>()));
        assertEquals(2, restarted.getUnsavedDataEventCount());
    }

    /** A pending delete of add-on 2 hides only that add-on, not entry 2 or registration 2. */
    @Test
    void downloadLeavesOutOnlyTheKindOfObjectDeletedLocally() throws Exception {
        EventState state = FxTestSupport.newState(1);
        assertTrue(download(state));
        // The add-on with id 2 is picked. Entry 2 and registration 2 share that number but are
        // other kinds of object.
        UIRegistrationAddOn addOn = state.registrations.stream().flatMap(r -> r.getAddOns().stream())
                .filter(a -> a.getId().equals(new ID(2L))).findFirst().orElseThrow();
        onFx(() -> AppEvent.deleteRegistrationAddOn(state, addOn));

        // The second download keeps the locally deleted add-on out but brings back the entry and
        // the registration that have the same id.
        assertTrue(download(state));
        assertNotNull(state.getEntry(new ID(2L)));
        assertNotNull(EventState.findById(state.registrations, new ID(2L), UIRegistration::getId));
        assertTrue(state.registrations.stream().flatMap(r -> r.getAddOns().stream()).noneMatch(a -> a.getId().equals(new ID(2L))));
    }

    @Test
    void tailAppliesAChangeMadeByAnotherInstance() throws Exception {
        EventState first = FxTestSupport.newState(2);
        assertTrue(download(first));
        // The first instance's main window is started, and the test then waits for the other
        // station's change to reach this state.
        onFx(() -> new MainWindow(first).start());
        try {
            EventState second = FxTestSupport.newState(2);
            assertTrue(download(second));
            onFx(() -> addEntryRunAndCone(second, "Remote Driver", 808));
            // The second instance is another station: a station is not sent its own changes.
            String station = GlobalState.getInstance().deviceCode;
            // The upload is made under another device code so that it comes from another station.
            // The finally block puts the code back for the tests that follow.
            GlobalState.getInstance().deviceCode = "sync-test-2";
            try {
                assertTrue(upload(second, new CopyOnWriteArrayList<>()));
            } finally {
                GlobalState.getInstance().deviceCode = station;
            }
            // The server id that the upload gave to the entry with number 808.
            Long remoteId = second.entries.stream().filter(e -> e.getVehicleNumber() == 808).findFirst().get().getId().id;

            // The entry and its run may come in different tail batches.
            AtomicReference<UIEventEntry> seen = new AtomicReference<>();
            AtomicReference<Integer> runs = new AtomicReference<>(0);
            // The test polls every 100 ms, at most 150 times (15 s), until the entry shows a run.
            // The state is read on the FX thread.
            for (int i = 0; i < 150 && runs.get() == 0; i++) {
                Thread.sleep(100);
                onFx(() -> {
                    seen.set(EventState.findById(first.entries, new ID(remoteId), UIEventEntry::getId));
                    runs.set(seen.get() != null ? seen.get().getRunCount(first) : 0);
                });
            }
            assertEquals("Remote Driver", seen.get().getRawDriverName());
            assertEquals(1, runs.get());
        } finally {
            // Closing the owner stage ends the main window that was started above.
            onFx(() -> StageCloseManager.close(StageProvider.getOwnerStage()));
        }
    }

    @Test
    void unreachableServerLosesNothing() throws Exception {
        EventState state = FxTestSupport.newState(1);
        onFx(() -> addEntryRunAndCone(state, "Offline Driver", 9));
        UIEventEntry entry = state.entries.get(0);

        int closedPort;
        // The socket is bound and closed at once, which gives a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The API now points at the closed port until the finally block puts cloudApi back.
        API.instance = FxTestSupport.apiAt(closedPort);
        try {
            CompletableFuture<ServerAvailableChecker.ServerStatus> checked = new CompletableFuture<>();
            // The check reports through the callback and also leaves its result in the static
            // status field.
            ServerAvailableChecker.checkIsServerAvailable(checked::complete);
            assertEquals(ServerAvailableChecker.ServerStatus.NOT_AVAILABLE, checked.get(20, TimeUnit.SECONDS));
            assertEquals(ServerAvailableChecker.ServerStatus.NOT_AVAILABLE, ServerAvailableChecker.status);

            // The entry fails; its run and cone wait for it instead of going out without it.
            List<String> messages = new CopyOnWriteArrayList<>();
            assertFalse(upload(state, messages));
            // The run and the cone each send a message starting "Waiting", since they depend on
            // the entry that failed.
            assertEquals(2, messages.stream().filter(m -> m.startsWith("Waiting")).count());
            assertEquals(3, state.getUnsavedDataEventCount());
            // The entry still has no server id, and its three changes are still pending.
            assertNull(entry.getId().id);

            // The download fails, and the local entry list stays as it was.
            assertFalse(download(state));
            assertEquals(List.of(entry), state.entries);
        } finally {
            API.instance = cloudApi;
        }

        // With the API put back, the check reports the server available, and the same pending
        // changes then upload, giving the entry its server id.
        CompletableFuture<ServerAvailableChecker.ServerStatus> checked = new CompletableFuture<>();
        ServerAvailableChecker.checkIsServerAvailable(checked::complete);
        assertEquals(ServerAvailableChecker.ServerStatus.AVAILABLE, checked.get(20, TimeUnit.SECONDS));
        assertTrue(upload(state, new CopyOnWriteArrayList<>()));
        assertEquals(0, state.getUnsavedDataEventCount());
        assertNotNull(entry.getId().id);
    }

    /** Polls sent while an answer waits (here on a busy FX thread) repeat it: it is applied once. */
    @Test
    void tailAnswerRepeatedByTheNextPollIsAppliedOnce() throws Exception {
        EventState first = FxTestSupport.newState(2);
        assertTrue(download(first));
        onFx(() -> new MainWindow(first).start());
        List<AppEvent> added = new CopyOnWriteArrayList<>();
        Callback<AppEvent> listener = e -> {
            if (e.type == AppEvent.AppEventType.AddEntry && "Held Driver".equals(e.uiEventEntry.getRawDriverName())) added.add(e);
        };
        GlobalState.getInstance().eventBus.subscribe(listener);
        try {
            CompletableFuture<Void> busy = new CompletableFuture<>();
            // The task completes busy and then blocks the FX thread for 7 s. Waiting on busy makes
            // sure the block has begun before the entry is created.
            Platform.runLater(() -> {
                busy.complete(null);
                try {
                    Thread.sleep(7000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            busy.get(20, TimeUnit.SECONDS);
            // The entry is created straight in the cloud under the device code "sync-test-2", so
            // to this instance it is another station's change.
            cloudApi.dormerixApiEntryApiCreateEventEntry("sync-test-2", GlobalState.getInstance().token, 2L,
                    new CreateEventEntrySchema().driverName("Held Driver").vehicleNumber(909).vehicleNumberDisplay("909"));
            // Two or more polls answer while the FX thread is busy; then their answers are applied.
            Thread.sleep(8000);
            // This empty task runs after the queued tail answers, so by the time it returns they
            // have been applied.
            onFx(() -> { });
            // The listener heard one AddEntry for "Held Driver", and the state holds one entry
            // numbered 909.
            assertEquals(1, added.size());
            assertEquals(1, first.entries.stream().filter(e -> e.getVehicleNumber() == 909).count());
        } finally {
            // The listener is removed so it does not outlive this test.
            GlobalState.getInstance().eventBus.unsubscribe(listener);
            onFx(() -> StageCloseManager.close(StageProvider.getOwnerStage()));
        }
    }
}
