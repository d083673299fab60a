package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ErrorDialog;
import com.dormerix.timing_core.lib.TimeFormat;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Manages how timing works in the app. It updates all registered times tables. When the auto timing config
 * is modified, it subscribes to messages from the correct interface. Then, when a new time comes in,
 * it assigns the time to a pending car.
 */
public class TimingManager {
    /**
     * Window in milliseconds within which a repeat of the same time value is treated as a duplicate.
     */
    private static final int DEBOUNCE_MS = 100;
    /**
     * The app state. The autotimer needs to modify a lot of state at once, so this is a convenient
     * place to consolidate it.
     */
    private final EventState eventState;
    /**
     * The timing states display on a timers table, so they need to be updated there
     */
    private final List<TimesTable> timesTables = new ArrayList<>(1);
    /**
     * The result that most recently received an auto time, so that it can be reverted by the ignore-last-time command
     */
    private UIRunResult lastAutoTimeResult;
    /**
     * The auto timing config last processed here, so that we can unsubscribe from it properly
     */
    private AutoTimingConfig lastTimingConfig;
    /**
     * Whether autotiming is connected or not
     */
    private boolean isTimingConnected;
    /**
     * Callbacks kept as fields so the same instances can be unsubscribed later
     */
    private final Callback<Boolean> setAutoTimingStatusCB = this::setAutoTimingStatus;
    /**
     * Each method reference is created once and kept, because a fresh this::method is a new object
     * that unsubscribe would not match.
     */
    private final Callback<Integer> handleNewAutoTimeCB = this::handleNewAutoTime;
    private final Callback<Void> ignoreLastTimeCommandCB = this::handleIgnoreLastTimeCommand;
    private final Callback<String> timingMessageCB = this::setMessage;

    /**
     * The last auto time processed, used to drop duplicate reports
     */
    private Integer lastAutoTimeMS;
    /**
     * When the last auto time was processed, used to drop duplicate reports
     */
    private long lastAutoTimeWhenMS;

    /**
     * Wires up events to be published/subscribed to when the autotimer produces events
     * @param eventState The app state
     */
    public TimingManager(EventState eventState) {
        this.eventState = eventState;
        var initConfig = GlobalState.getInstance().autoTimingConfig;
        if (initConfig != null) {
            // A failed initial connection shows a blocking dialog while the manager is being
            // constructed.
            if (!handleConfigChange(initConfig)) {
                ErrorDialog.showAndWait("Timing Device Failure", "Failed to Connect", "Could not connect to the timing console.\n1. Check that you're using the correct port on the computer.\n2. Check that the application is running in Administrator mode.");
            }
        } else {
            setAutoTimingStatus(false);
        }

        GlobalState.getInstance().timingConfigEventBus.subscribe(this::handleConfigChange);
    }

    /**
     * Adds a times table to be rendered in/updated through this manager
     * @param table the times table meant to display an event
     */
    public void addTable(TimesTable table) {
        this.timesTables.add(table);
        // A newly added table gets the current status at once instead of waiting for the next
        // change.
        table.setAutoTimingStatus(this.isTimingConnected);
    }

    /**
     * The table will no longer be rendered in or updated through this manager
     * @param table the times table to remove from the internal list
     */
    public void removeTable(TimesTable table) {
        this.timesTables.remove(table);
    }

    /**
     * Tells all tables that are hooked up the status of the auto timing connection.
     *
     * @param isTimingConnected True if the app is ready to process new times, which means auto timing is connected.
     */
    private void setAutoTimingStatus(boolean isTimingConnected) {
        this.isTimingConnected = isTimingConnected;
        for (var t : timesTables) {
            t.setAutoTimingStatus(isTimingConnected);
        }
    }

    /**
     * Sets a message on all tables to notify the user of something that is/was happening in the connected timing console
     */
    private void setMessage(String m) {
        for (var t : timesTables) {
            t.setMessage(m);
        }
    }

    /**
     * All times tables that this manager has hooked up are updated for this result.
     * @param r the result to re-render in all times tables known to this manager
     */
    private void reRenderResult(UIRunResult r) {
        for (var t : timesTables) {
            t.reRenderResult(r);
        }
    }

    /**
     * Scrolls all times tables hooked up in this manager to the provided result
     * @param r the result to scroll to
     */
    public void scrollTo(UIRunResult r) {
        for (var t : timesTables) {
            t.scrollTo(r);
        }
    }

    /**
     * Scrolls all times tables hooked up in this manager to the very bottom of the table
     */
    public void scrollToBottom() {
        for (var t : timesTables) {
            t.scrollBottom();
        }
    }

    /**
     * Refreshes all times tables hooked up in this manager
     */
    public void refresh() {
        for (var t : timesTables) {
            t.refresh();
        }
    }

    /**
     * Updates the label that displays the car count known to be on the course on all times tables hooked
     * up to this manager
     */
    private void updateCarCountOnCourse() {
        for (var t : timesTables) {
            t.updateCarCountOnCourse();
        }
    }

