/*
 * Base class for a serial-port timing device: it keeps the device config and baud rate, opens the
 * port through the shared PortHolder cache, and fans device activity out on several EventBus
 * channels. Subclasses supply startListening. When a connection drops, handleClosed starts a retry
 * timer that calls selectOpenNewPort once a second until a port opens or close() sets
 * explicitlyClosed. Connection, time and message events are handed to the JavaFX thread with
 * Platform.runLater, while updateStats publishes on the caller's thread.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.state.EventBus;
import com.dormerix.timer.ui.forms.SimpleForm;
import com.dormerix.timing_core.lib.TimeFormat;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

public abstract class TimingInterface {

    /**
     * Shared and mutable: selectOpenNewPort rewrites config.portPath while reconnecting, and
     * equals compares instances by this config alone.
     */
    public final AutoTimingConfig config;
    public final int baudRate;

    /**
     * Carries true after a successful openPort, and false after a failed open or from
     * handleClosed.
     */
    public EventBus<Boolean> connectionEventBus = new EventBus<>();

    public EventBus<TimingEvent> timesEventBus = new EventBus<>();

    public EventBus<Void> ignoreLastTimeEventBus = new EventBus<>();

    public EventBus<String> messagesEventBus = new EventBus<>();

    public EventBus<TimingCommand> commandBus = new EventBus<>();

    public EventBus<TimingStats> timingStatsEventBus = new EventBus<>();

    public EventBus<String> rawMessagesEventBus = new EventBus<>();

    public EventBus<DisplayStatus> displayStatusEventBus = new EventBus<>();

    // we may not actually be listening
    public boolean amListening = false;

    // explicitly closed - don't retry
    boolean explicitlyClosed = false;

    /**
     * The retry timer currently running, or null when none is; each handleClosed replaces it, and
     * close() or a finished retry task clears it.
     */
    private Timer reconnectTimer;


    public TimingInterface(AutoTimingConfig config, int baudRate) {
        this.config = config;
        this.baudRate = baudRate;
    }



    /**
     * Reuses the SerialPort cached in PortHolder for config.portPath, or creates and caches one.
     * Returns the opened port, or null if creating it throws or the open fails. Clears
     * explicitlyClosed first, so a later drop will retry again.
     */
    public SerialPort openPort() {
        // port is now being explicitly opened
        this.explicitlyClosed = false;

        SerialPort port = PortHolder.getInstance().get(config.portPath);

        if (port == null) {
            try {
                port = SerialPort.getCommPort(config.portPath);
                PortHolder.getInstance().set(config.portPath, port);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        // Set on every call, before opening, so a port object taken from the cache also gets this
        // interface's rate.
        port.setBaudRate(baudRate);
        if (port.openPort()) {
            Platform.runLater(() -> connectionEventBus.publish(true));

            Logger.log("TimingInterface", config.type.getDeviceName() + ": Port " + port.getSystemPortPath() + " opened successfully at baud " + port.getBaudRate());

            return port;
        } else {
            Logger.log("TimingInterface", config.type.getDeviceName() + ": Port " + port.getSystemPortPath() + " failed to connect at baud " + port.getBaudRate());
            Platform.runLater(() -> connectionEventBus.publish(false));
        }

        return null;
    }

    /**
     * Marks the interface as not listening, detaches any data listener, publishes false, and
     * starts retrying every second until a port opens or the interface is closed.
     */
    public void handleClosed() {
        amListening = false;

        // Try to remove any data listener if there is one (may not have removed yet)
        if (PortHolder.getInstance().hasPort(config.portPath)) {
            PortHolder.getInstance().get(config.portPath).removeDataListener();
        }

        // Set up a timer to keep trying at a one second interval
        // Just in case we are explicitly disconnecting, this won't do anything.

        Logger.log("TimingInterface", "Setting up re-connection monitor....");
        Platform.runLater(() -> connectionEventBus.publish(false));

        // Cancels a timer left by an earlier call, so repeated drops never leave two timers
        // retrying at once.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }

        // A daemon timer, so a pending retry does not keep the JVM alive. The task cancels its own
        // timer, which close() or a later handleClosed may already have dropped from the field.
        Timer timer = new Timer(true);
        reconnectTimer = timer;
        // The first attempt runs after 1000 ms, and later attempts every 1000 ms after that.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (TimingInterface.this.isExplicitlyClosed()) {
                    Logger.log("TimingInterface", "Port explicitly closed, stopping retry.");
                    timer.cancel();
                    // Clears the field only if it still holds this timer, so a newer timer set by
                    // a later handleClosed is not lost.
                    if (reconnectTimer == timer) reconnectTimer = null;
                    return;
                }

                Logger.log("TimingInterface", String.format("Retrying serial port connection... %s %s", config.portPath, baudRate));
                boolean success = selectOpenNewPort();
                if (success) {
                    Logger.log("TimingInterface", "Port re-opened successfully.");
                    timer.cancel();
                    if (reconnectTimer == timer) reconnectTimer = null;
                }
            }
        }, 1000, 1000);
    }

    /**
     * Returns true once startListening succeeds, trying the configured path first and then every
     * other listed port whose path differs from it only in trailing digits.
     */
    private boolean selectOpenNewPort() {
        // Try to open the same port - which should re-open if it has been disconnected
        if (startListening()) {
            Logger.log("TimingInterface", "Port re-opened successfully to same port path.");
            return true;
        }

        String originalPortPath = config.portPath;

        // For example "COM15" becomes "COM", so "COM13" is taken as a candidate while "ttyS0" is
        // not.
        String bareDeviceName = getPortPathWithoutNumbers(originalPortPath);

        // otherwise - try to select a new port path that seems similar (e.g. from COM15 to COM13)
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            String systemPortPath = port.getSystemPortPath();

            // The original path was already tried by the first startListening call above.
            if (Objects.equals(systemPortPath, originalPortPath)) {
                continue;
            }

            if (getPortPathWithoutNumbers(systemPortPath).equals(bareDeviceName)) {
                try {
                    Logger.log("TimingInterface", String.format("Trying to connect to port path %s.", systemPortPath));
                    // The candidate is written into config.portPath and a fresh port object cached
                    // under it before startListening, so code reading config.portPath, such as
                    // openPort, targets the candidate; on success the new path stays in config.
                    config.portPath = systemPortPath;
                    PortHolder.getInstance().set(systemPortPath, SerialPort.getCommPort(systemPortPath));
                    if (startListening()) {
                        Logger.log("TimingInterface", String.format("Port re-opened successfully to new port path %s.", systemPortPath));
                        return true;
                    }
                } catch (Throwable e) {
                    Logger.log("TimingInterface", String.format("Failed to try port path %s.", systemPortPath));
                    e.printStackTrace();
                }
            }
        }

        // reset the port path so a swap isn't permanently done
        config.portPath = originalPortPath;
        return false;
    }


    /**
     * Removes only a final run of digits: "/dev/ttyUSB0" gives "/dev/ttyUSB", and a path with no
     * trailing digits is returned unchanged.
     */
    private static String getPortPathWithoutNumbers(String path) {
        return path.replaceAll("\\d+$", "");
    }

    public void handleNewTimingEvent(TimingEvent event) {
        Logger.log("TimingInterface", "handleNewTimingEvent called on " + this.getClass().getSimpleName() +
                 " (identity: " + System.identityHashCode(this) + "): type=" + event.type +
                 ", ms=" + event.ms + ", eventId=" + event.eventId + ", remoteId=" + event.remoteId);

        // Only FINISH events pass the minimum-time filter. With minTimeMS 3000, an event of 2500
        // ms is dropped and a message is published, while exactly 3000 ms is kept because the
        // comparison is strict.
        if (event.type == TimingEvent.TimingEventType.FINISH) {
            if (config.minTimeMS != null && config.minTimeMS > event.ms) {
                Logger.log("TimingInterface", "Ignored time: " + event.ms);
                handleMessage(String.format("Time %s ignored - below configured min time.", TimeFormat.toSeconds(event.ms)));
            } else {
                Logger.log("TimingInterface", "New time: " + event.ms);

                Logger.log("TimingInterface", "Publishing FINISH event to " + timesEventBus.size() +
                         " subscribers on timesEventBus (identity: " + System.identityHashCode(timesEventBus) + ")");

                Platform.runLater(() -> {
                    Logger.log("TimingInterface", "In UI thread, publishing event to timesEventBus (identity: " + System.identityHashCode(timesEventBus) + ")");
                    timesEventBus.publish(event);
                    Logger.log("TimingInterface", "Event published");
                });
            }
        } else {
            Logger.log("TimingInterface", "Publishing " + event.type + " event to " + timesEventBus.size() + " subscribers");
            Platform.runLater(() -> {
                Logger.log("TimingInterface", "In UI thread, publishing non-FINISH event to timesEventBus");
                timesEventBus.publish(event);
                Logger.log("TimingInterface", "Event published");
            });
        }
    }

    /**
     * Publishes directly on the calling thread, unlike the other publishers here, which go through
     * Platform.runLater.
     */
    public void updateStats(TimingStats stats) {
        timingStatsEventBus.publish(stats);
    }

    public void handleMessage(String message) {
        Platform.runLater(() -> {
            messagesEventBus.publish(message);
        });
    }

    /**
     * Must return true only when the device is listening; the retry loop stops on the first true.
     */
    public abstract boolean startListening();

    public void handleSerialEvent(SerialPortEvent event) {}

    public void getConfigUI(Callback<SimpleForm> callback) {}

    public void saveState() {}

    // optional method that clients can call to ask the device to publish some current status commands
    public void queryDeviceStatus() {
        // do nothing
    }

    /**
     * Sets the flag that the retry task checks on each tick, and cancels any pending retry timer
     * at once.
     */
    public void close() {
        explicitlyClosed = true;
        amListening = false;
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    public boolean isExplicitlyClosed() {
        return explicitlyClosed;
    }

    // Clear all event listeners
    public void clearListeners() {
        connectionEventBus.clear();
        timesEventBus.clear();
        ignoreLastTimeEventBus.clear();
        messagesEventBus.clear();
        commandBus.clear();
        timingStatsEventBus.clear();
        rawMessagesEventBus.clear();
        displayStatusEventBus.clear();
    }

    /**
     * Two interfaces are equal when they have the same concrete class and equal configs; the baud
     * rate and the listening state are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimingInterface that = (TimingInterface) o;
        return config.equals(that.config);
    }

}
