/*
 * Reads newline-terminated text lines from a shared serial port and parses start and finish pulses
 * from them. Each finish is paired with the oldest pending start to report a duration. Device
 * pulses and manual commands from the command bus both go through triggerStart and triggerFinish,
 * which share the debounce stamps and the start queues. startListening must run first: it
 * subscribes to the command bus and to the port, and close undoes both. Sounds play on the JavaFX
 * thread through one reused player, with a system beep as a fallback.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.DormeRixApplication;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

/**
 * Simple approach: Connect to port and parse messages.
 * Uses PortHolder to share the port.
 */
public class DormeRixUSBTimer extends TimingInterface {
    /**
     * Matches a whole line such as "Received: 3:START:12345:1.5", giving id 3, type START, device
     * timestamp 12345 and seconds 1.5; any other text is only logged.
     */
    private static final Pattern MESSAGE_PATTERN = Pattern.compile(
        "Received: (\\d+):(START|FINISH):(\\d+):(\\d+(?:\\.\\d+)?)"
    );

    private MediaPlayer mediaPlayer;
    private boolean audioAvailable = true;
    /**
     * Pending starts in arrival order; finishes take from the front, so the oldest start pairs
     * first.
     */
    private final LinkedList<Long> startTimes = new LinkedList<>();
    /**
     * Starts already paired with a finish, newest last, kept so a finish can be undone.
     */
    private final LinkedList<Long> usedStartTimes = new LinkedList<>();
    /**
     * Last accepted start and finish times on the host clock, used for debounce; both begin at 0,
     * so the first trigger of each kind passes.
     */
    private long lastStartTime = 0;
    private long lastFinishTime = 0;
    /**
     * Host clock minus device clock, taken at the first pulse. Pulses are moved onto the host
     * clock by it, so they pair and debounce with the manual triggers.
     */
    private Long deviceClockOffset;

    /**
     * Keys of the form "id:timestamp" already handled, so a repeated device line is dropped; only
     * CLEAR_ALL_STARTS empties this set.
     */
    private final Set<String> processedEvents = new HashSet<>();
    /**
     * Bytes of the line being assembled; kept across serial events so a line split over two reads
     * is joined.
     */
    private final List<Byte> serialBytes = new ArrayList<>(256);
    private Callback<TimingCommand> commandCallback;

    public DormeRixUSBTimer(AutoTimingConfig config)  {
        super(config, 115200);
    }

    @Override
    public boolean startListening() {
        // The port is opened before the listening check, so a failed open returns false even when
        // already listening.
        if (openPort() == null) return false;

        if (amListening) {
            Logger.log("DormeRixUSBTimer", "Warning! Tried to start listening when already listening.");
            return true;
        }

        // Subscribe to command bus for clear commands and manual operations
        if (commandCallback != null) {
            // Drops a callback left from an earlier subscription so each command is handled once.
            commandBus.unsubscribe(commandCallback);
        }

        commandCallback = command -> {
            switch (command.type) {
                case CLEAR_ALL_STARTS:
                    startTimes.clear();
                    usedStartTimes.clear();
                    processedEvents.clear();
                    updateStats(new TimingStats(0));
                    handleMessage("All starts cleared");
                    break;
                case IGNORE_PREV_START:
                    // Removes the newest pending start, not the oldest one that the next finish
                    // would use.
                    Long startTime = startTimes.pollLast();
                    if (startTime != null) {
                        updateStats(new TimingStats(startTimes.size()));
                        handleMessage("Previous start ignored");
                    }
                    break;
                case IGNORE_PREV_FINISH:
                    Long usedStartTime = usedStartTimes.pollLast();
                    if (usedStartTime != null) {
                        // The undone finish's start goes back to the front of the queue, so the
                        // next finish pairs with it again.
                        startTimes.addFirst(usedStartTime);
                        updateStats(new TimingStats(startTimes.size()));
                        handleMessage("Previous finish ignored");
                    }
                    break;
                case MANUAL_START:
                    // Manual triggers use the host clock directly, which is the same time base as
                    // offset-adjusted device pulses.
                    triggerStart(System.currentTimeMillis());
                    break;
                case MANUAL_FINISH:
                    triggerFinish(System.currentTimeMillis());
                    break;
            }
        };
        commandBus.subscribe(commandCallback);

        // Subscribe to the port
        PortHolder.getInstance().subscribeToPort(config.portPath, this);
        // Set only after both subscriptions, so a second call returns early without subscribing
        // twice.
        amListening = true;
        return true;
    }

