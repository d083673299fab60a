package com.dormerix.timing_core.dto;

/**
 * A competition class of the event type.
 */
public class CompClass
{
    public ID id;
    public String name_short;
    public String name;
    public String alt_2wd_name;     // classes sharing this name are shown as one when 2WD classes are collapsed

    /**
     * The short name, or the full name when there is no short one.
     */
    public String getReadable()
    {
        return name_short != null && !name_short.isEmpty() ? name_short : name;
    }
}
