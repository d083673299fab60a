package com.dormerix.timer.auto_timing;

/**
 * A command for a timing source, published on TimingInterface.commandBus by the Times table
 * buttons (through TimingManager) and by the base station's hardware buttons.
 */
public class TimingCommand {
    public enum CommandType {
        CLEAR_ALL_STARTS,
        IGNORE_PREV_START,
        IGNORE_PREV_FINISH,
        MANUAL_START,
        MANUAL_FINISH,
        MANUAL_SPLIT
    }

    public final CommandType type;
    /**
     * May be null (hardware buttons). The mobile timers read its remoteId and eventId for
     * IGNORE_PREV_START, MANUAL_START and MANUAL_FINISH; MANUAL_SPLIT reads its splitId.
     */
    public final TimingEvent timingEvent;

    public TimingCommand(CommandType type) {
        this(type, null);
    }

    public TimingCommand(CommandType type, TimingEvent timingEvent) {
        this.type = type;
        this.timingEvent = timingEvent;
    }
}
