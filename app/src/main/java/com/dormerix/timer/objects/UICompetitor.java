package com.dormerix.timer.objects;

import com.dormerix.model.GetCompetitorSchema;

/**
 * Read-only view over a competitor (a driver). Competitors are only ever fetched from the server.
 */
public class UICompetitor {
    private GetCompetitorSchema competitor;

    private ID id;

    private UICompetitor() {
        this.competitor = null;
        this.id = null;
    }

    public UICompetitor(GetCompetitorSchema competitor) {
        this.competitor = competitor;
        this.id = new ID(competitor.getId());
    }

    public ID getId() {
        return id;
    }

    public String getName() {
        return competitor.getName();
    }

    public String getEmail() {
        return competitor.getEmail();
    }

    public String getPhone() {
        return competitor.getPhone();
    }
}
