package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.RunResult;

import java.util.ArrayList;
import java.util.List;

/**
 * One table cell: the text shown, the value it sorts by (an Integer, a String or null) and
 * optional colours. Run cells keep their run.
 */
public class Cell {
    public String content;
    public Object sortableValue;
    public RunResult runResult;
    public String background;
    public String color;
    public int colspan;             // rendered only when > 0
    public List<String> info;       // extra lines, such as notes of entry-level penalties

    public Cell content(String content) {
        this.content = content;
        return this;
    }

    public Cell sortable(Object sortableValue) {
        this.sortableValue = sortableValue;
        return this;
    }

    public void addInfo(String line) {
        if (info == null) {
            info = new ArrayList<>(1);
        }
        info.add(line);
    }
}
