/*
 * Reads newline-terminated text from a shared serial port and turns timestamped START, FINISH and
 * SPLIT_n pulses, plus manual commands, into timing events, then writes formatted times back to
 * display units. handleSerialEvent assembles lines and processMessage sorts them. triggerStart,
 * triggerFinish and triggerSplit share a first-in, first-out queue of pending start times: each
 * finish consumes one and each split measures from one. Serial pulses are shifted onto the host
 * clock so they mix with manual triggers. startListening must run before commands are handled,
 * since it subscribes the command callback and registers with PortHolder; close undoes both.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.DormeRixApplication;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

public class DormeRixUSBTimer extends TimingInterface {
    private MediaPlayer mediaPlayer;
    private boolean audioAvailable = true;
    /**
     * Pending start times in host milliseconds, oldest at the head; triggerStart appends,
     * triggerFinish pops the head and triggerSplit only peeks at it.
     */
    private final LinkedList<Long> startTimes = new LinkedList<>();
    /**
     * Starts already consumed by a finish. IGNORE_PREV_FINISH moves the newest back to the head of
     * startTimes, so the next finish pairs with it again.
     */
    private final LinkedList<Long> usedStartTimes = new LinkedList<>();
    /**
     * Host time of the last accepted start; 0 means none yet, so the first start after
     * construction or a clear always passes the debounce check.
     */
    private long lastStartTime = 0;
    /**
     * Host time of the last finish counted for debounce, including a finish dropped for lack of a
     * start once some start has been seen.
     */
    private long lastFinishTime = 0;
    /**
     * Host clock minus device clock, taken at the first pulse. Pulses are moved onto the host
     * clock by it, so they pair and debounce with the manual triggers.
     */
    private Long deviceClockOffset;
    /**
     * Keys of the form id:timestamp already handled, so a repeated relay of the same pulse is
     * dropped; emptied only by CLEAR_ALL_STARTS.
     */
    private final Set<String> processedEvents = new HashSet<>();
    /**
     * Bytes of the line being assembled; it carries a partial line across serial events until a
     * line ending arrives.
     */
    private final List<Byte> serialBytes = new ArrayList<>(256);
    // Timestamp (ms) of the most recent trigger of each named split.
    // Used for displays that show time relative to another split.
    // Cleared after each finish and when all starts are cleared.
    private final Map<String, Long> lastSplitTimestamps = new HashMap<>();

    private Callback<TimingCommand> commandCallback;

    /**
     * Matches a line such as Received: 7:SPLIT_2:5000:1.5, giving sender id, trigger type, device
     * timestamp in ms, and a delta in seconds with an optional fraction; matches() needs the whole
     * line to fit.
     */
    private static final Pattern MESSAGE_PATTERN = Pattern.compile(
            "Received: (\\d+):(START|FINISH|SPLIT_\\d+):(\\d+):(\\d+(?:\\.\\d+)?)"
    );

    public DormeRixUSBTimer(AutoTimingConfig config) {
        super(config, 115200);
    }

    @Override
    public boolean startListening() {
        SerialPort port = openPort();
        if (amListening) {
            Logger.log("DormeRixUSBTimer", "Warning! Tried to start listening when already listening.");
            return true;
        }
        // Dropping the earlier callback first keeps a repeated call from leaving two handlers that
        // would each act on every command.
        if (commandCallback != null) {
            commandBus.unsubscribe(commandCallback);
        }
        commandCallback = (command) -> {
            switch (command.type) {
                case CLEAR_ALL_STARTS:
                    startTimes.clear();
                    usedStartTimes.clear();
                    processedEvents.clear();
                    lastSplitTimestamps.clear();
                    // Zeroing both times resets debounce so the next trigger of either kind is
                    // accepted.
                    lastStartTime = 0;
                    lastFinishTime = 0;
                    updateStats(new TimingStats(0));
                    handleMessage("All starts cleared");
                    break;
                // Removes the newest pending start, leaving older ones queued in order; with
                // nothing queued it does nothing and sends no message.
                case IGNORE_PREV_START: {
                    Long l = startTimes.pollLast();
                    if (l != null) {
                        updateStats(new TimingStats(startTimes.size()));
                        handleMessage("Previous start ignored");
                    }
                    break;
                }
                // Only the start history is rewound here: the finish TimingEvent already published
                // stays as it was, and nothing is sent to displays.
                case IGNORE_PREV_FINISH: {
                    Long l = usedStartTimes.pollLast();
                    if (l != null) {
                        startTimes.addFirst(l);
                        updateStats(new TimingStats(startTimes.size()));
                        handleMessage("Previous finish ignored");
                    }
                    break;
                }
                case MANUAL_START: {
                    // Manual triggers use the host clock; processMessage moves serial triggers
                    // onto it.
                    triggerStart(System.currentTimeMillis());
                    break;
                }
                case MANUAL_FINISH: {
                    triggerFinish(System.currentTimeMillis());
                    break;
                }
            }
        };
        commandBus.subscribe(commandCallback);
        PortHolder.getInstance().subscribeToPort(config.portPath, this);
        amListening = port != null;
        sendSerialCommand("QUERY_STATUS");
        // Callbacks stay subscribed even when the port failed to open, but listening is marked
        // only once it opened, so the next attempt opens it again.
        return port != null;
    }

    @Override
    public void queryDeviceStatus() {
        sendSerialCommand("QUERY_STATUS");
    }

    @Override
    public void close() {
        super.close();
        if (config.portPath != null) {
            PortHolder.getInstance().unsubscribeFromPort(config.portPath, this);
        }
        if (commandCallback != null) {
            commandBus.unsubscribe(commandCallback);
            commandCallback = null;
        }
    }

    @Override
    public void handleSerialEvent(SerialPortEvent e) {
        SerialPort port = PortHolder.getInstance().get(config.portPath);
        // A disconnect is handled before the data check, and the port looked up above is not used
        // on that path.
        if (e.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
            handleClosed();
            return;
        }
        if (e.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
            return;
        }

        try {
            // Read all available bytes
            byte[] buffer = new byte[port.bytesAvailable()];
            int bytesRead = port.readBytes(buffer, buffer.length);

            // Process bytes
            for (int i = 0; i < bytesRead; i++) {
                serialBytes.add(buffer[i]);

                // Check for line ending
                if (buffer[i] == '\n' || buffer[i] == '\r') {
                    if (!serialBytes.isEmpty()) {
                        // Convert accumulated bytes to string
                        byte[] messageBytes = new byte[serialBytes.size() - 1]; // Exclude line ending
                        for (int j = 0; j < serialBytes.size() - 1; j++) {
                            messageBytes[j] = serialBytes.get(j);
                        }
                        // Decodes with the platform default charset; trim also strips any stray
                        // whitespace around the text.
                        String message = new String(messageBytes).trim();

                        if (!message.isEmpty()) {
                            processMessage(message);
                        }

                        serialBytes.clear();
                    }
                }
            }

        } catch (Throwable error) {
            Logger.log("DormeRixUSBTimer", "Error processing serial data: " + error.getMessage());
            error.printStackTrace();
            serialBytes.clear();
        }
    }

    private void processMessage(String message) {
        Logger.log("DormeRixUSBTimer", "Received message: " + message);

        // Publish raw message to UI
        javafx.application.Platform.runLater(() -> {
            rawMessagesEventBus.publish(message);
        });

        // Check for connection events
        if (message.startsWith("DISP_ONLINE:")) {
            String displayId = message.substring("DISP_ONLINE:".length());
            Logger.log("DormeRixUSBTimer", "Display online: " + displayId + " (displayStatusEventBus subscribers: " + displayStatusEventBus.size() + ")");
            // Auto-add to config if not already known
            if (config.displayConfig == null) {
                config.displayConfig = new DisplayConfig();
            }
            boolean alreadyKnown = config.displayConfig.displays.stream()
                    .anyMatch(e -> displayId.equals(e.displayId));
            if (!alreadyKnown) {
                config.displayConfig.displays.add(
                        new DisplayConfig.DisplayEntry(displayId, DisplayConfig.DisplayRole.FINISH, null, null));
                Logger.log("DormeRixUSBTimer", "Auto-added display " + displayId + " to config as FINISH");
            }
            javafx.application.Platform.runLater(() ->
                    displayStatusEventBus.publish(new DisplayStatus(displayId, true, DisplayStatus.StatusType.DISPLAY)));
            return;
        }
        if (message.startsWith("DISP_OFFLINE:")) {
            String displayId = message.substring("DISP_OFFLINE:".length());
            Logger.log("DormeRixUSBTimer", "Display offline: " + displayId);
            javafx.application.Platform.runLater(() ->
                    displayStatusEventBus.publish(new DisplayStatus(displayId, false, DisplayStatus.StatusType.DISPLAY)));
            return;
        }

        // Check for split timer connection events
        if (message.startsWith("SPLIT_ONLINE:")) {
            String splitId = message.substring("SPLIT_ONLINE:".length());
            Logger.log("DormeRixUSBTimer", "Split timer online: " + splitId);
            javafx.application.Platform.runLater(() ->
                    displayStatusEventBus.publish(new DisplayStatus(splitId, true, DisplayStatus.StatusType.SPLIT_TIMER)));
            return;
        }
        if (message.startsWith("SPLIT_OFFLINE:")) {
            String splitId = message.substring("SPLIT_OFFLINE:".length());
            Logger.log("DormeRixUSBTimer", "Split timer offline: " + splitId);
            javafx.application.Platform.runLater(() ->
                    displayStatusEventBus.publish(new DisplayStatus(splitId, false, DisplayStatus.StatusType.SPLIT_TIMER)));
            return;
        }

        // Display ACK (informational)
        if (message.startsWith("DISP_ACK")) {
            Logger.log("DormeRixUSBTimer", "Display ACK: " + message);
            return;
        }

        // Display ACK timeout
        if (message.startsWith("DISP_TIMEOUT:")) {
            String displayId = message.substring("DISP_TIMEOUT:".length());
            Logger.log("DormeRixUSBTimer", "WARNING: Display command timed out for " + displayId);
            javafx.application.Platform.runLater(() -> {
                messagesEventBus.publish("Display " + displayId + " command timed out");
            });
            return;
        }

        Matcher matcher = MESSAGE_PATTERN.matcher(message);

        if (matcher.matches()) {
            String idStr = matcher.group(1);
            String triggerType = matcher.group(2);
            String timestampStr = matcher.group(3);
            String deltaMSStr = matcher.group(4);

            try {
                long id = Long.parseLong(idStr);
                long timestamp = Long.parseLong(timestampStr);
                double deltaSeconds = Double.parseDouble(deltaMSStr);
                // Only used in the finish log line; for example 1.5 becomes 1500.
                int deltaMS = (int) (deltaSeconds * 1000);

                // The sender id together with the device timestamp identifies one pulse.
                String eventKey = id + ":" + timestamp;

                // Prevent duplicate processing
                if (processedEvents.contains(eventKey)) {
                    Logger.log("DormeRixUSBTimer", "Ignoring duplicate event: " + eventKey);
                    return;
                }

                processedEvents.add(eventKey);
                // The offset is fixed by the first pulse after construction and is not reset by
                // CLEAR_ALL_STARTS. Example: a first pulse stamped 5000 while the host reads
                // 1,000,000 gives 995,000, so a later pulse at 7500 maps to 1,002,500.
                if (deviceClockOffset == null) {
                    deviceClockOffset = System.currentTimeMillis() - timestamp;
                }

                if ("START".equals(triggerType)) {
                    Logger.log("DormeRixUSBTimer", "Start event received at " + timestamp + " for id " + id);
                    triggerStart(timestamp + deviceClockOffset);
                } else if ("FINISH".equals(triggerType)) {
                    Logger.log("DormeRixUSBTimer", "Finish event received: " + deltaMS + "ms (" + deltaSeconds + "s) for id " + id);
                    triggerFinish(timestamp + deviceClockOffset);
                } else if (triggerType.startsWith("SPLIT_")) {
                    Logger.log("DormeRixUSBTimer", "Split event received: " + triggerType + " at " + timestamp + " for id " + id);
                    triggerSplit(timestamp + deviceClockOffset, triggerType);
                }

            } catch (NumberFormatException e) {
                Logger.log("DormeRixUSBTimer", "Error parsing values from message: " + message);
            }
        } else if (message.startsWith("Received: ") || message.startsWith("Broadcasting: ") ||
                   message.startsWith("TX result: ") || message.startsWith("Sending ACK: ") ||
                   message.startsWith("ACK transmit result: ") || message.startsWith("TX display cmd") ||
                   message.startsWith("Queued display") || message.startsWith("Replaced pending")) {
            // Informational firmware output; the raw message was already published above
        } else {
            Logger.log("DormeRixUSBTimer", "Unknown message format: " + message);
        }
    }

    private void triggerStart(long timeMS) {
        // Example with debounceTimeMS 500: with the last start at 10,000, a new one at 10,300
        // gives 500 > 300 and is dropped, while one at 10,600 passes. A null debounce accepts
        // every start.
        if (config.debounceTimeMS != null && config.debounceTimeMS > timeMS - lastStartTime) {
            handleMessage("Extra start ignored - less than debounce.");
            return;
        }
        startTimes.add(timeMS);
        handleNewTimingEvent(TimingEvent.createStarted());
        updateStats(new TimingStats(startTimes.size()));
        lastStartTime = timeMS;
        // Sound plays on the JavaFX thread; starts use volume 1.0, finishes 0.6 and splits 0.8.
        javafx.application.Platform.runLater(() -> playSound(1.0));
    }

    private void triggerFinish(long timeMS) {
        if (config.debounceTimeMS != null && config.debounceTimeMS > timeMS - lastFinishTime) {
            handleMessage("Extra finish ignored - less than debounce.");
            return;
        }
        // A finish with nothing queued publishes no event; once any start has been seen it still
        // updates lastFinishTime, so it counts for debounce.
        if (startTimes.isEmpty()) {
            if (lastStartTime > 0) {
                lastFinishTime = timeMS;
                handleMessage("Finish ignored - no corresponding start.");
            } else {
                handleMessage("Finish ignored - no corresponding start.");
            }
            return;
        }

        // The oldest pending start is paired with this finish, so overlapping runs finish in the
        // order they started. Example: starts at 1000 and 4000 and a finish at 9000 give 8000,
        // leaving 4000 queued.
        Long startMS = startTimes.pop();
        int deltaMS = (int) (timeMS - startMS);
        handleNewTimingEvent(new TimingEvent(deltaMS));
        updateStats(new TimingStats(startTimes.size()));
        // Kept so IGNORE_PREV_FINISH can requeue it.
        usedStartTimes.add(startMS);
        lastFinishTime = timeMS;
        // Runs after the pop, so sendTimeToDisplays sees the next pending start rather than this
        // run's.
        sendTimeToDisplays(deltaMS, "FINISH");
        lastSplitTimestamps.clear(); // New run starting after finish
        javafx.application.Platform.runLater(() -> playSound(0.6));
    }

    private void triggerSplit(long timeMS, String splitId) {
        if (startTimes.isEmpty()) {
            handleMessage("Split " + splitId + " ignored - no corresponding start.");
            return;
        }
        // Splits only peek, leaving the start queued for its finish; the delta is taken from the
        // oldest pending start.
        int deltaMS = (int) (timeMS - startTimes.peek());
        handleNewTimingEvent(TimingEvent.createSplit(deltaMS, splitId));
        sendTimeToDisplays(deltaMS, splitId);
        // Stored after the displays are sent, so an entry based on this same split still uses its
        // previous time.
        lastSplitTimestamps.put(splitId, timeMS); // Record when this split occurred
        javafx.application.Platform.runLater(() -> playSound(0.8));
    }

    /**
     * Sends the time as a DIS command to each display whose role fits: FINISH-role entries for
     * finishes, and SPLIT-role entries whose splitTimerId equals the split id. A split entry whose
     * basedOn names another split shows the time since that split instead of the time since start.
     */
    private void sendTimeToDisplays(int deltaMS, String eventType) {
        DisplayConfig displayConfig = this.config.displayConfig;
        if (displayConfig == null || displayConfig.displays == null) {
            Logger.log("DormeRixUSBTimer", "sendTimeToDisplays: no display config (displayConfig=" + (displayConfig == null ? "null" : "displays=" + displayConfig.displays) + ")");
            return;
        }
        Logger.log("DormeRixUSBTimer", "sendTimeToDisplays: " + eventType + " delta=" + deltaMS + "ms, " + displayConfig.displays.size() + " display entries");

        Long startTime = startTimes.isEmpty() ? null : startTimes.peek();

        for (DisplayConfig.DisplayEntry entry : displayConfig.displays) {
            boolean shouldShow = false;
            int showMS = deltaMS;

            if ("FINISH".equals(eventType) && entry.role == DisplayConfig.DisplayRole.FINISH) {
                shouldShow = true;
            } else if (entry.role == DisplayConfig.DisplayRole.SPLIT && eventType.equals(entry.splitTimerId)) {
                shouldShow = true;
                // Example: start at 100,000, SPLIT_1 at 112,000 and this split at 130,000 give
                // deltaMS 30,000; an entry based on SPLIT_1 shows 30,000 - 12,000 = 18,000.
                if (entry.basedOn != null && !entry.basedOn.equals("START") && startTime != null) {
                    Long basedOnMS = lastSplitTimestamps.get(entry.basedOn);
                    if (basedOnMS != null) {
                        showMS = deltaMS - (int)(basedOnMS - startTime);
                    } else {
                        Logger.log("DormeRixUSBTimer", "Based-on split " + entry.basedOn + " has no recorded timestamp, showing time since start");
                    }
                }
            }

            if (shouldShow) {
                String timeStr = formatTimeForDisplay(showMS);
                String cmd = "DIS:" + entry.displayId + ":" + timeStr;
                Logger.log("DormeRixUSBTimer", "Sending display command: " + cmd);
                sendSerialCommand(cmd);
            }
        }
    }

    /**
     * Builds MMSSCC with no separators; for example 75,430 ms gives centiseconds 43, seconds 15
     * and minutes 1, so 011543. Negative input shows 000000, and minutes above 99 widen the string
     * past six digits.
     */
    static String formatTimeForDisplay(int deltaMS) {
        if (deltaMS < 0) deltaMS = 0;
        int ms = deltaMS;
        int centiseconds = (ms / 10) % 100;
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        return String.format("%02d%02d%02d", minutes, seconds, centiseconds);
    }

    /**
     * Each command goes out newline-terminated; a missing or closed port, or a write error, is
     * only logged, so callers never see a failure.
     */
    private void sendSerialCommand(String command) {
        try {
            SerialPort port = PortHolder.getInstance().get(config.portPath);
            if (port != null && port.isOpen()) {
                byte[] bytes = (command + "\n").getBytes();
                port.writeBytes(bytes, bytes.length);
            } else {
                Logger.log("DormeRixUSBTimer", "Cannot send display command - port not open");
            }
        } catch (Exception e) {
            Logger.log("DormeRixUSBTimer", "Error sending serial command: " + e.getMessage());
        }
    }

    /**
     * Called on the JavaFX thread through runLater. Once audio fails, through a MediaPlayer error
     * or an exception, audioAvailable stays false and later calls return at once without even a
     * beep.
     */
    private void playSound(double volume) {
        if (!audioAvailable) return;

        try {
            // The player is built lazily from the shared ding sound and then reused; without that
            // sound the system beep is used instead.
            if (mediaPlayer == null && DormeRixApplication.dingSound != null) {
                mediaPlayer = new MediaPlayer(DormeRixApplication.dingSound);
                mediaPlayer.setOnError(() -> {
                    Logger.log("DormeRixUSBTimer", "MediaPlayer error: " + mediaPlayer.getError());
                    audioAvailable = false;
                });
            }

            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume);
                // Pausing, stopping and seeking to zero restarts the clip from its beginning even
                // while a previous ding is still playing.
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.seek(Duration.ZERO);
                mediaPlayer.play();
            } else {
                trySystemBeep();
            }
        } catch (Exception e) {
            Logger.log("DormeRixUSBTimer", "JavaFX audio failed: " + e.getMessage() + " - trying system beep");
            audioAvailable = false;
            mediaPlayer = null;
            trySystemBeep();
        }
    }

    private void trySystemBeep() {
        try {
            Toolkit.getDefaultToolkit().beep();
        } catch (Exception e2) {
            Logger.log("DormeRixUSBTimer", "System beep also failed: " + e2.getMessage());
        }
    }
}
