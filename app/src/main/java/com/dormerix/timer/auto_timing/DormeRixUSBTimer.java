package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

/**
 * Timed-test automation via the Sideways Data Base Station plugged
 * directly into the laptop's USB port.
 *
 * <h3>What it does</h3>
 * Opens a serial COM port (115200 baud), listens for timing
 * pulses from the base station ({@code Received: NNNNN:START:...} /
 * {@code Received: NNNNN:FINISH:...} / {@code Received: NNNNN:SPLIT_N:...}),
 * and passes a {@link TimingEvent} on via {@code handleNewTimingEvent}.
 * Status messages (display and split timer online/offline, diagnostics)
 * are published on their event buses.
 *
 * <p>Also forwards hardware-button presses from the Base Station
 * ({@code BTN:START}/{@code BTN:FINISH}/{@code BTN:RESET_START}/
 * {@code BTN:RESET_FINISH}) onto {@link TimingInterface#commandBus} as
 * the matching commands.</p>
 *
 * <p>When configured with displays + split timers, sends
 * formatted time values (e.g. {@code DIS:1:030500} for 3 min 5 sec) back
 * to the Base Station via serial so each display can show the
 * correct point's time.</p>
 */
public class DormeRixUSBTimer extends TimingInterface {
    /**
     * The whole line must match. Groups are remote id, START/FINISH/SPLIT_n, engine timestamp, and
     * seconds with an optional fraction. For example, "Received: EVT:12:FINISH:34567:61.25" gives
     * id 12, timestamp 34567 and 61.25 s.
     */
    static private final Pattern MESSAGE_PATTERN =
            Pattern.compile("Received: (?:EVT:)?(\\d+):(START|FINISH|SPLIT_\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    /** Minimum BS protocol version that supports timestamp sync. */
    static private final int MIN_VERSION_FOR_TIME_SYNC = 3;
    /**
     * 60 s between syncs. The first sync is sent immediately when a qualifying version line
     * arrives.
     */
    static private final long TIME_SYNC_INTERVAL_MS = 60_000L;

    /**
     * 0 means no accepted pulse yet. With a debounce set, the first pulse is compared against 0,
     * so it passes only if its timestamp is at least debounceTimeMS.
     */
    private long lastStartTime = 0;
    private long lastFinishTime = 0;
    /** Track processed event keys to prevent duplicates */
    private final Set<String> processedEvents = new HashSet<>();
    /** Buffer for accumulating serial bytes */
    private final List<Byte> serialBytes = new ArrayList<>(256);
    /** Tracks the most recent split delta (ms from START) per split ID */
    private final Map<String, Integer> lastSplitDeltas = new HashMap<>();

    private Callback<TimingCommand> commandCallback;

    /** Lock for serializing serial port writes across display commands */
    private final Object serialWriteLock = new Object();

    /** Periodic timestamp sync timer (null if base station too old or not connected) */
    private Timer timeSyncTimer;

    // ────────────────────────────────────────────────────────────────────
    // Construction + lifecycle
    // ────────────────────────────────────────────────────────────────────

    public DormeRixUSBTimer(AutoTimingConfig config) {
        super(config, 115200);
    }

    /**
     * Start listening on the configured port.
     *
     * @return {@code true} if the port was opened successfully.
     */
    @Override
    public boolean startListening() {
        // Drops any callback from an earlier startListening so commands are not handled twice.
        if (commandCallback != null)
            commandBus.unsubscribe(commandCallback);

        commandCallback = command -> {
            switch (command.type) {
                case CLEAR_ALL_STARTS -> {
                    // Resetting dedup keys, split deltas and last times keeps the next pulses from
                    // being treated as repeats or debounced against the cleared run. Locked like
                    // processMessage, which reads them on the serial thread.
                    synchronized (this) {
                        processedEvents.clear();
                        lastSplitDeltas.clear();
                        lastStartTime = 0;
                        lastFinishTime = 0;
                    }

                    handleMessage("All starts cleared");
                }

                case MANUAL_START -> {
                    // Manual and button starts are stamped with the laptop clock and share
                    // lastStartTime and the debounce with device pulses.
                    triggerStart(System.currentTimeMillis());
                }

                case MANUAL_FINISH -> {
                    triggerFinish(System.currentTimeMillis());
                }

                case MANUAL_SPLIT -> {
                    // A manual split without a split id is ignored.
                    if ((command.timingEvent != null) && (command.timingEvent.splitId != null))
                        triggerSplit(System.currentTimeMillis(), command.timingEvent.splitId);
                }

                default -> { /* ignore */ }
            }
        };
        commandBus.subscribe(commandCallback);

        var port = openPort();
        if (port == null)
            return false;

        PortHolder.getInstance().subscribeToPort(config.portPath, this);

        // Set before the startup commands; the sync task only sends while this is true.
        amListening = true;

        // Immediately query base station status so we don't wait for
        // the next heartbeat.
        sendSerialCommand("QUERY_STATUS");

        // Request protocol version so we know whether to send timestamp syncs
        sendSerialCommand("GET_VERSION");

        // Send saved sign delay to base station
        int delay = (config.signDelaySeconds != null) ? config.signDelaySeconds.intValue() : 0;
        // A null saved delay is sent as 0.
        sendSerialCommand("SET_SIGN_DELAY:" + delay);

        // Always true here, since a null port already returned false above.
        return (port != null);
    }

    @Override
    public void queryDeviceStatus() {
        sendSerialCommand("QUERY_STATUS");
    }

    @Override
    public void close() {
        super.close();
        // Cancels the periodic sync so no TIMESTAMP writes continue after close.
        stopTimeSync();

        if (commandCallback != null) {
            commandBus.unsubscribe(commandCallback);
            commandCallback = null;
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // Timestamp sync
    // ────────────────────────────────────────────────────────────────────

    /** Send current wall-clock time to the base station for RTC sync. */
    private void sendTimeSync() {
        sendBaseStationCommand("TIMESTAMP:" + System.currentTimeMillis());
    }

    /** Start periodic timestamp sync (base station must support it). */
    private void startTimeSync() {
        // Stopping first keeps repeated version lines from leaving two timers running.
        stopTimeSync();
        // A daemon thread, so the timer alone does not keep the JVM alive.
        timeSyncTimer = new Timer("usb-timer-clock-sync", true);
        timeSyncTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // While not listening, ticks are skipped but the timer keeps running until
                // stopTimeSync.
                if (amListening)
                    sendTimeSync();
            }
        }, TIME_SYNC_INTERVAL_MS, TIME_SYNC_INTERVAL_MS);
    }

