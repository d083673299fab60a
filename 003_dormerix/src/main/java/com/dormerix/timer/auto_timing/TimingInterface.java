package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.dormerix.timer.Logger;
import com.dormerix.timer.state.EventBus;
import com.dormerix.timing_core.lib.TimeFormat;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javafx.application.Platform;

/**
 * Handles communications from a timing console connected to the operator's computer through a serial port.
 * Concrete subclasses implement a specific timing device.
 */
public abstract class TimingInterface {

    /**
     * A bus to configure listeners for the status of the connection with the port
     */
    public EventBus<Boolean> connectionEventBus = new EventBus<>();
    /**
     * A bus to configure listeners for when the autotimer emits an event
     */
    public EventBus<Integer> timesEventBus = new EventBus<>();
    /**
     * A bus to listen to when the user chooses to ignore the last auto time.
     */
    public EventBus<Void> ignoreLastTimeEventBus = new EventBus<>();
    /**
     * A bus that provides interface-specific messages, useful for debugging or letting the user know what's happening on the auto timer
     */
    public EventBus<String> messagesEventBus = new EventBus<>();
    /**
     * Used to determine if we should continue listening to events emitted by the timing device
     */
    public boolean amListening = false;
    /**
     * The user interface config, which includes port and interface type
     */
    public final AutoTimingConfig config;
    /**
     * The baud rate on the serial port
     */
    public final int baudRate;
    /**
     * True if the port was closed through {@link TimingInterface#close()}, so the timer doesn't need to be reopened
     */
    private boolean explicitlyClosed = false;

    /**
     * @param config the user interface config, which includes port and interface type
     * @param baudRate the baud rate on the serial port
     */
    public TimingInterface(AutoTimingConfig config, int baudRate) {
        this.config = config;
        this.baudRate = baudRate;
    }

    /**
     * Opens the comm port at the configured port and baud rate
     * @return the opened port, or null if it could not be opened
     */
    public SerialPort openPort() {
        // Clears any earlier close() so a later unexpected disconnect can start a retry loop that
        // isn't cancelled on its first tick.
        explicitlyClosed = false;

        // One SerialPort instance is kept per path in PortHolder, so repeated opens of the same
        // path reuse it instead of creating another.
        SerialPort comPort = PortHolder.getInstance().get(config.portPath);
        if (comPort == null) {
            try {
                comPort = SerialPort.getCommPort(config.portPath);
                PortHolder.getInstance().set(config.portPath, comPort);
            } catch (Throwable t) {
                t.printStackTrace();
                return null;
            }
        }
        // Applied on every open, including a reused port, so the port always runs at this
        // interface's rate.
        comPort.setBaudRate(this.baudRate);

        if (comPort.openPort()) {
            // Published on the JavaFX thread because listeners update the UI, while this method
            // can also run on the retry timer's thread.
            Platform.runLater(() -> connectionEventBus.publish(true));
            Logger.log("TimingInterface", config.type.getDeviceName() + ": Port " + comPort.getSystemPortPath() + " opened successfully at baud " + comPort.getBaudRate());
            return comPort;
        } else {
            Logger.log("TimingInterface", config.type.getDeviceName() + ": Port " + comPort.getSystemPortPath() + " failed to connect at baud " + comPort.getBaudRate());
            Platform.runLater(() -> connectionEventBus.publish(false));

            return null;
        }
    }

