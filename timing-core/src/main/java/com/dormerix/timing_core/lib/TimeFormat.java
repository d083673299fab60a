/*
 * Turns millisecond times into seconds text for timing cells: toSeconds gives the bare number, and
 * formatWithPenalty builds a time-or-DNF string with any penalty appended.
 */
package com.dormerix.timing_core.lib;

import java.util.Map;

public class TimeFormat {

    public static String formatWithPenalty(int total_time_ms, int running_time_penalties_ms, int dnfs){
        // Any DNF replaces the time: (61234, 2000, 0) gives "61.234s +2.0s" and (61234, 2000, 2)
        // gives "DNF (x2) +2.0s"; a zero or negative penalty adds nothing.
        String out = dnfs > 0 ?  getDNFString(dnfs) : toSeconds(total_time_ms) + "s";
        if(running_time_penalties_ms > 0){
            out +=  " +" + toSeconds(running_time_penalties_ms) +"s";
        }
        return out;
    }

    /**
     * Same as above, taking the DNF count from penalty counts keyed as in PenaltySummary ("DNF").
     * Null counts mean no DNF.
     */
    public static String formatWithPenalty(int total_time_ms, int running_time_penalties_ms, Map<String, Integer> penaltyCounts){
        int dnfs = penaltyCounts != null ? penaltyCounts.getOrDefault("DNF", 0) : 0;
        return formatWithPenalty(total_time_ms, running_time_penalties_ms, dnfs);
    }

    private static String getDNFString(int dnfs){
        if(dnfs > 1){
            return "DNF (x" +dnfs + ")";
        }else {
            return "DNF";
        }
    }

    public static String toSeconds(int ms){
        // 61234 gives "61.234", 1500 gives "1.5" and 0 gives "0.0"; at most three decimals are
        // kept.
        String seconds = String.valueOf((double)ms /1000.0);
        int indexOfDecimal = seconds.indexOf('.');
        if(indexOfDecimal != -1){
            seconds = seconds.substring(0,Math.min(indexOfDecimal+4,seconds.length()));
        }
        return seconds;
    }

}
