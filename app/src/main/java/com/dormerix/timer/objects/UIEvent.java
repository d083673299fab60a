/*
 * Wraps a generated event schema for display, passing its fields through and adding derived
 * values: parsed start and end times, a today check, formatted date ranges and a list of class
 * wrappers built when first asked for. Dates stay as strings in the schema and are parsed again on
 * every call. A malformed date therefore throws from the date getters and from getDisplayDates,
 * but gives false from isHappeningToday.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.model.EventSchema;
import com.dormerix.model.EventTypeSchema;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UIEvent {
    @NotNull
    private final EventSchema event;

    /**
     * Transient, so Java serialization skips it; a deserialized copy starts with null here and
     * rebuilds the list on its next getCompClasses call.
     */
    private transient List<UICompClass> compClassesCached;

    private UIEvent() {
        this.event = null;
    }

    public UIEvent(EventSchema event) {
        this.event = event;
    }

    public long getId() {
        return event.getId();
    }

    public String getName() {
        return event.getName();
    }

    public String getLocationName() {
        return event.getLocationName();
    }

    public EventTypeSchema getType() {
        return event.getType();
    }

    /** The event type's classes, wrapped on first use and kept. */
    public List<UICompClass> getCompClasses() {
        // The list is built only once, so later changes to the type's class list are not reflected
        // in it.
        if (compClassesCached == null) {
            compClassesCached = new java.util.ArrayList<>();

            for (var c : event.getType().getClasses()) {
                compClassesCached.add(new UICompClass(c));
            }
        }

        return compClassesCached;
    }

    public OffsetDateTime getStartDateTime() {
        // Expects ISO offset date-time text; anything else throws a parse exception.
        return OffsetDateTime.parse(event.getStartDate());
    }

    public OffsetDateTime getEndDateTime() {
        return OffsetDateTime.parse(event.getEndDate());
    }
    /**
     * Both ends are inclusive. Today's date in the system default zone is compared with the
     * calendar dates of start and end in their own offsets, so a one-day event counts for that
     * whole local day. A missing or unparsable date gives false.
     */
    public boolean isHappeningToday() {
        try {
            var today = LocalDate.now();

            return !today.isBefore(getStartDateTime().toLocalDate()) &&
                    !today.isAfter(getEndDateTime().toLocalDate());
        } catch (Exception e) {
            return false;
        }
    }

    public String toString() {
        var out = "";
        var name = event.getName();

        if (name != null && name.length() > 0) {
            out += name;
        }

        out += getDisplayDates();
        return out;
    }

    public String getDisplayDates() {
        var out = "";

        var start = formatDate(event.getStartDate());
        var end = formatDate(event.getEndDate());

        // Equal formatted strings mean the event spans one calendar day and is shown as a single
        // date, otherwise as "start → end". Both forms begin with a space so toString can append
        // them straight after the name.
        if(Objects.equals(start, end)) {
            out += " " + start;
        }
        else {
            out += " " + start + " → " + end;
        }

        return out;
    }

    public List<EventPaymentOptionSchema> getPaymentOptions() {
        return event.getPaymentOptions();
    }

    public String getChargeTiming() {
        return event.getChargeTiming();
    }

    public boolean isChargeAtCheckin() {
        return "C".equals(getChargeTiming());
    }

    /**
     * The M/d/y pattern has no zero padding, and each value is formatted in its own offset with no
     * zone conversion; one immutable formatter is shared by all instances.
     */
    private static final DateTimeFormatter formatter = new DateTimeFormatterBuilder()
            .appendPattern("M/d/y")
            .toFormatter();

    private String formatDate(String d) {
        var t = OffsetDateTime.parse(d);
        return t.format(formatter);
    }
}
