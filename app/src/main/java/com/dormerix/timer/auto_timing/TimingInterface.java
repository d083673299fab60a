/*
 * Base class for serial-port timers that keeps a link open and reports what the device sends.
 * connect() starts a supervisor timer whose tick, once a second, calls the subclass's
 * startListening and, failing that, tries other ports whose paths differ only in trailing digits;
 * the timer stops once a port opens. handleClosed re-arms the supervisor after an unexpected loss,
 * while close() sets explicitlyClosed so any running tick gives up and the port is released.
 * connectionLock guards the link state, the timer and port release. Connection, time and message
 * events reach subscribers on the JavaFX thread through Platform.runLater.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.DormeRixApplication;
import com.dormerix.timer.state.EventBus;
import com.dormerix.timer.ui.forms.SimpleForm;
import com.dormerix.timing_core.lib.TimeFormat;

import java.awt.Toolkit;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

public abstract class TimingInterface {
	
	public EventBus<Boolean> connectionEventBus = new EventBus<>();
	public EventBus<TimingEvent> timesEventBus = new EventBus<>();
	public EventBus<Void> ignoreLastTimeEventBus = new EventBus<>();
	public EventBus<String> messagesEventBus = new EventBus<>();
	public EventBus<TimingCommand> commandBus = new EventBus<>();
	public EventBus<TimingStats> timingStatsEventBus = new EventBus<>();
	public EventBus<String> rawMessagesEventBus = new EventBus<>();
	public EventBus<DisplayStatus> displayStatusEventBus = new EventBus<>();
	public EventBus<TimerDiagnostic> diagnosticsEventBus = new EventBus<>();
	
	// Protocol version of the connected base station; reset to 1 when the
	// port is released.
	public volatile int baseStationProtocolVersion = 1;

	// Whether the connected base station has a display.
	public volatile boolean baseStationHasDisplay = false;
	public EventBus<Boolean> baseStationDisplayEventBus = new EventBus<>();

	/**
	 * Set false by releaseConnectedPort and handleClosed; volatile, so a write from the timer
	 * thread is seen by other threads.
	 */
	public volatile boolean amListening = false;
	
	public final AutoTimingConfig config;
	public final int baudRate;
	
	/**
	 * Set true only by close() and false only by connect(); the supervisor tick and handleClosed
	 * read it to decide whether to reconnect.
	 */
	volatile boolean explicitlyClosed = false;

	private final ReentrantLock connectionLock = new ReentrantLock();
	/**
	 * CONNECTING is set when the supervisor starts and CONNECTED after a tick opens a port;
	 * connect() uses CONNECTED to skip work or to release the old port first.
	 */
	private volatile LinkState linkState = LinkState.OFF;
	private volatile String connectedPortPath;
	/**
	 * Non-null exactly while the supervisor is scheduled, which is how ensureSupervisorRunning
	 * tells whether it is already running.
	 */
	private Timer reconnectTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Once false, playSound does nothing for the rest of this object's life.
	 */
	private boolean audioAvailable = true;

	private enum LinkState {
		OFF,
		CONNECTING,
		CONNECTED
	}
	
	public TimingInterface(AutoTimingConfig config, int baudRate) {
		this.config = config;
		this.baudRate = baudRate;
	}
	
	/**
	 * If the supervisor is already running (CONNECTING), ensureSupervisorRunning returns early, so
	 * repeated calls never start a second timer.
	 */
	public void connect() {
		connectionLock.lock();
		try {
			explicitlyClosed = false;
			// connectedPortPath is compared with config.portPath so that a changed path forces the
			// old port to be released and a new one opened.
			if (linkState == LinkState.CONNECTED && Objects.equals(connectedPortPath, config.portPath)) {
				return;
			}
			if (linkState == LinkState.CONNECTED) {
				releaseConnectedPort(true);
				linkState = LinkState.OFF;
			}
			ensureSupervisorRunning();
		} finally {
			connectionLock.unlock();
		}
	}

	public void disconnect() {
		close();
	}

	/**
	 * Callers hold connectionLock. The first tick runs at once (delay 0), then every 1000 ms on a
	 * daemon thread.
	 */
	private void ensureSupervisorRunning() {
		if (reconnectTimer != null) {
			return;
		}
		linkState = LinkState.CONNECTING;
		reconnectTimer = new Timer(true);
		reconnectTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				supervisorTick();
			}
		}, 0, 1000);
	}

	private void stopSupervisor() {
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
			reconnectTimer = null;
		}
	}

	/**
	 * Runs on the timer thread. selectOpenNewPort is called without the lock, so close() and
	 * connect() are not blocked while a port opens.
	 */
	private void supervisorTick() {
		if (explicitlyClosed) {
			connectionLock.lock();
			try {
				stopSupervisor();
				linkState = LinkState.OFF;
			} finally {
				connectionLock.unlock();
			}
			return;
		}

		Logger.log("TimingInterface", String.format("Connecting to serial port... %s %s", config.portPath, baudRate));

		boolean connected = false;
		try {
			connected = selectOpenNewPort();
		} catch (Throwable t) {
			Logger.log("TimingInterface", "Connection attempt failed: " + t.getMessage());
			t.printStackTrace();
		}

		// The timer stays scheduled, so the next tick retries a second later.
		if (!connected) {
			return;
		}

		connectionLock.lock();
		try {
			// close() may have run while the port was opening; in that case the freshly opened
			// port is released and FALSE is published instead of keeping the link.
			if (explicitlyClosed) {
				releaseConnectedPort(true);
				linkState = LinkState.OFF;
				Platform.runLater(() -> connectionEventBus.publish(Boolean.FALSE));
			} else {
				linkState = LinkState.CONNECTED;
			}
			stopSupervisor();
		} finally {
			connectionLock.unlock();
		}
	}

	/**
	 * Falls back to config.portPath when no opened path was recorded. disconnect=true releases the
	 * port through PortHolder, false detaches and forgets it; either way the base-station flags
	 * return to their defaults.
	 */
	private void releaseConnectedPort(boolean disconnect) {
		String path = connectedPortPath != null ? connectedPortPath : config.portPath;
		if (path != null) {
			if (disconnect) {
				PortHolder.getInstance().releasePort(path);
			} else {
				PortHolder.getInstance().detachAndForget(path);
			}
		}
		connectedPortPath = null;
		amListening = false;
		baseStationHasDisplay = false;
		baseStationProtocolVersion = 1;
	}
	
	/**
	 * Captures config.portPath once, so the path recorded is the one actually opened even if
	 * config changes meanwhile. Returns null on failure and publishes TRUE on success.
	 */
	public SerialPort openPort() {
		final String openedPortPath = config.portPath;
		SerialPort openedPort;
		
		try {
			openedPort = PortHolder.getInstance().getOrCreate(openedPortPath);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
		
		// An already-open shared port is reused as is; the baud rate is only applied before
		// opening.
		if (openedPort.isOpen()) {
			connectedPortPath = openedPortPath;
			Platform.runLater(() -> connectionEventBus.publish(Boolean.TRUE));
			return openedPort;
		}
		
		openedPort.setBaudRate(baudRate);
		if (openedPort.openPort()) {
			connectedPortPath = openedPortPath;
			Platform.runLater(() -> connectionEventBus.publish(Boolean.TRUE));
			
			Logger.log("TimingInterface", config.type.getDeviceName() + ": Port " + openedPort.getSystemPortPath() + " opened successfully at baud " + openedPort.getBaudRate());
            return openedPort;
		} else {
			Logger.log("TimingInterface", config.type.getDeviceName() + ": Port " + openedPort.getSystemPortPath() + " failed to connect at baud " + openedPort.getBaudRate());
			return null;
        }
    }
	
	/**
	 * amListening is cleared before the lock attempt. If another thread holds the lock, tryLock
	 * fails and the method returns without re-arming or publishing.
	 */
	public void handleClosed() {
		amListening = false;

		if (!connectionLock.tryLock()) {
			return;
		}
		try {
			if (explicitlyClosed) {
				return;
			}

			Logger.log("TimingInterface", "Lost serial connection, releasing port and re-arming supervisor....");
			// Uses detach (disconnect=false) rather than release, since the link is already gone.
			releaseConnectedPort(false);
			linkState = LinkState.OFF;
			ensureSupervisorRunning();
		} finally {
			connectionLock.unlock();
		}

		Platform.runLater(() -> connectionEventBus.publish(Boolean.FALSE));
	}

	/**
	 * For example, if config.portPath is "/dev/ttyUSB0", then "/dev/ttyUSB1" matches because both
	 * become "/dev/ttyUSB". Each candidate is written into config.portPath before startListening,
	 * which reads the config; on success the new path stays, otherwise the original is restored.
	 */
	private boolean selectOpenNewPort() {
		if (startListening()) {
            Logger.log("TimingInterface", "Port opened successfully to same port path.");
			return true;
		}
		
		// try getting the correct port if listing changed
		final String comPortPath = config.portPath;
		String comPortPathWithoutNumbers = getPortPathWithoutNumbers(comPortPath);
		SerialPort[] ports = SerialPort.getCommPorts();
		for (SerialPort port : ports) {
			String portPath = port.getSystemPortPath();
			if (!Objects.equals(portPath, comPortPath) && getPortPathWithoutNumbers(portPath).equals(comPortPathWithoutNumbers)) { // it's the same type of port
				try {
					Logger.log("TimingInterface", String.format("Trying to connect to port path %s.", portPath));
					PortHolder.getInstance().releasePort(comPortPath);
					config.portPath = portPath;
					
					if (startListening()) {
						Logger.log("TimingInterface", String.format("Port opened successfully to new port path %s.", portPath));
						return true;
					}
				} catch (Throwable t) {
					Logger.log("TimingInterface", String.format("Failed to try port path %s.", portPath));
					t.printStackTrace();
				}
			}
		}
		
		config.portPath = comPortPath; // reset to the original, because it didn't recover
		return false;
	}
	
	/**
	 * Strips only trailing digits: "COM12" becomes "COM", and a path without trailing digits is
	 * returned unchanged.
	 */
	private static String getPortPathWithoutNumbers(String portPath) {
		return portPath.replaceAll("\\d+$", "");
	}

	/**
	 * A FINISH with ms below config.minTimeMS is dropped with a user message, e.g. minTimeMS 5000
	 * and ms 4200; every other event is published on the JavaFX thread.
	 */
	public void handleNewTimingEvent(TimingEvent timingEvent) {
		Logger.log("TimingInterface", "handleNewTimingEvent called on " + this.getClass().getSimpleName() + " (identity: " + System.identityHashCode(this) + "): type=" + timingEvent.type + ", ms=" + timingEvent.ms + ", eventId=" + timingEvent.eventId + ", remoteId=" + timingEvent.remoteId);

		if (timingEvent.type == TimingEvent.TimingEventType.FINISH) {
			// A FINISH without ms (only whenMs) skips the minimum check and is always published.
			if (this.config.minTimeMS != null && timingEvent.ms != null && this.config.minTimeMS > timingEvent.ms) {
				Logger.log("TimingInterface", "Ignored time: " + timingEvent.ms);
				this.handleMessage(String.format("Time %s ignored - below configured min time.", TimeFormat.toSeconds(timingEvent.ms)));
			} else {
				Logger.log("TimingInterface", "New time: " + timingEvent.ms);
				Logger.log("TimingInterface", "Publishing FINISH event to " + timesEventBus.size() + " subscribers on timesEventBus (identity: " + System.identityHashCode(timesEventBus) + ")");

				Platform.runLater(() -> {
					Logger.log("TimingInterface", "In UI thread, publishing event to timesEventBus (identity: " + System.identityHashCode(timesEventBus) + ")");
					timesEventBus.publish(timingEvent);
					Logger.log("TimingInterface", "Event published");
				});
			}
		} else {
			Logger.log("TimingInterface", "Publishing " + timingEvent.type + " event to " + timesEventBus.size() + " subscribers");
			Platform.runLater(() -> {
				Logger.log("TimingInterface", "In UI thread, publishing non-FINISH event to timesEventBus");
				timesEventBus.publish(timingEvent);
				Logger.log("TimingInterface", "Event published");
			});
		}
	}

	/**
	 * Publishes on the caller's thread, unlike the time and message buses, which are deferred with
	 * Platform.runLater.
	 */
	public void updateStats(TimingStats stats) {
		this.timingStatsEventBus.publish(stats);
	}

	public void handleMessage(String message) {
		Platform.runLater(() -> messagesEventBus.publish(message));
	}
	
	/**
	 * Starts listening for events.
	 * Probably opens the port, adds an event listener etc.
	 * 
	 * This can assume that the port is completely closed and we don't have it open.
	 * 
	 * @return Whether listening was successful.
	 */
	public abstract boolean startListening();
	
	/**
	 * Returns a UI for configuring the timing.
	 */
	public void getConfigUI(Callback<SimpleForm> callback) {
	}
	
	/**
	 * Saves the timing config UI details to the config object.
	 */
	public void saveState() {	
	}
	
	
	// serial event handler implemented in subclasses if needed
	public void handleSerialEvent(SerialPortEvent event) {
	}
	
	// device status query - implemented in subclasses if needed
	public void queryDeviceStatus() {
	}

	/**
	 * Sends a command to the base station. Does nothing unless overridden.
	 */
	public void sendBaseStationCommand(String command) {
	}

	/**
	 * Shows a time on the timer's displays. Does nothing unless overridden.
	 */
	public void sendTimeToDisplays(int timeMs, String point) {
	}
	
	/**
	 * Release the serial port / file handles, but retain the config and any other settings.
	 * This is to be called when just disconnecting so that it may be reopened.
	 */
	public void close() {
		// explicitlyClosed is set first, so a tick already opening a port will release it. FALSE
		// is published after the lock is released.
		connectionLock.lock();
		try {
			explicitlyClosed = true;
			stopSupervisor();
			releaseConnectedPort(true);
			linkState = LinkState.OFF;
		} finally {
			connectionLock.unlock();
		}
		Platform.runLater(() -> connectionEventBus.publish(Boolean.FALSE));
	}

	public boolean isExplicitlyClosed() {
		return explicitlyClosed;
	}
	
	/**
	 * Play a sound at the specified volume (0.0 to 1.0).
	 * If JavaFX audio fails, falls back to system beep.
	 */
	protected void playSound(double volume) {
		// After any earlier failure, neither the media player nor the system beep is tried again.
		if (!audioAvailable) {
			return;
		}
		
		try {
			// The player is created once from the shared ding sound; while that sound is null,
			// each call falls back to a system beep.
			if (mediaPlayer == null && DormeRixApplication.dingSound != null) {
				mediaPlayer = new MediaPlayer(DormeRixApplication.dingSound);
				// Set up error handler to detect failures
				mediaPlayer.setOnError(() -> {
					// Runs on a later error, so audio is turned off for future calls.
					Logger.log("TimingInterface", "MediaPlayer error: " + mediaPlayer.getError());
					audioAvailable = false;
				});
			}
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(volume);
				// Pause, stop and seek to zero so a ding still playing restarts from the
				// beginning.
				mediaPlayer.pause();
				mediaPlayer.stop();
				mediaPlayer.seek(Duration.ZERO);
				mediaPlayer.play();
			} else {
				// Fall back to system beep if JavaFX audio isn't available
				trySystemBeep();
			}
		} catch (Exception e) {
			Logger.log("TimingInterface", "JavaFX audio failed: " + e.getMessage() + " - trying system beep");
			// Drops the player and turns audio off, then beeps once for this call.
			audioAvailable = false;
			mediaPlayer = null;
			trySystemBeep();
		}
	}
	
	private void trySystemBeep() {
		try {
			Toolkit.getDefaultToolkit().beep();
		} catch (Exception e) {
			Logger.log("TimingInterface", "System beep also failed: " + e.getMessage());
		}
	}

	/**
	 * Clears each of the ten event buses, including baseStationDisplayEventBus, removing every
	 * subscriber.
	 */
	public void clearListeners() {
		this.connectionEventBus.clear();
		this.timesEventBus.clear();
		this.ignoreLastTimeEventBus.clear();
		this.messagesEventBus.clear();
		this.commandBus.clear();
		this.timingStatsEventBus.clear();
		this.rawMessagesEventBus.clear();
		this.displayStatusEventBus.clear();
		this.diagnosticsEventBus.clear();
		this.baseStationDisplayEventBus.clear();
	}
	
	/**
	 * Two interfaces are equal only when they are of the same concrete class and their configs are
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TimingInterface other = (TimingInterface) obj;
		return this.config.equals(other.config);
	}

	@Override
	public int hashCode() {
		// From config fields that equals compares, so equal interfaces hash alike.
		return Objects.hash(config.type, config.portPath);
	}
}
