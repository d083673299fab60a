/*
 * Direction of a SortConfig; DESC reverses comparisons, but missing values still sort last.
 */
package com.dormerix.timing_core.lib;

public enum SortDir {
    ASC,
    DESC
}
