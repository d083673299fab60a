package com.dormerix.timer.server;

/**
 * The page's day/segment choice as the browser sends it back: the value of the chosen "filter"
 * option, which HTMLRenderer writes as JSON of its FilterOptionHTML. The field names are those
 * JSON keys. Gson fills it, so the class and its fields are public.
 */
public class FilterSelection {
    /** "all", "date" or "segment". */
    public String type;
    public Integer filterYear;
    /** 1-12. */
    public Integer filterMonth;
    public Integer filterDay;
    public Long segmentId;
    public String segmentName;
    public String startTime;
    public String endTime;
}
