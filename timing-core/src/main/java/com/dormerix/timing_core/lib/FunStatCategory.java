/*
 * Groups fun stat lines under one title; the stats list is kept as passed in.
 */
package com.dormerix.timing_core.lib;

import java.util.List;

public class FunStatCategory {
    public String title;
    public List<FunStat> stats;

    public FunStatCategory(String title, List<FunStat> stats) {
        this.title = title;
        this.stats = stats;
    }
}
