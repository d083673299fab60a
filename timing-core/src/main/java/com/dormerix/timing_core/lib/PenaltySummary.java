package com.dormerix.timing_core.lib;

import java.util.HashMap;
import java.util.Map;

public class PenaltySummary {
    public boolean dnf = false;
    public int ms = 0;
    public int cones = 0;

    public Integer override_ms = null; // If dnf && rules -> this might be slowest class ms.

    /**
     * Stays null until the first penalty is counted. addTo needs it non-null, so callers check
     * first.
     */
    public Map<String, Integer> penaltyCounts = null;

    // Increment the counter for a single entry.
    public void incCount(String penalty_type) {
        if (penaltyCounts == null) {
            penaltyCounts = new HashMap<>(1);
        }
        String key = getPenaltyAbbr(penalty_type);
        PenaltySummary.incCount(penaltyCounts, key, 1);
    }

    // Increment the counts.
    public static void incCount(Map<String, Integer> penaltyCounts, String key, int count) {
        penaltyCounts.merge(key, count, Integer::sum);
    }

    // Add this penaltyCounts map into the summarizedPenalties map.
    public void addTo(Map<String, Integer> summarizedPenalties) {
        penaltyCounts.forEach((key, count) -> {
            PenaltySummary.incCount(summarizedPenalties, key, count);
        });
    }

    /**
     * Types shorter than 4 characters are uppercased whole, and longer ones become their first
     * letter: "dnf" gives "DNF" and "cone" gives "C". Types sharing a first letter share a key.
     */
    private static String getPenaltyAbbr(String type) {
        if (type.length() < 4) {
            return type.toUpperCase();
        }
        return type.substring(0,1).toUpperCase();
    }

}
