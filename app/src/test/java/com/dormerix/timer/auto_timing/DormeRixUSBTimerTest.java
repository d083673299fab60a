package com.dormerix.timer.auto_timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.api.DefaultApi;
import com.dormerix.model.GetTimingEventSchema;
import com.dormerix.stubs.cloud.CloudStandIn;
import com.dormerix.timer.API;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.state.GlobalState;

/**
 * The timers' own events: lines from the base station, fed to the USB timer's line handler (no
 * serial port), and the phones' triggers the mobile timer reads from the cloud stand-in.
 */
class DormeRixUSBTimerTest {
    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dataDir);
    }

    @Test
    void pulseButtonAndDiagLinesBecomeEventsCommandsAndDiagnostics() throws Exception {
        var config = new AutoTimingConfig();
        config.type = TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
        var timer = new DormeRixUSBTimer(config);
        List<TimingEvent> events = new ArrayList<>();
        List<TimingCommand> commands = new ArrayList<>();
        List<TimerDiagnostic> diagnostics = new ArrayList<>();
        timer.timesEventBus.subscribe(events::add);
        timer.commandBus.subscribe(commands::add);
        timer.diagnosticsEventBus.subscribe(diagnostics::add);

        // Pulse lines read remote:kind:timestamp:seconds; the split line has an EVT prefix and a
        // split id. Each event's whenMs is taken from the timestamp field.
        timer.processMessage("Received: 7:START:1000:0");
        timer.processMessage("Received: EVT:7:SPLIT_1:21000:20.0");
        timer.processMessage("Received: 7:FINISH:46000:45.0");
        // The same remote and timestamp again is a repeat; a pulse without seconds is not a pulse.
        timer.processMessage("Received: 7:FINISH:46000:45.0");
        timer.processMessage("Received: 8:FINISH:47000");
        // A finish reset button press becomes an IGNORE_PREV_FINISH command, not an event.
        timer.processMessage("BTN:RESET_FINISH");
        // Expected to give timer type finish, reset reason 9, reset count 2 and a clock that is
        // not synced.
        timer.processMessage("DIAG:finish:rst=9,rc=2,sync=0");
        // Runs an empty task after whatever is already queued on the FX thread, so deliveries made
        // there reach the lists before they are checked.
        FxTestSupport.onFx(() -> { });

        assertEquals(3, events.size());
        assertEquals(TimingEvent.TimingEventType.START, events.get(0).type);
        assertEquals(1000, events.get(0).whenMs);
        assertEquals("SPLIT_1", events.get(1).splitId);
        assertEquals(21000, events.get(1).whenMs);
        assertEquals(TimingEvent.TimingEventType.FINISH, events.get(2).type);
        // The finish carries no run time even though its line has 45.0. Only its timestamp is
        // kept.
        assertNull(events.get(2).ms);
        assertEquals(46000, events.get(2).whenMs);
        assertEquals("Finish", events.get(2).toReadable());

        assertEquals(1, commands.size());
        assertEquals(TimingCommand.CommandType.IGNORE_PREV_FINISH, commands.get(0).type);

        assertEquals(1, diagnostics.size());
        assertEquals("finish", diagnostics.get(0).timerType);
        assertEquals(9, diagnostics.get(0).resetReason);
        assertEquals(2, diagnostics.get(0).resetCount);
        assertFalse(diagnostics.get(0).clockSynced);
        assertTrue(diagnostics.get(0).toReadable().contains("BROWNOUT"));
    }

    /** A phone's finish times the oldest start from the two triggers' own times. */
    @Test
    void mobileFinishTimesTheRunFromTheTriggers() throws Exception {
        // Kept because startCloud replaces API.instance, and put back in the outer finally.
        DefaultApi api = API.instance;
        CloudStandIn cloud = FxTestSupport.startCloud();
        try {
            // Stores the token that the trigger posts send in X-Token.
            FxTestSupport.signIn("mobile-test");
            var mobileConfig = new DormeRixMobileConfig();
            mobileConfig.startTriggerDeviceId = 1L;
            mobileConfig.finishTriggerDeviceId = 2L;
            // Saved before the timer is constructed. Device 1 is the start trigger and device 2
            // the finish trigger.
            mobileConfig.save();
            var config = new AutoTimingConfig();
            config.type = TimingDeviceType.SIDEWAYS_DATA_MOBILE;
            var timer = new DormeRixMobile(config);
            BlockingQueue<TimingEvent> events = new LinkedBlockingQueue<>();
            timer.timesEventBus.subscribe(events::add);
            timer.startListening();
            try {
                // The run time comes from the triggers' when values. A finish posted 17000 ms
                // after the start therefore gives ms 17000, whatever the posting delay.
                Instant start = Instant.now().plusSeconds(1);
                trigger(cloud.getPort(), 1, start);
                assertEquals(TimingEvent.TimingEventType.START, events.poll(10, TimeUnit.SECONDS).type);
                trigger(cloud.getPort(), 2, start.plusMillis(17_000));
                assertEquals(17_000, events.poll(10, TimeUnit.SECONDS).ms);
            } finally {
                timer.close();
            }
        } finally {
            API.instance = api;
            cloud.stop();
        }
    }

    /** The phone's own call. */
    static private void trigger(int port, long device, Instant when) throws Exception {
        // Posts JSON with event_id 1 and the instant's ISO-8601 text as when. The response is
        // discarded, so a refused post shows only as a missing event.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/devices/" + device + "/timing-events"))
                .header("X-Token", GlobalState.getInstance().token).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"event_id\": 1, \"when\": \"" + when + "\"}")).build(), HttpResponse.BodyHandlers.discarding());
    }

    /** Every phone trigger counts, however many one poll reads, in the order they happened, also after a failed poll. */
    @Test
    void mobileTakesEveryTriggerOfAPollInTheOrderTheyHappened() throws Exception {
        DefaultApi api = API.instance;
        CloudStandIn cloud = FxTestSupport.startCloud();
        try {
            FxTestSupport.signIn("mobile-test");
            var config = new AutoTimingConfig();
            config.type = TimingDeviceType.SIDEWAYS_DATA_MOBILE;
            config.debounceTimeMS = 1000;
            var timer = new DormeRixMobile(config);
            timer.mobileConfig.startTriggerDeviceId = 1L;
            timer.mobileConfig.finishTriggerDeviceId = 2L;
            BlockingQueue<TimingEvent> events = new LinkedBlockingQueue<>();
            timer.timesEventBus.subscribe(events::add);
            String token = GlobalState.getInstance().token;
            // The first poll is refused.
            GlobalState.getInstance().token = "expired";
            timer.startListening();
            try {
                Thread.sleep(3000);
                GlobalState.getInstance().token = token;
                Instant start = Instant.now().plusSeconds(1);
                // Two starts, then two finishes posted before a later start, all in one poll.
                trigger(cloud.getPort(), 1, start);
                trigger(cloud.getPort(), 1, start.plusMillis(5_000));
                trigger(cloud.getPort(), 2, start.plusMillis(20_000));
                trigger(cloud.getPort(), 2, start.plusMillis(25_000));
                trigger(cloud.getPort(), 1, start.plusMillis(26_000));
                List<String> readable = new ArrayList<>();
                TimingEvent event;
                // Reads until five events arrive or no event comes for ten seconds.
                while (readable.size() < 5 && (event = events.poll(10, TimeUnit.SECONDS)) != null) {
                    readable.add(event.type + " " + event.ms);
                }
                // Each finish times the oldest waiting start: 20000 - 0 = 20000 and 25000 - 5000 =
                // 20000. The start at 26000 comes last because it happened after both finishes.
                assertEquals(List.of("START null", "START null", "FINISH 20000", "FINISH 20000", "START null"), readable);
            } finally {
                timer.close();
            }
        } finally {
            API.instance = api;
            cloud.stop();
        }
    }

    /** A debounced finish leaves its start first in the queue, and an ignored finish puts its start back there. */
    @Test
    void mobileStartKeepsItsPlaceAfterADebouncedOrIgnoredFinish() throws Exception {
        var config = new AutoTimingConfig();
        config.type = TimingDeviceType.SIDEWAYS_DATA_MOBILE;
        config.debounceTimeMS = 2000;
        var timer = new DormeRixMobile(config);
        timer.mobileConfig.startTriggerDeviceId = null;
        timer.mobileConfig.finishTriggerDeviceId = null;
        List<Integer> times = new ArrayList<>();
        timer.timesEventBus.subscribe(event -> times.add(event.ms));
        timer.startListening();
        try {
            long start = System.currentTimeMillis();
            // Starts at 0, 5000 and 10000 ms after start. Each is published as an event with no
            // run time.
            for (long ms : new long[] {0, 5_000, 10_000}) {
                timer.triggerStart(new GetTimingEventSchema().id(ms).eventId(1L).when(Instant.ofEpochMilli(start + ms).toString()));
            }
            // Traced with debounce 2000. The finish at 20000 times start 0 (20000). The one at
            // 20500 is debounced and leaves start 5000 first. 25000 times start 5000 (20000). The
            // ignore command puts start 5000 back, and 27000 then times it again (22000).
            timer.triggerFinish(new GetTimingEventSchema().id(1L), start + 20_000, true);
            timer.triggerFinish(new GetTimingEventSchema().id(2L), start + 20_500, true);
            timer.triggerFinish(new GetTimingEventSchema().id(3L), start + 25_000, false);
            // Ignores the previous finish, which should put its start back at the head of the
            // queue.
            timer.commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_FINISH, new TimingEvent(null, null, 1L, TimingEvent.TimingEventType.FINISH)));
            timer.triggerFinish(new GetTimingEventSchema().id(4L), start + 27_000, false);
            // Lets deliveries queued on the FX thread finish before the list is compared.
            FxTestSupport.onFx(() -> { });
            assertEquals(Arrays.asList(null, null, null, 20_000, 20_000, 22_000), times);
        } finally {
            timer.close();
        }
    }
}
