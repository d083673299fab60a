package com.dormerix.timer.auto_timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lines from the base station, fed to the USB timer's line handler (no serial port).
 */
class DormeRixUSBTimerTest {
    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startFx() throws Exception {
        TimingManagerTest.startFx(dataDir);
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

        timer.processMessage("Received: 7:START:1000:0");
        timer.processMessage("Received: EVT:7:SPLIT_1:21000:20.0");
        timer.processMessage("Received: 7:FINISH:46000:45.0");
        // The same remote and timestamp again is a repeat; a pulse without seconds is not a pulse.
        timer.processMessage("Received: 7:FINISH:46000:45.0");
        timer.processMessage("Received: 8:FINISH:47000");
        timer.processMessage("BTN:RESET_FINISH");
        timer.processMessage("DIAG:finish:rst=9,rc=2,sync=0");
        TimingManagerTest.onFx(() -> { });

        assertEquals(3, events.size());
        assertEquals(TimingEvent.TimingEventType.START, events.get(0).type);
        assertEquals(1000, events.get(0).whenMs);
        assertEquals("SPLIT_1", events.get(1).splitId);
        assertEquals(21000, events.get(1).whenMs);
        assertEquals(TimingEvent.TimingEventType.FINISH, events.get(2).type);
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
}