    /**
     * Called when the timing interface reports a new time. Assigns the time to the pending auto-timed car
     * with the lowest queue order; if no car is pending, the time is ignored. The same time reported again
     * within {@link #DEBOUNCE_MS} is dropped as a duplicate.
     * @param timeMs The time to assign, in milliseconds.
     */
    private void handleNewAutoTime(Integer timeMs) {
        long whenMS = System.currentTimeMillis();

        // Both fields start empty, so the first report always passes. For example, 45230 at t=1000
        // and again at t=1080 (diff 80) is dropped, but accepted at t=1100. A dropped report
        // doesn't move the timestamp, so the window counts from the last accepted report.
        long diff = whenMS - lastAutoTimeWhenMS;
        if (Objects.equals(lastAutoTimeMS, timeMs) && diff < DEBOUNCE_MS) {
            Logger.log("TimingManager", String.format("Duplicate time %s in %sms!!!", timeMs, diff));
            return;
        } else {
            lastAutoTimeMS = timeMs;
            lastAutoTimeWhenMS = whenMS;
        }

        UIRunResult foundCar = null;
        for (var r : this.eventState.runResults) {
            // Only results still waiting for an auto time are candidates.
            if (!r.isAutoTiming || r.getDurationMs() != null) {
                continue;
            }
            // The lowest queueOrder wins, and on a tie the earlier entry in the list is kept. If
            // either queueOrder is null, the later candidate replaces the current one. For
            // example, orders 5, 3, 3 pick the first 3.
            if (foundCar != null && foundCar.queueOrder != null && r.queueOrder != null && foundCar.queueOrder <= r.queueOrder) {
                continue;
            }

            foundCar = r;
        }

        if (foundCar != null) {
            foundCar.setDuration(timeMs);
            // Clearing these flags removes the car from the candidates for the next time.
            foundCar.isAutoTiming = false;
            foundCar.isPendingCommit = false;
            foundCar.setWhen(Dates.formatForServer(LocalDateTime.now()));
            AppEvent.editRunResult(this.eventState, foundCar);
            reRenderResult(foundCar);
            scrollTo(foundCar);
            // Only the most recent assignment is remembered, so ignore-last-time can revert just
            // one result.
            this.lastAutoTimeResult = foundCar;
            setMessage("");

            updateCarCountOnCourse();
        } else {
            setMessage(String.format("No pending car for time %ss. Ignored.", TimeFormat.toSeconds(timeMs)));
        }
    }

    /**
     * Ignores the last time the timer processed. This clears the time and changes its result back to
     * automatic timing.
     */
    private void handleIgnoreLastTimeCommand(Void ignore) {
        // The reference isn't cleared afterwards; the reverted result becomes a pending candidate
        // again, and a repeated ignore re-applies the same edit.
        if (this.lastAutoTimeResult != null) {
            this.lastAutoTimeResult.setDuration(null);
            this.lastAutoTimeResult.isAutoTiming = true;
            this.lastAutoTimeResult.isPendingCommit = true;
            AppEvent.editRunResult(this.eventState, this.lastAutoTimeResult);
            reRenderResult(this.lastAutoTimeResult);

            updateCarCountOnCourse();
        }
    }

    /**
     * Responds to changes in the configuration for auto-timing, which represents a change
     * in the interface the time is read from.
     * It first tries to start listening on the interface. Then all subscriptions
     * are configured: connection status, times being reported, messages that may
     * be useful to the user, and whether the most recently reported time should be ignored.
     *
     * @param config the new auto-timing config to respond to
     * @return true if the interface started listening, otherwise false
     */
    public boolean handleConfigChange(AutoTimingConfig config) {
        var newTimingAPI = config.getTimingInterface();

        if (newTimingAPI == null) {  // no interface for this config
            setAutoTimingStatus(false);
            return false;
        }

        // The new interface must start listening before the old subscriptions are dropped, so a
        // failed switch leaves the previous interface's subscriptions in place.
        if (newTimingAPI.startListening()) {
            if (lastTimingConfig != null) {
                // Unsubscribing only works if getTimingInterface returns the same instance it
                // returned when these callbacks were subscribed.
                lastTimingConfig.getTimingInterface().connectionEventBus.unsubscribe(setAutoTimingStatusCB);
                lastTimingConfig.getTimingInterface().messagesEventBus.unsubscribe(timingMessageCB);
                lastTimingConfig.getTimingInterface().timesEventBus.unsubscribe(handleNewAutoTimeCB);
                lastTimingConfig.getTimingInterface().ignoreLastTimeEventBus.unsubscribe(ignoreLastTimeCommandCB);
            }

            // Status is set directly rather than waiting for a connection event from the new bus.
            setAutoTimingStatus(true);

            newTimingAPI.connectionEventBus.subscribe(setAutoTimingStatusCB);
            newTimingAPI.messagesEventBus.subscribe(timingMessageCB);
            newTimingAPI.timesEventBus.subscribe(handleNewAutoTimeCB);
            newTimingAPI.ignoreLastTimeEventBus.subscribe(ignoreLastTimeCommandCB);

            // Remembered only after a successful start, so the next change unsubscribes from the
            // interface that actually holds the callbacks.
            this.lastTimingConfig = config;
            return true;
        } else { // we can't do anything if it's not connected
            setAutoTimingStatus(false);
            return false;
        }
    }
}
