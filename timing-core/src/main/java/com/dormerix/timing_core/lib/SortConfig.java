package com.dormerix.timing_core.lib;

/**
 * Sort the rows by the first column of this type, in this direction.
 */
public class SortConfig {
    public ColType type;
    public SortDir dir;

    public SortConfig(ColType type, SortDir dir) {
        this.type = type;
        this.dir = dir;
    }
}
