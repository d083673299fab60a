/*
 * Column headings in order; row cells match them by index.
 */
package com.dormerix.timing_core.lib;

import java.util.ArrayList;
import java.util.List;

public class HeadingRow {
    public List<HeadingCell> cells = new ArrayList<>();
}