    @Override
    public void close() {
        super.close();
        if (config.portPath != null) {
            PortHolder.getInstance().unsubscribeFromPort(config.portPath, this);
        }

        // Nulling the callback keeps a later startListening from unsubscribing it again.
        if (commandCallback != null) {
            commandBus.unsubscribe(commandCallback);
            commandCallback = null;
        }
    }

    @Override
    public void handleSerialEvent(SerialPortEvent event) {
        SerialPort port = PortHolder.getInstance().get(config.portPath);
        // ALWAYS process - no filtering of "listener type"
        if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
            // A disconnect ends processing for this event; every event type other than
            // data-available is ignored.
            handleClosed();
            return;
        } else if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
            return;
        }

        try {
            // Reads everything currently buffered, which may hold several lines or only part of
            // one.
            byte[] tmpBuffer = new byte[port.bytesAvailable()];
            int numRead = port.readBytes(tmpBuffer, tmpBuffer.length);

            for (int i = 0; i < numRead; i++) {
                serialBytes.add(tmpBuffer[i]);

                // Either line ending closes a line, and the terminator just added is the last
                // byte, left out by the -1. For "\r\n", the '\n' forms a line holding only itself,
                // which trims to empty and is skipped.
                if (tmpBuffer[i] == '\n' || tmpBuffer[i] == '\r') {
                    if (!serialBytes.isEmpty()) {
                        // Convert List<Byte> to byte[]
                        byte[] messageBytes = new byte[serialBytes.size() - 1]; // -1 to exclude the newline
                        for (int k = 0; k < serialBytes.size() - 1; k++) {
                            messageBytes[k] = serialBytes.get(k);
                        }
                        String message = new String(messageBytes).trim();
                        if (!message.isEmpty()) {
                            processMessage(message);
                        }
                        serialBytes.clear();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.log("DormeRixUSBTimer", "Error processing serial data: " + e.getMessage());
            e.printStackTrace();
            // Any failure drops the partly assembled line so the next line starts clean.
            serialBytes.clear();
        }
    }
    private void processMessage(String message) {
        Logger.log("DormeRixUSBTimer", "Received message: " + message);

        // Publish to raw message bus on FX thread
        Platform.runLater(() -> rawMessagesEventBus.publish(message));

        Matcher matcher = MESSAGE_PATTERN.matcher(message);
        if (matcher.matches()) {
            String idString = matcher.group(1);
            String eventType = matcher.group(2);
            String timestampString = matcher.group(3);
            String secondsString = matcher.group(4);

            try {
                long id = Long.parseLong(idString);
                long timestamp = Long.parseLong(timestampString);
                double seconds = Double.parseDouble(secondsString);
                // Seconds feed only the log, for example 1.5 becomes 1500 ms; the duration itself
                // comes from the timestamps.
                int millis = (int)(seconds * 1000);

                // De-dupe
                String eventKey = id + ":" + timestamp;
                if (processedEvents.contains(eventKey)) {
                    Logger.log("DormeRixUSBTimer", "Ignoring duplicate event: " + eventKey);
                    return;
                }
                processedEvents.add(eventKey);
                // The offset is fixed at the first valid pulse and is not reset by clearing
                // starts.
                if (deviceClockOffset == null) {
                    deviceClockOffset = System.currentTimeMillis() - timestamp;
                }

                if ("START".equals(eventType)) {
                    Logger.log("DormeRixUSBTimer", "Start event received at " + timestamp + " for id " + id);
                    triggerStart(timestamp + deviceClockOffset);
                } else if ("FINISH".equals(eventType)) {
                    Logger.log("DormeRixUSBTimer", "Finish event received: " + millis + "ms (" + seconds + "s) for id " + id);
                    triggerFinish(timestamp + deviceClockOffset);
                }
            } catch (NumberFormatException e) {
                Logger.log("DormeRixUSBTimer", "Error parsing values from message: " + message);
            }
        } else {
            Logger.log("DormeRixUSBTimer", "Unknown message format: " + message);
        }
    }

    private void triggerStart(long eventTimestamp) {
        // Example: with debounce 200 and the last start at 1000, a start at 1150 gives 200 > 150
        // and is ignored; rejected starts do not move lastStartTime.
        if (config.debounceTimeMS != null && config.debounceTimeMS > (eventTimestamp - lastStartTime)) {
            handleMessage("Extra start ignored - less than debounce.");
            return;
        }

        startTimes.add(eventTimestamp);
        handleNewTimingEvent(TimingEvent.createStarted());
        updateStats(new TimingStats(startTimes.size()));
        this.lastStartTime = eventTimestamp;
        Platform.runLater(() -> playSound(1.0));
    }
    private void triggerFinish(long eventTimestamp) {
        if (config.debounceTimeMS != null && config.debounceTimeMS > (eventTimestamp - this.lastFinishTime)) {
            handleMessage("Extra finish ignored - less than debounce.");
            return;
        }
        // Checked after debounce, so an unmatched finish inside the window reports debounce
        // instead.
        if (startTimes.isEmpty()) {
            handleMessage("Finish ignored - no corresponding start.");
            return;
        }

        Long startTime = startTimes.pop();
        // Example: start 1000 and finish 3500 give 2500 ms; the long difference is cast to int.
        int durationMs = (int)(eventTimestamp - startTime);
        handleNewTimingEvent(new TimingEvent(durationMs));
        updateStats(new TimingStats(startTimes.size()));
        usedStartTimes.add(startTime);
        this.lastFinishTime = eventTimestamp;
        // Finishes play the same sound as starts, at a lower volume.
        Platform.runLater(() -> playSound(0.6));
    }

    private void playSound(double volume) {
        if (!audioAvailable) return;

        try {
            // Create MediaPlayer on first use (FX thread)
            if (mediaPlayer == null && DormeRixApplication.dingSound != null) {
                mediaPlayer = new MediaPlayer(DormeRixApplication.dingSound);
                mediaPlayer.setOnError(() -> {
                    Logger.log("DormeRixUSBTimer", "MediaPlayer error: " + mediaPlayer.getError());
                    audioAvailable = false; // Disable on future errors
                });
            }

            if (mediaPlayer == null) {
                // Fallback to system beep
                trySystemBeep();
                return;
            }

            // Set volume and play
            mediaPlayer.setVolume(volume);
            // Resetting to the beginning lets a rapid second trigger replay the sound from the
            // start instead of continuing the first.
            mediaPlayer.pause();
            mediaPlayer.stop(); // Stop any current playback
            mediaPlayer.seek(Duration.ZERO);
            mediaPlayer.play();

        } catch (Exception e) {
            Logger.log("DormeRixUSBTimer", "JavaFX audio failed: " + e.getMessage() + " - trying system beep");
            // After any exception JavaFX audio stays off for this instance, and later calls return
            // at the top without beeping.
            audioAvailable = false; // Don't retry JavaFX audio
            mediaPlayer = null;
            trySystemBeep();
        }
    }

    private void trySystemBeep() {
        try {
            Toolkit.getDefaultToolkit().beep();
        } catch (Exception e) {
            Logger.log("DormeRixUSBTimer", "System beep also failed: " + e.getMessage());
        }
    }
}
