/*
 * Feeds timing events to a TimingManager through a TimingInterface whose startListening is reduced
 * to returning true, then checks the queued UIRunResult rows the manager changes. Each test queues
 * cars through AppEvent.newRunResult on the FX thread and then pulses events stamped with chosen
 * whenMs values. Durations and splits are read back as differences from the start stamp, so a
 * start at 1000 and a finish at 46000 give 45000. setUp registers the timer in DeviceHolder and
 * the config in GlobalState before the manager is built. The 10000 ms minTimeMS in that config is
 * the limit the below-minimum test runs against.
 */
package com.dormerix.timer.auto_timing;

import static com.dormerix.timer.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

/**
 * The manager pairing a timer's starts, splits and finishes onto queued cars. The timer here is a
 * bare TimingInterface with nothing attached; events go in through its handleNewTimingEvent.
 */
class TimingManagerTest {
    /**
     * Static because it is handed to FxTestSupport.start once in the static BeforeAll, so every
     * test shares one data directory.
     */
    @TempDir
    static Path dataDir;

    private EventState state;
    private TimingInterface timer;
    private TimingManager manager;

    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dataDir);
    }

    @BeforeEach
    void setUp() throws Exception {
        // A fresh state per test, so cars queued in one test are never seen by the next test's
        // manager.
        state = FxTestSupport.newState(5);
        var config = new AutoTimingConfig();
        config.type = TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
        config.minTimeMS = 10000;
        // Events reach the manager only through handleNewTimingEvent in pulse, never from a
        // device.
        timer = new TimingInterface(config, 115200) {
            @Override
            public boolean startListening() {
                return true;
            }
        };
        DeviceHolder.getInstance().set(config.type, timer);
        GlobalState.getInstance().autoTimingConfig = config;
        // Built last, after the timer and the config are registered, and on the FX thread.
        onFx(() -> manager = new TimingManager(state));
    }

    @AfterEach
    void tearDown() {
        timer.close();
    }

    /** A car queued as the Times table queues one. */
    private UIRunResult queue(int queueOrder) throws Exception {
        var run = new UIRunResult(ID.createLocal(), new CreateRunResultSchema().eventId(state.eventId), ID.createLocal());
        // Pending commit, state Q and a queue order are the fields that mark the run as a queued
        // car.
        run.isPendingCommit = true;
        run.setState("Q");
        run.setQueueOrder(queueOrder);
        onFx(() -> AppEvent.newRunResult(state, run, "from queued"));
        return run;
    }

    /**
     * whenMs is set before the event is handed over, since durations and splits are differences
     * between these stamps.
     */
    private void pulse(TimingEvent event, long whenMs) throws Exception {
        event.whenMs = whenMs;
        timer.handleNewTimingEvent(event);
        // An empty FX task run after the event, so assertions made after pulse come after any FX
        // work the event queued ahead of it.
        onFx(() -> { });
    }

    private static TimingEvent finish() {
        // The cast picks the Integer overload; a null value is what these tests send as a finish.
        return new TimingEvent((Integer) null);
    }

    @Test
    void startSplitAndFinishGoToTheFirstQueuedCar() throws Exception {
        // Queued out of order on purpose: the start must go to queue order 1, not to the car that
        // was queued first.
        var second = queue(2);
        var first = queue(1);

        pulse(TimingEvent.createStarted(), 1000);
        assertEquals("S", first.getState());
        assertEquals("Q", second.getState());

        // 21000 - 1000 = 20000 ms from the start, stored under the split's name.
        pulse(TimingEvent.createSplit(0, "SPLIT_1"), 21000);
        assertEquals(20000, first.getSplitTimes().get(0).getMs());
        assertEquals("SPLIT_1", first.getSplitTimes().get(0).getT());

        pulse(finish(), 46000);
        assertEquals(45000, first.getDurationMs());
        // A finished car loses its state code, while the car behind it stays queued with no time.
        assertNull(first.getState());
        assertNull(second.getDurationMs());
        assertEquals("Q", second.getState());
    }

    @Test
    void ignoringTheFinishPutsTheCarBackOnCourse() throws Exception {
        var car = queue(1);
        pulse(TimingEvent.createStarted(), 1000);
        pulse(finish(), 31000);

        // Drops the 30000 ms time and puts the car back on course with its queue order. The next
        // finish at 41000 is measured from the same start at 1000, giving 40000.
        onFx(() -> manager.requestIgnorePrevFinish());
        assertNull(car.getDurationMs());
        assertEquals("S", car.getState());
        assertEquals(1, car.getQueueOrder());

        pulse(finish(), 41000);
        assertEquals(40000, car.getDurationMs());
    }

    @Test
    void finishBelowMinTimeLeavesTheCarOnCourse() throws Exception {
        var car = queue(1);
        pulse(TimingEvent.createStarted(), 1000);

        // Only 5000 ms after the start, under the 10000 ms minimum, so the finish is dropped and
        // the car keeps running.
        pulse(finish(), 6000);
        assertNull(car.getDurationMs());
        assertEquals("S", car.getState());

        pulse(finish(), 16000);
        assertEquals(15000, car.getDurationMs());
    }

    @Test
    void clearAllStartsQueuesTheStartedCarsAgain() throws Exception {
        var first = queue(1);
        var second = queue(2);
        // A car saved as started before the program restarted.
        var startedBefore = queue(3);
        // Set by hand with no start event, so clearing must also cover cars the manager did not
        // start itself.
        startedBefore.setState("S");
        pulse(TimingEvent.createStarted(), 1000);
        pulse(TimingEvent.createStarted(), 2000);

        onFx(() -> manager.requestClearAllStarts());
        assertEquals("Q", first.getState());
        assertEquals("Q", second.getState());
        assertEquals("Q", startedBefore.getState());

        // With every car back in the queue, no car is on course to take this finish.
        pulse(finish(), 40000);
        assertNull(first.getDurationMs());
    }

    @Test
    void theRawTimeLogIsNotLeftOpen() throws Exception {
        Path fds = Path.of("/proc/self/fd");
        // /proc/self/fd exists only on systems such as Linux; elsewhere the test is skipped.
        assumeTrue(Files.isDirectory(fds));
        // The log is given one line first so there is something to count, and its real path is
        // what the fd links resolve to.
        Path log = Files.writeString(FileSystem.getFile("raw-times-" + state.eventId + ".jsonl").toPath(), "{}\n").toRealPath();

        // No car on course: the finish is logged as ignored, after counting the log's lines.
        pulse(finish(), 1000);

        try (var open = Files.list(fds)) {
            // Each entry under /proc/self/fd is a link to a file this process has open; none may
            // point at the log.
            assertTrue(open.noneMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(log);
                } catch (IOException e) {
                    return false;
                }
            }));
        }
    }
}
