package com.dormerix.timer.auto_timing;

import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UITimerDiagnostic;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ErrorDialog;
import com.dormerix.timing_core.lib.TimeFormat;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.application.Platform;

/**
 * Manages how timing works in the app. It updates all registered times tables. When the auto timing config
 * is modified, it subscribes to messages from the correct interface. Then, when a new time comes in,
 * it assigns the time to a pending car.
 * A start takes the next queued car on course; a split and a finish go to the car on course longest.
 */
public class TimingManager {
    /**
     * Window in milliseconds within which a repeat of the same time value is treated as a duplicate.
     */
    private static final int DEBOUNCE_MS = 100;
    private static final Gson gson = new Gson();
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
     * The start the last auto time was measured from (null for a time from a finish-only timer) and
     * the queue position the car had, so that reverting puts the car back where it was
     */
    private Start lastAutoTimeStart;
    private Integer lastAutoTimeQueueOrder;
    /**
     * The auto timing config last processed here, so that we can unsubscribe from it properly
     */
    private AutoTimingConfig lastTimingConfig;
    /**
     * The interface the callbacks below are subscribed to. It is kept itself, because after
     * DeviceHolder.clearAndCloseAll() the config hands out a new instance.
     */
    private TimingInterface timingInterface;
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
    private final Callback<TimingEvent> handleNewAutoTimeCB = this::handleNewAutoTime;
    private final Callback<Void> ignoreLastTimeCommandCB = this::handleIgnoreLastTimeCommand;
    private final Callback<String> timingMessageCB = this::setMessage;
    private final Callback<TimingCommand> commandCB = this::handleCommand;
    private final Callback<TimerDiagnostic> diagnosticCB = this::handleDiagnostic;
    /**
     * Stats from the interface arrive on its own thread.
     */
    private final Callback<TimingStats> timingStatsCB = stats -> Platform.runLater(() -> setTimingStats(stats));

    /**
     * The last auto time processed, used to drop duplicate reports
     */
    private Integer lastAutoTimeMS;
    /**
     * When the last auto time was processed, used to drop duplicate reports
     */
    private long lastAutoTimeWhenMS;

    /**
     * Cars on course, in the order they started
     */
    private final List<Start> starts = new ArrayList<>();
    /**
     * Sequence number of the last raw time event written; -1 until the log file has been counted
     */
    private int rawTimeEventSeq = -1;

    /**
     * A car on course: when its start happened (timer clock) and the splits it has passed
     */
    private static class Start {
        final UIRunResult run;
        final long whenMs;
        final Set<String> splitIds = new HashSet<>();

