package com.dormerix.timing_core.dto;

/**
 * A part of the event (for example a morning session). Start and end are date-time strings as the
 * server sends them.
 */
public class EventSegment
{
    public Long id;
    public String name;
    public String startTime;
    public String endTime;
}
