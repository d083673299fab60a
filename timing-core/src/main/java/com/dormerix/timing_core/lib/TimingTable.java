package com.dormerix.timing_core.lib;

import java.util.ArrayList;
import java.util.List;

public class TimingTable {
    public TimingTableConfig config;

    public List<Table> tables = new ArrayList<>(1);

    /**
     * Makes one Table per day when scoring by day, otherwise a single Table.
     */
    public TimingTable(TimingTableConfig config, TimingData data) {
        this.config = config;

        if(config.shouldScoreByDay) {
            List<TimingData> days = data.splitByDay();

            // Empty when no run has a time, so fall back to one Table for all the data.
            if(!days.isEmpty()) {
                // There are actually some dates on the runs
                for(TimingData day: days) {
                    tables.add(new Table(config, day));
                }
            } else {
                // Fall back on doing the full set
                tables.add(new Table(config, data));
            }
        } else {
            // Don't split by day at all
            tables.add(new Table(config, data));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(Table table: this.tables) {
            sb.append(table.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
}