    /** Stop periodic timestamp sync. */
    private void stopTimeSync() {
        if (timeSyncTimer != null) {
            timeSyncTimer.cancel();
            timeSyncTimer = null;
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // Serial event handling
    // ────────────────────────────────────────────────────────────────────

    /**
     * Handle serial data events from {@link PortHolder}.  Accumulates bytes
     * and processes complete lines on newline.
     */
    @Override
    public void handleSerialEvent(SerialPortEvent event) {
        var port = PortHolder.getInstance().get(config.portPath);

        if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
            handleClosed();

            return;
        }
        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
            return;

        try {
            var availableBytes = port.bytesAvailable();
            // 1024 is a read size only; numRead bounds the loop, and a negative result processes
            // nothing.
            if (availableBytes < 0)
                // bytesAvailable() can return -1, handle it
                availableBytes = 1024;
            var buffer = new byte[availableBytes];
            var numRead = port.readBytes(buffer, buffer.length);

            // Bytes accumulate across events, so a line split over several reads is joined before
            // processing.
            for (var i = 0; i < numRead; i++) {
                serialBytes.add(buffer[i]);

                // Process on newline (or carriage return)
                if ((buffer[i] == '\n') || (buffer[i] == '\r')) {
                    if (! serialBytes.isEmpty()) {
                        // Convert accumulated bytes to string
                        var msgBytes = new byte[serialBytes.size() - 1]; // Exclude newline
                        // Copies all but the last byte, which is the \r or \n that ended the line.
                        for (var j = 0; j < msgBytes.length; j++)
                            msgBytes[j] = serialBytes.get(j);

                        // Decoded with the platform default charset; trim drops stray whitespace
                        // or carriage returns.
                        var message = new String(msgBytes).trim();

                        // A CRLF ends the line at \r. The following \n then forms a one-byte
                        // buffer that trims to empty and is skipped here.
                        if (! message.isEmpty())
                            processMessage(message);

                        // Clear buffer for next message
                        serialBytes.clear();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.log("DormeRixUSBTimer", "Error processing serial data: " + e.getMessage());
            e.printStackTrace();
            // The partial line and the rest of this read are lost, so the next line starts clean.
            serialBytes.clear(); // Clear buffer on error
        }
    }

    /**
     * Parse a complete newline-terminated line from the base station.
     * START/FINISH/SPLIT pulses become {@link TimingEvent}s;
     * BTN: lines route to {@link #commandBus} as button presses;
     * status lines go to their event buses; anything unknown is logged.
     */
    synchronized void processMessage(String message) {
        Logger.log("DormeRixUSBTimer", "Received message: " + message);
        // Every line goes to the raw bus before any parsing, noise lines included.
        Platform.runLater(() -> rawMessagesEventBus.publish(message));

        // ── SDBS:VERSION — base station protocol version ──
        if (message.startsWith("SDBS:VERSION:")) {
            // Expected form is "SDBS:VERSION:<n>[:...]". For example, "SDBS:VERSION:3:DISPLAY"
            // gives protocol 3 and display true. A bad number keeps the previous version, but the
            // display flag and the sync decision still run.
            var rest = message.substring("SDBS:VERSION:".length());
            var parts = rest.split(":");
            try {
                baseStationProtocolVersion = Integer.parseInt(parts[0].trim());
            } catch (NumberFormatException e) {
                Logger.log("DormeRixUSBTimer", "Bad version line: " + message);
            }
            baseStationHasDisplay = rest.contains("DISPLAY");
            Logger.log("DormeRixUSBTimer",
                    "Base station protocol v" + baseStationProtocolVersion
                    + ", display=" + baseStationHasDisplay);
            Platform.runLater(() -> baseStationDisplayEventBus.publish(baseStationHasDisplay));

            // Start or stop timestamp sync based on protocol version
            if (baseStationProtocolVersion >= MIN_VERSION_FOR_TIME_SYNC) {
                // One immediate sync, then one every TIME_SYNC_INTERVAL_MS.
                sendTimeSync();
                startTimeSync();
            } else {
                stopTimeSync();
            }

            return;
        }

        // ── BTN: hardware button presses from the Base Station ──
        if (message.startsWith("BTN:")) {
            var buttonName = message.substring("BTN:".length());
            // An unknown button name maps to null and is only logged.
            TimingCommand.CommandType type = switch (buttonName) {
                case "START"        -> TimingCommand.CommandType.MANUAL_START;
                case "FINISH"       -> TimingCommand.CommandType.MANUAL_FINISH;
                case "RESET_START"  -> TimingCommand.CommandType.IGNORE_PREV_START;
                case "RESET_FINISH" -> TimingCommand.CommandType.IGNORE_PREV_FINISH;
                default             -> null;
            };
            if (type != null) {
                // Goes back through commandBus, so START and FINISH presses reach the command
                // callback set up in startListening.
                Platform.runLater(() -> commandBus.publish(new TimingCommand(type)));
            } else {
                Logger.log("DormeRixUSBTimer", "Unknown BTN message: " + message);
            }

            return;
        }

        // ── DIAG: timer diagnostic from the Base Station ──
        if (message.startsWith("DIAG:")) {
            var diag = TimerDiagnostic.parse(message);
            if (diag == null) {
                Logger.log("DormeRixUSBTimer", "Bad diag line: " + message);
                return;
            }
            Platform.runLater(() -> diagnosticsEventBus.publish(diag));

            return;
        }

        // ── DISP_ONLINE/DISP_OFFLINE — display status ──
        if (message.startsWith("DISP_ONLINE:")) {
            var displayId = message.substring("DISP_ONLINE:".length());
            Logger.log("DormeRixUSBTimer", "Display online: " + displayId
                    + " (displayStatusEventBus subscribers: " + displayStatusEventBus.size() + ")");

            // Ensure this display is in the config (auto-add if not present)
            if (config.displayConfig == null)
                config.displayConfig = new DisplayConfig();
            // An unknown display is added as FINISH so it shows finish times. This changes the
            // config in memory only.
            var alreadyKnown = config.displayConfig.displays.stream()
                    .anyMatch(e -> displayId.equals(e.displayId));
            if (! alreadyKnown) {
                config.displayConfig.displays.add(new DisplayConfig.DisplayEntry(
                        displayId, DisplayConfig.DisplayRole.FINISH, null, null));
                Logger.log("DormeRixUSBTimer", "Auto-added display " + displayId + " to config as FINISH");
            }

            Platform.runLater(() -> displayStatusEventBus.publish(
                    new DisplayStatus(displayId, true, DisplayStatus.StatusType.DISPLAY)));

            return;
        }
        if (message.startsWith("DISP_OFFLINE:")) {
            var displayId = message.substring("DISP_OFFLINE:".length());
            Logger.log("DormeRixUSBTimer", "Display offline: " + displayId);
            Platform.runLater(() -> displayStatusEventBus.publish(
                    new DisplayStatus(displayId, false, DisplayStatus.StatusType.DISPLAY)));

            return;
        }

        // ── SPLIT_ONLINE/SPLIT_OFFLINE — split timer status ──
        if (message.startsWith("SPLIT_ONLINE:")) {
            // Split timers share the display status bus and are told apart by StatusType.
            var timerId = message.substring("SPLIT_ONLINE:".length());
            Logger.log("DormeRixUSBTimer", "Split timer online: " + timerId);
            Platform.runLater(() -> displayStatusEventBus.publish(
                    new DisplayStatus(timerId, true, DisplayStatus.StatusType.SPLIT_TIMER)));

            return;
        }
        if (message.startsWith("SPLIT_OFFLINE:")) {
            var timerId = message.substring("SPLIT_OFFLINE:".length());
            Logger.log("DormeRixUSBTimer", "Split timer offline: " + timerId);
            Platform.runLater(() -> displayStatusEventBus.publish(
                    new DisplayStatus(timerId, false, DisplayStatus.StatusType.SPLIT_TIMER)));

            return;
        }

        // ── Display acknowledgments (not timing events) ──
        if (message.startsWith("DISP_ACK")) {
            Logger.log("DormeRixUSBTimer", "Display ACK: " + message);

            return;
        }

        // ── DISP_TIMEOUT: no ACK received from display ──
        if (message.startsWith("DISP_TIMEOUT:")) {
            var displayId = message.substring("DISP_TIMEOUT:".length());
            Logger.log("DormeRixUSBTimer", "WARNING: Display command timed out for " + displayId);
            Platform.runLater(() -> messagesEventBus.publish(
                    "Display " + displayId + " command timed out"));

            return;
        }

        // ── Timing pulses: START / FINISH / SPLIT_N ──
        var matcher = MESSAGE_PATTERN.matcher(message);
        // Must run before the noise filter below, because pulse lines also start with "Received:
        // ".
        if (matcher.matches()) {
            var idStr = matcher.group(1); // Remote ID
            var eventType = matcher.group(2); // START, FINISH or SPLIT_N
            var timestampStr = matcher.group(3); // Engine timestamp when event occurred
            // Used only for logging. Triggers are driven by the engine timestamp, not by this
            // value.
            var timeInSeconds = matcher.group(4); // Time value (for FINISH)

            try {
                var remoteId = Long.parseLong(idStr);
                var eventTimestamp = Long.parseLong(timestampStr);
                var time = Double.parseDouble(timeInSeconds);
                // Truncates toward zero: 61.25 becomes 61250, and a value just under a whole
                // millisecond in binary loses that millisecond.
                var timeMS = (int) (time * 1000);

                // Create event key for deduplication
                var eventKey = remoteId + ":" + eventTimestamp;

                // Check if we've already processed this event
                if (processedEvents.contains(eventKey)) {
                    // The key is remote id plus engine timestamp, whatever the pulse type. For
                    // example, a resent "12:34567" is dropped even if the second copy is labelled
                    // differently.
                    Logger.log("DormeRixUSBTimer", "Ignoring duplicate event: " + eventKey);

                    return;
                }
                // Remembered before dispatch, so a pulse later rejected by debounce still blocks
                // its repeats. Keys accumulate until CLEAR_ALL_STARTS.
                processedEvents.add(eventKey);

                if ("START".equals(eventType)) {
                    Logger.log("DormeRixUSBTimer", "Start event received at " + eventTimestamp + " for id " + remoteId);
                    triggerStart(eventTimestamp);
                } else if ("FINISH".equals(eventType)) {
                    Logger.log("DormeRixUSBTimer", "Finish event received: " + timeMS + "ms (" + time + "s) for id " + remoteId);
                    triggerFinish(eventTimestamp);
                } else if (eventType.startsWith("SPLIT_")) {
                    Logger.log("DormeRixUSBTimer", "Split event received: " + eventType + " at " + eventTimestamp + " for id " + remoteId);
                    // The split id passed on is the full "SPLIT_n" text from the line.
                    triggerSplit(eventTimestamp, eventType);
                }
            } catch (NumberFormatException e) {
                // The regex guarantees digits, so this only catches values too long for a long.
                // The key is never added in that case.
                Logger.log("DormeRixUSBTimer", "Error parsing values from message: " + message);
            }

            return;
        }

        // ── Audit trail and noise lines (not timing events) ──
        if (message.startsWith("Received: ") || message.startsWith("Broadcasting: ") ||
            message.startsWith("TX result: ") || message.startsWith("Sending ACK: ") ||
            message.startsWith("ACK transmit result: ") || message.startsWith("TX display cmd") ||
            message.startsWith("Queued display") || message.startsWith("Replaced pending") ||
            message.startsWith("Ignoring unknown packet: ")) {

            // A "Received: " line that did not match the pulse pattern ends up here and is dropped
            // without logging.
            return;
        }

        // ── Unknown/other messages ──
        Logger.log("DormeRixUSBTimer", "Unknown message format: " + message);
    }

    // ────────────────────────────────────────────────────────────────────
    // Triggers
    // ────────────────────────────────────────────────────────────────────

    /**
     * Create a {@link TimingEvent} for a START pulse and pass it on.
     * Honors {@link AutoTimingConfig#debounceTimeMS}.
     *
     * @param eventTimestamp the engine timestamp when the event occurred
     */
    private synchronized void triggerStart(long eventTimestamp) {
        // Check if enough time has elapsed since last start (debouncing)
        if ((config.debounceTimeMS != null) && (config.debounceTimeMS > (eventTimestamp - lastStartTime))) {
            // Compared against the last accepted start; rejected pulses do not move lastStartTime.
            // A null debounce disables the check. For example, debounce 500, last 10000, new
            // 10300: 500 > 300, so the pulse is ignored.
            handleMessage("Extra start ignored - less than debounce.");
        } else {
            var event = TimingEvent.createStarted();
            event.whenMs = eventTimestamp; // Store when the event occurred (engine clock)
            handleNewTimingEvent(event);
            lastStartTime = eventTimestamp;

            // Play sound on J-FX thread
            Platform.runLater(() -> playSound(1.0));
        }
    }

    /**
     * Create a {@link TimingEvent} for a FINISH pulse and pass it on.
     * Honors {@link AutoTimingConfig#debounceTimeMS}.
     *
     * @param eventTimestamp the engine timestamp when the event occurred
     */
    private synchronized void triggerFinish(long eventTimestamp) {
        // Check if enough time has elapsed since last finish (debouncing)
        // IMPORTANT: Use eventTimestamp, not System.currentTimeMillis() since we're processing
        // buffered messages that arrived in bursts
        if ((config.debounceTimeMS != null) && (config.debounceTimeMS > (eventTimestamp - lastFinishTime))) {
            handleMessage("Extra finish ignored - less than debounce.");
        } else {
            // The cast picks the constructor overload. A finish event carries no duration here,
            // only whenMs.
            var event = new TimingEvent((Integer) null);
            event.whenMs = eventTimestamp; // Store when the event occurred (engine clock)
            handleNewTimingEvent(event);
            lastFinishTime = eventTimestamp;
            Platform.runLater(() -> playSound(0.6));
        }
    }

    /**
     * Create a {@link TimingEvent} for a SPLIT pulse and pass it on.
     *
     * @param eventTimestamp the engine timestamp when the event occurred
     * @param splitId        the split timer identifier (e.g. "SPLIT_1")
     */
    private void triggerSplit(long eventTimestamp, String splitId) {
        // Splits start with duration 0 and rely on whenMs. They are never debounced and never
        // touch lastStartTime or lastFinishTime.
        var event = TimingEvent.createSplit(0, splitId);
        event.whenMs = eventTimestamp;
        handleNewTimingEvent(event);

        // Play sound on J-FX thread
        Platform.runLater(() -> playSound(0.8));
    }

    // ────────────────────────────────────────────────────────────────────
    // TimeSender — send times to displays via the base station
    // ────────────────────────────────────────────────────────────────────

    @Override
    public void sendTimeToDisplays(int timeMs, String point) {
        var displayConfig = config.displayConfig;
        if ((displayConfig == null) || (displayConfig.displays == null))
            return;

        for (var entry : displayConfig.displays) {
            int valueMs = timeMs;
            boolean matches = false;

            if ("FINISH".equals(point) && (entry.role == DisplayConfig.DisplayRole.FINISH)) {
                matches = true;
            } else if ((entry.role == DisplayConfig.DisplayRole.SPLIT) && point.equals(entry.splitTimerId)) {
                matches = true;
                // For a display based on another split, the gap since that split is shown. For
                // example, SPLIT_1 at 20000 and SPLIT_2 at 45000 give 25000.
                if ((entry.basedOn != null) && !entry.basedOn.equals("START")) {
                    // Show elapsed between split points instead of cumulative
                    var priorMs = lastSplitDeltas.get(entry.basedOn);
                    // If the base split has not been seen this run, the cumulative time is shown
                    // instead.
                    if (priorMs != null)
                        valueMs = timeMs - priorMs;
                }
            }

            if (matches) {
                // Format as MMSScc (minutes, seconds, hundredths)
                var timeStr = formatTimeForDisplay(valueMs);
                var command = "DIS:" + entry.displayId + ":" + timeStr;
                Logger.log("DormeRixUSBTimer", "Sending display command: " + command);
                sendSerialCommand(command);
            }
        }

        // Track deltas for dependent display propagation
        if ("FINISH".equals(point)) {
            // Cleared on FINISH so the next run never subtracts old splits. Recorded after the
            // loop, so no display subtracts the value just sent.
            lastSplitDeltas.clear();
        } else {
            lastSplitDeltas.put(point, timeMs);
        }
    }

    /**
     * Format minutes, seconds, and hundredths as MMSScc for display.
     * Example: 185 seconds = "030500" (3 min 5 sec, 0 hundredths)
     *
     * @param ms  Time in milliseconds
     * @return    Formatted time string (MMSScc)
     */
    static String formatTimeForDisplay(int ms) {
        // Negatives clamp to 0, hundredths are truncated, and minutes are not capped. For example,
        // 61257 ms gives "010125", and 100 minutes or more gives extra digits.
        if (ms < 0) ms = 0;

        int hs = (ms / 10) % 100;
        int s = (ms / 1000) % 60;
        int m = (ms / 1000) / 60;

        return String.format("%02d%02d%02d", m, s, hs);
    }

    // ────────────────────────────────────────────────────────────────────
    // Serial command sending (serialized by serialWriteLock)
    // ────────────────────────────────────────────────────────────────────

    /** Write a command string to the serial port with a trailing newline. */
    private void sendSerialCommand(String command) {
        // Commands come from the FX thread, the sync timer and the serial thread. The lock keeps
        // their bytes from interleaving on the port.
        synchronized (serialWriteLock) {
            try {
                var port = PortHolder.getInstance().get(config.portPath);
                if ((port != null) && port.isOpen()) {
                    // Each command is newline-terminated and encoded with the platform default
                    // charset.
                    var data = (command + "\n").getBytes();
                    port.writeBytes(data, data.length);
                } else {
                    Logger.log("DormeRixUSBTimer", "Cannot send display command - port not open");
                }
            } catch (Exception e) {
                Logger.log("DormeRixUSBTimer", "Error sending serial command: " + e.getMessage());
            }
        }
    }

    @Override
    public void sendBaseStationCommand(String command) {
        // Base station commands share the locked write path with display commands.
        sendSerialCommand(command);
    }
}
