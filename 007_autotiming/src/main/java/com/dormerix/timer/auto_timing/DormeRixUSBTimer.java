/*
 * Reads newline-terminated text lines from a serial port at 115200 baud, turns matching start and
 * finish pulses into timing events, and pairs each finish with the oldest pending start to produce
 * an elapsed time. Manual commands arriving on commandBus feed the same triggerStart and
 * triggerFinish path, and can also clear all starts, drop the newest start or put back the last
 * consumed start. Both paths share the pending-start queue, the consumed-start history, the
 * duplicate-event set and the debounce timestamps. startListening must run first to subscribe to
 * commands and attach the serial listener, and every sound is played later on the JavaFX thread
 * through Platform.runLater.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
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

public class DormeRixUSBTimer extends TimingInterface {
    /**
     * The whole line must match, because processMessage calls matches(): for example "Received:
     * 3:START:120500:120.5" gives id 3, type START, device time 120500 ms and 120.5 seconds.
     */
    private static final Pattern MESSAGE_PATTERN = Pattern.compile("Received: (\\d+):(START|FINISH):(\\d+):(\\d+(?:\\.\\d+)?)");
    private MediaPlayer mediaPlayer;
    private boolean audioAvailable = true;
    /**
     * Pending starts on the host clock, oldest at the head: triggerStart appends at the tail and
     * triggerFinish pops from the head.
     */
    private final LinkedList<Long> startTimes = new LinkedList<>();
    /**
     * Starts already paired with a finish, in pairing order, so IGNORE_PREV_FINISH can take back
     * the most recent one.
     */
    private final LinkedList<Long> usedStartTimes = new LinkedList<>();
    /**
     * Both timestamps start at 0, so for realistic debounce values the first start and the first
     * finish always pass the debounce check.
     */
    private long lastStartTime = 0;
    private long lastFinishTime = 0;
    /**
     * Host clock minus device clock, taken at the first pulse. Pulses are moved onto the host
     * clock by it, so they pair and debounce with the manual triggers.
     */
    private Long deviceClockOffset;
    /**
     * Keys of the form "id:deviceMillis"; only CLEAR_ALL_STARTS empties the set.
     */
    private final Set<String> processedEvents = new HashSet<>();
    private Callback<TimingCommand> commandCallback;

    public DormeRixUSBTimer(AutoTimingConfig config) {
        super(config, 115200);
    }

    @Override
    public boolean startListening() {
        // Returns false only when no port is opened; an instance that is already listening returns
        // true without adding a second listener or subscription.
        SerialPort port = openPort();
        if (port == null) {
            return false;
        }

        if (amListening) {
            Logger.log("DormeRixUSBTimer", "Warning! Tried to start listening when already listening.");
            return true;
        }

        // Subscribe to commands, dropping the callback of an earlier start so that after a
        // reconnect commands are not handled twice.
        if (commandCallback != null) {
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
                    // Removes the newest pending start; with an empty queue nothing changes and no
                    // message is shown.
                    Long previousStart = startTimes.pollLast();
                    if (previousStart != null) {
                        updateStats(new TimingStats(startTimes.size()));
                        handleMessage("Previous start ignored");
                    }
                    break;

                case IGNORE_PREV_FINISH:
                    // Puts the most recently consumed start back at the head of the queue, so
                    // the next finish pairs with it again.
                    Long previousFinish = usedStartTimes.pollLast();
                    if (previousFinish != null) {
                        startTimes.addFirst(previousFinish);
                        updateStats(new TimingStats(startTimes.size()));
                        handleMessage("Previous finish ignored");
                    }
                    break;
                case MANUAL_START:
                    // Manual triggers use the local wall clock; processMessage moves serial events
                    // onto it. Both go through the same debounce.
                    triggerStart(System.currentTimeMillis());
                    break;
                case MANUAL_FINISH:
                    triggerFinish(System.currentTimeMillis());
                    break;
            }
        };
        commandBus.subscribe(commandCallback);

        port.addDataListener(new SerialPortDataListener() {
            // Kept across serialEvent calls, so a line split over several reads is joined before
            // it is parsed.
            final List<Byte> bytes = new ArrayList<>(256);

            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE |
                       SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                // A disconnect goes to handleClosed and no bytes are read for that event.
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                    handleClosed();
                    return;
                }

                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    return;
                }

                try {
                    // The buffer is sized to what is available at this moment; the loop relies on
                    // numRead, so a short read is handled.
                    byte[] buffer = new byte[port.bytesAvailable()];
                    int numRead = port.readBytes(buffer, buffer.length);
                    
                    for (int i = 0; i < numRead; i++) {
                        bytes.add(buffer[i]);
                        
                        // Check for newline or carriage return
                        if ((buffer[i] == '\n' || buffer[i] == '\r') && !bytes.isEmpty()) {
                            // Convert accumulated bytes to string
                            byte[] messageBytes = new byte[bytes.size() - 1]; // Exclude newline
                            for (int j = 0; j < bytes.size() - 1; j++) { // Exclude newline
                                messageBytes[j] = bytes.get(j);
                            }
                            // The bytes are decoded with the platform default charset, and trim
                            // also strips any stray whitespace.
                            String message = new String(messageBytes).trim();
                            
                            if (!message.isEmpty()) {
                                processMessage(message);
                            }
                            bytes.clear();
                        }
                    }
                } catch (Throwable e) {
                    Logger.log("DormeRixUSBTimer", "Error processing serial data: " + e.getMessage());
                    e.printStackTrace();
                    // Any partial line is dropped, so the next message starts from a clean buffer.
                    bytes.clear(); // Clear buffer on error
                }
            }
        });

        amListening = true;
        return true;
    }

    private void processMessage(String message) {
        Logger.log("DormeRixUSBTimer", "Received message: " + message);

        Matcher matcher = MESSAGE_PATTERN.matcher(message);
        if (matcher.matches()) {
            String id = matcher.group(1);
            String type = matcher.group(2);
            String millisStr = matcher.group(3);
            String secondsStr = matcher.group(4);

            try {
                long idValue = Long.parseLong(id);
                long timeMillis = Long.parseLong(millisStr);
                double seconds = Double.parseDouble(secondsStr);
                // Used only in the log and truncated, not rounded: 12.3456 s becomes 12345 ms.
                int roundedTimeMS = (int) (seconds * 1000);

                // Create a unique key for this event
                String eventKey = idValue + ":" + timeMillis;

                // Check if we've already processed this event
                if (processedEvents.contains(eventKey)) {
                    Logger.log("DormeRixUSBTimer", "Ignoring duplicate event: " + eventKey);
                    return;
                }

                // Add to processed events set
                processedEvents.add(eventKey);
                // The offset is fixed by the first new event, START or FINISH, and no command
                // shown resets it. For example, a host time of 50,000 and a device time of 10,000
                // give an offset of 40,000, so a later device time of 12,500 maps to 52,500.
                if (deviceClockOffset == null) {
                    deviceClockOffset = System.currentTimeMillis() - timeMillis;
                }

                // The pattern admits only these two types, so neither branch is ever skipped for
                // an unknown type.
                if ("START".equals(type)) {
                    Logger.log("DormeRixUSBTimer", "Start event received at " + timeMillis + " for id " + idValue);
                    triggerStart(timeMillis + deviceClockOffset);
                } else if ("FINISH".equals(type)) {
                    Logger.log("DormeRixUSBTimer", "Finish event received: " + roundedTimeMS + "ms (" + seconds + "s) for id " + idValue);
                    triggerFinish(timeMillis + deviceClockOffset);
                }
            } catch (NumberFormatException e) {
                Logger.log("DormeRixUSBTimer", "Error parsing values from message: " + message);
            }
        } else {
            Logger.log("DormeRixUSBTimer", "Unknown message format: " + message);
        }
    }

    private void triggerStart(long triggeredTime) {
        // A null debounce disables the check. With a 500 ms debounce and the last accepted start
        // at 1000, a start at 1300 is ignored because 500 > 300; lastStartTime is left unchanged,
        // so the window counts from the last accepted start.
        if (config.debounceTimeMS != null && config.debounceTimeMS > (triggeredTime - this.lastStartTime)) {
            handleMessage("Extra start ignored - less than debounce.");
            return;
        }

        startTimes.add(triggeredTime);
        handleNewTimingEvent(TimingEvent.createStarted());
        updateStats(new TimingStats(startTimes.size()));
        this.lastStartTime = triggeredTime;

        // Play ding sound on start trigger with higher volume
        Platform.runLater(() -> playSound(1.0));
    }

    private void triggerFinish(long triggeredTime) {
        // Finishes have their own debounce window; a finish with no pending start does not update
        // lastFinishTime.
        if (config.debounceTimeMS != null && config.debounceTimeMS > (triggeredTime - this.lastFinishTime)) {
            handleMessage("Extra finish ignored - less than debounce.");
            return;
        } else if (!startTimes.isEmpty()) {
            // FIFO pairing: with starts at 1000 and 2000, a finish at 5000 yields 4000 ms and
            // leaves the start at 2000 pending.
            Long startTime = startTimes.pop();
            // Both times are on the host clock. A difference above about 24.8 days would overflow
            // the int.
            int timeTakenMS = (int) (triggeredTime - startTime);

            handleNewTimingEvent(new TimingEvent(timeTakenMS));
            updateStats(new TimingStats(startTimes.size()));
            // Recorded so IGNORE_PREV_FINISH can put this start back at the head of the queue.
            usedStartTimes.add(startTime);
            this.lastFinishTime = triggeredTime;

            // Play ding sound on finish trigger with lower volume
            Platform.runLater(() -> playSound(0.6));
        } else {
            handleMessage("Finish ignored - no corresponding start.");
        }
    }

    private void playSound(double volume) {
        if (!audioAvailable) {
            return;
        }

        try {
            // The player is created once and then reused; while dingSound is null, every call
            // falls back to the system beep instead.
            if (mediaPlayer == null && DormeRixApplication.dingSound != null) {
                mediaPlayer = new MediaPlayer(DormeRixApplication.dingSound);
                // After a player error, audioAvailable stays false, so later calls return early
                // and do not play the beep either.
                mediaPlayer.setOnError(() -> {
                    Logger.log("DormeRixUSBTimer", "MediaPlayer error: " + mediaPlayer.getError());
                    audioAvailable = false;
                });
            }

            if (mediaPlayer != null) {
                // Set volume and play sound
                mediaPlayer.setVolume(volume);

                // Reset the media player and play
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.seek(Duration.ZERO);
                mediaPlayer.play();
            } else {
                // Final fallback to system beep
                trySystemBeep();
            }

        } catch (Exception e) {
            Logger.log("DormeRixUSBTimer", "JavaFX audio failed: " + e.getMessage() + " - trying system beep");
            // Audio stays disabled after any exception, so only this call falls back to the beep;
            // later calls play nothing.
            audioAvailable = false;
            mediaPlayer = null;
            trySystemBeep();
        }
    }

    private void trySystemBeep() {
        try {
            // Final fallback to system beep
            Toolkit.getDefaultToolkit().beep();
        } catch (Exception e2) {
            Logger.log("DormeRixUSBTimer", "System beep also failed: " + e2.getMessage());
            // At this point, we're out of options for audio feedback
        }
    }
}
