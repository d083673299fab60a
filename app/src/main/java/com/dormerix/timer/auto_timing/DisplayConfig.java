package com.dormerix.timer.auto_timing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The trackside displays driven through the base station and what each one shows. Saved with
 * AutoTimingConfig.
 */
public class DisplayConfig {
    public enum DisplayRole {
        /** Shows the run time. */
        FINISH,
        /** Shows the time at its split timer. */
        SPLIT
    }

    public List<DisplayEntry> displays = new ArrayList<>();

    public DisplayConfig() {
    }

    /**
     * Deep copy: the entries are copied too, so a display added to the copy leaves the original
     * untouched.
     */
    public DisplayConfig(DisplayConfig other) {
        if (other.displays != null) {
            for (DisplayEntry entry : other.displays) {
                this.displays.add(new DisplayEntry(entry));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(displays, ((DisplayConfig) o).displays);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(displays);
    }

    public static class DisplayEntry {
        public String displayId;
        /** Null is shown and treated as FINISH. */
        public DisplayRole role;
        /** The split timer shown by a SPLIT display, e.g. "SPLIT_1". */
        public String splitTimerId;
        /** "START" or a split timer id; from a split the display shows the time since that split. */
        public String basedOn;
        /** Reported by the base station at run time; not saved. */
        public transient boolean online;

        /** For Gson. */
        public DisplayEntry() {
        }

        public DisplayEntry(String displayId, DisplayRole role, String splitTimerId, String basedOn) {
            this.displayId = displayId;
            this.role = role;
            this.splitTimerId = splitTimerId;
            this.basedOn = basedOn;
        }

        DisplayEntry(DisplayEntry other) {
            this(other.displayId, other.role, other.splitTimerId, other.basedOn);
            this.online = other.online;
        }

        /**
         * The online flag is run-time state and takes no part.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DisplayEntry that = (DisplayEntry) o;
            return Objects.equals(displayId, that.displayId) && role == that.role
                    && Objects.equals(splitTimerId, that.splitTimerId) && Objects.equals(basedOn, that.basedOn);
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayId, role, splitTimerId, basedOn);
        }
    }
}