        Start(UIRunResult run, long whenMs) {
            this.run = run;
            this.whenMs = whenMs;
        }
    }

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
        table.setTimingStats(new TimingStats(liveStarts().size()));
    }

    /**
     * The table will no longer be rendered in or updated through this manager
     * @param table the times table to remove from the internal list
     */
    public void removeTable(TimesTable table) {
        this.timesTables.remove(table);
    }

    /**
     * The config of the timing device in use, or null when there is none.
     */
    public AutoTimingConfig getTimingConfig() {
        return lastTimingConfig;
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
            try {
                t.reRenderResult(r);
            } catch (IndexOutOfBoundsException e) {
                // The table does not show this result (filtered out).
            }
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
     * Shows how many cars are on course on all times tables hooked up to this manager
     */
    private void setTimingStats(TimingStats stats) {
        for (var t : timesTables) {
            t.setTimingStats(stats);
        }
    }

    private void updateStats() {
        setTimingStats(new TimingStats(liveStarts().size()));
    }

    /**
     * Numbers the cars still waiting for a time 1, 2, 3… in their queue order.
     * @param changedCallback called for every result whose number changed
     */
    public void recalculateQueuedCounts(Callback<UIRunResult> changedCallback) {
        var queued = new ArrayList<UIRunResult>();
        for (var r : this.eventState.runResults) {
            if (r.getQueueOrder() != null && r.getDurationMs() == null && isWaitingForTimer(r)) {
                queued.add(r);
            }
        }
        queued.sort(Comparator.comparing(UIRunResult::getQueueOrder));

        boolean changed = false;
        for (int i = 0; i < queued.size(); i++) {
            var r = queued.get(i);
            if (r.getQueueOrder() != i + 1) {
                r.setQueueOrder(i + 1);
                changedCallback.call(r);
                changed = true;
            }
        }
        if (changed) {
            this.eventState.save();
        }
    }

    private static boolean isWaitingForTimer(UIRunResult r) {
        return "Q".equals(r.getState()) || "S".equals(r.getState());
    }

    public void requestManualStart() {
        requestCommand(TimingCommand.CommandType.MANUAL_START, TimingEvent.TimingEventType.START, TimingEvent.createLocalId());
    }

    public void requestManualFinish() {
        requestCommand(TimingCommand.CommandType.MANUAL_FINISH, TimingEvent.TimingEventType.FINISH, TimingEvent.createLocalId());
    }

    public void requestIgnorePrevStart() {
        requestCommand(TimingCommand.CommandType.IGNORE_PREV_START, TimingEvent.TimingEventType.START, null);
    }

    public void requestIgnorePrevFinish() {
        requestCommand(TimingCommand.CommandType.IGNORE_PREV_FINISH, TimingEvent.TimingEventType.FINISH, null);
    }

    public void requestClearAllStarts() {
        requestCommand(TimingCommand.CommandType.CLEAR_ALL_STARTS, TimingEvent.TimingEventType.START, null);
    }

    /**
     * Commands go through the interface's command bus, where the device and this manager both
     * hear them, as they hear the device's own buttons. The mobile timers read the event's ids.
     */
    private void requestCommand(TimingCommand.CommandType type, TimingEvent.TimingEventType eventType, Long remoteId) {
        if (this.timingInterface == null) {
            setMessage("No timing device set up.");
            return;
        }
        this.timingInterface.commandBus.publish(new TimingCommand(type, new TimingEvent(remoteId, null, this.eventState.eventId, eventType)));
    }

    private void handleCommand(TimingCommand command) {
        switch (command.type) {
            case IGNORE_PREV_START -> {
                var live = liveStarts();
                if (live.isEmpty()) {
                    setMessage("No start to ignore.");
                    return;
                }
                // The newest start goes; its car waits in the queue again.
                var start = live.get(live.size() - 1);
                this.starts.remove(start);
                start.run.setState("Q");
                AppEvent.editRunResult(this.eventState, start.run, "start ignored");
                reRenderResult(start.run);
                setMessage("Previous start ignored");
            }
            case IGNORE_PREV_FINISH -> handleIgnoreLastTimeCommand(null);
            case CLEAR_ALL_STARTS -> {
                // Every started car without a time, also those started before a restart, which
                // the in-memory starts no longer hold.
                for (var run : new ArrayList<>(this.eventState.runResults)) {
                    if (!"S".equals(run.getState()) || run.getDurationMs() != null) {
                        continue;
                    }
                    run.setState("Q");
                    AppEvent.editRunResult(this.eventState, run, "starts cleared");
                    reRenderResult(run);
                }
                this.starts.clear();
            }
            default -> {
                // Manual triggers come back from the device as timing events.
            }
        }
        updateStats();
    }

    /**
     * The cars on course. Starts whose car has since got a time, was reset, or was deleted by
     * hand are dropped.
     */
    private List<Start> liveStarts() {
        this.starts.removeIf(s -> !"S".equals(s.run.getState()) || s.run.getDurationMs() != null || !this.eventState.runResults.contains(s.run));
        return this.starts;
    }

    /**
     * Called when the timing interface reports a start, split or finish. Events of another event
     * (from the mobile timers) are dropped.
     * @param timingEvent The reported event
     */
    private void handleNewAutoTime(TimingEvent timingEvent) {
        if (timingEvent.eventId != null && timingEvent.eventId != this.eventState.eventId) {
            recordRawTimeEvent(new RawTimeEventRecord(this.eventState, timingEvent, RawTimeEventDisposition.WRONG_EVENT, null));
            return;
        }
        switch (timingEvent.type) {
            case START -> handleStart(timingEvent);
            case SPLIT -> handleSplit(timingEvent);
            case FINISH -> handleFinish(timingEvent);
            default -> {
            }
        }
    }

    /**
     * The pending auto-timed car with the lowest queue order, or null.
     */
    private UIRunResult findQueuedCar() {
        UIRunResult foundCar = null;
        for (var r : this.eventState.runResults) {
            // Only results still waiting for an auto time are candidates.
            if (!"Q".equals(r.getState()) || r.getDurationMs() != null) {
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
        return foundCar;
    }

    /**
     * A start puts the next queued car on course.
     */
    private void handleStart(TimingEvent timingEvent) {
        UIRunResult foundCar = findQueuedCar();
        if (foundCar == null) {
            setMessage("Start ignored - no car queued.");
            recordRawTimeEvent(new RawTimeEventRecord(this.eventState, timingEvent, RawTimeEventDisposition.IGNORED_NO_CAR, null));
            return;
        }

        foundCar.setState("S");
        foundCar.isAutoTiming = true;
        // Stamped at the start so live results count from it; the finish stamps it again.
        foundCar.setWhen(Dates.formatForServer(LocalDateTime.now()));
        this.starts.add(new Start(foundCar, timingEvent.whenMs));
        AppEvent.editRunResult(this.eventState, foundCar, "started");
        reRenderResult(foundCar);
        scrollTo(foundCar);
        setMessage("");
        timingEvent.appliedToRunResult = foundCar;
        recordRawTimeEvent(new RawTimeEventRecord(this.eventState, timingEvent, RawTimeEventDisposition.APPLIED_AS_START, foundCar));
        updateStats();
    }

    /**
     * A split goes to the car on course longest that has not passed this split yet. Its time is
     * measured from the car's start unless the timer gives one.
     */
    private void handleSplit(TimingEvent timingEvent) {
        Start start = null;
        for (var s : liveStarts()) {
            if (!s.splitIds.contains(timingEvent.splitId)) {
                start = s;
                break;
            }
        }
        if (start == null) {
            setMessage(String.format("Split %s ignored - no corresponding start.", timingEvent.splitId));
            recordRawTimeEvent(new RawTimeEventRecord(this.eventState, timingEvent, RawTimeEventDisposition.IGNORED_NO_CAR, null));
            return;
        }

        int splitMs = timingEvent.ms != null && timingEvent.ms > 0 ? timingEvent.ms : (int) (timingEvent.whenMs - start.whenMs);
        start.splitIds.add(timingEvent.splitId);
        var splits = new ArrayList<SplitTimeSchema>();
        if (start.run.getSplitTimes() != null) {
            splits.addAll(start.run.getSplitTimes());
        }
        splits.add(new SplitTimeSchema().ms(splitMs).when(Dates.formatForServer(LocalDateTime.now())).t(timingEvent.splitId));
        start.run.setSplitTimes(splits);
        AppEvent.editRunResult(this.eventState, start.run, "split");
        // A refresh, not a re-render, so a new split column appears.
        refresh();
        timingEvent.appliedToRunResult = start.run;
        recordRawTimeEvent(new RawTimeEventRecord(this.eventState, timingEvent, RawTimeEventDisposition.APPLIED_AS_SPLIT, start.run));
        if (this.timingInterface != null) {
            this.timingInterface.sendTimeToDisplays(splitMs, timingEvent.splitId);
        }
    }

    /**
     * Called when the timing interface reports a new time. Assigns the time to the pending auto-timed car
     * with the lowest queue order; if no car is pending, the time is ignored. The same time reported again
     * within {@link #DEBOUNCE_MS} is dropped as a duplicate.
     * That is for finish-only timers. While cars are on course, the finish gives the one on course
     * longest its time: the one the timer reports, or the time since the car's start. Times below
     * the configured minimum leave the car on course.
     * @param timingEvent The finish
     */
    private void handleFinish(TimingEvent timingEvent) {
        long whenMS = System.currentTimeMillis();

        var live = liveStarts();
        Start start = live.isEmpty() ? null : live.get(0);
        Integer timeMs = timingEvent.ms;
        if (timeMs == null) {
            if (start == null) {
                setMessage("Finish ignored - no corresponding start.");
                recordRawTimeEvent(new RawTimeEventRecord(this.eventState, timingEvent, RawTimeEventDisposition.IGNORED_NO_CAR, null));
                return;
            }
            timeMs = (int) (timingEvent.whenMs - start.whenMs);
        }

        if (this.lastTimingConfig != null && this.lastTimingConfig.minTimeMS != null && timeMs < this.lastTimingConfig.minTimeMS) {
            Logger.log("TimingManager", "Ignored time: " + timeMs);
            setMessage(String.format("Time %s ignored - below configured min time.", TimeFormat.toSeconds(timeMs)));
            return;
        }

        // Both fields start empty, so the first report always passes. For example, 45230 at t=1000
        // and again at t=1080 (diff 80) is dropped, but accepted at t=1100. A dropped report
        // doesn't move the timestamp, so the window counts from the last accepted report.
        long diff = whenMS - lastAutoTimeWhenMS;
        if (Objects.equals(lastAutoTimeMS, timeMs) && diff < DEBOUNCE_MS) {
            Logger.log("TimingManager", String.format("Duplicate time %s in %sms!!!", timeMs, diff));
            recordRawTimeEvent(new RawTimeEventRecord(this.eventState, timingEvent, RawTimeEventDisposition.DEBOUNCED_DUPLICATE, null));
            return;
        } else {
            lastAutoTimeMS = timeMs;
            lastAutoTimeWhenMS = whenMS;
        }

        UIRunResult foundCar = start != null ? start.run : findQueuedCar();

        if (foundCar != null) {
            this.starts.remove(start);
            this.lastAutoTimeStart = start;
            this.lastAutoTimeQueueOrder = foundCar.getQueueOrder();
            foundCar.setDuration(timeMs);
            // Clearing these flags removes the car from the candidates for the next time.
            foundCar.isAutoTiming = false;
            foundCar.isPendingCommit = false;
            foundCar.setState(null);
            foundCar.setQueueOrder(null);
            foundCar.setWhen(Dates.formatForServer(LocalDateTime.now()));
            AppEvent.editRunResult(this.eventState, foundCar);
            reRenderResult(foundCar);
            scrollTo(foundCar);
            // Only the most recent assignment is remembered, so ignore-last-time can revert just
            // one result.
            this.lastAutoTimeResult = foundCar;
            setMessage("");

            updateCarCountOnCourse();
            timingEvent.appliedToRunResult = foundCar;
            recordRawTimeEvent(new RawTimeEventRecord(this.eventState, timingEvent, RawTimeEventDisposition.APPLIED_AS_FINISH, foundCar));
            updateStats();
            if (this.timingInterface != null) {
                this.timingInterface.sendTimeToDisplays(timeMs, "FINISH");
            }
        } else {
            setMessage(String.format("No pending car for time %ss. Ignored.", TimeFormat.toSeconds(timeMs)));
            recordRawTimeEvent(new RawTimeEventRecord(this.eventState, timingEvent, RawTimeEventDisposition.IGNORED_NO_CAR, null));
        }
    }

    /**
     * Ignores the last time the timer processed. This clears the time and puts its car back on
     * course (or back in the queue for a finish-only timer).
     */
    private void handleIgnoreLastTimeCommand(Void ignore) {
        // The reference is cleared afterwards, so a repeated ignore does nothing.
        if (this.lastAutoTimeResult != null) {
            this.lastAutoTimeResult.setDuration(null);
            this.lastAutoTimeResult.isAutoTiming = true;
            this.lastAutoTimeResult.isPendingCommit = true;
            this.lastAutoTimeResult.setQueueOrder(this.lastAutoTimeQueueOrder);
            if (this.lastAutoTimeStart != null) {
                this.lastAutoTimeResult.setState("S");
                this.starts.add(0, this.lastAutoTimeStart);
            } else {
                this.lastAutoTimeResult.setState("Q");
            }
            AppEvent.editRunResult(this.eventState, this.lastAutoTimeResult);
            reRenderResult(this.lastAutoTimeResult);

            updateCarCountOnCourse();
            setMessage("Previous finish ignored");
            this.lastAutoTimeResult = null;
            this.lastAutoTimeStart = null;
        }
    }

    /**
     * A diagnostic from the device is logged and uploaded as a timer report.
     */
    private void handleDiagnostic(TimerDiagnostic diagnostic) {
        recordRawTimeEvent(RawTimeEventRecord.forDiagnostic(diagnostic));
        AppEvent.newTimerDiagnostic(this.eventState, new UITimerDiagnostic(this.eventState.eventId, Dates.formatForServer(LocalDateTime.now()), diagnostic));
    }

    /**
     * Appends the record to the event's raw time events log (raw-times-&lt;eventId&gt;.jsonl).
     */
    private void recordRawTimeEvent(RawTimeEventRecord record) {
        record.build();
        File file = FileSystem.getFile("raw-times-" + this.eventState.eventId + ".jsonl");
        try {
            if (rawTimeEventSeq < 0) {
                rawTimeEventSeq = file.exists() ? Files.readAllLines(file.toPath()).size() : 0;
            }
            record.seq = ++rawTimeEventSeq;
            try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                writer.write(gson.toJson(record) + "\n");
            }
        } catch (IOException e) {
            Logger.log("TimingManager", "Could not write to the raw time events log: " + e.getMessage());
        }
    }

    /**
     * Responds to changes in the configuration for auto-timing, which represents a change
     * in the interface the time is read from.
     * All subscriptions are moved to the new interface: connection status, times being reported,
     * messages that may be useful to the user, commands, stats, diagnostics, and whether the most
     * recently reported time should be ignored. Then it connects: a serial device through
     * connect(), which retries every second; the mobile timers have no port and start at once.
     *
     * @param config the new auto-timing config to respond to
     * @return true if the config has an interface that is connecting or listening, otherwise false
     */
    public boolean handleConfigChange(AutoTimingConfig config) {
        var newTimingAPI = config.getTimingInterface();

        if (newTimingAPI == null) {  // no interface for this config
            setAutoTimingStatus(false);
            return false;
        }

        if (newTimingAPI != this.timingInterface) {
            if (this.timingInterface != null) {
                this.timingInterface.connectionEventBus.unsubscribe(setAutoTimingStatusCB);
                this.timingInterface.messagesEventBus.unsubscribe(timingMessageCB);
                this.timingInterface.timesEventBus.unsubscribe(handleNewAutoTimeCB);
                this.timingInterface.ignoreLastTimeEventBus.unsubscribe(ignoreLastTimeCommandCB);
                this.timingInterface.commandBus.unsubscribe(commandCB);
                this.timingInterface.timingStatsEventBus.unsubscribe(timingStatsCB);
                this.timingInterface.diagnosticsEventBus.unsubscribe(diagnosticCB);
            }

            newTimingAPI.connectionEventBus.subscribe(setAutoTimingStatusCB);
            newTimingAPI.messagesEventBus.subscribe(timingMessageCB);
            newTimingAPI.timesEventBus.subscribe(handleNewAutoTimeCB);
            newTimingAPI.ignoreLastTimeEventBus.subscribe(ignoreLastTimeCommandCB);
            newTimingAPI.commandBus.subscribe(commandCB);
            newTimingAPI.timingStatsEventBus.subscribe(timingStatsCB);
            newTimingAPI.diagnosticsEventBus.subscribe(diagnosticCB);
            this.timingInterface = newTimingAPI;
        }
        this.lastTimingConfig = config;

        if (config.usesLocalPorts()) {
            // Status follows the interface's connection events.
            newTimingAPI.connect();
        } else if (newTimingAPI.startListening()) {
            // Status is set directly rather than waiting for a connection event from the new bus.
            setAutoTimingStatus(true);
        } else { // we can't do anything if it's not connected
            setAutoTimingStatus(false);
            return false;
        }
        return true;
    }
}
