/*
 * Plain event data in public fields; dates stay strings and nothing here parses them.
 */
package com.dormerix.timing_core.dto;

public class Event
{
    public ID id;
    public EventType type;
    public String registration_status;
    public String name;
    public String start_date;
    public String end_date;
    public String location_name;
    public String address;
    public Integer max_entries;
}
