package com.dormerix.timing_core.dto;

/**
 * A distance recorded with a run.
 */
public class Distance
{
    public double value;
    public DistanceUnit unit;
}