    /**
     * Handles when the port is unexpectedly closed by retrying the configured port
     * every second, until success or the port is explicitly closed
     */
    public void handleClosed() {
        this.amListening = false;
        // remove the listener
        if (PortHolder.getInstance().hasPort(this.config.portPath)) {
            PortHolder.getInstance().get(this.config.portPath).removeDataListener();
        }

        Logger.log("TimingInterface", "Setting up re-connection monitor....");

        Platform.runLater(() -> connectionEventBus.publish(false));

        // Daemon thread, so a retry loop still running doesn't keep the application from exiting.
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The flag is checked on every tick, so close() stops retries within about a
                // second without holding a reference to this timer.
                if (!isExplicitlyClosed()) {
                    Logger.log("TimingInterface", String.format("Retrying serial port connection... %s %s", config.portPath, baudRate));
                } else {
                    Logger.log("TimingInterface", "Port explicitly closed, stopping retry.");
                    timer.cancel();
                    return;
                }

                // A single tick may try every matching port in turn; with a fixed rate, a tick
                // that takes longer than a second is followed immediately by the next.
                if (selectOpenNewPort()) {
                    Logger.log("TimingInterface", "Port re-opened successfully.");
                    timer.cancel();
                }
            }
        }, 1000, 1000);
    }

    /**
     * Tries the configured port, then all serial ports in the system with the same path prefix
     * @return true if it successfully re-opened a port
     */
    private boolean selectOpenNewPort() {
        // check if the saved port is back
        if (startListening()) {
            Logger.log("TimingInterface", "Port re-opened successfully to same port path.");
            return true;
        }

        // determine the prefix of all ports
        String portPathNoNumber = config.portPath;
        // For example "COM3" becomes "COM" and "/dev/ttyUSB0" becomes "/dev/ttyUSB", so other
        // numbered ports of the same kind qualify.
        portPathNoNumber = getPortPathWithoutNumbers(portPathNoNumber);

        // check if there are other ports to try
        SerialPort[] allPorts = SerialPort.getCommPorts();
        String origPortPath = config.portPath;
        for (SerialPort p : allPorts) {
            String path = p.getSystemPortPath();

            // skip the original port and ports with a different prefix
            if (Objects.equals(path, origPortPath)) {
                continue;
            }
            if (!(getPortPathWithoutNumbers(path).equals(portPathNoNumber))) {
                continue;
            }

            // attempt to open
            try {
                Logger.log("TimingInterface", String.format("Trying to connect to port path %s.", path));
                // The candidate is written to the config first because openPort looks up and opens
                // config.portPath. On success the config keeps the new path.
                this.config.portPath = path;
                // Replaces any instance already held for this path with a fresh one.
                PortHolder.getInstance().set(path, SerialPort.getCommPort(path));
                if (startListening()) {
                    Logger.log("TimingInterface", String.format("Port re-opened successfully to new port path %s.", path));
                    return true;
                }
            } catch (Throwable t) {
                Logger.log("TimingInterface", String.format("Failed to try port path %s.", path));
                t.printStackTrace();
            }
        }

        // Nothing opened, so the original path is restored and the next tick starts from it again.
        this.config.portPath = origPortPath;

        return false;
    }

    /**
     * Removes all trailing numbers from the provided string. This provides a name for
     * a port independent of its number, like "TTY" for "TTY1", "TTY2", etc.
     * @param portPath the system path to the port with a trailing number
     * @return the string without any numbers at the end of it
     */
    private static String getPortPathWithoutNumbers(String portPath) {
        // Only digits at the very end are removed; a path with no trailing digits is returned
        // unchanged.
        Pattern pattern = Pattern.compile("\\d+$");
        return pattern.matcher(portPath).replaceAll("");
    }

    /**
     * Fired by concrete subclasses when there is a new auto time reading.
     * Times below the configured minimum are ignored.
     * @param time the new auto time reading
     */
    public void handleNewTime(int time) {
        // A null minimum accepts every time, and a time equal to the minimum is accepted.
        if (this.config.minTimeMS != null && this.config.minTimeMS > time) {
            Logger.log("TimingInterface", "Ignored time: " + time);
            handleMessage(String.format("Time %s ignored - below configured min time.", TimeFormat.toSeconds(time)));

            return;
        }
        Logger.log("TimingInterface", "New time: " + time);
        Platform.runLater(() -> timesEventBus.publish(time));
    }

    /**
     * Fired by concrete subclasses to publish an informational message to the user.
     * @param message the message to publish
     */
    public void handleMessage(String message) {
        Platform.runLater(() -> messagesEventBus.publish(message));

    }

    /**
     * Opens the port and listens to gate passes.
     * @return true if the connection was successful, otherwise false
     */
    public abstract boolean startListening();

    /**
     * Intentionally closes the port to the device, so that it can be used elsewhere
     * without retries trying to intermittently open the port
     */
    public void close() {
        // Only sets the flag; a running retry loop sees it on its next tick and cancels itself.
        this.explicitlyClosed = true;
    }

    /**
     * @return true if the port was closed through a {@link TimingInterface#close()} call, false otherwise
     */
    public boolean isExplicitlyClosed() {
        return this.explicitlyClosed;
    }

    /**
     * Removes all listeners from the event buses of this object, so that when this object is used again
     * they are configured fresh. May receive messages from old listeners if there was an active timing operation
     * that had scheduled code to run later on a Platform.runLater().
     */
    public void clearListeners() {
        this.connectionEventBus.clear();
        this.timesEventBus.clear();
        this.ignoreLastTimeEventBus.clear();
        this.messagesEventBus.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes keeps two different device subclasses unequal even when their configs
        // are equal.
        if (o == null || getClass() != o.getClass()) return false;

        TimingInterface ti = (TimingInterface) o;
        return this.config.equals(ti.config);
    }
}
