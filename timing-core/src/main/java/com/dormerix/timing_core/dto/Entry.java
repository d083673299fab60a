package com.dormerix.timing_core.dto;

import java.util.Map;

/**
 * One car and driver (plus an optional co-driver) entered in a class. Entries are compared by
 * identity, so they can key maps of per-entry counts.
 */
public class Entry
{
    public ID id;
    public long event_id;
    public ID entry_class_id;
    public Integer total_time;      // ms; a positive value replaces the computed total
    public ID driver_id;
    public String driver_name;
    public ID co_driver_id;
    public String co_driver_name;
    public ID vehicle_id;
    public Integer vehicle_number;
    public String vehicle_number_display;

    /**
     * The number as displayed, else the plain number, else an empty string.
     */
    public String getDisplayVehicleNumber()
    {
        if (vehicle_number_display != null && !vehicle_number_display.isEmpty())
        {
            return vehicle_number_display;
        }
        return vehicle_number != null ? String.valueOf(vehicle_number) : "";
    }

    /**
     * The stored driver name, else the name of the competitor with driver_id.
     */
    public String getReadableDriverName(Map<ID, Competitor> competitorsById)
    {
        return getReadableName(driver_name, driver_id, competitorsById);
    }

    public String getReadableCoDriverName(Map<ID, Competitor> competitorsById)
    {
        return getReadableName(co_driver_name, co_driver_id, competitorsById);
    }

    private static String getReadableName(String name, ID competitorId, Map<ID, Competitor> competitorsById)
    {
        if (name != null && !name.isEmpty())
        {
            return name;
        }
        Competitor competitor = competitorId != null ? competitorsById.get(competitorId) : null;
        return competitor != null ? competitor.name : null;
    }
}
