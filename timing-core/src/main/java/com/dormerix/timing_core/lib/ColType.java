package com.dormerix.timing_core.lib;

/**
 * The kind of a results column. The names are written into the HTML as data-type.
 */
public enum ColType {
    CLASS,
    ENTRY_NUMBER,
    DRIVER_NAME,
    CO_DRIVER_NAME,
    VEHICLE,
    PLACE_CLASS,
    DIFF_PLACE,
    PLACE_OVERALL,
    DIFF_OVERALL,
    TOTAL_TIME,
    BEST_TIME,
    RUN
}
