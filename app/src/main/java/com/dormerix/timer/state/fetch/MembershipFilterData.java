package com.dormerix.timer.state.fetch;

import java.util.List;
import java.util.Map;

/** Result of fetching membership filters for an event: list of competitor IDs and driver names per filter type. */
public class MembershipFilterData {
    /**
     * Both maps are keyed by filter type. The constructor stores them as given.
     */
    public final Map<String, List<Long>> competitorIdsByType;
    public final Map<String, List<String>> driverNamesByType;

    public MembershipFilterData(Map<String, List<Long>> competitorIdsByType, Map<String, List<String>> driverNamesByType) {
        this.competitorIdsByType = competitorIdsByType;
        this.driverNamesByType = driverNamesByType;
    }
}
