/*
 * Units for a Distance's value; this enum defines no conversions between them.
 */
package com.dormerix.timing_core.dto;

public enum DistanceUnit
{
    METERS,
    KILOMETERS,
    MILES,
    FEET,
    YARDS
}
