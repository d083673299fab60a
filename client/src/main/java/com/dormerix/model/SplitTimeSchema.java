/*
 * Maps one element of a run's split_times array, as used by UpdateRunResultSchema. It holds an
 * Integer millisecond offset, a "when" string and a "t" string, each carried as given with no
 * parsing or checks.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * One split of a run: ms since the start, when it was taken, and the trigger id.
 */
public class SplitTimeSchema {
    /**
     * An Integer offset caps at 2,147,483,647 ms, roughly 24.8 days. Null means the key was
     * absent.
     */
    @SerializedName("ms")
    private Integer ms;

    @SerializedName("when")
    private String when;

    @SerializedName("t")
    private String t;

    public SplitTimeSchema() {
    }

    public SplitTimeSchema ms(Integer ms) {
        this.ms = ms;
        return this;
    }

    public Integer getMs() {
        return ms;
    }

    public void setMs(Integer ms) {
        this.ms = ms;
    }

    public SplitTimeSchema when(String when) {
        this.when = when;
        return this;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public SplitTimeSchema t(String t) {
        this.t = t;
        return this;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }
}
